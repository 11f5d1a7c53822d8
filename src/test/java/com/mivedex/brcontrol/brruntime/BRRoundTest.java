/*
 * Plays one solo round from queue to cleanup and then checks forced ends and idle maintenance.
 * Three chest markers are summoned at boot, and the round places barrels on a rolled subset of
 * them. The tests run in order on shared server state: starting and prep, the countdown and plane
 * flight with a spectator, the final kill and the celebration that resets the world and the
 * players, and then fresh rounds that are ended early. Ticks are advanced only by "tick" commands,
 * so every timing below is counted in ticks.
 */
package com.mivedex.brcontrol.brruntime;

import com.mivedex.brcontrol.TestHost;
import com.mivedex.brcontrol.brconfig.BRLobbyManager;
import com.mivedex.brcontrol.brconfig.BRPlaneManager;
import com.mivedex.brcontrol.util.MatchMode;
import com.mivedex.brcontrol.util.ServerRuntime;
import host.Start;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One solo round, start to cleanup: Alex and Bob play, Cara spectates. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BRRoundTest {
    /**
     * Three candidate chest spots; with "chests 2 2" exactly two of them get barrels, and cleanup
     * has to restore all three.
     */
    private static final BlockPos[] MARKERS = {new BlockPos(10, 64, 10), new BlockPos(40, 64, 10), new BlockPos(-20, 64, 30)};

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot(null);
        TestHost.run("join Alex", "join Bob", "join Cara", "bradmin brconfig chests 2 2");
        for (BlockPos p : MARKERS) {
            // Only x and z are taken from the position; y is fixed at 64, which matches the
            // markers' own height.
            TestHost.run("summon minecraft:marker " + p.m_123341_() + " 64 " + p.m_123343_() + " {Tags:[\"chest\"]}");
        }
    }

    private static ServerPlayer p(String name) {
        return Start.player(name);
    }

    /**
     * Counts how many of the three marker positions hold the given block right now in the world
     * that m_129783_ returns.
     */
    private static long blocks(Block block) {
        return Stream.of(MARKERS).filter(pos -> Start.server().m_129783_().m_8055_(pos).m_60734_() == block).count();
    }

    @Test
    @Order(1)
    void startNeedsTwoQueuedThenPrepPlacesTheRolledBarrels() {
        // Before any match, spectating is refused.
        assertTrue(TestHost.run("as Cara brspectate").contains("No Battle Royale match is running."));
        BRLobbyManager.join(p("Alex"));
        // One queued player is not enough, and the failed start leaves the server in hub mode.
        assertTrue(TestHost.run("as Alex bradmin br start").contains("Need at least 2 queued Battle Royale players to start."));
        assertEquals(MatchMode.HUB, ServerRuntime.getCurrentMode());

        BRLobbyManager.join(p("Bob"));
        // The second start in the same batch is rejected while the first is preparing; "tick 3"
        // lets prep finish and place the barrels.
        String out = TestHost.run("as Alex bradmin br start", "as Alex bradmin br start", "tick 3");
        assertTrue(out.contains("BR start launched: prep queued, chests=2, pool=battle_royale:battle_royale_pool"), out);
        assertTrue(out.contains("Battle Royale is already running or preparing."), out);
        assertTrue(out.contains("BR instantiate complete."), out);
        assertEquals(2, blocks(Blocks.f_50618_));
        // Cara never queued, so she does not get the participant tag.
        assertFalse(p("Cara").m_19880_().contains(BRRuntimeManager.TAG_PARTICIPANT));
        assertEquals(MatchMode.BATTLE_ROYALE, ServerRuntime.getCurrentMode());
    }

    @Test
    @Order(2)
    void countdownOpensThePlaneAndPvpUnlocksFiveSecondsLater() {
        // The countdown ends at tick 120; Alex still gets the "5" title and Bob the GO title in
        // the same run.
        String out = TestHost.run("tick 120");
        assertTrue(out.contains("[title Alex] 5") && out.contains("[title Bob] GO!"), out);
        assertTrue(out.contains("Battle Royale flight route active."), out);
        assertTrue(BRPlaneManager.isPlaneMount(p("Alex").m_20202_()));
        // Leaving the plane is locked until it reaches the drop zone.
        assertTrue(TestHost.run("dismount Alex").contains("Drop locked until the flight enters the drop zone."));

        out = TestHost.run("as Cara brspectate", "as Alex brspectate");
        assertTrue(out.contains("[to Cara] Now spectating Battle Royale."), out);
        assertTrue(out.contains("[to Alex] You are already in the Battle Royale match."), out);
        assertEquals(GameType.SPECTATOR, p("Cara").f_8941_.getGameModeForPlayer());
        // A new spectator is placed exactly one block above the participant Alex.
        assertEquals(p("Alex").m_20186_() + 1.0, p("Cara").m_20186_());
        // "hub" already ends spectating, so the explicit leave that follows finds nothing to
        // leave.
        assertTrue(TestHost.run("as Cara hub", "as Cara brspectate leave").contains("You are not spectating Battle Royale."));
        assertFalse(BRRuntimeManager.isSpectator(p("Cara")));

        // PVP unlocks 100 ticks after GO, with an action-bar countdown before it.
        out = TestHost.run("tick 100");
        assertTrue(out.contains("[actionbar Alex] PVP unlocks in 4s"), out);
        assertTrue(out.contains("Battle Royale PVP is now enabled."), out);
        // Riders stay protected after PVP unlocks.
        assertTrue(TestHost.run("as Alex damage Bob 5").contains("invulnerable"));
        out = TestHost.run("dismount Alex", "dismount Bob");
        assertTrue(out.contains("[actionbar Bob] Dropped from the plane."), out);
        // Dropping puts the rider at this fixed height; the respawn test expects the same height
        // for a redeploy.
        assertEquals(311.9, p("Alex").m_20186_());
        assertFalse(BRPlaneManager.isActive(), "the flight resets when the last rider drops");
    }

    @Test
    @Order(3)
    void finalDeathCreditsTheKillerAndCelebrationCleansUp() {
        // Respawn is off in this round, so 100 damage is a final death, and with one player left
        // the round ends at once.
        String out = TestHost.run("as Alex damage Bob 100");
        assertTrue(out.contains("[to Bob] Battle Royale winner: Alex. Returning to hub in 10 seconds."), out);
        assertTrue(out.contains("MVP: Alex - 1 kills / 0 deaths"), out);
        assertTrue(out.contains("2. Bob - #2 - K:0 D:1"), out);
        assertTrue(out.contains("[title Alex] Victory") && out.contains("[title Bob] Eliminated"), out);
        assertEquals(GameType.SPECTATOR, p("Bob").f_8941_.getGameModeForPlayer());
        assertTrue(BRRuntimeManager.isCelebrating());
        // The status line is a scoreboard team prefix on the team named "br_status_1".
        assertEquals("Winner: Alex", Start.server().m_129896_().m_83489_("br_status_1").getPrefix().getString());

        // 220 ticks covers the 10-second return to hub (200 ticks) with 20 more for the cleanup.
        out = TestHost.run("tick 200", "tick 20");
        assertTrue(out.contains("BR cleanup started.") && out.contains("BR cleanup complete."), out);
        assertFalse(BRRuntimeManager.isRunning());
        // Cleanup puts the same placeholder block back on all three markers, including the one
        // that never got a barrel.
        assertEquals(3, blocks(Blocks.f_50540_), "every marker gets its placeholder back");
        assertEquals(Blocks.f_152557_, Start.server().m_129783_().m_8055_(new BlockPos(-55, 313, -38)).m_60734_());
        for (String name : new String[] {"Alex", "Bob", "Cara"}) {
            // Every "br_"-prefixed tag is stripped, and each player is reset to adventure,
            // spectator Cara included.
            assertTrue(p(name).m_19880_().stream().noneMatch(t -> t.startsWith("br_")), name);
            assertEquals(GameType.ADVENTURE, p(name).f_8941_.getGameModeForPlayer(), name);
        }
        assertTrue(BRLobbyManager.queuedPlayers(Start.server()).isEmpty());
        // The "BRStatus" scoreboard objective is removed by cleanup.
        assertNull(Start.server().m_129896_().m_83477_("BRStatus"));
        assertEquals(MatchMode.HUB, ServerRuntime.getCurrentMode());
    }

    @Test
    @Order(4)
    void forcedEndStopsTheCountdownAndTheFlight() {
        // Ended once during the countdown, once during the flight.
        for (int ticks : new int[] {30, 120}) {
            // Cleanup emptied the queue, so both players have to rejoin on each pass.
            BRLobbyManager.join(p("Alex"));
            BRLobbyManager.join(p("Bob"));
            TestHost.run("as Alex bradmin br start", "tick 3", "tick " + ticks, "bradmin br end");
            // Another 120 ticks would reach GO or start the flight if the end had not stopped
            // them.
            String out = TestHost.run("tick 120");
            assertFalse(out.contains("GO!") || out.contains("flight route active"), out);
            assertNull(p("Alex").m_20202_(), "no rider is left seated");
            // The forced end still leads to a full cleanup within 100 more ticks.
            assertTrue(TestHost.run("tick 100").contains("BR cleanup complete."));
        }
    }

    @Test
    @Order(5)
    void idleMaintenancePurgesLeftoverPlaneMounts() {
        // A pig carrying the plane-mount tag, summoned while no round runs, is removed by
        // maintenance within 40 ticks.
        String out = TestHost.run("summon minecraft:pig 0 64 0 {Tags:[\"brcontrol_plane_mount\"]}", "tick 40");
        assertTrue(out.contains("Removed 1 stale BR plane mounts during inactive maintenance."), out);
    }
}
