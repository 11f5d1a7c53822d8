// Stand-in for the host (Forge 47 for Minecraft 1.20.1): not the loader's code.
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;
import net.minecraft.resources.ResourceLocation;

// The overlays the HUD draws, in drawing order.
public enum VanillaGuiOverlay {
    CROSSHAIR, HOTBAR, CHAT_PANEL;

    private final NamedGuiOverlay type = new NamedGuiOverlay(
            ResourceLocation.fromNamespaceAndPath("minecraft", name().toLowerCase(Locale.ROOT)));

    public NamedGuiOverlay type() {
        return type;
    }
}
