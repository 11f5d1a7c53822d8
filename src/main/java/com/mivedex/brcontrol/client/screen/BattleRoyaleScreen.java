/*
 * Client-side settings panel for a battle royale mode: it requests the config from the server when
 * built, then shows the values held in ClientState and turns each click or typed number into a
 * packet on ModNetwork.CHANNEL. Widgets below the fixed header rows are stored with their
 * unscrolled positions and moved by scrollOffset, and ones outside the scroll area are hidden and
 * disabled. Typed numbers are only sent on Enter, on the apply button, on an action button or when
 * the screen closes. Each frame the boxes are refreshed from ClientState, but a box holding unsent
 * text is left alone.
 */
package com.mivedex.brcontrol.client.screen;

import com.mivedex.brcontrol.client.ClientState;
import com.mivedex.brcontrol.net.ActionType;
import com.mivedex.brcontrol.net.ModNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class BattleRoyaleScreen extends Screen {
    private static final int PANEL_W = 520;
    private static final int PANEL_H = 360;
    /**
     * Total height of the scrolled content; with the scroll area always 238 px tall (PANEL_H - 34
     * - 88), maxScroll comes out as 290 - 238 = 52.
     */
    private static final int CONTENT_HEIGHT = 290;

    private final Screen parent;
    /**
     * Insertion-ordered, so commitNumericFields sends fields in row order: chests_min, chests_max,
     * ground_min and so on.
     */
    private final Map<String, EditBox> numericBoxes = new LinkedHashMap<>();
    // The text each box last got from the server or last sent; a box showing anything else holds
    // typed text that is not sent yet.
    private final Map<String, String> shownValues = new HashMap<>();
    private final List<ScrollableWidget> scrollWidgets = new ArrayList<>();
    private Button useZoneButton;
    private Button respawnButton;
    /**
     * Kept across rebuilds and clamped to maxScroll on each one, so the scroll position survives a
     * rebuild.
     */
    private int scrollOffset;
    private int maxScroll;

    public BattleRoyaleScreen(Screen parent) {
        super(Component.m_237113_("Battle Royale"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The lists and maps are cleared before widgets are added again, so a rebuild does not
        // leave stale entries that updateScrollLayout or commitNumericFields would still touch.
        m_169413_();
        numericBoxes.clear();
        shownValues.clear();
        scrollWidgets.clear();
        // The reply arrives later; refreshNumericBoxes does nothing until ClientState reports the
        // config loaded, and the per-frame refresh in the draw method fills the boxes once it is.
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.RequestBRConfigPacket());

        int left = (this.f_96543_ - PANEL_W) / 2;
        // Clamped to 8 so the panel never starts above the window's top edge on short windows;
        // panelTop repeats this formula and the two must stay equal.
        int top = Math.max(8, (this.f_96544_ - PANEL_H) / 2);
        int x = left + 14;
        int y = top + 30;
        int gap = 8;

        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> this.f_96541_.m_91152_(parent))
                .m_252987_(x, y, 90, 20).m_253136_());
        x += 90 + gap;
        m_142416_(Button.m_253074_(Component.m_237113_("Start BR"), b -> send(ActionType.START_BR))
                .m_252987_(x, y, 120, 20).m_253136_());
        x += 120 + gap;
        m_142416_(Button.m_253074_(Component.m_237113_("End BR").m_130940_(ChatFormatting.RED), b -> send(ActionType.END_BR))
                .m_252987_(x, y, 120, 20).m_253136_());

        x = left + 14;
        y = top + 56;
        // The toggles reuse the adjust packet with delta 0; the label only changes when
        // refreshNumericBoxes reads the new state back from ClientState.
        useZoneButton = m_142416_(Button.m_253074_(Component.m_237113_("Use Zone: " + (ClientState.brUseZone() ? "ON" : "OFF")), b -> adjust("toggle_zone", 0))
                .m_252987_(x, y, 160, 20).m_253136_());
        x += 160 + gap;
        m_142416_(Button.m_253074_(Component.m_237113_("Stop Zone").m_130940_(ChatFormatting.RED), b -> send(ActionType.ZONE_STOP))
                .m_252987_(x, y, 120, 20).m_253136_());
        x += 120 + gap;
        m_142416_(Button.m_253074_(Component.m_237113_("Edit Zone Preset"), b -> openZonePresetEditor())
                .m_252987_(x, y, 170, 20).m_253136_());

        // The y values 94, 124 and 154 are also hard-coded in the draw method for the selector
        // text and labels, so moving a row means changing both places.
        addSelectorRow(left, top, 94, () -> cyclePreset(-1), () -> cyclePreset(1));
        addSelectorRow(left, top, 124, () -> cyclePool(-1), () -> cyclePool(1));
        addSelectorRow(left, top, 154, () -> cycleZonePreset(-1), () -> cycleZonePreset(1));

        respawnButton = addScrollable(Button.m_253074_(Component.m_237113_("Respawn: " + (ClientState.brRespawnEnabled() ? "ON" : "OFF")), b -> adjust("toggle_respawn", 0))
                .m_252987_(left + 150, top + 182, 200, 20).m_253136_(), left + 150, top + 182);

        // Rows sit 26 px apart from top + 223; the draw method places each row label 4 px lower at
        // 227, 253, 279, 305 and 331.
        int rowStartY = top + 223;
        int rowGap = 26;
        addNumericRow(left, rowStartY, "Field chests", "chests_min", "chests_max");
        addNumericRow(left, rowStartY + rowGap, "Ground vehicles", "ground_min", "ground_max");
        addNumericRow(left, rowStartY + rowGap * 2, "Heli vehicles", "heli_min", "heli_max");
        addNumericRow(left, rowStartY + rowGap * 3, "Plane vehicles", "plane_min", "plane_max");
        addNumericRow(left, rowStartY + rowGap * 4, "Random vehicles", "mixed_min", "mixed_max");

        m_142416_(Button.m_253074_(Component.m_237113_("Apply typed values"), b -> commitNumericFields())
                .m_252987_(left + PANEL_W - 146, top + PANEL_H - 28, 132, 20).m_253136_());

        // Example: 290 - 238 gives maxScroll 52; if content ever fit the area, maxScroll would be
        // 0 and the scrollbar is not drawn.
        maxScroll = Math.max(0, CONTENT_HEIGHT - scrollAreaHeight());
        scrollOffset = Math.min(scrollOffset, maxScroll);
        refreshNumericBoxes();
        updateScrollLayout();
    }

    /**
     * Adds a previous and next button for one selector row, both 2 px above the row's y so they
     * line up with the text drawn at y + 4.
     */
    private void addSelectorRow(int left, int top, int y, Runnable prev, Runnable next) {
        addScrollable(Button.m_253074_(Component.m_237113_("<"), b -> prev.run())
                .m_252987_(left + 150, top + y - 2, 20, 20).m_253136_(), left + 150, top + y - 2);
        addScrollable(Button.m_253074_(Component.m_237113_(">"), b -> next.run())
                .m_252987_(left + PANEL_W - 34, top + y - 2, 20, 20).m_253136_(), left + PANEL_W - 34, top + y - 2);
    }

    /**
     * Each field gets a minus button, a 48 px box, then a plus button at box x + 50; for the min
     * column that is 286, 308 and 358 from the panel's left edge.
     */
    private void addNumericRow(int left, int y, String label, String minField, String maxField) {
        int minButtonX = left + 286;
        int minBoxX = left + 308;
        int maxButtonX = left + 392;
        int maxBoxX = left + 414;

        addScrollable(Button.m_253074_(Component.m_237113_("-"), b -> adjust(minField, -1))
                .m_252987_(minButtonX, y, 20, 20).m_253136_(), minButtonX, y);
        addScrollable(Button.m_253074_(Component.m_237113_("+"), b -> adjust(minField, 1))
                .m_252987_(minBoxX + 50, y, 20, 20).m_253136_(), minBoxX + 50, y);

        addScrollable(Button.m_253074_(Component.m_237113_("-"), b -> adjust(maxField, -1))
                .m_252987_(maxButtonX, y, 20, 20).m_253136_(), maxButtonX, y);
        addScrollable(Button.m_253074_(Component.m_237113_("+"), b -> adjust(maxField, 1))
                .m_252987_(maxBoxX + 50, y, 20, 20).m_253136_(), maxBoxX + 50, y);

        EditBox minBox = makeNumberBox(minBoxX, y, 48, 20, minField);
        EditBox maxBox = makeNumberBox(maxBoxX, y, 48, 20, maxField);
        // The boxes go in numericBoxes keyed by field name; that key is both the packet field name
        // and the key into shownValues.
        numericBoxes.put(minField, addScrollable(minBox, minBoxX, y));
        numericBoxes.put(maxField, addScrollable(maxBox, maxBoxX, y));
    }

    /**
     * Every widget added here is moved by updateScrollLayout; widgets added without it stay fixed
     * in the header or footer.
     */
    private <T extends AbstractWidget> T addScrollable(T widget, int baseX, int baseY) {
        m_142416_(widget);
        scrollWidgets.add(new ScrollableWidget(widget, baseX, baseY));
        return widget;
    }

    private EditBox makeNumberBox(int x, int y, int w, int h, String fieldName) {
        EditBox box = new EditBox(this.f_96547_, x, y, w, h, Component.m_237113_(fieldName));
        // Only up to five digits can be typed, so text that parses is always between 0 and 99999
        // and never overflows an int.
        box.m_94153_(text -> text.isEmpty() || text.matches("[0-9]{0,5}"));
        box.m_94199_(5);
        box.m_94202_(0xFFFFFF);
        box.m_94205_(0xFFFFFF);
        box.m_94182_(true);
        return box;
    }

    private int panelLeft() {
        return (this.f_96543_ - PANEL_W) / 2;
    }

    private int panelTop() {
        return Math.max(8, (this.f_96544_ - PANEL_H) / 2);
    }

    private int scrollAreaTop() {
        return panelTop() + 88;
    }

    private int scrollAreaBottom() {
        return panelTop() + PANEL_H - 34;
    }

    private int scrollAreaHeight() {
        return scrollAreaBottom() - scrollAreaTop();
    }

    private void updateScrollLayout() {
        int minY = scrollAreaTop();
        int maxY = scrollAreaBottom();
        for (ScrollableWidget entry : scrollWidgets) {
            // Example: a widget with baseY top + 182 at scrollOffset 52 is placed at top + 130,
            // inside an area that spans top + 88 to top + 326.
            int y = entry.baseY - scrollOffset;
            entry.widget.m_252865_(entry.baseX);
            entry.widget.m_253211_(y);
            // Widgets scrolled out of the visible area are hidden and disabled
            boolean visible = y + entry.widget.m_93694_() >= minY && y <= maxY;
            entry.widget.f_93624_ = visible;
            entry.widget.f_93623_ = visible;
        }
    }

    private void refreshNumericBoxes() {
        // Before the first config reply the boxes keep whatever they show, which is empty after a
        // rebuild.
        if (!ClientState.brConfigLoaded()) return;
        setBoxValue("chests_min", ClientState.brChestsMin());
        setBoxValue("chests_max", ClientState.brChestsMax());
        setBoxValue("ground_min", ClientState.brGroundMin());
        setBoxValue("ground_max", ClientState.brGroundMax());
        setBoxValue("heli_min", ClientState.brHeliMin());
        setBoxValue("heli_max", ClientState.brHeliMax());
        setBoxValue("plane_min", ClientState.brPlaneMin());
        setBoxValue("plane_max", ClientState.brPlaneMax());
        setBoxValue("mixed_min", ClientState.brMixedMin());
        setBoxValue("mixed_max", ClientState.brMixedMax());
        // Null checks cover a call before the buttons exist; after the rebuild they are set before
        // refreshNumericBoxes runs.
        if (useZoneButton != null) useZoneButton.m_93666_(Component.m_237113_("Use Zone: " + (ClientState.brUseZone() ? "ON" : "OFF")));
        if (respawnButton != null) respawnButton.m_93666_(Component.m_237113_("Respawn: " + (ClientState.brRespawnEnabled() ? "ON" : "OFF")));
    }

    private void setBoxValue(String field, int value) {
        EditBox box = numericBoxes.get(field);
        // Don't overwrite a box the user is currently typing in, or one left with typed text that
        // is not sent yet
        if (box != null && !box.m_93696_() && box.m_94155_().equals(shownValues.getOrDefault(field, ""))) {
            box.m_94144_(Integer.toString(value));
            shownValues.put(field, box.m_94155_());
        }
    }

    /**
     * Sends every field, even ones not edited; an unchanged box just sends its current value
     * again.
     */
    private void commitNumericFields() {
        for (String field : numericBoxes.keySet()) {
            commitField(field);
        }
    }

    private void commitField(String field) {
        EditBox box = numericBoxes.get(field);
        if (box == null) return;
        String value = box.m_94155_();
        // Once sent, the box may show the server's value again.
        shownValues.put(field, value);
        if (value == null || value.isBlank()) return;
        try {
            ModNetwork.CHANNEL.sendToServer(new ModNetwork.SetBRConfigValuePacket(field, Integer.parseInt(value)));
        } catch (NumberFormatException ignored) {
        }
    }

    private void adjust(String field, int delta) {
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.AdjustBRConfigPacket(field, delta));
    }

    private void cyclePreset(int dir) {
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.CycleBRPresetPacket(dir));
    }

    private void cyclePool(int dir) {
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.CycleBRPoolPacket(dir));
    }

    private void cycleZonePreset(int dir) {
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.CycleBRZonePresetPacket(dir));
    }

    private void openZonePresetEditor() {
        // Falls back to "auto_4phase" when no config has arrived yet, so the request always names
        // a preset.
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.RequestZonePresetEditorPacket(ClientState.brConfigLoaded() ? ClientState.brZonePreset() : "auto_4phase"));
    }

    private void send(ActionType action) {
        // Typed values are sent ahead of the action packet, so the server has them before it
        // handles the start, end or zone stop.
        commitNumericFields();
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ServerActionPacket(action));
        // The method called here also commits the fields, so the same values are sent a second
        // time before the screen's parent handling runs.
        this.m_7379_();
    }

    @Override
    public void m_7379_() {
        commitNumericFields();
        super.m_7379_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter or keypad Enter commits the typed values
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            commitNumericFields();
            // Returning true here keeps the Enter press from being passed on to the parent
            // handler.
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Only scroll input over the scroll area is taken; elsewhere it goes to the parent
        // handler.
        if (mouseY >= scrollAreaTop() && mouseY <= scrollAreaBottom()) {
            // Each step moves 16 px, clamped to 0..maxScroll; example: delta 1 at offset 52 gives
            // 36, and delta -1 at offset 0 gives 16.
            scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - delta * 16.0));
            updateScrollLayout();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int left = panelLeft();
        int top = panelTop();
        guiGraphics.m_280509_(left, top, left + PANEL_W, top + PANEL_H, 0xDD101010);
        guiGraphics.m_280509_(left + 1, top + 1, left + PANEL_W - 1, top + 22, 0xFF3A1F1F);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 7, 0xFFFFFF);

        int scrollTop = scrollAreaTop();
        int scrollBottom = scrollAreaBottom();
        guiGraphics.m_280588_(left, scrollTop, left + PANEL_W, scrollBottom);
        // Selector text uses the same row y values as the buttons from addSelectorRow, shifted by
        // scrollOffset, and shows "..." until the config has loaded.
        drawSelectorValue(guiGraphics, left, top + 94 - scrollOffset, ClientState.brConfigLoaded() ? ClientState.brPresetMode() : "...");
        drawSelectorValue(guiGraphics, left, top + 124 - scrollOffset, ClientState.brConfigLoaded() ? ClientState.brMainPool() : "...");
        drawSelectorValue(guiGraphics, left, top + 154 - scrollOffset, ClientState.brConfigLoaded() ? ClientState.brZonePreset() : "...");

        drawLabel(guiGraphics, left + 14, top + 98 - scrollOffset, "Preset", 0xE0E0E0);
        drawLabel(guiGraphics, left + 14, top + 128 - scrollOffset, "Main pool", 0xE0E0E0);
        drawLabel(guiGraphics, left + 14, top + 158 - scrollOffset, "Zone preset", 0xE0E0E0);
        drawLabel(guiGraphics, left + 14, top + 186 - scrollOffset, "Respawn", 0xE0E0E0);
        drawLabel(guiGraphics, left + 332, top + 201 - scrollOffset, "Min", 0xC0C0C0);
        drawLabel(guiGraphics, left + 438, top + 201 - scrollOffset, "Max", 0xC0C0C0);
        drawLabel(guiGraphics, left + 14, top + 227 - scrollOffset, "Field chests", 0xFFFFFF);
        drawLabel(guiGraphics, left + 14, top + 253 - scrollOffset, "Ground vehicles", 0xFFFFFF);
        drawLabel(guiGraphics, left + 14, top + 279 - scrollOffset, "Heli vehicles", 0xFFFFFF);
        drawLabel(guiGraphics, left + 14, top + 305 - scrollOffset, "Plane vehicles", 0xFFFFFF);
        drawLabel(guiGraphics, left + 14, top + 331 - scrollOffset, "Random vehicles", 0xFFFFFF);

        guiGraphics.m_280618_();
        if (maxScroll > 0) {
            int trackTop = scrollTop;
            int trackBottom = scrollBottom;
            guiGraphics.m_280509_(left + PANEL_W - 8, trackTop, left + PANEL_W - 4, trackBottom, 0x66404040);
            // Thumb height scales with the visible share of the content, at least 18 px; example:
            // 238 * 238 / 290 gives 195.
            int thumbH = Math.max(18, scrollAreaHeight() * scrollAreaHeight() / Math.max(scrollAreaHeight(), CONTENT_HEIGHT));
            int thumbTravel = Math.max(1, scrollAreaHeight() - thumbH);
            // Example: with travel 238 - 195 = 43, offset 26 of 52 puts the thumb at trackTop +
            // 21.
            int thumbY = trackTop + (int) ((double) scrollOffset / Math.max(1, maxScroll) * thumbTravel);
            guiGraphics.m_280509_(left + PANEL_W - 8, thumbY, left + PANEL_W - 4, thumbY + thumbH, 0xFFC8C8C8);
        }

        guiGraphics.m_280614_(this.f_96547_, Component.m_237113_("Type a number, then press Enter or Apply typed values."), left + 14, top + PANEL_H - 22, 0xA0A0A0, false);
        // The parent method runs after the panel is filled, so the widgets are drawn over the
        // background and text.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        // This refreshes every frame so that server changes show up; setBoxValue skips a focused
        // box and one holding typed text that is not sent yet.
        if (ClientState.brConfigLoaded()) refreshNumericBoxes();
    }

    private void drawSelectorValue(GuiGraphics gg, int left, int y, String rawValue) {
        // A null value shows "..." like an unloaded config; other values go through the font with
        // a width of 210.
        String value = rawValue == null ? "..." : this.f_96547_.m_92834_(rawValue, 210);
        // Text is drawn up to 12 px above the scroll area's top; any higher and it is skipped, as
        // is text below the area's bottom.
        if (y < scrollAreaTop() - 12 || y > scrollAreaBottom()) return;
        gg.m_280653_(this.f_96547_, Component.m_237113_(value), left + 260, y + 4, 0xFFD080);
    }

    private void drawLabel(GuiGraphics gg, int x, int y, String text, int color) {
        if (y < scrollAreaTop() - 12 || y > scrollAreaBottom()) return;
        gg.m_280614_(this.f_96547_, Component.m_237113_(text), x, y, color, false);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Holds a widget with its unscrolled position; updateScrollLayout subtracts scrollOffset from
     * baseY on each pass, so the stored values never change.
     */
    private static final class ScrollableWidget {
        final AbstractWidget widget;
        final int baseX;
        final int baseY;

        ScrollableWidget(AbstractWidget widget, int baseX, int baseY) {
            this.widget = widget;
            this.baseX = baseX;
            this.baseY = baseY;
        }
    }
}
