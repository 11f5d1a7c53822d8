// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

// Only the blocks the mod names; any other minecraft:<id> is made on first lookup (see Registry).
public final class Blocks {
    public static final Block f_50016_ = register("air", new Block());
    // The fall toggle: a powering block placed under the hub or the plane.
    public static final Block f_50330_ = register("redstone_block", new Block());
    // The plane floor slab (kind not evident from the mod; a plain slab).
    public static final Block f_152557_ = register("smooth_stone_slab", new SlabBlock());
    // The chest-marker placeholder.
    public static final Block f_50540_ = register("chest", new Block((pos, state) -> new RandomizableContainerBlockEntity("minecraft:chest", pos, state)));
    public static final Block f_50618_ = register("barrel", new Block((pos, state) -> new RandomizableContainerBlockEntity("minecraft:barrel", pos, state)));

    private Blocks() {
    }

    // Makes sure the constants are registered (called by BuiltInRegistries).
    public static void bootstrap() {
    }

    private static Block register(String path, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", path), block);
    }
}
