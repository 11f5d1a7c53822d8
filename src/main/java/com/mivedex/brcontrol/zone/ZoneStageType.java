/*
 * Kinds of zone segment: a hold that keeps the circle fixed, or a moving segment.
 */
package com.mivedex.brcontrol.zone;

public enum ZoneStageType {
    HOLD,
    MOVING
}
