/*
 * Runs full deathmatch rounds on map arena, whose team 1 spawn is at x 100.5 and team 2 spawn at x
 * -100.5. The setup also sets a kill limit of 2, a 2-second celebration, block damage off and a
 * lobby wait at x 40.5. The cases run in order on one server: each queues players with queue(),
 * starts or ends a round and checks positions, game modes, scoreboard teams, game rules, the boss
 * bar and the sidebar. Cases 3 and 4 tick through the celebration so the next case starts idle.
 */
package com.mivedex.brcontrol.dm;

import com.mivedex.brcontrol.TestHost;
import host.Start;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Match runtime: start, kills, respawns with kits, kill and time limits, celebration, stop, warmup. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DMRuntimeTest {
    /**
     * Cached once after boot for the scoreboard, game rule and boss bar checks.
     */
    static MinecraftServer server;

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot(null);
        server = Start.server();
        TestHost.run("bradmin dmmap create arena Big Arena", "bradmin dmconfig kills 2", "bradmin dmconfig celebration 2",
                "bradmin dmconfig blockdamage off", "join Alex", "join Sam", "join Kim",
                "tp Alex 100.5 64 0.5", "as Alex bradmin dmmap addspawn arena 1",
                "tp Alex -100.5 64 0.5", "as Alex bradmin dmmap addspawn arena 2",
                "tp Alex 40.5 70 0.5", "bradmin dmlobby create wait", "as Alex bradmin dmlobby setspawn wait",
                "tp Alex 0.5 64 0.5");
    }

    static ServerPlayer p(String name) {
        return Start.player(name);
    }

    /**
     * Queues every named player, then always puts Alex on team 1 and Sam on team 2 so their spawn
     * positions are known; any other name, such as Kim, gets no team command.
     */
    static void queue(String... names) {
        for (String n : names) {
            TestHost.run("as " + n + " joindm");
        }
        TestHost.run("as Alex dmteam 1", "as Sam dmteam 2");
    }

    /**
     * Reads sidebar row i from the prefix of the scoreboard team dm_status_ followed by i; in the
     * checks below row 0 holds the player with the most kills.
     */
    static String sidebarLine(int i) {
        return server.m_129896_().m_83489_("dm_status_" + i).getPrefix().getString();
    }

    @Test
    @Order(1)
    void startPutsTeamsOnSpawnsWithRulesBossBarAndSidebar() {
        queue("Alex", "Sam");
        // The display name Big Arena given at create is the one used in messages.
        String out = TestHost.run("bradmin dmruntime start arena");
        assertTrue(out.contains("Deathmatch started on Big Arena with 2 players."), out);
        assertEquals(100.5, p("Alex").m_20185_());
        assertEquals(-100.5, p("Sam").m_20185_());
        assertEquals(GameType.SURVIVAL, p("Sam").f_8941_.getGameModeForPlayer());
        assertEquals("DM_T1", server.m_129896_().m_83500_("Alex").m_5758_());
        assertEquals("DM_T2", server.m_129896_().m_83500_("Sam").m_5758_());
        // Both checked game rules are on during a round; case 3 checks they are off again after
        // the stop.
        assertTrue(server.m_129900_().m_46207_(GameRules.f_46133_) && server.m_129900_().m_46207_(GameRules.f_46156_));
        TestHost.run("tick 20");
        CustomBossEvent bar = server.m_129901_().getEvents().iterator().next();
        // After 20 ticks the timer reads 899s, the default 900-second limit minus one second.
        assertEquals("DM - Live - Big Arena - 0-0 - 899s", bar.getName().getString());
        assertTrue(bar.isVisible() && bar.getPlayers().size() == 2);
        assertEquals("DMStatus", server.m_129896_().m_83416_(1).getName());
        assertEquals("[T1] Alex - 0", sidebarLine(0));
        assertTrue(TestHost.run("bradmin dmruntime status").contains("DM active on Big Arena score 0-0 players=2"));
        // A started round blocks team changes and a second start.
        assertTrue(TestHost.run("as Sam dmteam 1").contains("cannot change after the match has started"));
        assertTrue(TestHost.run("bradmin dmruntime start arena").contains("Deathmatch is already running."));
    }

    @Test
    @Order(2)
    void killsCountAcrossTeamsAndRespawnAppliesQueuedKit() {
        assertTrue(TestHost.run("as Alex kit nope").contains("Unknown kit: nope"));
        // Moving away from the spawn counts as acting, so the next pick waits for the respawn.
        TestHost.run("tp Alex 90.5 64 0.5", "tick 1");
        assertTrue(TestHost.run("as Alex kit rifleman").contains("Kit queued for next death: rifleman"));
        // Sam's kill scores for team 2 (0-1), and Alex respawns on the team 1 spawn wearing the
        // iron helmet of the queued rifleman kit.
        assertTrue(TestHost.run("as Sam damage Alex 100").contains("Sam eliminated Alex [0-1]"));
        assertEquals(100.5, p("Alex").m_20185_());
        assertTrue(p("Alex").m_150109_().f_35975_.toString().contains("iron_helmet"));
        // Standing on the spawn again, a pick applies at once; a self kill gives no credit.
        assertTrue(TestHost.run("as Alex kit rifleman").contains("Kit selected: rifleman"));
        // A self kill prints no elimination and leaves the score as it was, and Sam still respawns
        // on the team 2 spawn.
        assertFalse(TestHost.run("as Sam damage Sam 100").contains("eliminated"));
        assertEquals(-100.5, p("Sam").m_20185_());
        TestHost.run("tick 20");
        // The sidebar orders players by kills, so Sam with 1 is above Alex with 0.
        assertEquals("[T2] Sam - 1", sidebarLine(0));
        assertEquals("[T1] Alex - 0", sidebarLine(1));
    }

    @Test
    @Order(3)
    void killLimitCelebratesThenStopRestoresEverything() {
        TestHost.run("as Alex damage Sam 100");
        // Alex's second kill reaches the limit of 2, making 2-1 with Sam's kill from case 2, and
        // the MVP line counts that death of Alex. The tick lets the limit check run.
        String end = TestHost.run("as Alex damage Sam 100", "tick 1");
        assertTrue(end.contains("Kill limit reached - Team 1 wins 2-1"), end);
        assertTrue(end.contains("MVP: Alex - 2 kills / 1 deaths"), end);
        assertTrue(end.contains("[title Alex] Victory") && end.contains("[title Sam] Defeat"), end);
        // During the celebration, damage is refused.
        assertTrue(TestHost.run("as Sam damage Alex 100").contains("invulnerable"));
        TestHost.run("tick 5");
        // Fireworks are spawned during the celebration.
        long rockets = p("Alex").m_9236_().allEntities().stream().filter(e -> e instanceof FireworkRocketEntity).count();
        assertTrue(rockets >= 1);
        assertTrue(TestHost.run("bradmin dmruntime status").contains("DM celebration: Kill limit reached"));
        // 40 ticks covers the 2-second celebration. The stop sends players to the hub, removes the
        // sidebar objective and rows, hides the boss bar, drops the deathmatch entry and empties
        // the queue.
        String stop = TestHost.run("tick 40");
        assertTrue(stop.contains("[to Alex] Sent to hub."), stop);
        assertTrue(TestHost.run("bradmin dmruntime status").contains("DM runtime idle"));
        assertFalse(server.m_129900_().m_46207_(GameRules.f_46133_) || server.m_129900_().m_46207_(GameRules.f_46156_));
        assertNull(server.m_129896_().m_83477_("DMStatus"));
        assertNull(server.m_129896_().m_83489_("dm_status_0"));
        assertFalse(server.m_129901_().getEvents().iterator().next().isVisible());
        assertFalse(p("Alex").m_19880_().contains("deathmatch"));
        assertTrue(TestHost.run("dmqueue").contains("DM queue: empty"));
    }

    @Test
    @Order(4)
    void timeLimitEndsWithLeaderAndBlockDamageIsBlockedOnlyLive() {
        queue("Alex", "Sam");
        // With a 60-second limit, Sam's single kill makes team 2 the leader at 0-1.
        TestHost.run("bradmin dmconfig time 60", "bradmin dmruntime start arena", "as Sam damage Alex 100");
        // Only the player argument of the break event is filled in, with no position or state.
        // While the round is live and block damage is off, the event is cancelled.
        BlockEvent.BreakEvent live = new BlockEvent.BreakEvent(p("Sam").m_9236_(), null, null, p("Sam"));
        MinecraftForge.EVENT_BUS.post(live);
        assertTrue(live.isCanceled());
        // 1200 ticks is exactly the 60 seconds.
        String out = TestHost.run("tick 1200");
        assertTrue(out.contains("Time limit reached - Team 2 wins 0-1"), out);
        BlockEvent.BreakEvent after = new BlockEvent.BreakEvent(p("Sam").m_9236_(), null, null, p("Sam"));
        MinecraftForge.EVENT_BUS.post(after);
        // Once the round is over and celebrating, breaking is no longer cancelled.
        assertFalse(after.isCanceled());
        // Lets the celebration finish before the next case.
        TestHost.run("tick 40");
    }

    @Test
    @Order(5)
    void participantLeavingStopsMatchButLogoutKeepsIt() {
        queue("Alex", "Sam", "Kim");
        TestHost.run("bradmin dmruntime start arena");
        // A disconnect keeps Kim counted at players=3, while leavedm removes Sam, and Alex leaving
        // then stops the match.
        assertTrue(TestHost.run("leave Kim").contains("Kim disconnected from deathmatch but stays in match stats."));
        assertTrue(TestHost.run("bradmin dmruntime status").contains("players=3"));
        String out = TestHost.run("as Sam leavedm");
        assertTrue(out.contains("Sam left deathmatch."), out);
        assertTrue(TestHost.run("bradmin dmruntime status").contains("players=2"));
        out = TestHost.run("as Alex leavedm");
        assertTrue(out.contains("Deathmatch stopped."), out);
        // Kim rejoins and leaves the queue so that case 6 queues only Alex and Sam.
        TestHost.run("join Kim", "as Kim leavedm");
    }

    @Test
    @Order(6)
    void warmupMovesQueueToMapLobbyThenStartsOrCancels() {
        // With the lobby linked, start first runs a 10-second warmup in lobby wait, at x 40.5 in
        // adventure mode, instead of starting at once.
        TestHost.run("bradmin dmmap setlobby arena wait");
        queue("Alex", "Sam");
        String out = TestHost.run("bradmin dmruntime start arena");
        assertTrue(out.contains("[actionbar Alex] Admin start • Lobby wait • match starts in 10s"), out);
        assertEquals(40.5, p("Sam").m_20185_());
        assertEquals(GameType.ADVENTURE, p("Sam").f_8941_.getGameModeForPlayer());
        assertTrue(TestHost.run("bradmin dmruntime status").contains("DM lobby warmup: map=arena, lobby=wait"));
        // 200 ticks covers the 10 seconds, including the 3-second notice, and then Sam stands on
        // the team 2 spawn.
        out = TestHost.run("tick 200");
        assertTrue(out.contains("Deathmatch starts in 3s on Big Arena"), out);
        assertTrue(out.contains("Deathmatch started on Big Arena with 2 players."), out);
        assertEquals(-100.5, p("Sam").m_20185_());
        TestHost.run("bradmin dmruntime end");
        queue("Alex", "Sam");
        // Sam leaving during warmup leaves one queued player. The next tick cancels the warmup,
        // and a fresh start is then refused outright.
        TestHost.run("bradmin dmruntime start arena", "as Sam leavedm");
        out = TestHost.run("tick 1");
        assertTrue(out.contains("Deathmatch warmup cancelled: need at least 2 queued players."), out);
        assertTrue(TestHost.run("bradmin dmruntime start arena").contains("Need at least 2 players to start deathmatch."));
    }
}
