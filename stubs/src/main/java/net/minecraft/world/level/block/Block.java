// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block implements ItemLike {
    private final BiFunction<BlockPos, BlockState, BlockEntity> blockEntityMaker;
    private final List<Property<?>> properties;
    private final BlockState defaultState;

    public Block() {
        this(null);
    }

    // Plain: a block whose placed states get a block entity from the maker; states have the given properties.
    public Block(BiFunction<BlockPos, BlockState, BlockEntity> blockEntityMaker, Property<?>... properties) {
        this.blockEntityMaker = blockEntityMaker;
        this.properties = List.of(properties);
        this.defaultState = new BlockState(this);
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    // Plain: the block entity the level keeps for a state of this block at pos, or null.
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntityMaker == null ? null : blockEntityMaker.apply(pos, state);
    }

    @Override
    public Item m_5456_() {
        return BuiltInRegistries.f_257033_.m_7745_(BuiltInRegistries.f_256975_.m_7981_(this));
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
