/*
 * Shows an editable view of the deathmatch settings: each value row gets a minus and a plus button
 * whose clicks send an AdjustDMConfigPacket with a signed step, while the numbers themselves are
 * read from ClientState and drawn fresh on every render call. Opening the screen sends a
 * RequestDMConfigPacket and builds the buttons. After that, the tick override compares
 * ClientState.dmConfigVersion() with the last version seen and rebuilds the buttons whenever it
 * changes, so the block-damage label, which is fixed when its button is made, catches up. The
 * screen never writes to ClientState; it only reads it.
 */
package com.mivedex.brcontrol.client.screen;

import com.mivedex.brcontrol.client.ClientState;
import com.mivedex.brcontrol.net.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Live DM settings panel ([-], [+] buttons). Sends adjust requests to the server
 * and renders the values currently held in {@link ClientState}.
 */
public class DeathmatchSettingsScreen extends Screen {
    /**
     * Screen handed to f_96541_.m_91152_ when the Back button is clicked.
     */
    private final Screen parent;
    /**
     * Starts at -1 so the first tick that sees a different config version triggers a rebuild;
     * afterwards it holds the version the buttons were last built from.
     */
    private int lastConfigVersion = -1;

    public DeathmatchSettingsScreen(Screen parent) {
        super(Component.m_237113_("Deathmatch Settings"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        requestRefresh();
        m_232761_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Rebuilds only on a version change, not every tick, because a rebuild recreates every
        // button.
        if (lastConfigVersion != ClientState.dmConfigVersion()) {
            lastConfigVersion = ClientState.dmConfigVersion();
            m_169413_();
            m_232761_();
        }
    }

    @Override
    protected void m_232761_() {
        m_169413_();
        int panelW = 360;
        int left = (f_96543_ - panelW) / 2;
        int top = (f_96544_ - 222) / 2;

        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> f_96541_.m_91152_(parent))
                .m_252987_(left + panelW - 88, top + 10, 76, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), b -> requestRefresh())
                .m_252987_(left + panelW - 172, top + 10, 76, 20).m_253136_());

        // These row offsets (48, 78, 108, 138) must match the drawValue calls in the render
        // method, or the value text would sit away from its buttons.
        addAdjustRow(left, top + 48, "time", ClientState.dmTimeLimitSeconds());
        addAdjustRow(left, top + 78, "kills", ClientState.dmKillLimit());
        addAdjustRow(left, top + 108, "celebration", ClientState.dmCelebrationSeconds());
        addAdjustRow(left, top + 138, "vote", ClientState.dmVoteDurationSeconds());

        // The label is fixed when the button is built, so dmBlockDamageDisabled being true shows
        // OFF until the next rebuild. The click sends only the field name toggle_blockdamage with
        // delta 0.
        m_142416_(Button.m_253074_(
                Component.m_237113_("Block damage: " + (ClientState.dmBlockDamageDisabled() ? "OFF" : "ON")),
                b -> adjust("toggle_blockdamage", 0))
                .m_252987_(left + 90, top + 172, 180, 20).m_253136_());
    }

    /**
     * Puts minus at left+90 and plus at left+250, each 20 px wide, which leaves left+110 to
     * left+250 free for the value drawn at left+180.
     */
    private void addAdjustRow(int left, int y, String field, int value) {
        // Minus sends the negated row step, so one click on the time row sends -60 and one on the
        // kills row sends -5.
        m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> adjust(field, -rowStep(field)))
                .m_252987_(left + 90, y, 20, 20).m_253136_());
        // Value is drawn into this gap by the render method; nothing to construct here.
        m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> adjust(field, rowStep(field)))
                .m_252987_(left + 250, y, 20, 20).m_253136_());
    }

    /**
     * Step size per field. Time is in seconds, so its step of 60 moves it by one minute per click.
     * Any other field name falls back to 1.
     */
    private int rowStep(String field) {
        return switch (field) {
            case "time" -> 60;
            case "kills" -> 5;
            case "celebration" -> 1;
            case "vote" -> 5;
            default -> 1;
        };
    }

    private void requestRefresh() {
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.RequestDMConfigPacket());
    }

    /**
     * Only sends the request; the number on screen changes once ClientState holds a new value,
     * because the render method reads it every frame.
     */
    private void adjust(String field, int delta) {
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.AdjustDMConfigPacket(field, delta));
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        // Uses the same 360 by 222 panel and the same centering as the button layout, so the drawn
        // panel and the buttons stay aligned only while both keep these numbers.
        int panelW = 360;
        int panelH = 222;
        int left = (f_96543_ - panelW) / 2;
        int top = (f_96544_ - panelH) / 2;
        guiGraphics.m_280509_(left, top, left + panelW, top + panelH, 0xDD101010);
        guiGraphics.m_280509_(left + 1, top + 1, left + panelW - 1, top + 22, 0xFF243447);
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 7, 0xFFFFFF);

        drawValue(guiGraphics, left, top + 48, "Time limit", ClientState.dmTimeLimitSeconds() + "s");
        drawValue(guiGraphics, left, top + 78, "Kill limit", Integer.toString(ClientState.dmKillLimit()));
        drawValue(guiGraphics, left, top + 108, "Celebration", ClientState.dmCelebrationSeconds() + "s");
        drawValue(guiGraphics, left, top + 138, "Vote time", ClientState.dmVoteDurationSeconds() + "s");

        guiGraphics.m_280653_(f_96547_,
                Component.m_237113_("Values update on the server immediately."),
                f_96543_ / 2, top + panelH - 16, 0xA0A0A0);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Both texts are drawn 6 px below the row's y so they line up with the 20 px buttons placed at
     * that same y.
     */
    private void drawValue(GuiGraphics guiGraphics, int left, int y, String label, String value) {
        guiGraphics.m_280614_(f_96547_, Component.m_237113_(label), left + 18, y + 6, 0xE0E0E0, false);
        guiGraphics.m_280653_(f_96547_, Component.m_237113_(value), left + 180, y + 6, 0xFFD080);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
