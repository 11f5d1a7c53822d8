/*
 * Drives the vehicle arena end to end by sending text commands to the test host, then checking the
 * printed text, player game modes, team names and arena entities. Setup joins three players and
 * saves two names for a held chest's vehicle. The ordered tests then do these steps in turn:
 * configure bases, spawns, vehicles and limits; queue players with team and vehicle picks; run
 * selection and the ready countdown; score kills to a win; force-start and stop; drop below two
 * players; draw on time; and reload a broken config. Later tests rely on the bases, spawns and
 * vehicle lists saved by the first one.
 */
package com.mivedex.brcontrol.vehiclearena;

import com.mivedex.brcontrol.TestHost;
import host.Start;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One arena, set up once; the tests run in order because a match carries over. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VehicleArenaTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot("Dev");
        // The chest's BlockEntityTag names the superbwarfare:m_1a2 entity type, and it is saved
        // under two names, tank1 and tank2; test 3 checks that a spawned Team 2 vehicle has that
        // type.
        TestHost.run("join Alex", "join Bob", "join Cid",
                "give Dev minecraft:chest{BlockEntityTag:{EntityType:\"superbwarfare:m_1a2\"}}",
                "as Dev bradmin vehicles template saveheld tank1 ground",
                "as Dev bradmin vehicles template saveheld tank2 ground");
    }

    /**
     * Keeps entities that are not removed and whose m_19880_ set holds the team string, for
     * example "brcontrol_vehicle_arena_team_2" for team 2. Skipping removed entities is what lets
     * test 4 see empty lists once the match has ended.
     */
    private static List<Entity> arenaVehicles(int team) {
        return Start.server().m_129783_().allEntities().stream()
                .filter(e -> !e.isRemoved() && e.m_19880_().contains("brcontrol_vehicle_arena_team_" + team)).toList();
    }

    private static GameType mode(String name) {
        return Start.player(name).f_8941_.getGameModeForPlayer();
    }

    @Test
    @Order(1)
    void setupListsWhatIsMissingThenSavesBasesSpawnsAndVehicles() {
        // Before any setup, start refuses and lists all six missing parts in this order.
        assertTrue(TestHost.run("vaadmin start").contains("Vehicle arena setup missing: Team 1 base, Team 2 base, "
                + "Team 1 spawn, Team 2 spawn, Team 1 vehicles, Team 2 vehicles"));
        Start.player("Dev").m_7678_(100.2, 70, 200.7, 0, 0);
        // Both bases are saved at the same spot. Test 3 expects Bob, who is sent to the Team 2
        // base, at x 100.5 rather than 100.2.
        String out = TestHost.run("as Dev vaadmin setbase 1", "as Dev vaadmin setbase 2");
        assertTrue(out.contains("Saved vehicle arena Team 2 base."), out);
        // The spawn faces yaw 90, so its vehicle lands 5 blocks towards -x.
        Start.player("Dev").m_7678_(10.2, 64, 20.9, 90, 0);
        // Test 3 finds the Team 2 vehicle at x 5.5, z 20.5: that is x 10.2 taken to 10.5 less 5
        // blocks, and z 20.9 taken to 20.5. The "limits 2 60" call sets the 2-kill, 60-second
        // limits that the show line and test 4 rely on.
        out = TestHost.run("as Dev vaadmin addspawn 1", "as Dev vaadmin addspawn 2 east",
                "vaadmin vehicle add 1 tank1", "vaadmin vehicle add 2 tank2", "vaadmin vehicle add 2 nope",
                "vaadmin config limits 2 60", "vaadmin config show");
        assertTrue(out.contains("Saved vehicle arena Team 1 spawn: spawn1"), out);
        assertTrue(out.contains("Unknown vehicle template: nope"), out);
        // The rejected "nope" is absent from the T2 list, so an unknown template is never added.
        assertTrue(out.contains("Vehicle arena [dogfight] 2 kills / 60s | T1 vehicles=tank1 | T2 vehicles=tank2 "
                + "| T1 spawns=1 | T2 spawns=1"), out);
    }

    @Test
    @Order(2)
    void queueTakesTeamPreferencesAndOnlyTheTeamsVehicles() {
        // Alex's first vateam fails because he has not joined yet. His later "red" still lands him
        // on T1, and Bob's "t2" on T2, as the queue line shows.
        String out = TestHost.run("as Alex vateam 1", "as Alex vajoin", "as Bob vajoin", "as Cid vajoin",
                "as Alex vateam red", "as Bob vateam t2", "as Cid vateam 1",
                "as Bob vavehicle tank1", "as Alex vavehicle tank1", "vaqueue");
        assertTrue(out.contains("[to Alex] Join vehicle arena first."), out);
        assertTrue(out.contains("[to Bob] That vehicle is not available for Team 2."), out);
        // A player who picked no vehicle is listed with only the team, as for Bob and Cid.
        assertTrue(out.contains("Vehicle arena queue (3): Alex[T1,tank1], Bob[T2], Cid[T1]"), out);
        // The team preference is also stored on the player's m_19880_ set.
        assertTrue(Start.player("Bob").m_19880_().contains("vehicle_arena_team_2_pref"));
    }

    @Test
    @Order(3)
    void startSendsTeamsToBaseAndTheCountdownPausesOnUnready() {
        String out = TestHost.run("vaadmin start");
        assertTrue(out.contains("Vehicle arena selection started with 3 players."), out);
        ServerPlayer bob = Start.player("Bob");
        assertEquals(100.5, bob.m_20185_(), 1e-6);
        assertEquals(GameType.ADVENTURE, mode("Bob"));
        // Team names follow the preferences from test 2: Bob, who asked for t2, is on VA_T2, and
        // Cid, who asked for 1, is on VA_T1.
        assertEquals("VA_T2", Start.server().m_129896_().m_83500_("Bob").m_5758_());
        assertEquals("VA_T1", Start.server().m_129896_().m_83500_("Cid").m_5758_());

        // Cid's switch is refused once selection has started. Alex, who is already ready, must
        // unready before changing vehicle. After all three are ready, 20 ticks pass before Bob
        // unreadies, which pauses the countdown.
        out = TestHost.run("as Cid vateam 2", "as Alex vaready", "as Alex vavehicle tank1",
                "as Bob vaready", "as Cid vaready", "tick 20", "as Bob vaunready", "vaadmin status");
        assertTrue(out.contains("Vehicle arena teams are locked for this match."), out);
        assertTrue(out.contains("[to Alex] Unready before changing vehicle."), out);
        assertTrue(out.contains("All vehicle arena players are ready."), out);
        assertTrue(out.contains("Vehicle arena starts in 4s"), out);
        assertTrue(out.contains("Vehicle arena countdown paused: Bob unreadied."), out);
        // Ready 2/3 counts Alex and Cid. The team counts are 2 for Team 1 (Alex, Cid) and 1 for
        // Team 2 (Bob).
        assertTrue(out.contains("Vehicle arena selection: Ready 2/3 | Team 1 2 | Team 2 1"), out);

        out = TestHost.run("as Bob vaready", "tick 100");
        assertTrue(out.contains("Vehicle arena started: first team to 2 kills, 60s limit."), out);
        assertEquals(GameType.SURVIVAL, mode("Bob"));
        // This game rule is on during the match; test 4 checks that it is off again after the
        // match ends.
        assertTrue(Start.server().m_129900_().m_46207_(GameRules.f_46133_));
        // Team 1 has two players, so two vehicles carry its team string.
        assertEquals(2, arenaVehicles(1).size());
        Entity vehicle = arenaVehicles(2).get(0);
        assertEquals("superbwarfare:m_1a2", BuiltInRegistries.f_256780_.m_7981_(vehicle.m_6095_()).toString());
        assertEquals(5.5, vehicle.m_20185_(), 1e-6);
        assertEquals(20.5, vehicle.m_20189_(), 1e-6);
    }

    @Test
    @Order(4)
    void enemyKillsScoreAndTheScoreLimitEndsTheMatch() {
        // Alex and Cid are both on Team 1, so Cid takes no damage, while Bob's death scores 1-0.
        String out = TestHost.run("as Alex damage Cid 100", "as Alex damage Bob 100", "tick 1");
        assertTrue(out.contains("Target is invulnerable"), out);
        assertTrue(out.contains("Alex eliminated Bob [1-0]"), out);
        // Bob respawned with a fresh vehicle of his own.
        assertEquals(2, arenaVehicles(2).size());
        // Bob kills Cid (1-1), then Cid kills Bob (2-1), which reaches the 2-kill limit set in
        // test 1. Alex is MVP at 1 kill and 0 deaths, while Cid has 1 kill and 1 death.
        out = TestHost.run("as Bob damage Cid 100", "as Cid damage Bob 100", "tick 1");
        assertTrue(out.contains("Score limit reached - Team 1 wins 2-1"), out);
        assertTrue(out.contains("MVP: Alex - 1 kills / 0 deaths"), out);

        // The match only ends some ticks after the win. The ending clears the game rule, the
        // players' arena strings and every arena vehicle, and puts Alex back on team "Member".
        out = TestHost.run("tick 200", "vaadmin status");
        assertTrue(out.contains("Vehicle arena ended."), out);
        assertTrue(out.contains("Vehicle arena idle."), out);
        assertFalse(Start.server().m_129900_().m_46207_(GameRules.f_46133_));
        assertFalse(Start.player("Alex").m_19880_().contains("vehicle_arena"));
        assertTrue(arenaVehicles(1).isEmpty() && arenaVehicles(2).isEmpty());
        assertEquals("Member", Start.server().m_129896_().m_83500_("Alex").m_5758_());
    }

    @Test
    @Order(5)
    void forceStartRunsTheCountdownThroughAndStopEndsTheMatch() {
        // The first forcestart runs before any selection and is refused. The second runs the
        // countdown through although neither player is ready, so no pause message appears, and 101
        // ticks are enough to start the match.
        String out = TestHost.run("vaadmin forcestart", "as Alex vajoin", "as Bob vajoin", "vaadmin start",
                "vaadmin forcestart", "tick 101");
        assertTrue(out.contains("Vehicle arena selection is not active."), out);
        assertFalse(out.contains("countdown paused"), out);
        assertTrue(out.contains("Vehicle arena started"), out);
        out = TestHost.run("vaadmin stop", "vaadmin stop");
        assertTrue(out.contains("Vehicle arena stopped."), out);
        // split with limit -1 keeps empty trailing pieces, so the piece count less one is the
        // exact number of end messages. Here that is one, so the second stop on an idle arena does
        // not end the arena again.
        assertEquals(1, out.split("Vehicle arena ended\\.", -1).length - 1, out);
        assertTrue(TestHost.run("vaadmin status").contains("Vehicle arena idle."));
    }

    @Test
    @Order(6)
    void leavingBelowTwoPlayersStopsTheArena() {
        // Cid leaving the server drops him from selection, leaving Ready 0/2. Bob's valeave then
        // leaves one player, which ends the arena, so Alex's vaready finds nothing active.
        String out = TestHost.run("as Alex vajoin", "as Bob vajoin", "as Cid vajoin", "vaadmin start",
                "leave Cid", "vaadmin status", "as Bob valeave", "vaadmin status", "as Alex vaready");
        assertTrue(out.contains("Cid left vehicle arena."), out);
        assertTrue(out.contains("Vehicle arena selection: Ready 0/2"), out);
        assertTrue(out.contains("Bob left vehicle arena."), out);
        assertTrue(out.contains("Vehicle arena ended."), out);
        assertTrue(out.contains("[to Alex] Vehicle arena selection is not active for you."), out);
    }

    @Test
    @Order(7)
    void timeLimitWithEqualScoresIsADraw() {
        // Cid rejoins because test 6 made him leave the server. The 30-second limit passes within
        // the 600 ticks after the countdown, and with 0-0 the result is a draw with no winner
        // line.
        String out = TestHost.run("join Cid", "vaadmin config limits 5 30", "as Alex vajoin", "as Cid vajoin",
                "vaadmin start", "vaadmin forcestart", "tick 101", "tick 600");
        assertTrue(out.contains("Time limit reached - draw 0-0"), out);
        assertFalse(out.contains("Winning team"), out);
    }

    @Test
    @Order(8)
    void unreadableConfigFileKeepsDefaultsAndItsText() throws Exception {
        Path file = TestHost.gameDir.resolve("config/brcontrol/vehicle_arena.json");
        Files.writeString(file, "{");
        // After the failed reload, T1 vehicles shows none, so the config falls back to defaults
        // instead of keeping tank1 from test 1.
        String out = TestHost.run("vaadmin config reload", "vaadmin config limits 3 90", "vaadmin config show");
        assertTrue(out.contains("Vehicle arena [dogfight] 3 kills / 90s | T1 vehicles=none"), out);
        // The limits change that follows does not write over the unreadable file.
        assertEquals("{", Files.readString(file));
    }
}
