/*
 * Turns the brcontrol night vision post effect on and off to follow the equipped goggles. toggle
 * flips the goggles; if they are equipped it sends a ToggleNightVisionPacket, otherwise it shows a
 * message. tick compares the goggles' enabled state with the one seen on its previous call and
 * loads or unloads the effect only on a change, using active and wasEnabled for that comparison.
 */
package com.mivedex.brcontrol.client;

import com.mivedex.brcontrol.item.NightVisionGogglesItem;
import com.mivedex.brcontrol.net.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class NightVisionClientController {
    private static final ResourceLocation NIGHT_VISION_EFFECT =
        ResourceLocation.fromNamespaceAndPath("brcontrol", "shaders/post/night_vision.json");

    /**
     * Number of tick calls to wait between reload attempts while enabled and no effect is present.
     */
    private static final int EFFECT_RETRY_TICKS = 40;

    private static boolean active;
    private static boolean wasEnabled;
    private static int retryTicks;

    private NightVisionClientController() {
    }

    public static void toggle(Minecraft minecraft) {
        if (minecraft.f_91074_ == null) {
            return;
        }

        NightVisionGogglesItem.toggleEquipped(minecraft.f_91074_)
            .ifPresentOrElse(
                enabled -> ModNetwork.CHANNEL.sendToServer(new ModNetwork.ToggleNightVisionPacket()),
                () -> minecraft.f_91074_.m_5661_(
                    Component.m_237115_("message.brcontrol.night_vision.not_equipped"),
                    true
                )
            );
    }

    public static void tick(Minecraft minecraft) {
        boolean enabled = minecraft.f_91074_ != null
            && NightVisionGogglesItem.findEquipped(minecraft.f_91074_)
            .map(NightVisionGogglesItem::isEnabled)
            .orElse(false);
        active = enabled;

        // On the rising edge, m_109880_ is called on m_109154_() before loading; the falling edge
        // does the same before unloading.
        if (enabled && !wasEnabled) {
            minecraft.f_91063_.m_109154_().m_109880_();
            loadEffect(minecraft);
        } else if (enabled && minecraft.f_91063_.m_109149_() == null) {
            // The effect got dropped while still enabled: reload it after a short delay.
            if (retryTicks > 0) {
                // After a load retryTicks is 40, so if the effect is still missing it counts down
                // over 40 calls and the 41st reloads, which resets the count.
                retryTicks--;
            } else {
                loadEffect(minecraft);
            }
        } else if (!enabled && wasEnabled) {
            minecraft.f_91063_.m_109154_().m_109880_();
            unloadEffect(minecraft);
        }
        wasEnabled = enabled;
    }

    public static boolean isActive() {
        return active;
    }

    private static void loadEffect(Minecraft minecraft) {
        minecraft.f_91063_.m_109128_(NIGHT_VISION_EFFECT);
        retryTicks = EFFECT_RETRY_TICKS;
    }

    private static void unloadEffect(Minecraft minecraft) {
        // Removes the effect only when the current chain is the night vision one, so any other
        // post effect is left in place.
        if (!isNightVisionEffect(minecraft.f_91063_.m_109149_())) {
            return;
        }
        minecraft.f_91063_.m_109086_();
        // m_109106_ runs only when m_91288_() is non-null.
        if (minecraft.m_91288_() != null) {
            minecraft.f_91063_.m_109106_(minecraft.m_91288_());
        }
    }

    private static boolean isNightVisionEffect(PostChain effect) {
        return effect != null && NIGHT_VISION_EFFECT.toString().equals(effect.m_110022_());
    }
}
