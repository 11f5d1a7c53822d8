/*
 * Drives the deathmatch menu as the local client Dev, using the click and run helpers from
 * MenuScreensTest so that any packet which fails to decode fails the test. Boot creates two maps,
 * gives only "arena" spawn points and queues Alex by command. The tests run in order on one shared
 * menu state: queueing, voting and picking a team, then the admin page that freezes the vote,
 * edits Alex and starts the match, then the kit screen while the match is live, and finally ending
 * the match and kicking Alex.
 */
package com.mivedex.brcontrol.client;

import com.mivedex.brcontrol.TestHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.mivedex.brcontrol.client.MenuScreensTest.at;
import static com.mivedex.brcontrol.client.MenuScreensTest.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The deathmatch menu of Dev, with Alex queued by command: vote, teams, admin page, kit screen. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeathmatchMenuTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot("Dev");
        // Spawns are added only to "arena", and it is the map the admin later starts on.
        TestHost.run("bradmin dmmap create arena Arena", "bradmin dmmap create dust Dust", "as Dev bradmin dmmap addspawn arena 1",
                "as Dev bradmin dmmap addspawn arena 2", "join Alex", "as Alex joindm");
    }

    /**
     * Finds where the text was drawn in the last screen dump, clicks there, advances one tick so
     * the reply arrives, and returns a new dump.
     */
    static String click(String out, String text) {
        int[] p = at(out, text);
        return run("click @" + p[0] + "," + p[1], "tick 1", "screen");
    }

    @Test
    @Order(1)
    void overviewJoinsVotesAndPicksATeamColumn() {
        // The "Dust 0" label shows the vote count before Dev votes; after the vote it reads "[Dust
        // 1]".
        String out = run("key key.brcontrol.open_menu", "click Deathmatch Match", "tick 1", "click Join Queue", "tick 1",
                "click Dust 0", "tick 1", "screen");
        assertTrue(out.contains("[to Dev] Joined deathmatch queue.") && out.contains("[to Dev] Voted for DM map: dust"), out);
        assertTrue(out.contains("button \"[Dust 1]\"") && out.contains("\"Round: voting\"") && out.contains("button \"Leave Queue\""), out);
        out = click(out, "TEAM 1");
        assertTrue(out.contains("[to Dev] DM team preference: Team 1") && out.contains("\"You: Team 1\""), out);
    }

    @Test
    @Order(2)
    void adminPageFreezesMovesLocksAndStartsTheSelectedMap() {
        String out = run("click Admin", "tick 1", "click Freeze Vote", "tick 1", "screen");
        assertTrue(out.contains("Deathmatch vote timer frozen.") && out.contains("\"Vote: 60s [FROZEN]\""), out);
        // Selecting Alex's row makes the Team 2 and Lock buttons act on Alex rather than on Dev.
        out = click(out, "Alex");
        out = run("click Team 2", "click Lock", "tick 1", "click Arena 0", "screen");
        assertTrue(out.contains("[to Alex] DM team preference: Team 2") && out.contains("[to Alex] DM team lock: ON"), out);
        assertTrue(out.contains("\"Alex [L]\"") && out.contains("\"Selected map: arena\""), out);
        out = run("click Start Now");
        // Two players are Dev and Alex, and starting opens the kit picker at once.
        assertTrue(out.contains("Deathmatch started on Arena with 2 players.") && out.contains("open screen \"Select Kit\""), out);
    }

    @Test
    @Order(3)
    void kitScreenSelectsAndTheMenuReopensItWhileLive() {
        String out = run("screen");
        // Clicking the iron-helmet icon picks the rifleman kit and closes the screen.
        out = click(out, "[item minecraft:iron_helmet]");
        assertTrue(out.contains("[to Dev] Kit selected: rifleman") && out.contains("no screen open"), out);
        out = run("key key.brcontrol.open_menu", "tick 1", "screen", "click Kits");
        // While a match is live, the Kits button opens the kit screen as the last thing printed.
        assertTrue(out.contains("\"DM live\"") && out.endsWith("open screen \"Select Kit\"\n"), out);
    }

    @Test
    @Order(4)
    void endMatchThenKick() {
        String out = run("close", "key key.brcontrol.open_menu", "click Deathmatch Match", "tick 1", "click Admin", "tick 1",
                "click End Match", "tick 1", "screen");
        assertTrue(out.contains("Ended early by admin") && out.contains("\"Vote idle\""), out);
        // Alex's row now carries the lock marker, so it is found by that label.
        out = click(out, "Alex [L]");
        out = run("click Kick", "click Overview", "tick 1", "screen");
        assertTrue(out.contains("[to Alex] Left deathmatch queue.") && out.contains("button \"Join Queue\""), out);
    }
}
