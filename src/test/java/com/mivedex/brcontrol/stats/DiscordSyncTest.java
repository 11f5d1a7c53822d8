/*
 * Tests Discord link codes, user bindings, webhook board posts and role sync against the HTTP
 * server at DiscordStandIn.baseUrl, whose logged requests the assertions read. The ordered tests
 * share settings: the bindings of Alex to 1001 and Sam to 1002 made in the second test feed role
 * sync in the third, and each later test sets the webhook again. Results are polled with await on
 * DiscordSyncManager.status and the request log rather than checked right after a command.
 */
package com.mivedex.brcontrol.stats;

import com.mivedex.brcontrol.TestHost;
import com.mivedex.brcontrol.stats.MatchLeaderboardManager.RoundPlayer;
import host.DiscordStandIn;
import host.Start;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Link codes, bindings, and the webhook and role requests, answered by the stand-in on 127.0.0.1. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiscordSyncTest {
    /**
     * The config folder, set in boot and read by the tests that check saved JSON files.
     */
    static Path dir;

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot(null);
        dir = TestHost.gameDir.resolve("config/brcontrol");
        TestHost.run("join Alex", "join Sam", "discord");
        // The role calls go to the API base setting, here the stand-in.
        Files.writeString(dir.resolve("discord_sync.json"), "{\"apiBaseUrl\":\"" + DiscordStandIn.baseUrl() + "/api/v10\"}");
        // reload makes the manager read the file just written.
        DiscordSyncManager.reload();
    }

    static String uuid(String name) {
        return Start.player(name).m_20148_().toString();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, 50 ms apart, so for about 10 seconds. On timeout the assertion
        // message holds the sync status and every request seen.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean(), DiscordSyncManager.status() + "\n" + DiscordStandIn.requests());
    }

    @Test
    @Order(1)
    void linkCodesAreClaimedOncePerPlayerAndCode() throws Exception {
        assertTrue(TestHost.run("as Alex discordlink ab12cd").contains("[to Alex] Discord link submitted."));
        // A six-character code is accepted and a four-character one is rejected.
        assertTrue(TestHost.run("as Alex discordlink ab12").contains("Invalid Discord link code."));
        // Alex claims QQ99QQ, then Sam claims it in lower case. The file then holds QQ99QQ with
        // Sam's UUID and has neither AB12CD nor Alex's UUID, so each player and each code keep at
        // most one claim.
        TestHost.run("as Alex discordlink QQ99QQ", "as Sam discordlink qq99qq");
        String claims = Files.readString(dir.resolve("discord_link_claims.json"));
        assertTrue(claims.contains("\"code\": \"QQ99QQ\"") && claims.contains(uuid("Sam")), claims);
        assertFalse(claims.contains("AB12CD") || claims.contains(uuid("Alex")), claims);
        // Run without "as", the command has no player source and fails at parsing, marked by
        // <--[HERE].
        assertTrue(TestHost.run("discordlink ABCDEF").contains("discordlink ABCDEF<--[HERE]"));
    }

    @Test
    @Order(2)
    void bindAndUnbind() throws Exception {
        // "nope" is rejected as a UUID, and binding Sam to 1002 a second time adds no entry,
        // leaving two bindings.
        String out = TestHost.run("discordsync bind Alex 1001", "discordsync binduuid nope 1003",
                "discordsync binduuid " + uuid("Sam") + " 1002", "discordsync bind Sam 1002", "discordsync status");
        assertTrue(out.contains("Bound " + uuid("Alex") + " to Discord user 1001.") && out.contains("Invalid UUID: nope"), out);
        assertTrue(out.contains("bindings=2"), out);
        out = TestHost.run("discordsync unbind Alex", "discordsync");
        assertTrue(out.contains("Removed Discord binding for " + uuid("Alex")) && out.contains("bindings=1"), out);
        assertFalse(Files.readString(dir.resolve("discord_sync.json")).contains(uuid("Alex")));
        // Alex is bound again so that both players are mapped in the round test.
        TestHost.run("discordsync bind Alex 1001");
    }

    @Test
    @Order(3)
    void roundPostsBoardThenEditsItAndSyncsRolesByWins() throws Exception {
        String base = DiscordStandIn.baseUrl();
        // Roles are set by rank, 1 to r1 and 2 to r2, with deathmatch as the source.
        TestHost.run("discordsync webhook " + base + "/api/webhooks/42/tok", "discordsync token abc", "discordsync guild 777",
                "discordsync role 1 r1", "discordsync role 2 r2", "discordsync source dm", "discordsync enable");
        // Sam wins with 4 kills and 1 death and Alex loses with 1 and 4, so Sam ranks first and
        // Alex second.
        MatchLeaderboardManager.recordDeathmatchRound(Start.server(), List.of(
                new RoundPlayer(Start.player("Sam").m_20148_(), "Sam", 4, 1, true),
                new RoundPlayer(Start.player("Alex").m_20148_(), "Alex", 1, 4, false)), 4, 1);
        await(() -> DiscordSyncManager.status().contains("dmWebhook=ok 200") && DiscordSyncManager.status().contains("roleSync=ok 4 requests"));
        List<String> requests = DiscordStandIn.requests();
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("[discord] POST /api/webhooks/42/tok?wait=true ")
                && r.contains("1    Sam                  1     4     1      1")), requests.toString());
        // Each bound member gets the role for their rank added and the other role removed. Sam
        // (1002) gains r1 and loses r2, and Alex (1001) gains r2 and loses r1: these are the four
        // requests the status reports.
        assertTrue(requests.containsAll(List.of(
                "[discord] PUT /api/v10/guilds/777/members/1002/roles/r1 auth=Bot abc",
                "[discord] DELETE /api/v10/guilds/777/members/1001/roles/r1 auth=Bot abc",
                "[discord] PUT /api/v10/guilds/777/members/1001/roles/r2 auth=Bot abc",
                "[discord] DELETE /api/v10/guilds/777/members/1002/roles/r2 auth=Bot abc")), requests.toString());

        assertTrue(TestHost.run("discordsync refresh").contains("Queued Discord leaderboard sync."));
        // A refresh edits the posted board with PATCH instead of posting a new one. It also runs a
        // second role pass, which brings the role requests to 8.
        await(() -> DiscordStandIn.requests().stream().anyMatch(r -> r.startsWith("[discord] PATCH /api/webhooks/42/tok/messages/")));
        await(() -> DiscordSyncManager.status().contains("brWebhook=ok 200")
                && DiscordStandIn.requests().stream().filter(r -> r.contains("/roles/")).count() == 8);
    }

    @Test
    @Order(4)
    void failuresAreReportedInStatus() throws Exception {
        String base = DiscordStandIn.baseUrl();
        // Path /nowhere answers 404 for both boards, and with the token cleared, role sync is
        // skipped.
        TestHost.run("discordsync webhook " + base + "/nowhere", "discordsync token clear", "discordsync refresh");
        await(() -> DiscordSyncManager.status().contains("dmWebhook=error 404") && DiscordSyncManager.status().contains("brWebhook=error 404")
                && DiscordSyncManager.status().contains("roleSync=skipped missing token/guild"));
        // No webhook, so no post is still in flight to finish after the next test's.
        TestHost.run("discordsync webhook clear", "discordsync token abc", "discordsync role 1 clear", "discordsync role 2 clear", "discordsync refresh");
        // With the token back but both roles cleared, role sync is skipped because no roles are
        // set.
        await(() -> DiscordSyncManager.status().contains("roleSync=skipped no roles"));
    }

    @Test
    @Order(5)
    void editsPutTheMessagePathBeforeTheWebhookQuery() throws Exception {
        // The webhook URL now carries a thread_id query. This first refresh posts the boards,
        // giving messages that the next refresh can edit.
        TestHost.run("discordsync webhook " + DiscordStandIn.baseUrl() + "/api/webhooks/42/tok?thread_id=7", "discordsync refresh");
        await(() -> DiscordSyncManager.status().contains("dmWebhook=ok 200") && DiscordSyncManager.status().contains("brWebhook=ok 200"));
        TestHost.run("discordsync refresh");
        // The edit URL must put /messages/<id> after the webhook path and keep ?thread_id=7 at the
        // end.
        await(() -> DiscordStandIn.requests().stream().anyMatch(r -> r.matches("\\[discord] PATCH /api/webhooks/42/tok/messages/\\d+\\?thread_id=7 .*")));
    }
}
