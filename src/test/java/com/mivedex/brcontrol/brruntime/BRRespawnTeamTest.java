/*
 * Runs one respawn-enabled Battle Royale round in a fixed order: Alex and Bob share team "red"
 * while Cara and Dan play solo. The boot step queues all four players, starts the match and drops
 * everyone from the plane. Each later test builds on the state the previous one leaves: the shared
 * scoreboard team, then Cara's single respawn and Dan's disconnect, then a team kill and the final
 * death that ends the round. Chests are set to zero so no loot placement affects the run.
 */
package com.mivedex.brcontrol.brruntime;

import com.mivedex.brcontrol.TestHost;
import com.mivedex.brcontrol.brconfig.BRLobbyManager;
import host.Start;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Respawn on: Alex and Bob in team "red", Cara and Dan solo. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BRRespawnTeamTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot(null);
        // Respawn is switched on and both chest counts are set to zero before anyone queues, so
        // the round starts with those settings.
        TestHost.run("join Alex", "join Bob", "join Cara", "join Dan", "bradmin brconfig respawn on", "bradmin brconfig chests 0 0");
        for (String name : new String[] {"Alex", "Bob", "Cara", "Dan"}) {
            BRLobbyManager.join(p(name));
        }
        // The two team names differ by a leading space and by case, yet the first test expects one
        // shared team shown as "red", so setTeam has to normalise both to the same team.
        BRLobbyManager.setTeam(p("Alex"), " Red", false);
        BRLobbyManager.setTeam(p("Bob"), "red", false);
        // GO at 120 ticks, PVP 100 ticks later; everyone then leaves the plane once it is over the zone.
        TestHost.run("as Alex bradmin br start", "tick 250", "dismount Alex", "dismount Bob", "dismount Cara", "dismount Dan");
    }

    private static ServerPlayer p(String name) {
        return Start.player(name);
    }

    @Test
    @Order(1)
    void teamMembersShareAColouredScoreboardTeam() {
        // Reads the scoreboard's PlayerTeam for Alex; Bob must resolve to the very same team
        // object.
        PlayerTeam team = Start.server().m_129896_().m_83500_("Alex");
        assertNotNull(team);
        assertEquals(team, Start.server().m_129896_().m_83500_("Bob"));
        assertEquals("red", team.getDisplayName().getString());
        // Only team red gives an entry, with its two living members; solo Cara and Dan add nothing
        // to this list.
        assertEquals(java.util.List.of(2), BRRuntimeManager.survivingTeamSizes(Start.server()));
    }

    @Test
    @Order(2)
    void firstDeathWaitsThenRedeploysAboveTheDeathSpot() {
        // Cara's x is recorded before she dies so the redeploy can be checked to land at the same
        // x.
        double x = p("Cara").m_20185_();
        String out = TestHost.run("kill Cara");
        assertTrue(out.contains("[to Cara] Respawn used (1/1). Redeploying in 20 seconds."), out);
        assertEquals(GameType.ADVENTURE, p("Cara").f_8941_.getGameModeForPlayer());
        // Nobody in the waiting room takes or deals damage.
        assertTrue(TestHost.run("as Alex damage Cara 5").contains("invulnerable"));

        // Cleanup runs twice: the first pass removes the disconnected Dan, and the second finds
        // nobody, which shows that a repeat call does no more harm.
        out = TestHost.run("leave Dan", "bradmin br cleanupoffline", "bradmin br cleanupoffline");
        assertTrue(out.contains("Dan disconnected from Battle Royale and stays in the match."), out);
        assertTrue(out.contains("Cleaned 1 offline Battle Royale player.") && out.contains("Cleaned 0 offline"), out);
        assertTrue(BRRuntimeManager.isActive(), "Cara's pending respawn keeps her side in the match");

        // 400 ticks at 20 ticks per second is the 20-second redeploy delay announced above.
        out = TestHost.run("tick 400");
        assertTrue(out.contains("[to Cara] Redeployed above your death location."), out);
        assertEquals(x, p("Cara").m_20185_());
        assertEquals(311.9, p("Cara").m_20186_());
        assertEquals(GameType.SURVIVAL, p("Cara").f_8941_.getGameModeForPlayer());
        // Alex, Bob and the redeployed Cara make 3; Dan was removed by the cleanup.
        assertEquals(3, BRRuntimeManager.alivePlayerCount(Start.server()));
    }

    @Test
    @Order(3)
    void teamKillsScoreNothingAndAPendingTeammateStillWins() {
        // 100 damage from a teammate is still lethal, so Bob spends his one respawn.
        String out = TestHost.run("as Alex damage Bob 100");
        assertTrue(out.contains("[to Bob] Respawn used (1/1)."), out);
        // Cara's respawn is spent, so this death is final and leaves only team red, Bob still waiting.
        out = TestHost.run("as Alex damage Cara 100");
        assertFalse(out.contains("[to Cara] Respawn used"), out);
        assertTrue(out.contains("Battle Royale winner: red."), out);
        assertTrue(out.contains("Winner: red (Teams up to 2)"), out);
        // Alex killed both Bob and Cara, but only Cara's death is credited: 1 kill, because the
        // team kill on Bob scores nothing.
        assertTrue(out.contains("MVP: Alex - 1 kills / 0 deaths"), out);
        // Cara has 2 deaths, from the kill command and from Alex; Dan's cleanup counts as his
        // single death and ranks him last.
        assertTrue(out.contains("Cara - #3 - K:0 D:2") && out.contains("Dan - #4 - K:0 D:1"), out);
        assertTrue(out.contains("[title Bob] Victory"), out);
        assertEquals(GameType.SPECTATOR, p("Cara").f_8941_.getGameModeForPlayer());

        // The second end call must not push the finished round into a new celebration.
        out = TestHost.run("bradmin br end", "bradmin br end");
        assertTrue(out.contains("Battle Royale celebration ended early."), out);
        assertFalse(out.contains("forced into celebration"), out);
        // The display team goes with the round; the reset puts participants back in "Member".
        assertEquals("Member", Start.server().m_129896_().m_83500_("Alex").m_5758_());
    }
}
