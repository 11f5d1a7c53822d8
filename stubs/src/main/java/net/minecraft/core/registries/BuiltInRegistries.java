// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    private static final ResourceLocation AIR = new ResourceLocation("minecraft", "air");

    public static final Registry<Block> f_256975_ = new Registry<>(Registries.BLOCK, AIR, id -> new Block());
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.ITEM, AIR, id -> new Item(new Item.Properties()));
    // Entity types are registered by the world side (EntityType).
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(Registries.ENTITY_TYPE, null, null);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT, null, SoundEvent::new);

    static {
        // The vanilla constants go in before any lookup, so a lookup never makes one of them on the fly.
        Blocks.bootstrap();
        Items.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
