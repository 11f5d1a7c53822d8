/*
 * Publishes the deathmatch and battle royale win leaderboards to a Discord webhook and gives the
 * Discord users bound to the top three ranked players three configured roles through the bot API.
 * Settings, bindings, webhook message ids and the last outcome of each sync live in one static
 * Root that is loaded lazily from a JSON file in the config directory and rewritten in full after
 * each change. Command methods change a setting, save it and report back to the command source.
 * The sync methods read the settings they need on the calling thread, then do the HTTP work in
 * CompletableFuture tasks, which write their results back through synchronized methods. Link
 * claims typed in game are appended to a separate JSON file.
 */
package com.mivedex.brcontrol.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

public final class DiscordSyncManager {
    /**
     * Pretty printing applies to both saved files, so they stay readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("brcontrol");
    private static final Path FILE = ROOT.resolve("discord_sync.json");
    private static final Path LINK_CLAIMS_FILE = ROOT.resolve("discord_link_claims.json");
    /**
     * One client is shared by every webhook and bot request, so connections can be reused across
     * syncs.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Null until ensureLoaded runs, and set back to null by reload; most methods call ensureLoaded
     * before they touch it.
     */
    private static Root root;
    // Set when an existing file could not be read or parsed: the defaults then stay in memory and the file is left alone.
    private static boolean loadFailed;

    private DiscordSyncManager() {
    }

    /**
     * This loads lazily from disk, and a missing file is created with defaults. An I/O or parse
     * error or an empty file also gives defaults; after an error save() leaves the file alone. Afterwards roleIds has at least three entries,
     * playerBindings is non-null and roleSource is non-blank.
     */
    public static synchronized void ensureLoaded() {
        // Once loaded, the in-memory state is authoritative and the file is not read again until
        // reload.
        if (root != null) {
            return;
        }
        // Cleared on each load attempt, so a reload after the file has been repaired allows saving
        // again.
        loadFailed = false;
        try {
            Files.createDirectories(ROOT);
            if (Files.notExists(FILE)) {
                root = new Root();
                // Writing the defaults at once gives the admin a complete file to edit.
                save();
            } else {
                try (Reader reader = Files.newBufferedReader(FILE)) {
                    root = GSON.fromJson(reader, Root.class);
                }
            }
        } catch (IOException | JsonParseException ignored) {
            root = new Root();
            loadFailed = true;
        }
        // Gson returns null for an empty file, which lands here rather than in the catch block.
        if (root == null) {
            root = new Root();
        }
        if (root.roleIds == null) {
            root.roleIds = new ArrayList<>(List.of("", "", ""));
        }
        // A file that lists only one role id is padded to three, so setRoleId's set(index) and the
        // sync loop can index places 1 to 3 without bounds checks.
        while (root.roleIds.size() < 3) {
            root.roleIds.add("");
        }
        if (root.playerBindings == null) {
            root.playerBindings = new LinkedHashMap<>();
        }
        if (root.roleSource == null || root.roleSource.isBlank()) {
            // A blank source falls back to battle royale, which matches what roleSourceMode
            // returns for any unknown value.
            root.roleSource = MatchLeaderboardManager.Mode.BATTLE_ROYALE.name();
        }
    }

    public static synchronized void reload() {
        // Dropping the cached state makes ensureLoaded read the file again, so edits made by hand
        // take effect without a restart.
        root = null;
        ensureLoaded();
    }

    /**
     * Called after a mode's leaderboard changes; it does nothing while sync is disabled, and roles
     * are synced only when the mode that changed is the one that drives them.
     */
    public static void onLeaderboardUpdated(MinecraftServer server, MatchLeaderboardManager.Mode mode) {
        ensureLoaded();
        if (!root.enabled) {
            return;
        }
        pushLeaderboardAsync(server, mode);
        if (roleSourceMode() == mode) {
            syncRolesAsync(server);
        }
    }

    /**
     * Returns 0 without doing anything when there is no source or server; otherwise it queues all
     * three syncs and reports before any request finishes.
     */
    public static int refreshAll(CommandSourceStack source) {
        MinecraftServer server = source == null ? null : source.m_81377_();
        if (server == null) {
            return 0;
        }
        ensureLoaded();
        // Unlike onLeaderboardUpdated this skips the enabled check, so a manual refresh works
        // while automatic sync is off.
        pushLeaderboardAsync(server, MatchLeaderboardManager.Mode.DEATHMATCH);
        pushLeaderboardAsync(server, MatchLeaderboardManager.Mode.BATTLE_ROYALE);
        syncRolesAsync(server);
        source.m_288197_(() -> Component.m_237113_("Queued Discord leaderboard sync.").m_130940_(ChatFormatting.AQUA), false);
        return 1;
    }

    public static int setEnabled(CommandSourceStack source, boolean enabled) {
        ensureLoaded();
        root.enabled = enabled;
        save();
        if (source != null) {
            source.m_288197_(() -> Component.m_237113_("Discord sync " + (enabled ? "enabled." : "disabled.")).m_130940_(enabled ? ChatFormatting.GREEN : ChatFormatting.YELLOW), true);
        }
        return 1;
    }

    public static int setWebhook(CommandSourceStack source, String url) {
        ensureLoaded();
        root.webhookUrl = normalize(url);
        // Message ids belong to the webhook that created them, so clearing both makes the next
        // push POST new messages rather than PATCH messages the new webhook cannot edit.
        root.dmMessageId = "";
        root.brMessageId = "";
        save();
        if (source != null) {
            source.m_288197_(() -> Component.m_237113_(root.webhookUrl.isBlank() ? "Discord webhook cleared." : "Discord webhook saved.").m_130940_(ChatFormatting.AQUA), true);
        }
        return 1;
    }

    public static int setBotToken(CommandSourceStack source, String token) {
        ensureLoaded();
        root.botToken = normalize(token);
        save();
        if (source != null) {
            source.m_288197_(() -> Component.m_237113_(root.botToken.isBlank() ? "Discord bot token cleared." : "Discord bot token saved.").m_130940_(ChatFormatting.AQUA), true);
        }
        return 1;
    }

    public static int setGuildId(CommandSourceStack source, String guildId) {
        ensureLoaded();
        root.guildId = normalize(guildId);
        save();
        if (source != null) {
            source.m_288197_(() -> Component.m_237113_(root.guildId.isBlank() ? "Discord guild id cleared." : "Discord guild id saved.").m_130940_(ChatFormatting.AQUA), true);
        }
        return 1;
    }

    public static int setRoleId(CommandSourceStack source, int place, String roleId) {
        ensureLoaded();
        // The place is clamped before use: place 0 writes role 1 and place 5 writes role 3.
        int index = Math.max(1, Math.min(3, place)) - 1;
        root.roleIds.set(index, normalize(roleId));
        save();
        if (source != null) {
            source.m_288197_(() -> Component.m_237113_(root.roleIds.get(index).isBlank() ? "Discord top " + place + " role cleared." : "Discord top " + place + " role saved.").m_130940_(ChatFormatting.AQUA), true);
        }
        return 1;
    }

    public static int setRoleSource(CommandSourceStack source, MatchLeaderboardManager.Mode mode) {
        ensureLoaded();
        // A null mode stores battle royale, and the name stored is the one roleSourceMode compares
        // against.
        root.roleSource = (mode == null ? MatchLeaderboardManager.Mode.BATTLE_ROYALE : mode).name();
        save();
        if (source != null) {
            source.m_288197_(() -> Component.m_237113_("Discord role source set to " + modeLabel(roleSourceMode()) + " wins.").m_130940_(ChatFormatting.AQUA), true);
        }
        return 1;
    }

    public static int bindPlayer(CommandSourceStack source, ServerPlayer player, String discordUserId) {
        if (player == null) {
            return 0;
        }
        return bindUuid(source, player.m_20148_(), discordUserId);
    }

    public static synchronized int claimDiscordLink(CommandSourceStack source, ServerPlayer player, String code) {
        if (player == null) {
            return 0;
        }
        // Trimming and upper-casing first means " ab12cd " is accepted as AB12CD, while "AB-12C"
        // or a five-character code fails the pattern and nothing is written.
        String normalizedCode = normalize(code).toUpperCase(Locale.ROOT);
        if (!normalizedCode.matches("[A-Z0-9]{6}")) {
            if (source != null) {
                source.m_81352_(Component.m_237113_("Invalid Discord link code. Use the 6-character code from /linkminecraft."));
            }
            return 0;
        }
        try {
            Files.createDirectories(ROOT);
            LinkClaimRoot claims = readLinkClaims();
            // An earlier claim by the same player or with the same code is dropped first, so after
            // the write each player and each code appears at most once.
            claims.claims.removeIf(claim -> player.m_20148_().toString().equalsIgnoreCase(claim.playerUuid)
                    || normalizedCode.equalsIgnoreCase(claim.code));
            LinkClaim claim = new LinkClaim();
            claim.code = normalizedCode;
            claim.playerUuid = player.m_20148_().toString();
            claim.playerName = player.m_7755_().getString();
            claim.claimedAt = Instant.now().toString();
            claims.claims.add(claim);
            // The whole claim list is rewritten; if the old file could not be read, readLinkClaims
            // gave an empty list and only the new claim is kept.
            try (Writer writer = Files.newBufferedWriter(LINK_CLAIMS_FILE)) {
                GSON.toJson(claims, writer);
            }
            if (source != null) {
                source.m_288197_(() -> Component.m_237113_("Discord link submitted. Check Discord in a few seconds.")
                        .m_130940_(ChatFormatting.GREEN), false);
            }
            return 1;
        } catch (IOException ex) {
            if (source != null) {
                source.m_81352_(Component.m_237113_("Could not save Discord link claim: " + ex.getClass().getSimpleName()));
            }
            return 0;
        }
    }

    public static synchronized int bindUuid(CommandSourceStack source, UUID playerId, String discordUserId) {
        if (playerId == null) {
            return 0;
        }
        ensureLoaded();
        // A blank Discord id returns 0 with no message and no save, so it cannot be used to
        // unbind; unbindUuid handles that.
        String normalized = normalize(discordUserId);
        if (normalized.isBlank()) {
            return 0;
        }
        // Keys are UUID strings, matching the playerUuid of ranking entries; a second bind for the
        // same UUID replaces the first, and one Discord user may be bound to several UUIDs.
        root.playerBindings.put(playerId.toString(), normalized);
        save();
        if (source != null) {
            source.m_288197_(() -> Component.m_237113_("Bound " + playerId + " to Discord user " + normalized + ".").m_130940_(ChatFormatting.AQUA), true);
        }
        return 1;
    }

    public static synchronized int unbindUuid(CommandSourceStack source, UUID playerId) {
        if (playerId == null) {
            return 0;
        }
        ensureLoaded();
        // The save and the message happen even when the UUID had no binding.
        root.playerBindings.remove(playerId.toString());
        save();
        if (source != null) {
            source.m_288197_(() -> Component.m_237113_("Removed Discord binding for " + playerId + ".").m_130940_(ChatFormatting.YELLOW), true);
        }
        return 1;
    }

    public static String status() {
        ensureLoaded();
        // Roles are reported only as set or unset, and the token only by presence, so the status
        // line never shows their values.
        String role1 = root.roleIds.size() > 0 && !root.roleIds.get(0).isBlank() ? "set" : "unset";
        String role2 = root.roleIds.size() > 1 && !root.roleIds.get(1).isBlank() ? "set" : "unset";
        String role3 = root.roleIds.size() > 2 && !root.roleIds.get(2).isBlank() ? "set" : "unset";
        return "Discord sync: " + (root.enabled ? "enabled" : "disabled")
            + ", webhook=" + (!root.webhookUrl.isBlank() ? "set" : "unset")
            + ", botToken=" + (!root.botToken.isBlank() ? "set" : "unset")
            + ", guild=" + (!root.guildId.isBlank() ? root.guildId : "unset")
            + ", roleSource=" + modeLabel(roleSourceMode())
            + ", roles=" + role1 + "/" + role2 + "/" + role3
            + ", bindings=" + root.playerBindings.size()
            + ", dmWebhook=" + shortStatus(root.lastDmWebhookStatus)
            + ", brWebhook=" + shortStatus(root.lastBrWebhookStatus)
            + ", roleSync=" + shortStatus(root.lastRoleSyncStatus);
    }

    /**
     * Does nothing when no webhook URL is set; otherwise it edits the mode's existing message, or
     * posts a new one and stores its id.
     */
    private static void pushLeaderboardAsync(MinecraftServer server, MatchLeaderboardManager.Mode mode) {
        if (server == null) {
            return;
        }
        ensureLoaded();
        if (root.webhookUrl.isBlank()) {
            return;
        }
        // The URL, message id and board text are captured here on the calling thread, so the
        // background task does not read root while other threads change it.
        String webhookUrl = root.webhookUrl;
        String existingMessageId = messageId(mode);
        String content = buildDiscordBoard(mode);
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject payload = new JsonObject();
                payload.addProperty("content", content);
                JsonObject allowedMentions = new JsonObject();
                // An empty parse list in allowed_mentions stops Discord from pinging anyone named
                // in the board text.
                allowedMentions.add("parse", GSON.toJsonTree(List.of()));
                payload.add("allowed_mentions", allowedMentions);
                if (existingMessageId != null && !existingMessageId.isBlank()) {
                    // The message path goes before a query string, which stays on the end.
                    int query = webhookUrl.contains("?") ? webhookUrl.indexOf('?') : webhookUrl.length();
                    // For example base?q becomes base/messages/ID?q. An edit that fails, say with
                    // 404 because the message was deleted, is only recorded, and the stored id is
                    // kept for later pushes.
                    HttpResponse<String> response = sendWebhookRequest(webhookUrl.substring(0, query) + "/messages/" + existingMessageId + webhookUrl.substring(query), "PATCH", payload.toString(), null);
                    recordWebhookStatus(mode, response.statusCode() >= 200 && response.statusCode() < 300 ? "ok " + response.statusCode() : "error " + response.statusCode());
                } else {
                    // wait=true makes Discord return the created message, whose id is kept for later edits
                    HttpResponse<String> response = sendWebhookRequest(webhookUrl + (webhookUrl.contains("?") ? "&" : "?") + "wait=true", "POST", payload.toString(), null);
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        // Only a 2xx reply is parsed; a body without an id leaves the stored id
                        // empty, so the next push posts again.
                        JsonObject responseJson = GSON.fromJson(response.body(), JsonObject.class);
                        if (responseJson != null && responseJson.has("id")) {
                            // Locking the class object uses the same monitor as the static
                            // synchronized methods, so the id update cannot interleave with a
                            // command's save.
                            synchronized (DiscordSyncManager.class) {
                                ensureLoaded();
                                setMessageId(mode, responseJson.get("id").getAsString());
                                save();
                            }
                        }
                        recordWebhookStatus(mode, "ok " + response.statusCode());
                    } else {
                        recordWebhookStatus(mode, "error " + response.statusCode());
                    }
                }
            } catch (Exception ex) {
                // Any exception, including a bad URL, a network failure or a parse error, ends up
                // only as its class name in the status.
                recordWebhookStatus(mode, "error " + ex.getClass().getSimpleName());
            }
        });
    }

    private static void syncRolesAsync(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ensureLoaded();
        // Missing credentials and empty role lists are recorded as skipped statuses, so status()
        // shows why nothing happened.
        if (root.botToken.isBlank() || root.guildId.isBlank()) {
            recordRoleStatus("skipped missing token/guild");
            return;
        }
        // The role list and bindings are copied before the async task, which then works from this
        // snapshot only.
        List<String> roleIds = new ArrayList<>(root.roleIds);
        if (roleIds.stream().allMatch(String::isBlank)) {
            recordRoleStatus("skipped no roles");
            return;
        }
        Map<String, String> bindings = new LinkedHashMap<>(root.playerBindings);
        MatchLeaderboardManager.Mode mode = roleSourceMode();
        List<MatchLeaderboardManager.LeaderboardEntry> ranking = MatchLeaderboardManager.rankingSnapshot(mode, MatchLeaderboardManager.SortMode.WINS);
        Map<Integer, String> targetUsers = new LinkedHashMap<>();
        for (MatchLeaderboardManager.LeaderboardEntry entry : ranking) {
            // Ranking entries with no binding are passed over, so places go to the next bound
            // players: with ranking A (unbound), B, C, D, places 1 to 3 go to B, C and D.
            if (targetUsers.size() >= 3) {
                break;
            }
            String discordUserId = bindings.get(entry.playerUuid());
            if (discordUserId == null || discordUserId.isBlank()) {
                continue;
            }
            targetUsers.put(targetUsers.size() + 1, discordUserId);
        }
        // The set removes duplicates, so a Discord user bound to several UUIDs gets one request
        // per role.
        Set<String> allUsers = new LinkedHashSet<>(bindings.values());
        String botToken = root.botToken;
        String guildId = root.guildId;
        String apiBaseUrl = root.apiBaseUrl;
        // The request count is roles set times distinct bound users, for example 3 roles and 5
        // users make 15 requests.
        CompletableFuture.runAsync(() -> {
            int changes = 0;
            // Each place's role goes to its expected user and is removed from every other bound user
            for (int place = 1; place <= 3; place++) {
                // A role id of null or blank means that place is skipped entirely, and its role on
                // Discord is left as it is.
                String roleId = place - 1 < roleIds.size() ? roleIds.get(place - 1) : "";
                if (roleId == null || roleId.isBlank()) {
                    continue;
                }
                String expectedUser = targetUsers.get(place);
                for (String discordUserId : allUsers) {
                    try {
                        // When fewer than three bound players are ranked, a later place has no
                        // expected user and every bound user gets DELETE for that role.
                        boolean assign = discordUserId != null && discordUserId.equals(expectedUser);
                        String method = assign ? "PUT" : "DELETE";
                        String url = String.format(Locale.ROOT,
                                "%s/guilds/%s/members/%s/roles/%s",
                                apiBaseUrl, guildId, discordUserId, roleId);
                        HttpResponse<String> response = sendBotRequest(url, method, botToken);
                        if (response.statusCode() >= 200 && response.statusCode() < 300) {
                            changes++;
                        } else {
                            // The first non-2xx reply or exception stops the whole pass, so later
                            // places keep their old roles and the count of successful requests is
                            // not recorded.
                            recordRoleStatus("error " + response.statusCode());
                            return;
                        }
                    } catch (Exception ex) {
                        recordRoleStatus("error " + ex.getClass().getSimpleName());
                        return;
                    }
                }
            }
            recordRoleStatus("ok " + changes + " requests");
        });
    }

    /**
     * Builds the message text: a bold title, then a fixed-width code block of at most ten rows
     * sorted by wins, then a relative timestamp.
     */
    private static String buildDiscordBoard(MatchLeaderboardManager.Mode mode) {
        List<MatchLeaderboardManager.LeaderboardEntry> ranking = MatchLeaderboardManager.rankingSnapshot(mode, MatchLeaderboardManager.SortMode.WINS);
        List<String> lines = new ArrayList<>();
        lines.add("**" + modeLabel(mode) + " Leaderboard**");
        lines.add("Sorted by Wins");
        lines.add("```");
        // The header widths match the row format below, so the columns line up inside the code
        // block.
        lines.add(String.format(Locale.ROOT, "%-4s %-16s %5s %5s %5s %6s", "#", "Player", "Wins", "Kills", "Games", "Deaths"));
        if (ranking.isEmpty()) {
            lines.add("No matches recorded yet.");
        } else {
            int limit = Math.min(10, ranking.size());
            for (int i = 0; i < limit; i++) {
                MatchLeaderboardManager.LeaderboardEntry entry = ranking.get(i);
                lines.add(String.format(Locale.ROOT, "%-4d %-16s %5d %5d %5d %6d",
                        entry.rank(), trim(entry.name(), 16), entry.wins(), entry.kills(), entry.matches(), entry.deaths()));
            }
        }
        lines.add("```");
        // Discord renders the <t:seconds:R> tag as relative time in each reader's client, so the
        // text needs no timezone.
        lines.add("Updated: <t:" + Instant.now().getEpochSecond() + ":R>");
        return String.join("\n", lines);
    }

    /**
     * Methods other than PATCH are sent as POST, and a null body is sent as an empty string.
     */
    private static HttpResponse<String> sendWebhookRequest(String url, String method, String body, String auditReason) throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json");
        // The audit reason header is added only when a non-blank reason is passed; the webhook
        // calls here pass null.
        if (auditReason != null && !auditReason.isBlank()) {
            builder.header("X-Audit-Log-Reason", auditReason);
        }
        if ("PATCH".equalsIgnoreCase(method)) {
            builder.method("PATCH", HttpRequest.BodyPublishers.ofString(body == null ? "" : body));
        } else {
            builder.POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body));
        }
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Methods other than DELETE are sent as PUT with no body, which is how a member role is added.
     */
    private static HttpResponse<String> sendBotRequest(String url, String method, String botToken) throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Bot " + botToken);
        if ("DELETE".equalsIgnoreCase(method)) {
            builder.DELETE();
        } else {
            builder.PUT(HttpRequest.BodyPublishers.noBody());
        }
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Any stored value other than DEATHMATCH, case-insensitive, maps to battle royale.
     */
    private static MatchLeaderboardManager.Mode roleSourceMode() {
        return "DEATHMATCH".equalsIgnoreCase(root.roleSource)
                ? MatchLeaderboardManager.Mode.DEATHMATCH
                : MatchLeaderboardManager.Mode.BATTLE_ROYALE;
    }

    /**
     * Deathmatch has its own message id; every other mode uses the battle royale id.
     */
    private static String messageId(MatchLeaderboardManager.Mode mode) {
        return mode == MatchLeaderboardManager.Mode.DEATHMATCH ? root.dmMessageId : root.brMessageId;
    }

    private static void setMessageId(MatchLeaderboardManager.Mode mode, String messageId) {
        if (mode == MatchLeaderboardManager.Mode.DEATHMATCH) {
            root.dmMessageId = normalize(messageId);
        } else {
            root.brMessageId = normalize(messageId);
        }
    }

    private static String modeLabel(MatchLeaderboardManager.Mode mode) {
        return mode == MatchLeaderboardManager.Mode.DEATHMATCH ? "Deathmatch" : "Battle Royale";
    }

    /**
     * A null name shows as Unknown, and a name longer than max keeps its first max - 1 characters,
     * so a 20-character name becomes 15 characters with max 16.
     */
    private static String trim(String value, int max) {
        String safe = value == null ? "Unknown" : value;
        return safe.length() <= max ? safe : safe.substring(0, Math.max(0, max - 1));
    }

    /**
     * Null becomes empty, so stored strings can be tested with isBlank without null checks.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A missing, unreadable or malformed file all give an empty claim list instead of an error.
     */
    private static LinkClaimRoot readLinkClaims() {
        if (Files.notExists(LINK_CLAIMS_FILE)) {
            return new LinkClaimRoot();
        }
        try (Reader reader = Files.newBufferedReader(LINK_CLAIMS_FILE)) {
            LinkClaimRoot claims = GSON.fromJson(reader, LinkClaimRoot.class);
            if (claims == null) {
                claims = new LinkClaimRoot();
            }
            if (claims.claims == null) {
                claims.claims = new ArrayList<>();
            }
            return claims;
        } catch (Exception ignored) {
            return new LinkClaimRoot();
        }
    }

    /**
     * Synchronized because it is called from async tasks; it saves at once, so the last outcome
     * shows in status() and survives a restart.
     */
    private static synchronized void recordWebhookStatus(MatchLeaderboardManager.Mode mode, String status) {
        ensureLoaded();
        if (mode == MatchLeaderboardManager.Mode.DEATHMATCH) {
            root.lastDmWebhookStatus = normalize(status);
        } else {
            root.lastBrWebhookStatus = normalize(status);
        }
        save();
    }

    private static synchronized void recordRoleStatus(String status) {
        ensureLoaded();
        root.lastRoleSyncStatus = normalize(status);
        save();
    }

    /**
     * Blank statuses are shown as a dash, meaning no sync has run yet.
     */
    private static String shortStatus(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    private static synchronized void save() {
        // Skipping here keeps a file that failed to load from being replaced by defaults; changes
        // then live only in memory until a reload succeeds.
        if (loadFailed) {
            return;
        }
        try {
            Files.createDirectories(ROOT);
            // The whole state, bot token included, is rewritten each time, and a write error is
            // dropped without a message.
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Gson field names here are the keys of the saved JSON, so renaming a field drops that setting
     * from existing files.
     */
    private static final class Root {
        /**
         * Sync starts disabled; this flag gates only onLeaderboardUpdated.
         */
        boolean enabled;
        String webhookUrl = "";
        String dmMessageId = "";
        String brMessageId = "";
        String botToken = "";
        String guildId = "";
        /**
         * The base URL is read from the file but no command sets it, so it changes only by editing
         * the file.
         */
        String apiBaseUrl = "https://discord.com/api/v10";
        /**
         * Index 0 to 2 hold the role ids for places 1 to 3; a blank entry skips that place.
         */
        List<String> roleIds = new ArrayList<>(List.of("", "", ""));
        String roleSource = MatchLeaderboardManager.Mode.BATTLE_ROYALE.name();
        /**
         * Maps a player UUID string to a Discord user id; the insertion order is kept across
         * saves.
         */
        Map<String, String> playerBindings = new LinkedHashMap<>();
        /**
         * The three last status fields hold "ok" or "error" with an HTTP code or exception class
         * name, or a skipped reason for roles.
         */
        String lastDmWebhookStatus = "";
        String lastBrWebhookStatus = "";
        String lastRoleSyncStatus = "";
    }

    /**
     * Wraps the claim list so the claims file is a JSON object with a claims array.
     */
    private static final class LinkClaimRoot {
        List<LinkClaim> claims = new ArrayList<>();
    }

    /**
     * One pending claim: the code typed in game, the claiming player's UUID and name, and the
     * claim time as an ISO-8601 instant string.
     */
    private static final class LinkClaim {
        String code = "";
        String playerUuid = "";
        String playerName = "";
        String claimedAt = "";
    }
}
