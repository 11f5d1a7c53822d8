/*
 * Starts a battle royale round for a player or a command source. It refuses while a round is
 * running or preparing, or when fewer than two players are queued. Otherwise it switches the
 * server to battle royale mode and rolls concrete counts from the configured ranges in a single
 * snapshot. It then hands those counts to BRStartPrepManager and refreshes the rules display.
 */
package com.mivedex.brcontrol.brconfig;

import com.mivedex.brcontrol.brruntime.BRRuntimeManager;
import com.mivedex.brcontrol.util.BRRulesDisplayManager;
import com.mivedex.brcontrol.util.MatchMode;
import com.mivedex.brcontrol.util.ServerRuntime;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class BRStartOrchestrator {
    private BRStartOrchestrator() {}

    public static int start(ServerPlayer player) {
        // Returns 0 without a message when there is no player or the player has no server.
        if (player == null || player.m_20194_() == null) return 0;
        // The player's own source, so a refusal or the launch summary reaches the player.
        return start(player.m_20203_(), player.m_20194_(), player);
    }

    public static int start(CommandSourceStack source, MinecraftServer server, ServerPlayer triggerPlayer) {
        if (server == null) return 0;
        // Both a live round and a preparation in progress block a new start, so a second start
        // during prep cannot queue another.
        if (BRRuntimeManager.isRunning() || BRStartPrepManager.isRunning()) {
            source.m_81352_(Component.m_237113_("Battle Royale is already running or preparing."));
            return 0;
        }

        BRRoundConfigManager.ensureLoaded();
        BRRoundConfigManager.Snapshot snapshot = BRRoundConfigManager.snapshot();

        List<ServerPlayer> queuedPlayers = BRLobbyManager.queuedPlayers(server);
        if (queuedPlayers.size() < 2) {
            source.m_81352_(Component.m_237113_("Need at least 2 queued Battle Royale players to start."));
            return 0;
        }

        // Set only after both checks pass, so a refused start leaves the current mode unchanged.
        ServerRuntime.setCurrentMode(MatchMode.BATTLE_ROYALE);

        int chestCount = roll(snapshot.chestsMin(), snapshot.chestsMax());
        int ground = roll(snapshot.groundMin(), snapshot.groundMax());
        int heli = roll(snapshot.heliMin(), snapshot.heliMax());
        int plane = roll(snapshot.planeMin(), snapshot.planeMax());
        int mixed = roll(snapshot.mixedMin(), snapshot.mixedMax());

        // Preparation runs in the triggering player's level; a start without a player uses the
        // level the server call supplies.
        ServerLevel prepLevel = triggerPlayer != null ? triggerPlayer.m_284548_() : server.m_129783_();
        BRStartPrepManager.begin(server, prepLevel, chestCount, snapshot.mainPool(), ground, heli, plane, mixed, snapshot.useZone(), triggerPlayer);
        BRRulesDisplayManager.refresh(server);

        // Reports the rolled counts, not the configured ranges.
        source.m_288197_(() -> Component.m_237113_(
                "BR start launched: prep queued, chests=" + chestCount
                        + ", pool=" + snapshot.mainPool()
                        + ", ground=" + ground
                        + ", heli=" + heli
                        + ", plane=" + plane
                        + ", random=" + mixed
                        + ", zone=" + (snapshot.useZone() ? "queued" : "off")
        ), true);
        return 1;
    }

    /**
     * Inclusive at both ends, because nextInt's upper bound is exclusive, and it accepts swapped
     * bounds: 14 and 8 give a value from 8 to 14, and 8 and 8 always give 8.
     */
    private static int roll(int min, int max) {
        int low = Math.min(min, max);
        int high = Math.max(min, max);
        return ThreadLocalRandom.current().nextInt(low, high + 1);
    }
}
