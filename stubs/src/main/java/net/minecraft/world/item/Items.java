// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

// Only the items the mod names; any other minecraft:<id> is made on first lookup (see Registry).
public final class Items {
    public static final Item f_41852_ = register("air");
    // The kit icon fallback; KitDefinition's default icon id is minecraft:chest.
    public static final Item f_42009_ = register("chest");
    public static final Item f_42688_ = register("firework_rocket");

    private Items() {
    }

    // Makes sure the constants are registered (called by BuiltInRegistries).
    public static void bootstrap() {
    }

    private static Item register(String path) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", path), new Item(new Item.Properties()));
    }
}
