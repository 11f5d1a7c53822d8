/*
 * Runs ordered tests against one server, mixing console lines such as click, tick and screen with
 * direct BRLobbyManager calls. Each test leaves the queue, teams and world for the next: test 1
 * queues Dev and Alex, test 3 drops Alex mid-prep, test 4 rejoins him and ends a full round, and
 * test 5 scans a chunk in the same world. The final boolean on the manager calls marks an admin
 * call.
 */
package com.mivedex.brcontrol.brconfig;

import com.mivedex.brcontrol.TestHost;
import com.mivedex.brcontrol.item.ModItems;
import com.mivedex.brcontrol.item.NightVisionGogglesItem;
import host.Start;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import top.theillusivec4.curios.api.CuriosApi;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The queue and teams through the match menu of the local client Dev, then a menu-started round. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BRLobbyTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot("Dev");
        // Opens the match menu for Dev before any test, so the first clicks land on its buttons.
        TestHost.run("join Alex", "join Bob", "as Dev brmenu", "click Battle Royale Match");
    }

    private static ServerPlayer p(String name) {
        return Start.player(name);
    }

    private static ItemStack headCurio(String name) {
        return CuriosApi.inventory(p(name)).curios().get("head").get(0);
    }

    @Test
    @Order(1)
    void menuJoinsTheQueueAndNewTeamTakesTheSmallestFreeNumber() {
        // Dev is queued and on no team yet, so the first new team is Team 1.
        String out = TestHost.run("click Join Queue", "tick 1", "click New Team #1", "tick 1");
        assertTrue(out.contains("[to Dev] Joined Battle Royale queue.") && out.contains("[to Dev] BR team: Team 1"), out);
        BRLobbyManager.join(p("Alex"));
        // Team 1 is held by Dev, so Alex's new team takes the next free number, 2.
        assertEquals("team-2", BRLobbyManager.createTeamAndAssign(p("Alex"), false));
        assertEquals("Solo", BRLobbyManager.queueTeamSummary(Start.server()), "teams of one do not count");
        // The leading space and capital letter are normalised, so Alex lands on team-1 and leaves
        // team-2 with no members.
        BRLobbyManager.setTeam(p("Alex"), " Team-1", false);
        assertEquals("team-1", BRLobbyManager.getSelectedTeam(p("Alex")));
        assertEquals("Teams of 2", BRLobbyManager.queueTeamSummary(Start.server()));
        assertTrue(TestHost.run("click Refresh", "tick 1", "screen").contains("Team 1 (2)"));

        // Bob has not joined the queue, and setTeam returns 0 for him.
        assertEquals(0, BRLobbyManager.setTeam(p("Bob"), "team-1", false));
        BRLobbyManager.setTeamLocked(p("Alex"), true);
        assertEquals(0, BRLobbyManager.setSolo(p("Alex"), false));
        assertEquals(1, BRLobbyManager.setSolo(p("Alex"), true), "an admin bypasses the lock");
        // Toggling from locked returns the new state, false.
        assertFalse(BRLobbyManager.toggleTeamLocked(p("Alex")));
    }

    @Test
    @Order(2)
    void freeForAllMovesEveryoneToSoloAndLocksUntilTurnedOff() {
        String out = TestHost.run("click FFA: OFF", "tick 1", "screen");
        assertTrue(out.contains("Battle Royale free-for-all: ON"), out);
        // FFA moves both queued players to solo and locks them, which the menu shows as Solo (2).
        assertTrue(out.contains("You: queued [LOCKED]") && out.contains("Solo (2)"), out);
        // While FFA is on, the lock refuses a team change.
        assertEquals(0, BRLobbyManager.setTeam(p("Alex"), "team-3", false));
        out = TestHost.run("click FFA: ON", "tick 1");
        assertTrue(out.contains("Battle Royale free-for-all: OFF"), out);
        assertFalse(BRLobbyManager.isTeamLocked(p("Dev")));
        // Turning FFA off unlocks Dev and leaves no team selected.
        assertEquals("", BRLobbyManager.getSelectedTeam(p("Dev")));
    }

    @Test
    @Order(3)
    void prepAbortsWhenAQueuedPlayerLeavesMidScan() {
        // An arena of radius 40 and margin 10 around Dev is a 10 x 10 chunk scan, 8 chunks a tick.
        TestHost.run("as Dev bradmin zone setarena 40 10", "summon minecraft:marker 10 64 10 {Tags:[\"chest\"]}",
                "summon minecraft:marker 200 64 0 {Tags:[\"chest\"]}", "bradmin brconfig chests 5 5");
        // Alex leaves after 4 ticks, about 32 of the 100 chunks; the 40 further ticks are more
        // than the 13 the scan needs, so prep finishes and finds only Dev.
        String out = TestHost.run("click Start", "tick 4", "leave Alex", "tick 40");
        assertTrue(out.contains("[to Dev] BR start launched: prep queued, chests=5"), out);
        assertTrue(out.contains("BR start aborted: fewer than 2 queued players remained after prep."), out);
        assertFalse(BRStartPrepManager.isRunning());
    }

    @Test
    @Order(4)
    void menuStartedRoundUsesTheArenaMarkersAndGivesTheLoadout() {
        TestHost.run("join Alex");
        BRLobbyManager.join(p("Alex"));
        // Nothing pushes the lobby state after an abort, so the menu is refreshed by hand.
        String out = TestHost.run("click Refresh", "tick 1", "click Start", "tick 40");
        assertTrue(out.contains("BR instantiate complete."), out);
        // The marker at 10 64 10 lies in the arena around Dev and becomes f_50618_; the one at 200
        // 64 0 stays air.
        assertEquals(Blocks.f_50618_, Start.server().m_129783_().m_8055_(new BlockPos(10, 64, 10)).m_60734_());
        assertEquals(Blocks.f_50016_, Start.server().m_129783_().m_8055_(new BlockPos(200, 64, 0)).m_60734_(), "outside the arena scan");
        ItemStack goggles = headCurio("Alex");
        assertEquals(ModItems.NIGHT_VISION_GOGGLES.get(), goggles.m_41720_());
        // The goggles are handed out switched off.
        assertFalse(NightVisionGogglesItem.isEnabled(goggles));

        // Both solo and alive with no kills: a forced end finds no winner.
        out = TestHost.run("click End", "tick 1");
        assertTrue(out.contains("Battle Royale ended. No winner. Returning to hub in 10 seconds."), out);
        assertTrue(out.contains("1. Alex - #1 - K:0 D:0") && out.contains("2. Dev - #1 - K:0 D:0"), out);
        // 200 ticks cover the 10-second hub return at 20 ticks a second.
        TestHost.run("tick 200");
        assertTrue(headCurio("Alex").m_41619_(), "the hub takes the round's gear back");
        assertTrue(BRLobbyManager.queuedPlayers(Start.server()).isEmpty());
    }

    @Test
    @Order(5)
    void markersSummonedAfterAnEmptyScanAreFound() {
        ServerLevel level = Start.server().m_129783_();
        // Chunk 6, 6 spans blocks 96 to 111 on x and z, so the marker at 100 64 100 falls in it;
        // the second scan must not reuse the first, empty result.
        assertTrue(ChestSpawnManager.findMarkerPositionsInChunk(level, 6, 6).isEmpty());
        TestHost.run("summon minecraft:marker 100 64 100 {Tags:[\"chest\"]}");
        assertEquals(List.of(new BlockPos(100, 64, 100)), ChestSpawnManager.findMarkerPositionsInChunk(level, 6, 6));
    }
}
