// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

// Records the text drawn (and item icons, as "[item <id>]") so a screen or the HUD can be printed.
// Fills and blits draw nothing; a blit still looks its texture up.
public class GuiGraphics {
    public record Drawn(int x, int y, String text) {
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public List<Drawn> drawn() {
        return drawn;
    }

    private void record(int x, int y, String text) {
        int[] clip = scissors.peekLast();
        if (clip != null && (x >= clip[2] || y >= clip[3] || y + 9 <= clip[1])) {
            return;
        }
        drawn.add(new Drawn(x, y, text));
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        String s = text.getString();
        record(x, y, s);
        return x + font.width(s);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String s = text.getString();
        record(centerX - font.width(s) / 2, y, s);
    }

    public void m_280557_(Font font, Component text, int x, int y) {
        record(x + 12, y - 12, text.getString());
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        Minecraft.checkTexture(texture);
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        if (!stack.m_41619_()) {
            record(x, y, "[item " + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()) + "]");
        }
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        // Only the count is recorded; the game also draws the durability bar and cooldown overlay
        // here.
        if (!stack.m_41619_() && stack.m_41613_() != 1) {
            String count = Integer.toString(stack.m_41613_());
            record(x + 19 - 2 - font.width(count), y + 9, count);
        }
    }

    /**
     * The rectangle is pushed as given; the game intersects each new scissor with the one below
     * it.
     */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        scissors.addLast(new int[] {x1, y1, x2, y2});
    }

    public void m_280618_() {
        scissors.pollLast();
    }
}
