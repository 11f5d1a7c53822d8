// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final String typeId;
    protected final BlockPos worldPosition;

    public BlockEntity(String typeId, BlockPos pos, BlockState state) {
        this.typeId = typeId;
        this.worldPosition = pos.m_7949_();
    }

    // load
    public void m_142466_(CompoundTag tag) {
    }

    // saveAdditional: the entity's own data.
    protected void saveAdditional(CompoundTag tag) {
    }

    // saveWithMetadata: own data plus "id", "x", "y", "z".
    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        tag.m_128359_("id", typeId);
        tag.m_128405_("x", worldPosition.m_123341_());
        tag.m_128405_("y", worldPosition.m_123342_());
        tag.m_128405_("z", worldPosition.m_123343_());
        return tag;
    }

    // setChanged: nothing to mark; the level keeps the object itself.
    public void m_6596_() {
    }
}
