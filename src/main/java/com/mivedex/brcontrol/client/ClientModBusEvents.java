/*
 * Handles client-only setup on the mod event bus. It registers both ClientKeybinds mappings, the
 * night-vision goggles model layer, and a Curios renderer for the goggles item. The renderer
 * registration goes through enqueueWork, so it runs as queued work during client setup rather than
 * inside the event call itself.
 */
package com.mivedex.brcontrol.client;

import com.mivedex.brcontrol.client.render.NightVisionGogglesModel;
import com.mivedex.brcontrol.client.render.NightVisionGogglesRenderer;
import com.mivedex.brcontrol.item.ModItems;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

@Mod.EventBusSubscriber(modid = "brcontrol", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
class ClientModBusEvents
{
    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event)
    {
        event.register(ClientKeybinds.OPEN_MENU);
        event.register(ClientKeybinds.TOGGLE_NIGHT_VISION);
    }

    @SubscribeEvent
    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event)
    {
        // The layer is given as a factory, so createBodyLayer runs when the event's consumer calls
        // it, not here.
        event.registerLayerDefinition(NightVisionGogglesModel.LAYER_LOCATION, NightVisionGogglesModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event)
    {
        // ModItems.NIGHT_VISION_GOGGLES.get() is resolved inside the queued task, when that work
        // runs.
        event.enqueueWork(() -> CuriosRendererRegistry.register(ModItems.NIGHT_VISION_GOGGLES.get(), NightVisionGogglesRenderer::new));
    }
}
