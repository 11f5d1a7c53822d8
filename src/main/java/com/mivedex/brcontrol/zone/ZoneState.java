/*
 * Fixed description of one zone segment. Center and radius move linearly from start to target
 * values as game time goes from startTick to endTick. ZoneManager creates one per segment, then
 * reads progress, center, radius and seconds remaining each tick.
 */
package com.mivedex.brcontrol.zone;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ZoneState {
    public final ResourceKey<Level> dimension;
    public final double startCenterX;
    public final double startCenterZ;
    public final double targetCenterX;
    public final double targetCenterZ;
    public final double startRadius;
    public final double targetRadius;
    public final long startTick;
    public final long endTick;
    public final float damagePerSecond;
    public final ZoneStageType stageType;
    public final int phaseIndex;
    public final int phaseCount;
    public final double renderHeight;

    public ZoneState(ResourceKey<Level> dimension, double startCenterX, double startCenterZ, double targetCenterX, double targetCenterZ, double startRadius, double targetRadius, long startTick, long endTick, float damagePerSecond, ZoneStageType stageType, int phaseIndex, int phaseCount, double renderHeight) {
        this.dimension = dimension;
        this.startCenterX = startCenterX;
        this.startCenterZ = startCenterZ;
        this.targetCenterX = targetCenterX;
        this.targetCenterZ = targetCenterZ;
        this.startRadius = startRadius;
        this.targetRadius = targetRadius;
        this.startTick = startTick;
        this.endTick = endTick;
        this.damagePerSecond = damagePerSecond;
        this.stageType = stageType;
        this.phaseIndex = phaseIndex;
        this.phaseCount = phaseCount;
        this.renderHeight = renderHeight;
    }

    public double centerX(long gameTime) {
        return lerp(this.startCenterX, this.targetCenterX, this.progress(gameTime));
    }

    public double centerZ(long gameTime) {
        return lerp(this.startCenterZ, this.targetCenterZ, this.progress(gameTime));
    }

    public double radius(long gameTime) {
        return lerp(this.startRadius, this.targetRadius, this.progress(gameTime));
    }

    /**
     * A segment whose endTick is not after its startTick returns 1, which avoids a division by
     * zero and gives the target values. Example: start 1000, end 1400, time 1100 gives 0.25, so a
     * radius going 200→100 is 175.
     */
    public float progress(long gameTime) {
        if (this.endTick <= this.startTick) {
            return 1.0F;
        } else {
            return (float)Math.max(0.0, Math.min(1.0, (double)(gameTime - this.startTick) / (double)(this.endTick - this.startTick)));
        }
    }

    /**
     * Rounds up, so 21 ticks left shows 2 s, and any time after endTick gives 0.
     */
    public int secondsRemaining(long gameTime) {
        long ticks = Math.max(0L, this.endTick - gameTime);
        return (int)Math.ceil((double)ticks / 20.0);
    }

    public String stageLabel() {
        return this.stageType == ZoneStageType.MOVING ? "Move" : "Hold";
    }

    /**
     * The fraction comes in as a float from progress, so interpolated positions have float
     * precision.
     */
    private static double lerp(double start, double end, float fraction) {
        return start + (end - start) * (double)fraction;
    }
}
