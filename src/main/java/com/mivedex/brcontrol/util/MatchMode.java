/*
 * Lists the match modes; ServerRuntime starts in HUB.
 */
package com.mivedex.brcontrol.util;

public enum MatchMode {
    HUB,
    BATTLE_ROYALE,
    DEATHMATCH,
    VEHICLE_ARENA
}
