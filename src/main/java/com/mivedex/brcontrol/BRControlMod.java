/*
 * Registers the mod under the id "brcontrol". The constructor attaches the item registry and a
 * creative-tab listener to the mod event bus and sets up networking, and the listener puts the
 * night vision goggles into one creative tab.
 */
package com.mivedex.brcontrol;

import com.mivedex.brcontrol.item.ModItems;
import com.mivedex.brcontrol.net.ModNetwork;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(BRControlMod.MODID)
public class BRControlMod {
    public static final String MODID = "brcontrol";

    public BRControlMod() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModItems.ITEMS.register(modEventBus);
        modEventBus.addListener(this::addCreativeTabItems);
        ModNetwork.register();
    }

    private void addCreativeTabItems(BuildCreativeModeTabContentsEvent event) {
        // The event fires once for each tab that is built, so this key check keeps the goggles out
        // of every tab except the one constant compared here.
        if (event.getTabKey().equals(CreativeModeTabs.f_256869_)) {
            event.accept(ModItems.NIGHT_VISION_GOGGLES);
        }
    }
}
