// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.client.gui;

// Every character is taken as 6 px wide (5 px glyph plus 1 px spacing).
public class Font {
    public static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }

    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return text.substring(0, chars);
    }
}
