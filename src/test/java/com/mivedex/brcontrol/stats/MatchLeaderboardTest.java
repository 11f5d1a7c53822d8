/*
 * Plays short deathmatch and battle royale rounds through TestHost commands and ticks, and also
 * feeds rounds straight to MatchLeaderboardManager. It then checks the chat view, the armor-stand
 * board, sorting, resets and the JSON files in config/brcontrol. The tests run in @Order and build
 * on each other's recorded stats, so the expected ranks in later tests include rounds played
 * earlier. Boot makes an arena with two spawns and sets the kill setting to 1, so a single kill
 * decides the first deathmatch.
 */
package com.mivedex.brcontrol.stats;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivedex.brcontrol.TestHost;
import com.mivedex.brcontrol.brconfig.BRLobbyManager;
import com.mivedex.brcontrol.stats.MatchLeaderboardManager.RoundPlayer;
import host.Start;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Results handed on at DM and BR ends, the chat and world views, sorting, resets and the web export. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MatchLeaderboardTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot(null);
        TestHost.run("join Alex", "join Sam", "join Bob", "bradmin dmmap create arena", "bradmin dmconfig kills 1",
                "as Alex bradmin dmmap addspawn arena 1", "as Alex bradmin dmmap addspawn arena 2");
    }

    /**
     * Reads and parses the file under config/brcontrol on each call, so it shows what is on disk
     * at that moment.
     */
    static JsonObject file(String name) throws Exception {
        return JsonParser.parseString(Files.readString(TestHost.gameDir.resolve("config/brcontrol/" + name))).getAsJsonObject();
    }

    /**
     * Picks the entry at index in modes.<mode>.players of the web export; the index follows that
     * file's order.
     */
    static JsonObject webPlayer(String mode, int index) throws Exception {
        return file("match_leaderboards_web.json").getAsJsonObject("modes").getAsJsonObject(mode)
                .getAsJsonArray("players").get(index).getAsJsonObject();
    }

    /**
     * Collects every entity of the level from m_129783_ whose tag set from m_19880_ holds the tag.
     */
    static List<Entity> tagged(String tag) {
        List<Entity> out = new ArrayList<>();
        Start.server().m_129783_().allEntities().forEach(e -> {
            if (e.m_19880_().contains(tag)) {
                out.add(e);
            }
        });
        return out;
    }

    @Test
    @Order(1)
    void deathmatchEndRecordsKillsWinsGamesDeaths() throws Exception {
        TestHost.run("as Alex joindm", "as Sam joindm", "as Alex dmteam 1", "as Sam dmteam 2",
                "bradmin dm runtime start arena", "tick 200");
        // After 200 ticks the round is under way, and the web export's liveStatus reports it as
        // running.
        assertEquals("running", file("match_leaderboards_web.json").getAsJsonObject("liveStatus").get("state").getAsString());
        // Alex's hit on Sam is the one kill the setting allows, and 400 ticks give the round time
        // to end and be recorded.
        TestHost.run("as Alex damage Sam 100", "tick 400");
        String out = TestHost.run("as Alex matchleaderboard dm view");
        // Alex's row carries the kill and the win, Sam's row the death, and both show one game.
        assertTrue(out.contains("[to Alex] 1. Alex  1 | 1 | 1 | 0") && out.contains("[to Alex] 2. Sam  0 | 0 | 1 | 1"), out);
        JsonObject match = file("match_leaderboards.json").getAsJsonArray("matchHistory").get(0).getAsJsonObject();
        assertEquals(1, match.get("redScore").getAsInt());
        // A bare-hand kill is a weapon kill, not a utility one.
        assertEquals(0, webPlayer("deathmatch", 0).getAsJsonObject("stats").get("utilityKills").getAsInt());
    }

    @Test
    @Order(2)
    void battleRoyaleEndRecordsWinAndPlacement() throws Exception {
        BRLobbyManager.join(Start.player("Bob"));
        BRLobbyManager.join(Start.player("Sam"));
        // Bob starts the BR round with Sam queued; killing Sam leaves Bob the winner.
        TestHost.run("as Bob bradmin br start", "tick 3", "kill Sam", "tick 5");
        String out = TestHost.run("as Bob matchleaderboard br view");
        assertTrue(out.contains("[to Bob] 1. Bob  1 | 0 | 1 | 0") && out.contains("[to Bob] 2. Sam  0 | 0 | 1 | 1"), out);
        // Sam, second in the export's BR list, fell first of two players, so his best placement is
        // 2.
        JsonObject sam = webPlayer("battleRoyale", 1).getAsJsonObject("details").getAsJsonObject("battleRoyalePlacement");
        assertEquals(2, sam.get("best").getAsInt());
    }

    @Test
    @Order(3)
    void personalSortAndSharedWorldBoard() {
        String out = TestHost.run("as Sam matchleaderboard sort games");
        // A personal sort applies to both modes and puts the sorted column first.
        assertTrue(out.contains("Personal leaderboard sort set to Games for BR and DM.")
                && out.contains("[to Sam] Rank. Player  Games | Wins | Kills | Deaths"), out);
        // sortsethere needs a placed board and is refused here.
        assertTrue(TestHost.run("as Sam matchleaderboard sortsethere").contains("Place at least one leaderboard"));

        TestHost.run("tp Alex 10 70 20", "as Alex matchleaderboard dm sethere");
        List<Entity> stands = tagged("brcontrol_leaderboard_dm");
        // The DM board is five stands tagged brcontrol_leaderboard_dm; the one at index 1 holds
        // the title, which starts as Top 10 by Wins. One separate sort toggle comes with it.
        assertEquals(5, stands.size());
        assertEquals("Top 10 by Wins", stands.get(1).m_7755_().getString());
        assertEquals(1, tagged("brcontrol_leaderboard_sort_toggle").size());

        // Bob hitting the toggle switches the shared board to Kills for everyone. Bob, who never
        // set a personal sort, now also sees Kills first in chat.
        out = TestHost.run("attack Bob brcontrol_leaderboard_sort_toggle", "matchleaderboard dm status");
        assertTrue(out.contains("Leaderboard board sort set to Kills for everyone.") && out.contains("board sort: kills"), out);
        assertEquals("Top 10 by Kills", tagged("brcontrol_leaderboard_dm").get(1).m_7755_().getString());
        assertTrue(TestHost.run("as Bob matchleaderboard").contains("[to Bob] Rank. Player  Kills | Wins | Games | Deaths"));

        TestHost.run("as Alex matchleaderboard dm clear");
        // Clearing removes both the board stands and the toggle.
        assertTrue(tagged("brcontrol_leaderboard_dm").isEmpty() && tagged("brcontrol_leaderboard_sort_toggle").isEmpty());
    }

    @Test
    @Order(4)
    void rankingAndRecordingRules() throws Exception {
        // Random UUIDs give players who never joined. b is paired with the name Bob, which the
        // joined player already uses.
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // Negative counts add nothing.
        MatchLeaderboardManager.recordDeathmatchRound(Start.server(), List.of(
                new RoundPlayer(a, "Zed", 5, 2, false), new RoundPlayer(b, "Bob", -3, -1, true)), 0, 5);
        // Ties on the sorted column fall to the next columns. Bob and Sam both have 0 kills, and
        // Bob's win from this round, with his negative counts dropped, puts him above Sam.
        String out = TestHost.run("as Alex matchleaderboard dm sort kills");
        assertTrue(out.contains("1. Zed  5 | 0 | 1 | 2") && out.contains("2. Alex  1 | 1 | 1 | 0")
                && out.contains("3. Bob  0 | 1 | 1 | 0") && out.contains("4. Sam  0 | 0 | 1 | 1"), out);
        out = TestHost.run("as Alex matchleaderboard dm sort wins");
        // Sorted by wins, Alex and Bob both have 1, and Alex's kill puts him first.
        assertTrue(out.contains("1. Alex  1 | 1 | 1 | 0") && out.contains("2. Bob  1 | 0 | 1 | 0"), out);
        // BR: no placement reported means last place; Bob's other UUID lands on his name's record.
        MatchLeaderboardManager.recordBattleRoyaleRound(Start.server(), List.of(
                new RoundPlayer(a, "Zed", 0, 1, false), new RoundPlayer(b, "Bob", 0, 0, true)));
        // Bob's row adds this win to his BR win from the second test: 2 wins over 2 games.
        assertTrue(TestHost.run("as Alex matchleaderboard br view").contains("1. Bob  2 | 0 | 2 | 0"));
        JsonObject zed = webPlayer("battleRoyale", 2);
        assertEquals("Zed", zed.get("name").getAsString());
        // With two players in that round, last place is 2.
        assertEquals(2, zed.getAsJsonObject("details").getAsJsonObject("battleRoyalePlacement").get("best").getAsInt());
        // The ranking carries the UUID that Discord bindings are keyed by.
        assertEquals(b.toString(), MatchLeaderboardManager.rankingSnapshot(
                MatchLeaderboardManager.Mode.BATTLE_ROYALE, MatchLeaderboardManager.SortMode.WINS).get(0).playerUuid());
    }

    @Test
    @Order(5)
    void resetsClearOneModeOrBoth() throws Exception {
        String out = TestHost.run("matchleaderboard dm resetstats", "as Alex matchleaderboard");
        assertTrue(out.contains("Deathmatch leaderboard stats reset."), out);
        // Alex's view still lists Bob's BR row, and its output ends with the empty deathmatch
        // message.
        assertTrue(out.contains("1. Bob  2 | 0 | 2 | 0") && out.endsWith("[to Alex] No matches recorded yet.\n"), out);
        // The saved file no longer holds a deathmatch key.
        assertFalse(file("match_leaderboards.json").toString().contains("\"deathmatch\""));

        out = TestHost.run("matchleaderboard resetstats", "as Alex matchleaderboard br view");
        assertTrue(out.contains("All match leaderboard stats reset.") && out.contains("No matches recorded yet."), out);
        JsonObject web = file("match_leaderboards_web.json");
        // After a full reset the web export is still written with schemaVersion 4 and an empty
        // profiles array.
        assertEquals(4, web.get("schemaVersion").getAsInt());
        assertEquals(0, web.getAsJsonArray("profiles").size());
    }
}
