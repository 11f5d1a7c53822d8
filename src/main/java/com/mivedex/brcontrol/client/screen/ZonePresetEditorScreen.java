/*
 * Client screen for editing zone presets one phase at a time, where every button sends a request
 * to the server and the shown preset only changes when the server's data comes back through
 * applyServerData. m_7856_ builds a fixed top bar of buttons and nine content rows of step or
 * toggle buttons. Each request carries safeId() and, for row edits, selectedPhase. The content
 * rows scroll together: scrollOffset is applied to every widget recorded in scrollWidgets by
 * updateScrollLayout, and m_88315_ draws the matching value labels at the same offset.
 */
package com.mivedex.brcontrol.client.screen;

import com.mivedex.brcontrol.net.ModNetwork;
import com.mivedex.brcontrol.zonepreset.ZonePresetManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ZonePresetEditorScreen extends Screen {

    private static final int PANEL_W = 560;
    private static final int PANEL_H = 380;
    private static final int ROW_HEIGHT = 28;
    private static final int ROW_COUNT = 9;
    /**
     * Fixed total height of the scrollable content, not computed from the row constants, so it
     * must be kept in step by hand if rows are added. With the content area always 260 pixels
     * tall, maxScroll works out to 272 - 260 = 12.
     */
    private static final int CONTENT_HEIGHT = 272;

    private final Screen parent;
    /**
     * Holds only the content-row buttons, so the top-bar buttons stay put while the rows scroll.
     */
    private final List<ScrollableWidget> scrollWidgets = new ArrayList<>();
    /**
     * Replaced wholesale by applyServerData and read by cyclePreset; may be null or empty.
     */
    private List<String> presetIds;

    /**
     * May be null until server data arrives, in which case the preset label shows "...".
     */
    private ZonePresetManager.PresetData preset;
    /**
     * Index into preset.phases, kept in 0..count-1, or 0 when there are no phases.
     */
    private int selectedPhase;
    /**
     * Pixels the content rows are shifted upward, kept within 0..maxScroll.
     */
    private int scrollOffset;
    private int maxScroll;

    public ZonePresetEditorScreen(Screen parent, List<String> presetIds, ZonePresetManager.PresetData preset) {
        super(Component.m_237113_("Zone Preset Editor"));
        this.parent = parent;
        this.presetIds = presetIds;
        this.preset = preset;
        this.selectedPhase = 0;
    }

    /**
     * Takes a server response without rebuilding widgets. The phase is clamped first because the
     * new preset may have fewer phases. The scroll bounds are then recomputed and the offset
     * clamped before the widgets are repositioned.
     */
    public void applyServerData(List<String> presetIds, ZonePresetManager.PresetData preset) {
        this.presetIds = presetIds;
        this.preset = preset;
        clampSelectedPhase();
        maxScroll = Math.max(0, CONTENT_HEIGHT - contentAreaHeight());
        scrollOffset = Math.min(scrollOffset, maxScroll);
        updateScrollLayout();
    }

    public Screen getParentScreen() {
        return parent;
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        // Cleared here so the list holds only the widgets created in this call.
        scrollWidgets.clear();

        int left = panelLeft();
        int top = panelTop();

        // Top-bar buttons run left to right, each x advancing by the button width plus the 8-pixel
        // gap: Back at left+14, Refresh at left+108, New at left+202, Delete at left+282.
        int row1Y = top + 30;
        int x = left + 14;
        int gap = 8;

        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> f_96541_.m_91152_(parent))
                .m_252987_(x, row1Y, 86, 20).m_253136_());
        x += 86 + gap;
        m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), b ->
                        ModNetwork.CHANNEL.sendToServer(new ModNetwork.RequestZonePresetEditorPacket(safeId())))
                .m_252987_(x, row1Y, 86, 20).m_253136_());
        x += 86 + gap;
        // The new id is "custom_" followed by the current millisecond clock reading. The -1 phase
        // index means no phase is targeted.
        m_142416_(Button.m_253074_(Component.m_237113_("New"), b ->
                        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ZonePresetEditActionPacket(
                                "create", safeId(), -1,
                                "custom_" + System.currentTimeMillis(), "Custom Preset")))
                .m_252987_(x, row1Y, 72, 20).m_253136_());
        x += 72 + gap;
        // Delete, Add Phase and Remove Phase all act on safeId() with phase index -1, so Remove
        // Phase does not pass selectedPhase.
        m_142416_(Button.m_253074_(Component.m_237113_("Delete"), b ->
                        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ZonePresetEditActionPacket(
                                "delete", safeId(), -1, "", "")))
                .m_252987_(x, row1Y, 72, 20).m_253136_());
        x += 72 + gap;
        m_142416_(Button.m_253074_(Component.m_237113_("Add Phase"), b ->
                        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ZonePresetEditActionPacket(
                                "add_phase", safeId(), -1, "", "")))
                .m_252987_(x, row1Y, 98, 20).m_253136_());
        x += 98 + gap;
        m_142416_(Button.m_253074_(Component.m_237113_("Remove Phase"), b ->
                        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ZonePresetEditActionPacket(
                                "remove_phase", safeId(), -1, "", "")))
                .m_252987_(x, row1Y, 110, 20).m_253136_());

        int row2Y = top + 58;
        // The preset arrows only send a request; the label changes once the server answers.
        m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> cyclePreset(-1))
                .m_252987_(left + 14, row2Y, 22, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> cyclePreset(1))
                .m_252987_(left + 256, row2Y, 22, 20).m_253136_());

        // Phase selection is purely local, with no packet. The upper bound max(0, count - 1) keeps
        // it at 0 when there are no phases.
        m_142416_(Button.m_253074_(Component.m_237113_("<"), b ->
                        selectedPhase = Math.max(0, selectedPhase - 1))
                .m_252987_(left + 312, row2Y, 22, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"), b ->
                        selectedPhase = Math.min(Math.max(0, phaseCount() - 1), selectedPhase + 1))
                .m_252987_(left + 554 - 22, row2Y, 22, 20).m_253136_());

        // Row order here must match the drawValueRow indexes in m_88315_ so labels line up with
        // their buttons. The number is the small step: for hold the buttons send -300, -60, +60
        // and +300.
        int rowY = contentBaseY();
        addAdjustRow(left, rowY + (ROW_HEIGHT * 0), "hold", 60);
        addAdjustRow(left, rowY + (ROW_HEIGHT * 1), "shrink_min", 10);
        addAdjustRow(left, rowY + (ROW_HEIGHT * 2), "shrink_max", 10);
        addAdjustRow(left, rowY + (ROW_HEIGHT * 3), "shift_min", 10);
        addAdjustRow(left, rowY + (ROW_HEIGHT * 4), "shift_max", 10);
        addAdjustRow(left, rowY + (ROW_HEIGHT * 5), "speed_tenths", 1);
        addAdjustRow(left, rowY + (ROW_HEIGHT * 6), "damage_tenths", 1);
        addToggleRow(left, rowY + (ROW_HEIGHT * 7), "stay_within");
        addToggleRow(left, rowY + (ROW_HEIGHT * 8), "hold_forever");

        maxScroll = Math.max(0, CONTENT_HEIGHT - contentAreaHeight());
        scrollOffset = Math.min(scrollOffset, maxScroll);
        updateScrollLayout();
    }

    /**
     * Four 28-pixel buttons spaced 34 pixels apart from left+360; the double buttons step five
     * times the amount.
     */
    private void addAdjustRow(int left, int y, String field, int amount) {
        int buttonX = left + 360;
        addScrollable(Button.m_253074_(Component.m_237113_("--"), b -> adjust(field, -amount * 5))
                .m_252987_(buttonX, y, 28, 20).m_253136_(), buttonX, y);
        addScrollable(Button.m_253074_(Component.m_237113_("-"), b -> adjust(field, -amount))
                .m_252987_(buttonX + 34, y, 28, 20).m_253136_(), buttonX + 34, y);
        addScrollable(Button.m_253074_(Component.m_237113_("+"), b -> adjust(field, amount))
                .m_252987_(buttonX + 68, y, 28, 20).m_253136_(), buttonX + 68, y);
        addScrollable(Button.m_253074_(Component.m_237113_("++"), b -> adjust(field, amount * 5))
                .m_252987_(buttonX + 102, y, 28, 20).m_253136_(), buttonX + 102, y);
    }

    private void addToggleRow(int left, int y, String field) {
        int buttonX = left + 360;
        addScrollable(Button.m_253074_(Component.m_237113_("Toggle"), b -> toggle(field))
                .m_252987_(buttonX, y, 130, 20).m_253136_(), buttonX, y);
    }

    /**
     * Registers the widget with m_142416_ and records its position at zero scroll, which
     * updateScrollLayout offsets from.
     */
    private <T extends AbstractWidget> T addScrollable(T widget, int baseX, int baseY) {
        m_142416_(widget);
        scrollWidgets.add(new ScrollableWidget(widget, baseX, baseY));
        return widget;
    }

    /**
     * Only the sign of dir counts. An id missing from the list is treated as index 0, and floorMod
     * wraps around: with 3 ids, index 0 and dir -1 gives floorMod(-1, 3) = 2. Phase and scroll are
     * reset before the server replies.
     */
    private void cyclePreset(int dir) {
        if (presetIds == null || presetIds.isEmpty()) return;
        int idx = presetIds.indexOf(safeId());
        if (idx < 0) idx = 0;
        idx = Math.floorMod(idx + (dir >= 0 ? 1 : -1), presetIds.size());
        selectedPhase = 0;
        scrollOffset = 0;

        // request the chosen preset from the server
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.RequestZonePresetEditorPacket(presetIds.get(idx)));
    }

    /**
     * Encodes the edit in the action string, for example "adjust:hold:-300".
     */
    private void adjust(String field, int delta) {
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ZonePresetEditActionPacket(
                "adjust:" + field + ":" + delta,
                safeId(), selectedPhase, "", ""
        ));
    }

    /**
     * Sends an action string such as "toggle:stay_within" for the selected phase.
     */
    private void toggle(String field) {
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ZonePresetEditActionPacket(
                "toggle:" + field,
                safeId(), selectedPhase, "", ""
        ));
    }

    /**
     * Falls back to "auto_4phase" so packets never carry a null id.
     */
    private String safeId() {
        return preset != null && preset.id != null ? preset.id : "auto_4phase";
    }

    private int phaseCount() {
        return preset != null && preset.phases != null ? preset.phases.size() : 0;
    }

    /**
     * Leaves 0 even with no phases, so callers must still check for emptiness before indexing.
     */
    private void clampSelectedPhase() {
        if (selectedPhase < 0) selectedPhase = 0;
        int count = phaseCount();
        if (count <= 0) {
            selectedPhase = 0;
        } else if (selectedPhase >= count) {
            selectedPhase = count - 1;
        }
    }

    /**
     * Clamps before get so a stale index left by a shorter preset cannot run past the end.
     */
    private ZonePresetManager.PhaseData selected() {
        if (preset == null || preset.phases == null || preset.phases.isEmpty()) return null;
        clampSelectedPhase();
        return preset.phases.get(selectedPhase);
    }

    private int panelLeft() {
        return (this.f_96543_ - PANEL_W) / 2;
    }

    private int panelTop() {
        // Centered vertically but never closer than 8 pixels to the top.
        return Math.max(8, (this.f_96544_ - PANEL_H) / 2);
    }

    private int contentAreaTop() {
        return panelTop() + 104;
    }

    private int contentAreaBottom() {
        return panelTop() + PANEL_H - 16;
    }

    /**
     * panelTop() cancels out, so this is always 380 - 16 - 104 = 260.
     */
    private int contentAreaHeight() {
        return contentAreaBottom() - contentAreaTop();
    }

    /**
     * Rows start 14 pixels below the content area's top edge.
     */
    private int contentBaseY() {
        return panelTop() + 118;
    }

    private void updateScrollLayout() {
        int minY = contentAreaTop();
        int maxY = contentAreaBottom();

        // Positions are recomputed from the base each time, so scroll steps never accumulate
        // drift.
        for (ScrollableWidget entry : scrollWidgets) {
            int y = entry.baseY - scrollOffset;
            entry.widget.m_252865_(entry.baseX);
            entry.widget.m_253211_(y);

            // A widget counts as visible if any part overlaps the area. With offset 12, the first
            // row sits at top+106..top+126, which overlaps top+104, so it stays visible. Both
            // f_93624_ and f_93623_ get the same result.
            boolean visible = (y + entry.widget.m_93694_()) >= minY && y <= maxY;
            entry.widget.f_93624_ = visible;
            entry.widget.f_93623_ = visible;
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Only the vertical band is checked, not x. Each notch moves 16 pixels, and a positive
        // delta lowers the offset: offset 12 with delta 1 gives -4, which is clamped to 0. The
        // event is consumed by returning true.
        if (mouseY >= contentAreaTop() && mouseY <= contentAreaBottom()) {
            scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - (delta * 16.0)));
            updateScrollLayout();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draw order: background, panel, header, labels, then the clipped value rows, then the
        // scrollbar, with super last so the buttons paint over everything.
        this.m_280273_(g);
        int left = panelLeft();
        int top = panelTop();

        g.m_280509_(left, top, left + PANEL_W, top + PANEL_H, 0xDD101010);
        g.m_280509_(left + 1, top + 1, left + PANEL_W - 1, top + 22, 0xFF2A2323);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 7, 0xFFFFFF);

        // Prefers displayName unless it is null or blank, falling back to the id.
        String presetLabel = preset == null ? "..." : trimToWidth(preset.displayName == null || preset.displayName.isBlank() ? preset.id : preset.displayName, 200);
        ZonePresetManager.PhaseData phase = selected();
        String phaseLabel;
        if (phase == null) {
            phaseLabel = "No phases";
        } else {
            // Shown 1-based, for example "Phase 2/4 - name".
            phaseLabel = trimToWidth("Phase " + (selectedPhase + 1) + "/" + phaseCount() + " - " + phase.name, 210);
        }

        g.m_280614_(this.f_96547_, Component.m_237113_("Preset"), left + 42, top + 64, 0xE0E0E0, false);
        g.m_280653_(this.f_96547_, Component.m_237113_(presetLabel), left + 146, top + 64, 0xFFD080);

        g.m_280614_(this.f_96547_, Component.m_237113_("Phase"), left + 340, top + 64, 0xE0E0E0, false);
        g.m_280653_(this.f_96547_, Component.m_237113_(phaseLabel), left + 436, top + 64, 0xFFD080);

        g.m_280614_(this.f_96547_, Component.m_237113_("Preset ID: " + trimToWidth(safeId(), 480)), left + 14, top + 86, 0xA0A0A0, false);

        int contentTop = contentAreaTop();
        int contentBottom = contentAreaBottom();
        g.m_280509_(left + 12, contentTop - 4, left + PANEL_W - 12, contentBottom + 4, 0x55181818);
        // Value rows are drawn only between m_280588_ with the content rectangle and m_280618_;
        // the two calls stay paired.
        g.m_280588_(left + 12, contentTop, left + PANEL_W - 12, contentBottom);

        // Without a phase the labels are skipped, but the row buttons remain and still send
        // requests for selectedPhase 0.
        if (phase != null) {
            drawValueRow(g, left, 0, "Hold Seconds", Integer.toString(phase.holdSeconds));
            drawValueRow(g, left, 1, "Min Shrink", Integer.toString(phase.minShrinkBlocks));
            drawValueRow(g, left, 2, "Max Shrink", Integer.toString(phase.maxShrinkBlocks));
            drawValueRow(g, left, 3, "Min Center Shift", Integer.toString(phase.minCenterShiftBlocks));
            drawValueRow(g, left, 4, "Max Center Shift", Integer.toString(phase.maxCenterShiftBlocks));
            drawValueRow(g, left, 5, "Move Speed", String.format("%.1f b/s", phase.moveSpeedBlocksPerSecond));
            drawValueRow(g, left, 6, "Damage / sec", String.format("%.1f", phase.damagePerSecond));
            drawValueRow(g, left, 7, "Stay Within Current", phase.stayWithinCurrent ? "Yes" : "No");
            drawValueRow(g, left, 8, "Hold Forever If Last", phase.holdForeverIfLast ? "Yes" : "No");
        }

        g.m_280618_();

        if (maxScroll > 0) {
            int trackLeft = left + PANEL_W - 10;
            g.m_280509_(trackLeft, contentTop, trackLeft + 4, contentBottom, 0x66404040);
            // The thumb is sized to the visible fraction: 260 * 260 / 272 = 248. That leaves 12
            // pixels of travel, so with maxScroll 12 the thumb moves one pixel per pixel of
            // scroll.
            int thumbH = Math.max(18, (contentAreaHeight() * contentAreaHeight()) / Math.max(contentAreaHeight(), CONTENT_HEIGHT));
            int thumbTravel = Math.max(1, contentAreaHeight() - thumbH);
            int thumbY = contentTop + (int) ((scrollOffset / (double) Math.max(1, maxScroll)) * thumbTravel);
            g.m_280509_(trackLeft, thumbY, trackLeft + 4, thumbY + thumbH, 0xFFC8C8C8);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void drawValueRow(GuiGraphics g, int left, int rowIndex, String label, String value) {
        // Uses the same base-minus-offset formula as the widgets and skips rows whose 20-pixel
        // height lies wholly outside the area.
        int y = contentBaseY() + (rowIndex * ROW_HEIGHT) - scrollOffset;
        if (y + 20 < contentAreaTop() || y > contentAreaBottom()) return;
        g.m_280614_(this.f_96547_, Component.m_237113_(label), left + 22, y + 6, 0xE0E0E0, false);
        g.m_280614_(this.f_96547_, Component.m_237113_(trimToWidth(value, 120)), left + 220, y + 6, 0xFFFFFF, false);
    }

    private String trimToWidth(String text, int maxWidth) {
        // Null text shows as "..."; otherwise m_92834_ cuts the text to maxWidth pixels.
        if (text == null) return "...";
        return this.f_96547_.m_92834_(text, maxWidth);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Pairs a widget with its unscrolled position.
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
