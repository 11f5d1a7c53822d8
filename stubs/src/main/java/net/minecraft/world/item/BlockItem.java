// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    public BlockItem(Block block, Properties properties) {
        super(properties);
    }

    // getBlockEntityData: the stack's "BlockEntityTag" compound, or null.
    public static CompoundTag m_186336_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_("BlockEntityTag", Tag.TAG_COMPOUND) ? tag.m_128469_("BlockEntityTag") : null;
    }
}
