/*
 * Registers the night-vision goggles in a deferred item register under the brcontrol namespace.
 * Calling get() on the entry works only after Forge has processed that register.
 */
package com.mivedex.brcontrol.item;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "brcontrol");

    public static final RegistryObject<Item> NIGHT_VISION_GOGGLES = ITEMS.register(
            "night_vision_goggles",
            () -> new NightVisionGogglesItem(new Item.Properties().m_41487_(1))
    );

    private ModItems() {
    }
}
