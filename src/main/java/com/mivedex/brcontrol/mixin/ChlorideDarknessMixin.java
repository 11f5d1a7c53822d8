/*
 * Hooks the end of the luminance update in Chloride's darkness class, when that class is present,
 * and sets its static enabled switch to false whenever the client night-vision controller reports
 * the goggles active.
 */
package com.mivedex.brcontrol.mixin;

import com.mivedex.brcontrol.client.NightVisionClientController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "me.srrapero720.chloride.impl.Darkness", remap = false)
public abstract class ChlorideDarknessMixin {
    @Shadow(remap = false)
    private static boolean enabled;

    @Inject(
            method = "updateLuminance",
            at = @At("RETURN"),
            remap = false,
            require = 0
    )
    private static void brcontrol$allowGogglesAmplification(float partialTick, Minecraft minecraft, GameRenderer renderer, float blockLightFlicker, CallbackInfo callbackInfo) {
        if (NightVisionClientController.isActive()) {
            enabled = false;
        }
    }
}
