/*
 * Shows the given kits as a nine-column grid of item icons, built from each kit's serialized icon
 * stack, with a tooltip giving the kit name and its /kit command on hover. A click inside an icon
 * sends a SelectKitPacket with that kit's id and then calls m_7379_. The render and click methods
 * each compute the same grid geometry from the kit count and screen size, so any change to the
 * layout has to be made in both.
 */
package com.mivedex.brcontrol.client.screen;

import com.mivedex.brcontrol.config.KitConfigManager;
import com.mivedex.brcontrol.net.KitSummary;
import com.mivedex.brcontrol.net.ModNetwork;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Kit picker. Clicking a kit sends {@link ModNetwork.SelectKitPacket} and closes
 * the screen.
 */
public class KitSelectionScreen extends Screen {
    private static final int SLOT = 18;
    private static final int GUI_WIDTH = 176;

    private final List<KitSummary> kits;

    public KitSelectionScreen(List<KitSummary> kits) {
        super(Component.m_237113_("Select Kit"));
        this.kits = kits;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        // Rounds up to whole rows of nine: 10 kits give ceil(1.11) = 2 rows, and an empty list
        // still gets 1 row so the panel keeps a height.
        int rows = Math.max(1, (int) Math.ceil(kits.size() / 9.0));
        int left = (f_96543_ - GUI_WIDTH) / 2;
        int top = (f_96544_ - (rows * SLOT + 54)) / 2;
        int panelH = rows * SLOT + 40;

        guiGraphics.m_280509_(left - 8, top - 8, left + GUI_WIDTH + 8, top + panelH + 8, 0xCC101010);
        guiGraphics.m_280509_(left - 7, top - 7, left + GUI_WIDTH + 7, top + 16, 0xFF2E2A24);
        guiGraphics.m_280614_(f_96547_, f_96539_, left, top - 3, 0xFFFFFF, false);
        guiGraphics.m_280614_(f_96547_, Component.m_237113_("Click a kit or use /kit <id>"),
                left, top + panelH - 14, 0xC8C8C8, false);

        for (int i = 0; i < kits.size(); i++) {
            KitSummary kit = kits.get(i);
            // For example, kit index 10 lands in row 1, column 1, at x = left + 18 and y = top +
            // 18 + 18 = top + 36.
            int row = i / 9;
            int col = i % 9;
            int x = left + col * SLOT;
            int y = top + 18 + row * SLOT;
            // The hit box is 16 px inside the 18 px slot, so the 2 px gap between icons counts as
            // no hover.
            boolean hover = mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16;

            // The icon stack is deserialized again for each kit on every render call.
            ItemStack stack = KitConfigManager.deserializeStack(kit.iconStack());
            guiGraphics.m_280509_(x - 1, y - 1, x + 17, y + 17, hover ? 0x80FFFFFF : 0x40404040);
            guiGraphics.m_280480_(stack, x, y);
            guiGraphics.m_280370_(f_96547_, stack, x, y);
            if (hover) {
                guiGraphics.m_280557_(f_96547_,
                        Component.m_237113_(kit.displayName() + " | /kit " + kit.id()), mouseX, mouseY);
            }
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int rows = Math.max(1, (int) Math.ceil(kits.size() / 9.0));
        int left = (f_96543_ - GUI_WIDTH) / 2;
        int top = (f_96544_ - (rows * SLOT + 54)) / 2;
        // Repeats the render grid math so a click lands on the same kit that was highlighted. The
        // first matching slot wins, and the click is consumed by returning true.
        for (int i = 0; i < kits.size(); i++) {
            int row = i / 9;
            int col = i % 9;
            int x = left + col * SLOT;
            int y = top + 18 + row * SLOT;
            if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.SelectKitPacket(kits.get(i).id()));
                m_7379_();
                return true;
            }
        }
        // Clicks outside every icon go to the superclass handler.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
