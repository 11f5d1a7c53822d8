/*
 * Exercises the deathmatch queue, team preferences, the general lobby and map voting through
 * commands, with Dev booted as the local client player. The setup gives map arena one spawn per
 * team and leaves map bare without spawns. The ordered cases share queue and vote state: case 1
 * leaves Alex and Sam queued for the two-player vote in case 2. Case 3 requeues them, and case 4
 * checks that a broken queue file is left as written.
 */
package com.mivedex.brcontrol.dm;

import com.mivedex.brcontrol.TestHost;
import host.Start;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Queue, team preferences, general lobby and map voting. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DMQueueVoteTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot("Dev");
        // Both arena spawns sit at the same point. Bare gets none, which the refused start in case
        // 3 depends on.
        TestHost.run("bradmin dmmap create arena", "bradmin dmmap create bare", "join Alex", "join Sam", "join Kim",
                "tp Alex 100.5 64 0.5", "as Alex bradmin dmmap addspawn arena 1", "as Alex bradmin dmmap addspawn arena 2",
                "tp Alex 0.5 64 0.5");
    }

    @Test
    @Order(1)
    void joinTeamsAndLeaveThroughTheGeneralLobby() {
        // Choosing a team needs queue membership first.
        assertTrue(TestHost.run("as Alex dmteam 1").contains("Join deathmatch first."));
        String out = TestHost.run("as Alex joindm");
        // Joining without a general lobby still queues the player, with a warning.
        assertTrue(out.contains("General DM lobby 'dm_main' is not configured.") && out.contains("Joined deathmatch queue."), out);
        // Once dm_main has a spawn, Sam and Dev are sent there on joining and put in adventure
        // mode; Alex's position is checked only after sendmain.
        TestHost.run("tp Dev 7.5 70 7.5", "bradmin dmlobby create dm_main", "as Dev bradmin dmlobby setspawn dm_main",
                "as Sam joindm", "as Dev joindm");
        assertEquals(7.5, Start.player("Sam").m_20185_());
        assertEquals(GameType.ADVENTURE, Start.player("Sam").f_8941_.getGameModeForPlayer());
        // RED and blue pick teams 1 and 2 regardless of case. The unknown word overrides Dev's
        // earlier 2, and Dev then shows as R in the queue.
        TestHost.run("as Alex dmteam RED", "as Sam dmteam blue", "as Dev dmteam 2", "as Dev dmteam whatever");
        // The queue lists players by name (Alex, Dev, Sam), not in join order (Alex, Sam, Dev).
        assertTrue(TestHost.run("dmqueue").contains("DM queue (3): Alex[T1], Dev[R], Sam[T2]"));
        // The local client's menu follows a team change made by command.
        TestHost.run("as Dev brmenu", "click Deathmatch Match", "as Dev dmteam 1");
        // The screen text is captured here and checked at the end of the case.
        String screen = TestHost.run("screen");
        assertTrue(TestHost.run("dmqueue sendmain").contains("Sent 3 queued players to general DM lobby."));
        assertEquals(7.5, Start.player("Alex").m_20185_());
        out = TestHost.run("as Dev leavedm");
        // Players still queued receive the updated listing.
        assertTrue(out.contains("Left deathmatch queue.") && out.contains("[to Sam] DM queue (2): Alex[T1], Sam[T2]"), out);
        // Leaving also drops the deathmatch entry from the player.
        assertFalse(Start.player("Dev").m_19880_().contains("deathmatch"));
        assertTrue(screen.contains("You: Team 1"), screen);
    }

    @Test
    @Order(2)
    void voteNeedsQueueAndKnownMapThenAllVotedCountsDownAndStarts() {
        // Kim joined the server but never queued.
        assertTrue(TestHost.run("as Kim vote map arena").contains("You can only vote while queued for deathmatch."));
        assertTrue(TestHost.run("as Alex vote map nope").contains("Unknown DM map vote target: nope"));
        String out = TestHost.run("as Alex vote map arena");
        assertTrue(out.contains("Deathmatch vote started.") && out.contains("Alex voted for arena. 1/2 voted."), out);
        // Only queued players count, so one vote out of two gives 1/2, and 60s is the default vote
        // length.
        assertTrue(TestHost.run("bradmin dmvote status").contains("DM vote: active, 1/2 voted, 60s remaining, DM votes: arena=1"));
        out = TestHost.run("as Sam vote map arena");
        // Once everyone has voted, the countdown drops to 5 seconds. 100 ticks at 20 per second
        // covers the titles from 5 down to 1 and GO.
        assertTrue(out.contains("All queued players voted. Deathmatch starts in 5s."), out);
        out = TestHost.run("tick 100");
        assertTrue(out.contains("[title Sam] 5") && out.contains("[title Sam] 1") && out.contains("[title Alex] GO"), out);
        assertTrue(out.contains("Vote finished. Selected map: arena") && out.contains("Deathmatch started on arena with 2 players."), out);
        assertTrue(TestHost.run("bradmin dmvote show").contains("DM votes: none"));
        // Ends the round so case 3 starts from an idle runtime.
        TestHost.run("bradmin dmruntime end");
    }

    @Test
    @Order(3)
    void lateJoinRestoresTimerAndLeaversCancelTheVote() {
        TestHost.run("as Alex joindm", "as Sam joindm");
        assertTrue(TestHost.run("bradmin dmvote start").contains("Deathmatch vote started."));
        // 700 ticks is 35 seconds, which leaves 25 of the 60.
        TestHost.run("tick 700");
        assertTrue(TestHost.run("bradmin dmvote status").contains("25s remaining"));
        // A late join raises the remaining time to 30 seconds.
        assertTrue(TestHost.run("as Kim joindm").contains("Kim joined the DM queue. Vote timer restored to 30s."));
        TestHost.run("as Alex vote map bare", "as Sam vote map bare", "as Kim vote map arena");
        assertTrue(TestHost.run("bradmin dmvote status").contains("3/3 voted, 5s remaining, DM votes: bare=2, arena=1"));
        // Leaving drops the vote; the majority map lacks spawns, so the start is refused.
        TestHost.run("as Kim leavedm");
        String out = TestHost.run("bradmin dmvote endnow");
        assertTrue(out.contains("Vote ended early by admin. Selected map: bare"), out);
        assertTrue(out.contains("Cannot start deathmatch: map has missing team spawns: bare"), out);
        // The refused start still ends the vote.
        assertTrue(TestHost.run("bradmin dmvote endnow").contains("No deathmatch vote is running."));
        TestHost.run("bradmin dmvote start", "as Alex vote random");
        // Dropping below two queued players cancels a running vote.
        assertTrue(TestHost.run("as Sam leavedm").contains("Deathmatch vote cancelled: need at least 2 queued players."));
        assertTrue(TestHost.run("bradmin dmvote clear", "bradmin dmvote show").contains("DM votes: none"));
    }

    @Test
    @Order(4)
    void unreadableQueueFileFallsBackAndKeepsItsText() throws Exception {
        Path file = TestHost.gameDir.resolve("config/brcontrol/deathmatch_queue.json");
        // Reloading a truncated file must fall back, still accept changes, and leave the text as
        // it was.
        Files.writeString(file, "{");
        DMQueueManager.reload();
        assertTrue(TestHost.run("bradmin dmlobby setgeneral hall").contains("General DM lobby set to hall"));
        assertEquals("{", Files.readString(file));
    }
}
