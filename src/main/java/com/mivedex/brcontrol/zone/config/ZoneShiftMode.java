/*
 * Shift mode each phase carries; the generated plan's last two phases use ANYWHERE_IN_ARENA.
 */
package com.mivedex.brcontrol.zone.config;

public enum ZoneShiftMode {
    INSIDE_CURRENT,
    ANYWHERE_IN_ARENA
}
