/*
 * Drives the server's packet handlers by sending ModNetwork packets as the client Dev through
 * send, which captures console output for the assertions. Boot starts the host as Dev and adds a
 * second player, Alex, whom the lobby test queues alongside Dev. The tests run in @Order and share
 * server state. Dev's operator level is lowered only inside the first test. Refused packets are
 * told apart from handled ones by comparing snapshots, or the version counters from ClientState,
 * before and after each send.
 */
package com.mivedex.brcontrol.net;

import com.mivedex.brcontrol.TestHost;
import com.mivedex.brcontrol.brconfig.BRLobbyManager;
import com.mivedex.brcontrol.brconfig.BRRoundConfigManager;
import com.mivedex.brcontrol.client.ClientState;
import com.mivedex.brcontrol.dm.DMConfigManager;
import com.mivedex.brcontrol.zone.ZoneManager;
import com.mivedex.brcontrol.zonepreset.ZonePresetManager;
import host.Start;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server-side rules of the packets the local client Dev sends. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PacketRulesTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot("Dev");
        TestHost.run("join Alex");
    }

    /** Sends the packets from the client and returns what was printed meanwhile. */
    private static String send(Object... packets) {
        // System.out is swapped for a UTF-8 buffer so everything the handlers print during the
        // sends is caught. The finally restores the real stream even if a send throws; otherwise
        // all later output would vanish into the buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            for (Object packet : packets) {
                ModNetwork.CHANNEL.sendToServer(packet);
            }
        } finally {
            System.setOut(old);
        }
        String out = buffer.toString(StandardCharsets.UTF_8);
        // The captured text is echoed to the real stream so it still shows in the test log. Any
        // output containing "[network]" fails the calling test at once, with the text as its
        // message.
        old.print(out);
        assertFalse(out.contains("[network]"), out);
        return out;
    }

    private static List<Integer> holds() {
        // Wrapped in a new ArrayList because Stream.toList returns an unmodifiable list, and the
        // zone editor test calls set on the result.
        return new ArrayList<>(ZonePresetManager.getPresetCopy("auto_4phase").phases.stream().map(p -> p.holdSeconds).toList());
    }

    @Test
    @Order(1)
    void adminPacketsFromANonOpChangeNothingWhileReadOnlyOnesAnswer() {
        // Captured before the batch so each admin packet can be shown afterwards to have had no
        // effect.
        BRRoundConfigManager.Snapshot config = BRRoundConfigManager.snapshot();
        int time = DMConfigManager.getTimeLimitSeconds();
        int phases = ZonePresetManager.getPresetCopy("auto_4phase").phases.size();
        // Level 0 makes Dev a non-operator for the whole batch. The finally puts level 4 back so
        // the later tests, which send admin packets, still run as an operator.
        Start.server().m_6846_().setPermissionLevel("Dev", 0);
        String out;
        try {
            out = send(new ModNetwork.AdjustBRConfigPacket("toggle_zone", 0), new ModNetwork.SetBRConfigValuePacket("chests_min", 3),
                    new ModNetwork.CycleBRPresetPacket(1), new ModNetwork.CycleBRPoolPacket(1), new ModNetwork.CycleBRZonePresetPacket(1),
                    new ModNetwork.AdjustDMConfigPacket("time", 60), new ModNetwork.ZonePresetEditActionPacket("add_phase", "auto_4phase", -1, "", ""),
                    new ModNetwork.ServerActionPacket(ActionType.ZONE_TEST), new ModNetwork.BRLobbyActionPacket("admin_toggle_ffa", ""),
                    new ModNetwork.DMQueueActionPacket("admin_toggle_vote_freeze", ""),
                    new ModNetwork.RequestZonePresetEditorPacket("no_such_preset"), new ModNetwork.ServerActionPacket(ActionType.GO_HUB));
        } finally {
            Start.server().m_6846_().setPermissionLevel("Dev", 4);
        }
        assertEquals(config, BRRoundConfigManager.snapshot());
        assertEquals(time, DMConfigManager.getTimeLimitSeconds());
        assertEquals(phases, ZonePresetManager.getPresetCopy("auto_4phase").phases.size());
        assertNull(ZoneManager.getActiveZone());
        assertFalse(BRLobbyManager.isForceSolo() || out.contains("frozen"), out);
        // RequestZonePresetEditorPacket and GO_HUB are still answered for a non-op, and the
        // unknown id "no_such_preset" falls back to ZonePresetManager.firstId().
        assertEquals(ZonePresetManager.firstId(), ClientState.editorPreset().id, "an unknown id opens the first preset");
        assertTrue(out.contains("open screen \"Zone Preset Editor\"") && out.contains("[to Dev] Sent to hub."), out);
    }

    @Test
    @Order(2)
    void kitPacketsAreRefusedOutsideALiveDeathmatch() {
        String out = send(new ModNetwork.ServerActionPacket(ActionType.OPEN_KITS), new ModNetwork.RequestKitListPacket());
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one counts the
        // matches. Text holding the message twice and ending with it splits into three pieces,
        // giving 2: one refusal per packet.
        assertEquals(2, out.split("Kits can only be changed during an active deathmatch round.", -1).length - 1, out);
        // In battle_royale mode both packets get the other refusal message; the mode is set back
        // to hub afterwards.
        TestHost.run("bradmin mode battle_royale");
        out = send(new ModNetwork.ServerActionPacket(ActionType.OPEN_KITS), new ModNetwork.SelectKitPacket("rifleman"));
        assertEquals(2, out.split("Kits are blocked while battle royale is running.", -1).length - 1, out);
        TestHost.run("bradmin mode hub");
    }

    @Test
    @Order(3)
    void zoneEditorIgnoresAPhaseOutOfRangeAndDmConfigAnUnknownField() {
        List<Integer> holds = holds();
        // Index holds.size() is one past the last phase, so that adjust must be ignored. The
        // second packet lowers phase 1 by far more than its hold.
        send(new ModNetwork.ZonePresetEditActionPacket("adjust:hold:60", "auto_4phase", holds.size(), "", ""),
                new ModNetwork.ZonePresetEditActionPacket("adjust:hold:-99999", "auto_4phase", 1, "", ""));
        // The expected list differs from the saved copy only at index 1, set to 0 as the floor.
        holds.set(1, 0);
        assertEquals(holds, holds(), "only phase 1 changed, floored at 0");
        int version = ClientState.dmConfigVersion();
        // An unknown field must leave dmConfigVersion as it was, while a known one ("kills") bumps
        // it by exactly one, so the version shows whether a new config state was sent.
        send(new ModNetwork.AdjustDMConfigPacket("nonsense", 5));
        assertEquals(version, ClientState.dmConfigVersion());
        send(new ModNetwork.AdjustDMConfigPacket("kills", 5));
        assertEquals(version + 1, ClientState.dmConfigVersion());
    }

    @Test
    @Order(4)
    void lobbyChoicesAreFrozenOnceARoundStartsButEveryActionRefreshesTheState() {
        // Dev joins the lobby and makes a new team; the team is saved so it can be compared after
        // the round starts.
        send(new ModNetwork.BRLobbyActionPacket("join", ""), new ModNetwork.BRLobbyActionPacket("new_team", ""));
        String team = BRLobbyManager.getSelectedTeam(Start.player("Dev"));
        BRLobbyManager.join(Start.player("Alex"));
        // With Dev and Alex both queued, admin_start starts the round.
        send(new ModNetwork.BRLobbyActionPacket("admin_start", ""));
        int version = ClientState.brLobbyStateVersion();
        // solo, leave and admin_kick are all refused: Dev keeps the team and both players stay
        // queued. Yet each packet still sends one lobby state, so the version rises by three.
        send(new ModNetwork.BRLobbyActionPacket("solo", ""), new ModNetwork.BRLobbyActionPacket("leave", ""),
                new ModNetwork.BRLobbyActionPacket("admin_kick", "Alex"));
        assertEquals(team, BRLobbyManager.getSelectedTeam(Start.player("Dev")));
        assertTrue(BRLobbyManager.isQueued(Start.player("Dev")) && BRLobbyManager.isQueued(Start.player("Alex")));
        assertEquals(version + 3, ClientState.brLobbyStateVersion(), "one lobby state per action");
    }
}
