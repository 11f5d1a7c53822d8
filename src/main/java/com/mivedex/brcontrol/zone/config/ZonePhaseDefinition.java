/*
 * Plain mutable phase record that ZoneConfigManager reads from its JSON or builds for the
 * generated plan; the field initializers are the values of any unset field.
 */
package com.mivedex.brcontrol.zone.config;

public class ZonePhaseDefinition {
    public double targetRadius = 128.0;

    public double minShrinkBlocks = 0.0;
    public double maxShrinkBlocks = 0.0;

    public double minCenterShiftBlocks = 0.0;
    public double maxCenterShiftBlocks = -1.0;

    public int countdownSeconds = 10;
    public int holdSeconds = 300;
    public int holdMinSeconds = -1;
    public int holdMaxSeconds = -1;
    public int moveSeconds = 0;
    public boolean holdForeverIfLast = true;
    public boolean noMove = false;
    public float damagePerSecond = 1.0f;
    public ZoneShiftMode shiftMode = ZoneShiftMode.INSIDE_CURRENT;
}
