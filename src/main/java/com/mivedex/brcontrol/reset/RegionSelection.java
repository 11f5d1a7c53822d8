package com.mivedex.brcontrol.reset;

import net.minecraft.core.BlockPos;

/**
 * The map-reset region: the box between two corners in one dimension, corners in min/max order.
 */
public record RegionSelection(BlockPos min, BlockPos max, String dimension) {

    public static RegionSelection of(BlockPos a, BlockPos b, String dimension) {
        BlockPos min = new BlockPos(
                Math.min(a.m_123341_(), b.m_123341_()),
                Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()));
        BlockPos max = new BlockPos(
                Math.max(a.m_123341_(), b.m_123341_()),
                Math.max(a.m_123342_(), b.m_123342_()),
                Math.max(a.m_123343_(), b.m_123343_()));
        return new RegionSelection(min, max, dimension);
    }

    /** Block count, inclusive of both corners. */
    public long volume() {
        return (long) (max.m_123341_() - min.m_123341_() + 1)
                * (max.m_123342_() - min.m_123342_() + 1)
                * (max.m_123343_() - min.m_123343_() + 1);
    }
}
