// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

// Text is typed at the end; the filter and the maximum length are applied as in the game.
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
    }

    public void m_94202_(int color) {
    }

    public void m_94205_(int color) {
    }

    public void m_94182_(boolean bordered) {
    }

    public void m_94144_(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        }
    }

    public String m_94155_() {
        return value;
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        setFocused(true);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // The game also refuses the section sign (§) here; this stub accepts it.
        if (!f_93624_ || !m_93696_() || c < ' ' || c == 127) {
            return false;
        }
        String next = value + c;
        if (next.length() <= maxLength && filter.test(next)) {
            value = next;
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!f_93624_ || !m_93696_()) {
            return false;
        }
        // The game also handles Delete, arrows, Home, End and clipboard keys, and consumes
        // Backspace even when empty.
        if (keyCode == 259 && !value.isEmpty()) {
            String next = value.substring(0, value.length() - 1);
            if (filter.test(next)) {
                value = next;
            }
            return true;
        }
        return false;
    }
}
