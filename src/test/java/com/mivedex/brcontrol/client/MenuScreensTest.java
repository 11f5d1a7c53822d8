/*
 * Drives every menu as the local client Dev through text commands, and checks that each button's
 * packet reaches the server handler and changes server state. The run helper fails on any network
 * error line, and the at helper turns a drawn label into click coordinates; the deathmatch menu
 * tests reuse both. The tests share one running client and server in a fixed order, so later tests
 * start from the screen or the settings the earlier ones leave. Server-side values are read before
 * and after each click to check the exact change.
 */
package com.mivedex.brcontrol.client;

import com.mivedex.brcontrol.TestHost;
import com.mivedex.brcontrol.brconfig.BRLobbyManager;
import com.mivedex.brcontrol.brconfig.BRRoundConfigManager;
import com.mivedex.brcontrol.dm.DMConfigManager;
import com.mivedex.brcontrol.zonepreset.ZonePresetManager;
import host.Start;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The local client Dev works each menu; every packet a button sends must reach its handler. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuScreensTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot("Dev");
    }

    /** Runs the lines; a packet that does not decode as it was encoded makes the network print. */
    static String run(String... lines) {
        String out = TestHost.run(lines);
        // Any network line fails the test, so every command batch also checks packet round-trips.
        assertFalse(out.contains("[network]"), out);
        return out;
    }

    /** The point a few pixels inside the text drawn at "x,y". */
    static int[] at(String out, String text) {
        // Matches a screen-dump line of the form text X,Y "label"; Pattern.quote keeps labels with
        // brackets, such as "[Dust 1]", literal.
        Matcher m = Pattern.compile("text (\\d+),(\\d+) \"" + Pattern.quote(text) + "\"").matcher(out);
        assertTrue(m.find(), text + " not drawn in " + out);
        // The 3-pixel offset moves the click inside the label: text drawn at 100,40 is clicked at
        // 103,43.
        return new int[] {Integer.parseInt(m.group(1)) + 3, Integer.parseInt(m.group(2)) + 3};
    }

    @Test
    @Order(1)
    void menuKeyOpensTheAdminOrThePlayerMenuAndHubCloses() {
        String out = run("key key.brcontrol.open_menu", "screen");
        // Dev starts with admin rights, so the settings buttons appear; Kits stays inactive with
        // no deathmatch live.
        assertTrue(out.contains("button \"Deathmatch Settings\"") && out.contains("\"Kits (DM live only)\" at 196,199 248x20 inactive"), out);
        // Dev drops to permission 0 for the player-menu check, and the finally block restores
        // level 4 so the later tests still see admin buttons.
        Start.server().m_6846_().setPermissionLevel("Dev", 0);
        try {
            out = run("close", "key key.brcontrol.open_menu", "screen", "click Hub");
        } finally {
            Start.server().m_6846_().setPermissionLevel("Dev", 4);
        }
        assertTrue(out.contains("button \"Battle Royale\" ") && !out.contains("Battle Royale Settings"), out);
        assertTrue(out.contains("[to Dev] Sent to hub.") && out.endsWith("[client] screen closed\n"), out);
    }

    @Test
    @Order(2)
    void lobbyAdminDragsAPlayerOntoAColumnLocksAndKicks() {
        String out = run("key key.brcontrol.open_menu", "click Battle Royale Match", "tick 1", "click Join Queue", "tick 1",
                "click New Team #1", "tick 1", "screen");
        int[] row = at(out, "Dev");
        int[] solo = at(out, "Solo (0)");
        // Press on Dev's row and release over the Solo header, with button 0 on the current
        // screen, to perform a drag between columns.
        Minecraft.m_91087_().f_91080_.m_6375_(row[0], row[1], 0);
        Minecraft.m_91087_().f_91080_.m_6348_(solo[0], solo[1], 0);
        // An empty team name means solo, even though Dev had just created New Team #1.
        assertEquals("", BRLobbyManager.getSelectedTeam(Start.player("Dev")), "dropped on the solo header");
        out = run("click Lock", "tick 1", "screen");
        assertTrue(out.contains("[to Dev] BR team lock: ON"), out);
        assertTrue(out.contains("button \"Unlock\"") && out.contains("\"Dev [L]\"") && out.contains("Solo (1)"), out);
        out = run("click Kick", "tick 1", "screen");
        assertTrue(out.contains("[to Dev] Left Battle Royale queue.") && out.contains("You: not queued [LOCKED]"), out);
    }

    @Test
    @Order(3)
    void settingsSendTypedValuesOnEnterAndCloseAndStartReachesTheServer() {
        int chests = BRRoundConfigManager.snapshot().chestsMin();
        boolean zone = BRRoundConfigManager.snapshot().useZone();
        // Typing appends to the current field text, so a value of 2 becomes 25 on Enter.
        run("click Back", "click Battle Royale Settings", "type 5", "key enter");
        assertEquals(chests * 10 + 5, BRRoundConfigManager.snapshot().chestsMin());
        // Backspace removes the 5 again, and closing the screen sends the field as it stands.
        run("key backspace", "close");
        assertEquals(chests, BRRoundConfigManager.snapshot().chestsMin(), "closing sends the typed value");
        // The toggle label shows the current state and flips once it is clicked.
        String out = run("key key.brcontrol.open_menu", "click Battle Royale Settings", "click Use Zone: " + (zone ? "ON" : "OFF"),
                "screen");
        assertNotEquals(zone, BRRoundConfigManager.snapshot().useZone());
        assertTrue(out.contains("button \"Use Zone: " + (zone ? "OFF" : "ON") + "\""), out);
        out = run("click Start BR");
        // Dev was kicked from the queue earlier, so the start is refused, and the screen closes
        // anyway.
        assertTrue(out.contains("[to Dev] Need at least 2 queued Battle Royale players to start.") && out.contains("screen closed"), out);
    }

    @Test
    @Order(4)
    void zonePresetEditorEditsTheSelectedPhaseAndGoesBack() {
        String id = BRRoundConfigManager.snapshot().zonePresetId();
        // Index 1 is the second phase, which "> #2" selects in the editor.
        int hold = ZonePresetManager.getPresetCopy(id).phases.get(1).holdSeconds;
        String out = run("key key.brcontrol.open_menu", "click Battle Royale Settings", "click Edit Zone Preset",
                "click > #2", "click + #1", "click Back");
        assertEquals(hold + 60, ZonePresetManager.getPresetCopy(id).phases.get(1).holdSeconds);
        assertTrue(out.endsWith("[client] open screen \"Battle Royale\"\n"), out);
    }

    @Test
    @Order(5)
    void deathmatchSettingsAdjustAndToggleBlockDamage() {
        int time = DMConfigManager.getTimeLimitSeconds();
        boolean off = DMConfigManager.isBlockDamageDisabled();
        // Here "+ #1" adds 60 seconds to the time limit, and the block-damage toggle label flips
        // the same way as the zone toggle.
        String out = run("click Back", "click Deathmatch Settings", "click + #1", "click Block damage: " + (off ? "OFF" : "ON"),
                "tick 1", "screen");
        assertEquals(time + 60, DMConfigManager.getTimeLimitSeconds());
        assertNotEquals(off, DMConfigManager.isBlockDamageDisabled());
        assertTrue(out.contains("\"" + (time + 60) + "s\"") && out.contains("Block damage: " + (off ? "ON" : "OFF")), out);
    }

    @Test
    @Order(6)
    void hudShowsTheZoneCountsDownAndClearsWhenTheMenuStopsIt() {
        // The zone is set up at Dev's position and started, so one tick later the HUD shows phase
        // 1 of 4 holding.
        String out = run("close", "tp Dev 0 64 0", "as Dev bradmin zone setarena 100 10", "as Dev bradmin zone configstart", "tick 1", "hud");
        assertTrue(out.contains("\"Zone\"") && out.contains("\"P1/4 | HOLD | " + ClientState.zoneSecondsRemaining() + "s\""), out);
        // Skips to 10 seconds left: with 60 seconds remaining that is (60 - 10) * 20 = 1000 ticks;
        // Dev is then moved far from the arena point.
        out = run("tick " + (ClientState.zoneSecondsRemaining() - 10) * 20, "tp Dev 300 64 0", "tick 1", "hud");
        assertTrue(out.contains("[client] sound minecraft:block.note_block.hat volume 0.10 pitch 1.05"), out);
        assertTrue(out.contains("\"Outside the zone\""), out);
        out = run("key key.brcontrol.open_menu", "click Battle Royale Settings", "click Stop Zone", "hud");
        // Only the last HUD dump, taken after the menu stopped the zone, is checked.
        String hud = out.substring(out.lastIndexOf("[client] hud"));
        assertTrue(hud.startsWith("[client] hud: nothing drawn") && !hud.contains("boss bar"), out);
    }

    @Test
    @Order(7)
    void settingsKeepATypedValueWhenAnotherBoxIsClickedAndApplySendsIt() {
        // The expected value is worked out before typing, with the same append rule as the Enter
        // test.
        int typed = BRRoundConfigManager.snapshot().chestsMin() * 10 + 5;
        String out = run("key key.brcontrol.open_menu", "click Battle Royale Settings", "click chests_min", "type 5",
                "click chests_max", "tick 1", "screen");
        assertTrue(out.contains("field \"chests_min\" = \"" + typed + "\""), out);
        run("click Apply typed values");
        assertEquals(typed, BRRoundConfigManager.snapshot().chestsMin());
    }
}
