// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    // The tab the goggles are listed in: combat.
    public static final ResourceKey<CreativeModeTab> f_256869_ = ResourceKey.m_135785_(Registries.CREATIVE_MODE_TAB, new ResourceLocation("combat"));

    private CreativeModeTabs() {
    }
}
