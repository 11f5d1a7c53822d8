/*
 * Builds the top-level control menu, whose buttons open the battle royale and deathmatch screens
 * or send a ServerActionPacket. Which buttons appear depends on an admin check made each time the
 * button list is built, and the Kits button and footer text follow ClientState. On open it asks
 * the server for the DM queue and BR lobby state. The tick override rebuilds the buttons whenever
 * either state version in ClientState changes, because the labels and the Kits flag are fixed at
 * build time.
 */
package com.mivedex.brcontrol.client.screen;

import com.mivedex.brcontrol.client.ClientState;
import com.mivedex.brcontrol.net.ActionType;
import com.mivedex.brcontrol.net.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MainControlScreen extends Screen {
    /**
     * Both start at -1 and hold the versions the buttons were last built from; a change in either
     * one triggers a rebuild.
     */
    private int lastDmVersion = -1;
    private int lastBrVersion = -1;

    public MainControlScreen() {
        super(Component.m_237113_("BR Control"));
    }

    @Override
    protected void m_7856_() {
        requestRefresh();
        m_232761_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (lastDmVersion != ClientState.dmQueueStateVersion() || lastBrVersion != ClientState.brLobbyStateVersion()) {
            lastDmVersion = ClientState.dmQueueStateVersion();
            lastBrVersion = ClientState.brLobbyStateVersion();
            m_169413_();
            m_232761_();
        }
    }

    @Override
    protected void m_232761_() {
        m_169413_();
        // The null checks make admin false while f_96541_ or its f_91074_ is missing, so only the
        // non-admin buttons are built then. Level 2 is the value passed to m_20310_.
        boolean admin = f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_20310_(2);
        int panelW = 248;
        int left = (f_96543_ - panelW) / 2;
        int top = (f_96544_ - 214) / 2;
        int y = top + 30;

        // Admins get four screen buttons, a match and a settings screen for each mode. Each step
        // of 24 is a 20 px button plus a 4 px gap.
        if (admin) {
            m_142416_(Button.m_253074_(Component.m_237113_("Battle Royale Match"),
                    b -> f_96541_.m_91152_(new BattleRoyaleMatchScreen(this)))
                    .m_252987_(left, y, panelW, 20).m_253136_());
            y += 24;
            m_142416_(Button.m_253074_(Component.m_237113_("Battle Royale Settings"),
                    b -> f_96541_.m_91152_(new BattleRoyaleScreen(this)))
                    .m_252987_(left, y, panelW, 20).m_253136_());
            y += 24;

            m_142416_(Button.m_253074_(Component.m_237113_("Deathmatch Match"),
                    b -> f_96541_.m_91152_(new DeathmatchScreen(this)))
                    .m_252987_(left, y, panelW, 20).m_253136_());
            y += 24;
            m_142416_(Button.m_253074_(Component.m_237113_("Deathmatch Settings"),
                    b -> f_96541_.m_91152_(new DeathmatchSettingsScreen(this)))
                    .m_252987_(left, y, panelW, 20).m_253136_());
            y += 24;
        } else {
            m_142416_(Button.m_253074_(Component.m_237113_("Battle Royale"),
                    b -> f_96541_.m_91152_(new BattleRoyaleMatchScreen(this)))
                    .m_252987_(left, y, panelW, 20).m_253136_());
            y += 24;
            m_142416_(Button.m_253074_(Component.m_237113_("Deathmatch"),
                    b -> f_96541_.m_91152_(new DeathmatchScreen(this)))
                    .m_252987_(left, y, panelW, 20).m_253136_());
            y += 24;
        }

        // With the four admin buttons, Kits sits at top+126, Hub at top+150 and Close at top+174,
        // ending at top+194 inside the 214 px panel.
        Button kits = m_142416_(Button.m_253074_(
                Component.m_237113_(ClientState.dmMatchActive() ? "Kits" : "Kits (DM live only)"),
                b -> send(ActionType.OPEN_KITS))
                .m_252987_(left, y, panelW, 20).m_253136_());
        // The button stays in the list, but its f_93623_ flag follows dmMatchActive, in step with
        // the label's "DM live only" hint.
        kits.f_93623_ = ClientState.dmMatchActive();
        y += 24;

        m_142416_(Button.m_253074_(Component.m_237113_("Hub"), b -> send(ActionType.GO_HUB))
                .m_252987_(left, y, panelW, 20).m_253136_());
        y += 24;
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_()).m_252987_(left, y, panelW, 20).m_253136_());
    }

    private void requestRefresh() {
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.RequestDMQueueStatePacket());
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.RequestBRLobbyStatePacket());
    }

    /**
     * Every action except OPEN_KITS also calls m_7379_ after sending.
     */
    private void send(ActionType action) {
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ServerActionPacket(action));
        if (action != ActionType.OPEN_KITS) {
            m_7379_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        // The panel is 264 wide while the buttons are 248, so with both centered the buttons sit 8
        // px in from each side.
        int panelW = 264;
        int panelH = 214;
        int left = (f_96543_ - panelW) / 2;
        int top = (f_96544_ - panelH) / 2;
        guiGraphics.m_280509_(left, top, left + panelW, top + panelH, 0xDD101010);
        guiGraphics.m_280509_(left + 1, top + 1, left + panelW - 1, top + 20, 0xFF2B2B2B);
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 6, 0xFFFFFF);

        // Both live gives "DM live | BR live", only BR live gives "BR live", and neither gives
        // "Lobby controls".
        String footer = ClientState.dmMatchActive()
                ? "DM live" + (ClientState.brMatchActive() ? " | BR live" : "")
                : ClientState.brMatchActive() ? "BR live" : "Lobby controls";
        guiGraphics.m_280653_(f_96547_, Component.m_237113_(footer), f_96543_ / 2, top + panelH - 14, 0xA0A0A0);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
