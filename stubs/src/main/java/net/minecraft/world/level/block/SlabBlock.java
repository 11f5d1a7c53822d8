// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> f_56353_ = new EnumProperty<>("type", SlabType.class, SlabType.BOTTOM);

    public SlabBlock() {
        super(null, f_56353_);
    }
}
