/*
 * Keeps Deathmatch and Battle Royale stats, preferences, board placements and a capped match
 * history in one JSON file, held in the static root after ensureLoaded reads it. Round results
 * enter through recordRound, which updates per-player totals and breakdowns, prepends a history
 * entry, saves, rebuilds that mode's armor-stand board and notifies DiscordSyncManager. A
 * successful save also rewrites a web-facing JSON file, which onServerTick refreshes periodically
 * with live match status. weaponMeta names a kill's weapon from the damage source, held stack,
 * reflective gun lookups and a one-second gun-hit cache. A tagged interaction entity beside the
 * boards cycles the shared board sort.
 */
package com.mivedex.brcontrol.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mivedex.brcontrol.brconfig.BRLobbyManager;
import com.mivedex.brcontrol.brconfig.BRStartPrepManager;
import com.mivedex.brcontrol.brruntime.BRRuntimeManager;
import com.mivedex.brcontrol.dm.DMRuntimeManager;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Every member is static and the private constructor blocks instances. Persistent data lives in
 * the static root, while RECENT_GUN_HITS holds short-lived hit data that is never written to disk.
 */
public final class MatchLeaderboardManager {

    /**
     * Selects which stats map, display, armor-stand tag, label and history key a call works on.
     * DEATHMATCH rounds also store map and kit breakdowns and team scores, while only
     * BATTLE_ROYALE rounds keep placements.
     */
    public enum Mode {
        DEATHMATCH,
        BATTLE_ROYALE
    }

    /**
     * id is the lowercase word stored in Root.displaySort and in preferences, and it is sent in
     * the "/matchleaderboard sort" click command; parseSort matches it case-insensitively. label
     * is the text players read. nextSort cycles WINS, then KILLS, then GAMES, then back to WINS.
     */
    public enum SortMode {
        WINS("wins", "Wins"),
        KILLS("kills", "Kills"),
        GAMES("games", "Games");

        private final String id;
        private final String label;

        SortMode(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * Produced by weaponMeta. id is the most specific identifier found, category is "vehicle",
     * "utility" or "weapon" from weaponCategory, and headshot combines the damage-source check
     * with the cached gun hit.
     */
    public record WeaponMeta(String id, String label, String category, boolean headshot) {
    }

    /**
     * Entries older than this many milliseconds are purged before each store and each lookup, so a
     * cached gun hit only helps a kill that is handled within about one second of that hit.
     */
    private static final long RECENT_GUN_HIT_TTL_MS = 1000L;
    /**
     * Keys are "attackerUuid|victimUuid|projectileUuid", or end in "*" in place of the projectile.
     * Entries are removed only by age, not when a match ends.
     */
    private static final Map<String, RecentGunHit> RECENT_GUN_HITS = new LinkedHashMap<>();

    /**
     * Per-weapon counts for one player in one round. incrementWeapons adds them into the player's
     * weapons map under id, skips null or blank ids and clamps negative counts to zero.
     */
    public record RoundWeapon(
            String id,
            String label,
            int kills,
            int hits,
            int headshots,
            int headshotKills,
            int utilityKills,
            int vehicleKills
    ) {
    }

    /**
     * One player's result for one round, as passed to recordRound. Counters are clamped to zero
     * there, placement is kept only for Battle Royale after sanitizePlacement, and the map and kit
     * fields only feed the Deathmatch breakdowns.
     */
    public record RoundPlayer(
            UUID playerId,
            String name,
            int kills,
            int deaths,
            boolean won,
            String mapId,
            String mapName,
            String kitId,
            String kitName,
            long playtimeSeconds,
            int placement,
            int bestKillStreak,
            int topMatchKills,
            int hits,
            int headshots,
            int headshotKills,
            int utilityKills,
            int vehicleKills,
            List<RoundWeapon> weapons
    ) {
        /**
         * Replaces a null weapons list with an empty one, so a constructed record never gives
         * incrementWeapons or topWeaponLabel a null list.
         */
        public RoundPlayer {
            if (weapons == null) {
                weapons = List.of();
            }
        }

        public RoundPlayer(UUID playerId, String name, int kills, int deaths, boolean won) {
            // The map and kit fields become empty strings, which incrementBreakdown ignores
            // because it skips blank ids.
            this(playerId, name, kills, deaths, won, "", "", "", "");
        }

        public RoundPlayer(
                UUID playerId,
                String name,
                int kills,
                int deaths,
                boolean won,
                String mapId,
                String mapName,
                String kitId,
                String kitName
        ) {
            // topMatchKills defaults to this round's kills, and every other extra counter defaults
            // to zero. A placement of 0 is later turned into the round size (or 1 for a winner) by
            // sanitizePlacement in Battle Royale.
            this(playerId, name, kills, deaths, won, mapId, mapName, kitId, kitName, 0L, 0, 0, kills, 0, 0, 0, 0, 0, List.of());
        }
    }

    /**
     * One row of rankingSnapshot. playerId is the storage key, either "name:" plus a normalized
     * name or a lowercase UUID string. playerUuid is the last UUID recorded under that key, or
     * empty if none was ever given.
     */
    public record LeaderboardEntry(
            String playerId,
            String name,
            int rank,
            int wins,
            int kills,
            int deaths,
            int matches,
            String playerUuid
    ) {
    }

    /**
     * Pretty-printed output is used for both the stats file and the web export. The same instance
     * reads the stats file on load.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Both JSON files live in a "brcontrol" folder under the Forge config directory. save and
     * writeWebExport create that folder when it is absent.
     */
    private static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("brcontrol");
    private static final Path FILE = ROOT.resolve("match_leaderboards.json");
    private static final Path WEB_EXPORT_FILE = ROOT.resolve("match_leaderboards_web.json");
    /**
     * MAX_DISPLAY_PLAYERS caps the rows on the in-world board and in chat. MAX_STORED_MATCHES caps
     * Root.matchHistory, with the oldest entries dropped first. MAX_PROFILE_MATCHES caps the
     * recent matches listed per web profile.
     */
    private static final int MAX_DISPLAY_PLAYERS = 10;
    private static final int MAX_STORED_MATCHES = 500;
    private static final int MAX_PROFILE_MATCHES = 20;
    private static final long WEB_STATUS_WRITE_INTERVAL_TICKS = 200L;
    /**
     * TOGGLE_TAG marks the interaction entity that cycles the board sort. DM_TAG and BR_TAG mark
     * each mode's armor stands, so clearing and re-summoning only touch entities created here.
     */
    private static final String TOGGLE_TAG = "brcontrol_leaderboard_sort_toggle";
    private static final String DM_TAG = "brcontrol_leaderboard_dm";
    private static final String BR_TAG = "brcontrol_leaderboard_br";

    /**
     * Null until ensureLoaded runs, and never replaced after that. Every edit mutates this object
     * in place, and save then writes it out whole.
     */
    private static Root root;
    // Set when an existing file could not be read or parsed: the defaults then stay in memory and the file is left alone.
    private static boolean loadFailed;
    /**
     * Starts at 0, so the first onServerTick after startup writes the export at once.
     */
    private static long nextWebStatusWriteTick;

    private MatchLeaderboardManager() {
    }

    /**
     * Loads lazily on first use and caches the result in root, so later calls return at once and
     * edits to the file while the server runs are not picked up. A missing file is created from an
     * empty Root. If the file can't be read or parsed, an empty Root is used in memory and save()
     * leaves the file alone. An empty file makes Gson return null, which is also replaced by an
     * empty Root.
     */
    public static void ensureLoaded() {
        if (root != null) {
            return;
        }

        try {
            Files.createDirectories(ROOT);
            if (Files.notExists(FILE)) {
                root = new Root();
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

        if (root == null) {
            root = new Root();
        }

        // A field written as null in the file comes back null from Gson, so each collection and
        // display is restored before anything reads it.
        if (root.dm == null) {
            root.dm = new LinkedHashMap<>();
        }
        if (root.br == null) {
            root.br = new LinkedHashMap<>();
        }
        // Stats keys and history player ids are normalized to name-based keys. The file is saved
        // only if that changed something; otherwise only the web export is rewritten, so it
        // matches the loaded data.
        boolean changed = false;
        changed |= normalizePlayerStats(root.dm);
        changed |= normalizePlayerStats(root.br);
        if (root.dmDisplay == null) {
            root.dmDisplay = new DisplayData();
        }
        if (root.brDisplay == null) {
            root.brDisplay = new DisplayData();
        }
        if (root.preferences == null) {
            root.preferences = new LinkedHashMap<>();
        }
        if (root.matchHistory == null) {
            root.matchHistory = new ArrayList<>();
        }
        changed |= normalizeMatchHistoryPlayerIds();
        if (changed) {
            save();
        } else {
            writeWebExport();
        }
    }

    public static void recordDeathmatchRound(MinecraftServer server, List<RoundPlayer> players) {
        // Rounds recorded through this overload store null team scores in history.
        recordRound(server, Mode.DEATHMATCH, players, null, null);
    }

    public static void recordDeathmatchRound(MinecraftServer server, List<RoundPlayer> players, int redScore, int blueScore) {
        // Negative team scores are stored as 0.
        recordRound(server, Mode.DEATHMATCH, players, Math.max(0, redScore), Math.max(0, blueScore));
    }

    public static void recordBattleRoyaleRound(MinecraftServer server, List<RoundPlayer> players) {
        // Placements come from each RoundPlayer through sanitizePlacement. Battle Royale history
        // always stores null team scores.
        recordRound(server, Mode.BATTLE_ROYALE, players, null, null);
    }

    /**
     * Returns every ranked player, not just the top ten. Players with blank names are left out,
     * and ranks are 1-based and distinct: ties are broken by deaths and then name, so no two rows
     * share a rank.
     */
    public static List<LeaderboardEntry> rankingSnapshot(Mode mode, SortMode sortMode) {
        ensureLoaded();
        List<LeaderboardEntry> out = new ArrayList<>();
        for (RankedPlayer ranked : rankedPlayers(mode, sortMode)) {
            out.add(new LeaderboardEntry(
                    ranked.playerId,
                    ranked.data.name,
                    ranked.rank,
                    ranked.data.wins,
                    ranked.data.kills,
                    ranked.data.deaths,
                    ranked.data.matches,
                    ranked.data.playerUuid
            ));
        }
        return out;
    }

    /**
     * Turns the mode's board on and stores the dimension id string plus the x, y and z values read
     * from the player. It then saves and rebuilds the stands. Returns 1 on success, or 0 when the
     * player or its server value is null.
     */
    public static int setHere(ServerPlayer player, Mode mode) {
        if (player == null || player.m_20194_() == null) {
            return 0;
        }
        ensureLoaded();
        DisplayData display = display(mode);
        display.enabled = true;
        display.dimension = player.m_9236_().m_46472_().m_135782_().toString();
        display.x = player.m_20185_();
        display.y = player.m_20186_();
        display.z = player.m_20189_();
        save();
        refresh(player.m_20194_(), mode);
        player.m_5661_(Component.m_237113_(modeLabel(mode) + " leaderboard set here.").m_130940_(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * Needs at least one enabled board; otherwise nothing changes and 0 is returned. Once
     * toggleCustom is set, refreshSharedToggle uses this stored position instead of the offset
     * beside the first board.
     */
    public static int setSharedToggleHere(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return 0;
        }
        ensureLoaded();
        if (!hasAnyDisplay()) {
            player.m_5661_(Component.m_237113_("Place at least one leaderboard before moving the shared sort toggle.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }
        root.toggleCustom = true;
        root.toggleDimension = player.m_9236_().m_46472_().m_135782_().toString();
        root.toggleX = player.m_20185_();
        root.toggleY = player.m_20186_();
        root.toggleZ = player.m_20189_();
        save();
        refreshSharedToggle(player.m_20194_());
        player.m_5661_(Component.m_237113_("Shared leaderboard sort toggle moved here.").m_130940_(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * Only clears toggleCustom. The stored toggle coordinates stay in the file but are ignored
     * until setSharedToggleHere sets the flag again.
     */
    public static int resetSharedTogglePosition(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return 0;
        }
        ensureLoaded();
        if (!hasAnyDisplay()) {
            player.m_5661_(Component.m_237113_("Place at least one leaderboard before resetting the shared sort toggle.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }
        root.toggleCustom = false;
        save();
        refreshSharedToggle(player.m_20194_());
        player.m_5661_(Component.m_237113_("Shared leaderboard sort toggle reset beside the first placed leaderboard.").m_130940_(ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * Disables the board and removes its stands. The stored position and stats stay unchanged, and
     * only setHere turns the board back on. Through clearEntities, the shared toggle is also
     * re-placed or removed to match the remaining boards.
     */
    public static int clear(ServerPlayer player, Mode mode) {
        if (player == null || player.m_20194_() == null) {
            return 0;
        }
        ensureLoaded();
        display(mode).enabled = false;
        save();
        clearEntities(player.m_20194_(), mode);
        player.m_5661_(Component.m_237113_(modeLabel(mode) + " leaderboard cleared.").m_130940_(ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * Rebuilds the board from current stats. ensureLoaded is reached through
     * refresh(MinecraftServer, Mode).
     */
    public static int refresh(ServerPlayer player, Mode mode) {
        if (player == null || player.m_20194_() == null) {
            return 0;
        }
        refresh(player.m_20194_(), mode);
        player.m_5661_(Component.m_237113_(modeLabel(mode) + " leaderboard refreshed.").m_130940_(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * Clears only this mode's stats and the history entries whose mode key matches ("deathmatch"
     * or "battleRoyale"). Board positions, preferences and the other mode's data stay.
     */
    public static int resetStats(CommandSourceStack source, Mode mode) {
        if (source == null || source.m_81377_() == null) {
            return 0;
        }
        ensureLoaded();
        stats(mode).clear();
        root.matchHistory.removeIf(match -> match != null && modeKey(mode).equals(match.mode));
        save();
        refresh(source.m_81377_(), mode);
        DiscordSyncManager.onLeaderboardUpdated(source.m_81377_(), mode);
        source.m_288197_(() -> Component.m_237113_(modeLabel(mode) + " leaderboard stats reset.").m_130940_(ChatFormatting.YELLOW), true);
        return 1;
    }

    /**
     * Wipes both stats maps and the whole history, refreshes both boards and notifies
     * DiscordSyncManager once per mode. Display settings, toggle placement and sort preferences
     * survive.
     */
    public static int resetAllStats(CommandSourceStack source) {
        if (source == null || source.m_81377_() == null) {
            return 0;
        }
        ensureLoaded();
        root.dm.clear();
        root.br.clear();
        root.matchHistory.clear();
        save();
        refreshAll(source.m_81377_());
        DiscordSyncManager.onLeaderboardUpdated(source.m_81377_(), Mode.DEATHMATCH);
        DiscordSyncManager.onLeaderboardUpdated(source.m_81377_(), Mode.BATTLE_ROYALE);
        source.m_288197_(() -> Component.m_237113_("All match leaderboard stats reset.").m_130940_(ChatFormatting.YELLOW), true);
        return 1;
    }

    public static int showPersonal(ServerPlayer player, Mode mode) {
        if (player == null) {
            return 0;
        }
        ensureLoaded();
        for (Component line : buildPersonalLines(mode, player)) {
            player.m_213846_(line);
        }
        return 1;
    }

    /**
     * setAll writes the same sort for both modes, then the combined view is printed and its result
     * returned.
     */
    public static int setPersonalSort(ServerPlayer player, Mode mode, SortMode sortMode) {
        if (player == null) {
            return 0;
        }
        ensureLoaded();
        preferences(player.m_20148_()).setAll(sortMode);
        save();
        player.m_213846_(Component.m_237113_("Personal leaderboard sort set to " + sortMode.label + " for BR and DM.").m_130940_(ChatFormatting.AQUA));
        return showCombined(player);
    }

    /**
     * Moves the player's personal sort one step through the WINS, KILLS, GAMES cycle.
     * setPersonalSort applies the new sort to both modes.
     */
    public static int togglePersonalSort(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        SortMode current = sharedSort(player.m_20148_());
        return setPersonalSort(player, Mode.DEATHMATCH, nextSort(current));
    }

    public static boolean isWorldToggle(Entity entity) {
        // Matches by tag alone, so any entity carrying TOGGLE_TAG counts, whatever its type.
        return entity != null && entity.m_19880_().contains(TOGGLE_TAG);
    }

    /**
     * Returns true when the click was handled and false when the entity is not the toggle or the
     * player is null. A click changes the board sort for everyone and also the clicking player's
     * personal sort.
     */
    public static boolean handleWorldToggle(ServerPlayer player, Entity entity) {
        if (!isWorldToggle(entity) || player == null) {
            return false;
        }
        toggleDisplaySort(player);
        return true;
    }

    public static int showCombined(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        ensureLoaded();
        for (Component line : buildCombinedLines(player)) {
            player.m_213846_(line);
        }
        return 1;
    }

    /**
     * Deathmatch is rebuilt first, then Battle Royale. Each refresh also rebuilds the shared
     * toggle.
     */
    public static void refreshAll(MinecraftServer server) {
        refresh(server, Mode.DEATHMATCH);
        refresh(server, Mode.BATTLE_ROYALE);
    }

    /**
     * Stands are removed before the enabled check, so a disabled board leaves none behind. If the
     * stored dimension id resolves to no level on this server, nothing is spawned.
     */
    public static void refresh(MinecraftServer server, Mode mode) {
        ensureLoaded();
        if (server == null) {
            return;
        }
        DisplayData display = display(mode);
        clearEntities(server, mode);
        if (!display.enabled || display.dimension == null || display.dimension.isBlank()) {
            return;
        }

        ServerLevel level = server.m_129880_(parseDimension(display.dimension));
        if (level == null) {
            return;
        }

        List<Component> lines = buildDisplayLines(mode);
        // One stand per line, each 0.28 below the one before. A full board has 3 header lines and
        // 10 rows, so the last row sits at y minus 3.36.
        for (int i = 0; i < lines.size(); i++) {
            ArmorStand stand = new ArmorStand(level, display.x, display.y - (i * 0.28D), display.z);
            stand.m_6842_(true);
            stand.m_20331_(true);
            stand.m_20242_(true);
            stand.m_20340_(true);
            stand.m_31678_(true);
            stand.m_20225_(true);
            // clearEntities finds stands by this tag; a stand spawned without it would never be
            // removed.
            stand.m_20049_(tag(mode));
            stand.m_6593_(lines.get(i));
            level.m_7967_(stand);
        }
        // The toggle is rebuilt last because its default position depends on which boards are
        // enabled.
        refreshSharedToggle(server);
    }

    /**
     * Rewrites the web export with live status at most once per WEB_STATUS_WRITE_INTERVAL_TICKS of
     * the time value read here. Exports written by save pass no server, so their live status reads
     * "unknown" until the next tick-driven write.
     */
    public static void onServerTick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ensureLoaded();
        long now = server.m_129783_().m_46467_();
        if (now < nextWebStatusWriteTick) {
            return;
        }
        nextWebStatusWriteTick = now + WEB_STATUS_WRITE_INTERVAL_TICKS;
        writeWebExport(server);
    }

    /**
     * The board sort shown is the shared board sort from Root.displaySort, not any player's
     * personal sort.
     */
    public static String summary(Mode mode) {
        ensureLoaded();
        DisplayData display = display(mode);
        if (!display.enabled) {
            return modeLabel(mode) + " leaderboard: disabled (board sort: " + displaySort().id + ")";
        }
        String toggleSummary = root.toggleCustom
                ? "shared toggle @ " + root.toggleDimension + " " + root.toggleX + ", " + root.toggleY + ", " + root.toggleZ
                : "shared toggle beside first board";
        return modeLabel(mode) + " leaderboard: " + display.dimension + " @ " + display.x + ", " + display.y + ", " + display.z + " (" + toggleSummary + ", board sort: " + displaySort().id + ")";
    }

    public static WeaponMeta weaponMeta(ServerPlayer attacker, DamageSource source) {
        return weaponMeta(attacker, null, source);
    }

    /**
     * Identifier priority: a gun hit cached in the last second, a gun id in the held stack's tag,
     * getGunId on the direct entity, the held item's registry id, the direct entity's type id,
     * "damage:" plus the damage id, and finally "unknown". For example, with no gun data, an empty
     * stack and a direct entity of type "minecraft:arrow", the id is "minecraft:arrow".
     */
    public static WeaponMeta weaponMeta(ServerPlayer attacker, ServerPlayer victim, DamageSource source) {
        String damageId = damageId(source);
        Entity direct = source == null ? null : source.m_7640_();
        String directId = entityTypeId(direct);
        ItemStack stack = attacker == null ? ItemStack.f_41583_ : attacker.m_21205_();
        String itemId = itemId(stack);
        RecentGunHit recentHit = recentGunHit(attacker, victim, direct);
        String recentGunId = recentHit == null || recentHit.gunId() == null ? "" : recentHit.gunId();
        String gunId = taczGunId(stack);
        String directGunId = resourceMethodId(direct, "getGunId");
        String id;
        if (!recentGunId.isBlank()) {
            id = recentGunId;
        } else if (!gunId.isBlank()) {
            id = gunId;
        } else if (!directGunId.isBlank()) {
            id = directGunId;
        } else if (!itemId.isBlank()) {
            id = itemId;
        } else if (!directId.isBlank()) {
            id = directId;
        } else {
            id = damageId.isBlank() ? "unknown" : "damage:" + damageId;
        }
        // Any gun id gives a label built from the id. Otherwise the held item supplies the label,
        // and with no item, fallbackWeaponLabel uses the direct entity or damage id.
        String label = (!recentGunId.isBlank() || !gunId.isBlank() || !directGunId.isBlank())
                ? labelFromId(id)
                : (itemId.isBlank() ? fallbackWeaponLabel(direct, directId, damageId) : itemLabel(stack, itemId));
        // A cached hit can mark a kill as a headshot even when the damage source itself shows no
        // headshot sign.
        boolean headshot = isHeadshot(source) || (recentHit != null && recentHit.headshot());
        // The chosen id, not only the item id, is passed as the first argument of weaponCategory.
        return new WeaponMeta(id, label, weaponCategory(id, directId, damageId, direct), headshot);
    }

    /**
     * Only headshot hits are cached here, and always with headshot true. A hit result that reports
     * no head part leaves the cache unchanged.
     */
    public static void rememberProjectileHit(ServerPlayer attacker, ServerPlayer victim, Entity projectile, Object hitResult) {
        if (attacker == null || victim == null || !reflectiveHeadshot(hitResult)) {
            return;
        }
        rememberGunHit(attacker, victim, projectile, resourceMethodId(projectile, "getGunId"), true);
    }

    /**
     * Reads a gun event entirely by reflection. Any class name beginning with the hurt-event name
     * passes, while the kill event name must match exactly, and each event uses its own victim
     * getter. Both sides must be ServerPlayer; a missing bullet or gun id still records the hit,
     * with a null projectile or an empty id.
     */
    public static void rememberTaczGunEvent(Object event) {
        if (event == null) {
            return;
        }
        String eventName = event.getClass().getName();
        if (!eventName.startsWith("com.tacz.guns.api.event.common.EntityHurtByGunEvent")
                && !eventName.equals("com.tacz.guns.api.event.common.EntityKillByGunEvent")) {
            return;
        }
        Object attacker = reflectiveValue(event, "getAttacker");
        Object victim = eventName.equals("com.tacz.guns.api.event.common.EntityKillByGunEvent")
                ? reflectiveValue(event, "getKilledEntity")
                : reflectiveValue(event, "getHurtEntity");
        if (!(attacker instanceof ServerPlayer serverAttacker) || !(victim instanceof ServerPlayer serverVictim)) {
            return;
        }
        Object bullet = reflectiveValue(event, "getBullet");
        Entity projectile = bullet instanceof Entity entity ? entity : null;
        Object gunId = reflectiveValue(event, "getGunId");
        boolean headshot = Boolean.TRUE.equals(reflectiveValue(event, "isHeadShot"));
        rememberGunHit(serverAttacker, serverVictim, projectile, gunId == null ? "" : gunId.toString(), headshot);
    }

    /**
     * Stale entries are cleaned first, so the map only holds hits from the last second plus the
     * two entries written here.
     */
    private static void rememberGunHit(ServerPlayer attacker, ServerPlayer victim, Entity projectile, String gunId, boolean headshot) {
        if (attacker == null || victim == null) {
            return;
        }
        long now = System.currentTimeMillis();
        cleanupRecentGunHits(now);
        RecentGunHit hit = new RecentGunHit(
                now,
                gunId == null ? "" : gunId,
                headshot
        );
        // Stored under the projectile key and a wildcard key so lookups without the projectile still match.
        RECENT_GUN_HITS.put(gunHitKey(attacker, victim, projectile), hit);
        RECENT_GUN_HITS.put(gunHitKey(attacker, victim, null), hit);
    }

    /**
     * Checks in order: a damage id containing one of three headshot spellings, the source's
     * toString containing "headshot", then reflectiveHeadshot on the source. For example, damage
     * id "gun_head_shot" matches the second spelling.
     */
    public static boolean isHeadshot(DamageSource source) {
        String damageId = damageId(source).toLowerCase(Locale.ROOT);
        if (damageId.contains("headshot") || damageId.contains("head_shot") || damageId.contains("head-shot")) {
            return true;
        }
        if (source != null && source.toString().toLowerCase(Locale.ROOT).contains("headshot")) {
            return true;
        }
        return reflectiveHeadshot(source);
    }

    /**
     * First pass: the first public no-arg method among the four names that returns a Boolean
     * decides the result, even when it is false, and the scan below is then skipped. Second pass:
     * any public no-arg method whose name contains "part" or "hit" and whose result's text
     * contains "head" means a headshot. Lookup or invocation failures just move on to the next
     * candidate.
     */
    private static boolean reflectiveHeadshot(Object source) {
        if (source == null) {
            return false;
        }
        for (String methodName : List.of("isHeadshot", "isHeadShot", "headshot", "headShot")) {
            try {
                Method method = source.getClass().getMethod(methodName);
                if (method.getParameterCount() != 0 || !(method.invoke(source) instanceof Boolean value)) {
                    continue;
                }
                return value;
            } catch (ReflectiveOperationException | SecurityException ignored) {
            }
        }
        for (Method method : source.getClass().getMethods()) {
            String name = method.getName().toLowerCase(Locale.ROOT);
            if (method.getParameterCount() != 0 || (!name.contains("part") && !name.contains("hit"))) {
                continue;
            }
            try {
                Object value = method.invoke(source);
                if (value != null && value.toString().toLowerCase(Locale.ROOT).contains("head")) {
                    return true;
                }
            } catch (ReflectiveOperationException | SecurityException ignored) {
            }
        }
        return false;
    }

    /**
     * The exact projectile key is tried first. The "*" key catches a hit stored with a different
     * projectile or with none.
     */
    private static RecentGunHit recentGunHit(ServerPlayer attacker, ServerPlayer victim, Entity direct) {
        if (attacker == null || victim == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        cleanupRecentGunHits(now);
        RecentGunHit directHit = RECENT_GUN_HITS.get(gunHitKey(attacker, victim, direct));
        return directHit != null ? directHit : RECENT_GUN_HITS.get(gunHitKey(attacker, victim, null));
    }

    private static void cleanupRecentGunHits(long now) {
        // A gap larger than 1000 ms removes an entry, so one exactly 1000 ms old survives this
        // pass.
        RECENT_GUN_HITS.entrySet().removeIf(entry -> now - entry.getValue().timestamp() > RECENT_GUN_HIT_TTL_MS);
    }

    /**
     * Uses the UUID strings from m_20148_. The projectile part is "*" when no projectile is given,
     * which forms the wildcard key.
     */
    private static String gunHitKey(ServerPlayer attacker, ServerPlayer victim, Entity projectile) {
        String projectileId = projectile == null ? "*" : projectile.m_20148_().toString();
        return attacker.m_20148_() + "|" + victim.m_20148_() + "|" + projectileId;
    }

    private static String damageId(DamageSource source) {
        // A null source and a null id both become "", which callers treat as absent.
        return source == null || source.m_19385_() == null ? "" : source.m_19385_();
    }

    /**
     * Returns the registry key of the stack's item as "namespace:path", or "" for a null stack or
     * one that fails the m_41619_ check.
     */
    private static String itemId(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "";
        }
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return key == null ? "" : key.toString();
    }

    /**
     * Looks for a gun id in the stack's tag under four spellings, in order. The first non-blank
     * value wins and is trimmed; a stack with no tag returns "".
     */
    private static String taczGunId(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "";
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return "";
        }
        for (String key : List.of("GunId", "GunID", "gunId", "gun_id")) {
            if (!tag.m_128441_(key)) {
                continue;
            }
            String value = tag.m_128461_(key);
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    private static String resourceMethodId(Object target, String methodName) {
        if (target == null) {
            return "";
        }
        Object value = reflectiveValue(target, methodName);
        return value == null ? "" : value.toString();
    }

    /**
     * Calls a public no-arg method by name. A missing method, an access failure or an exception
     * thrown by the method all give null, which callers treat as "no value".
     */
    private static Object reflectiveValue(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            if (method.getParameterCount() != 0) {
                return null;
            }
            return method.invoke(target);
        } catch (ReflectiveOperationException | SecurityException ignored) {
            return null;
        }
    }

    private static String entityTypeId(Entity entity) {
        if (entity == null) {
            return "";
        }
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return key == null ? "" : key.toString();
    }

    /**
     * Uses the stack's name text unless it starts with "item." or "block."; such text is treated
     * as an untranslated key and replaced by a label built from the item id.
     */
    private static String itemLabel(ItemStack stack, String itemId) {
        if (stack != null && !stack.m_41619_()) {
            String label = stack.m_41786_().getString();
            if (label != null && !label.isBlank() && !label.startsWith("item.") && !label.startsWith("block.")) {
                return label;
            }
        }
        return normalizedWeaponLabel(itemId, "");
    }

    /**
     * Order: a ServerPlayer as the direct entity means "Melee", then the entity's own name text,
     * then a label from its type id or from the damage id, and "Unknown" last.
     */
    private static String fallbackWeaponLabel(Entity direct, String directId, String damageId) {
        if (direct instanceof ServerPlayer) {
            return "Melee";
        }
        if (direct != null) {
            String label = direct.m_7755_().getString();
            if (label != null && !label.isBlank()) {
                return label;
            }
        }
        if (directId != null && !directId.isBlank()) {
            return labelFromId(directId);
        }
        if (damageId != null && !damageId.isBlank()) {
            return labelFromId(damageId);
        }
        return "Unknown";
    }

    /**
     * The namespace is dropped, dashes count as underscores, and each word gets an uppercase first
     * letter with the rest unchanged. Example: "mod:assault-rifle_mk2" becomes "Assault Rifle
     * Mk2". For "mod:__" no words remain, so the raw id is returned.
     */
    private static String labelFromId(String id) {
        if (id == null || id.isBlank()) {
            return "Unknown";
        }
        String tail = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        String[] words = tail.replace('-', '_').split("_");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT));
            if (word.length() > 1) {
                out.append(word.substring(1));
            }
        }
        return out.isEmpty() ? id : out.toString();
    }

    /**
     * "minecraft:player" becomes "Melee". An id ending ":bullet", or a label that reads "bullet",
     * becomes "Unknown Gun". Otherwise a non-blank label is kept as given.
     */
    private static String normalizedWeaponLabel(String id, String label) {
        String normalizedId = id == null ? "" : id.toLowerCase(Locale.ROOT);
        if ("minecraft:player".equals(normalizedId)) {
            return "Melee";
        }
        if (normalizedId.endsWith(":bullet") || "bullet".equalsIgnoreCase(label == null ? "" : label.trim())) {
            return "Unknown Gun";
        }
        return label == null || label.isBlank() ? labelFromId(id) : label;
    }

    /**
     * Vehicle words are tested before utility words, so "tank_rocket" is "vehicle". Matching is by
     * substring, so "mine" also matches ids such as "landmine". Example: ids "minecraft:tnt" plus
     * damage "explosion" join into "tnt tnt explosion", which gives "utility".
     */
    private static String weaponCategory(String itemId, String directId, String damageId, Entity direct) {
        // The vanilla namespace is dropped, as "minecraft" would match "mine".
        String joined = (itemId + " " + directId + " " + damageId).toLowerCase(Locale.ROOT).replace("minecraft:", "");
        if (direct != null && direct.m_19880_().contains("br_vehicle")
                || joined.contains("vehicle")
                || joined.contains("tank")
                || joined.contains("truck")
                || joined.contains("plane")
                || joined.contains("helicopter")
                || joined.contains("ashvehicle")) {
            return "vehicle";
        }
        if (joined.contains("grenade")
                || joined.contains("mine")
                || joined.contains("explosion")
                || joined.contains("rocket")
                || joined.contains("rpg")
                || joined.contains("javelin")
                || joined.contains("igla")
                || joined.contains("m_79")
                || joined.contains("firework")) {
            return "utility";
        }
        return "weapon";
    }

    /**
     * For each valid row: add to lifetime totals, add to breakdowns, and build a history row. Then
     * sort the rows, prepend the match, save, rebuild the board and notify DiscordSyncManager.
     * roundSize counts null entries too, and it bounds the Battle Royale placements.
     */
    private static void recordRound(MinecraftServer server, Mode mode, List<RoundPlayer> players, Integer redScore, Integer blueScore) {
        ensureLoaded();
        Map<String, PlayerStatsData> stats = stats(mode);
        List<MatchHistoryPlayerData> historyPlayers = new ArrayList<>();
        int roundSize = players == null ? 0 : players.size();
        for (RoundPlayer roundPlayer : players == null ? List.<RoundPlayer>of() : players) {
            if (roundPlayer == null) {
                continue;
            }
            // Keys come from the normalized name first, so the same name under a new UUID adds to
            // the same record. A row with neither a usable name nor a UUID is skipped. Two rows in
            // one round with the same key each add a match to one record.
            String playerKey = playerStorageKey(roundPlayer);
            if (playerKey.isBlank()) {
                continue;
            }
            PlayerStatsData data = stats.computeIfAbsent(playerKey, ignored -> new PlayerStatsData());
            data.name = roundPlayer.name() == null || roundPlayer.name().isBlank() ? data.name : roundPlayer.name();
            // Discord bindings are keyed by UUID, so the latest UUID seen under this key is kept.
            data.playerUuid = roundPlayer.playerId() == null ? data.playerUuid : roundPlayer.playerId().toString();
            int kills = Math.max(0, roundPlayer.kills());
            int deaths = Math.max(0, roundPlayer.deaths());
            long playtimeSeconds = Math.max(0L, roundPlayer.playtimeSeconds());
            int hits = Math.max(0, roundPlayer.hits());
            int headshots = Math.max(0, roundPlayer.headshots());
            int headshotKills = Math.max(0, roundPlayer.headshotKills());
            int bestKillStreak = Math.max(0, roundPlayer.bestKillStreak());
            // The record's top match kills is never lower than this round's actual kills, even if
            // the row reports less.
            int topMatchKills = Math.max(kills, Math.max(0, roundPlayer.topMatchKills()));
            int utilityKills = Math.max(0, roundPlayer.utilityKills());
            int vehicleKills = Math.max(0, roundPlayer.vehicleKills());
            int placement = sanitizePlacement(mode, roundPlayer.placement(), roundSize, roundPlayer.won());
            data.wins += roundPlayer.won() ? 1 : 0;
            data.kills += kills;
            data.deaths += deaths;
            data.matches += 1;
            data.playtimeSeconds += playtimeSeconds;
            data.hits += hits;
            data.headshots += headshots;
            data.headshotKills += headshotKills;
            data.bestKillStreak = Math.max(data.bestKillStreak, bestKillStreak);
            data.topMatchKills = Math.max(data.topMatchKills, topMatchKills);
            data.utilityKills += utilityKills;
            data.vehicleKills += vehicleKills;
            // Only Battle Royale rows reach here with a placement, because sanitizePlacement
            // returns 0 for Deathmatch.
            if (placement > 0) {
                updatePlacementStats(data, placement);
            }
            if (mode == Mode.DEATHMATCH) {
                incrementBreakdown(data.dmMaps, roundPlayer.mapId(), roundPlayer.mapName(), roundPlayer);
                incrementBreakdown(data.dmKits, roundPlayer.kitId(), roundPlayer.kitName(), roundPlayer);
            }
            incrementWeapons(data.weapons, roundPlayer.weapons());
            historyPlayers.add(new MatchHistoryPlayerData(
                    playerKey,
                    data.name,
                    kills,
                    deaths,
                    roundPlayer.won(),
                    placement,
                    playtimeSeconds,
                    bestKillStreak,
                    hits,
                    headshots,
                    headshotKills,
                    utilityKills,
                    vehicleKills,
                    topWeaponLabel(roundPlayer.weapons())
            ));
        }
        // History rows are ordered before storing, so the web export lists participants in
        // finishing order.
        historyPlayers.sort(historyComparator(mode));
        appendMatchHistory(mode, historyPlayers, redScore, blueScore);
        save();
        refresh(server, mode);
        DiscordSyncManager.onLeaderboardUpdated(server, mode);
    }

    /**
     * Rebuilds the map under playerStorageKey(name, oldKey) and merges entries that collapse onto
     * one key. Example: "name:steve" and a UUID key whose record is named "Steve" both map to
     * "name:steve", and the second record's totals are added into the first. Null records are
     * dropped, and missing breakdown maps are created. Returns true whenever the map or a record
     * changed.
     */
    private static boolean normalizePlayerStats(Map<String, PlayerStatsData> stats) {
        if (stats == null) {
            return false;
        }
        boolean changed = false;
        LinkedHashMap<String, PlayerStatsData> merged = new LinkedHashMap<>();
        for (Map.Entry<String, PlayerStatsData> entry : stats.entrySet()) {
            PlayerStatsData data = entry.getValue();
            if (data == null) {
                continue;
            }
            if (data.dmMaps == null) {
                data.dmMaps = new LinkedHashMap<>();
                changed = true;
            }
            if (data.dmKits == null) {
                data.dmKits = new LinkedHashMap<>();
                changed = true;
            }
            if (data.weapons == null) {
                data.weapons = new LinkedHashMap<>();
                changed = true;
            }
            String key = playerStorageKey(data.name, entry.getKey());
            PlayerStatsData target = merged.get(key);
            if (target == null) {
                merged.put(key, data);
            } else {
                mergePlayerStats(target, data);
                changed = true;
            }
            if (!Objects.equals(entry.getKey(), key)) {
                changed = true;
            }
        }
        // A size difference alone means null records were skipped, so the map is rewritten in that
        // case too.
        if (changed || merged.size() != stats.size()) {
            stats.clear();
            stats.putAll(merged);
            changed = true;
        }
        return changed;
    }

    /**
     * Rekeys each history row the same way as the stats maps, so profile history matches the
     * player keys in the web export.
     */
    private static boolean normalizeMatchHistoryPlayerIds() {
        if (root == null || root.matchHistory == null) {
            return false;
        }
        boolean changed = false;
        for (MatchHistoryData match : root.matchHistory) {
            if (match == null || match.players == null) {
                continue;
            }
            for (MatchHistoryPlayerData player : match.players) {
                if (player == null) {
                    continue;
                }
                String key = playerStorageKey(player.name, player.playerId);
                if (!Objects.equals(player.playerId, key)) {
                    player.playerId = key;
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static String playerStorageKey(RoundPlayer player) {
        if (player == null) {
            return "";
        }
        return playerStorageKey(player.name(), player.playerId() == null ? "" : player.playerId().toString());
    }

    /**
     * The name text from m_7755_() goes through the same normalization as round names, so chat
     * highlighting finds the viewer only when both texts normalize alike.
     */
    private static String playerStorageKey(ServerPlayer player) {
        if (player == null) {
            return "";
        }
        return playerStorageKey(player.m_7755_().getString(), player.m_20148_().toString());
    }

    /**
     * Example: name "Steve-99" gives "name:steve99". With a blank name, the fallback is trimmed
     * and lowercased, so a UUID string becomes its lowercase form.
     */
    private static String playerStorageKey(String name, String fallback) {
        String normalized = normalizePlayerName(name);
        if (!normalized.isBlank()) {
            return "name:" + normalized;
        }
        String cleanFallback = fallback == null ? "" : fallback.trim().toLowerCase(Locale.ROOT);
        if (cleanFallback.startsWith("name:")) {
            return cleanFallback;
        }
        return cleanFallback;
    }

    /**
     * Lowercases the name and keeps only a-z, 0-9 and underscore. Names that differ only in case
     * or in removed characters, such as "Ste.ve" and "steve", share one key. A name made only of
     * removed characters yields "", which sends playerStorageKey to its fallback.
     */
    private static String normalizePlayerName(String name) {
        if (name == null) {
            return "";
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Counters are summed and streak and top-kill values take the larger. A bestPlacement of 0 or
     * less means "none", so the positive one wins, or the lower one when both are set.
     */
    private static void mergePlayerStats(PlayerStatsData target, PlayerStatsData source) {
        if (target == null || source == null || target == source) {
            return;
        }
        if ((target.name == null || target.name.isBlank()) && source.name != null) {
            target.name = source.name;
        }
        target.wins += source.wins;
        target.kills += source.kills;
        target.deaths += source.deaths;
        target.matches += source.matches;
        target.playtimeSeconds += source.playtimeSeconds;
        target.hits += source.hits;
        target.headshots += source.headshots;
        target.headshotKills += source.headshotKills;
        target.bestKillStreak = Math.max(target.bestKillStreak, source.bestKillStreak);
        target.topMatchKills = Math.max(target.topMatchKills, source.topMatchKills);
        target.utilityKills += source.utilityKills;
        target.vehicleKills += source.vehicleKills;
        target.placementSum += source.placementSum;
        target.bestPlacement = target.bestPlacement <= 0
                ? source.bestPlacement
                : (source.bestPlacement <= 0 ? target.bestPlacement : Math.min(target.bestPlacement, source.bestPlacement));
        target.top3Placements += source.top3Placements;
        target.top5Placements += source.top5Placements;
        target.top10Placements += source.top10Placements;
        mergeBreakdownMap(target.dmMaps, source.dmMaps);
        mergeBreakdownMap(target.dmKits, source.dmKits);
        mergeBreakdownMap(target.weapons, source.weapons);
    }

    /**
     * Source entries missing from the target are moved over by reference, not copied. Matching
     * keys are merged field by field.
     */
    private static void mergeBreakdownMap(Map<String, BreakdownStatsData> target, Map<String, BreakdownStatsData> source) {
        if (target == null || source == null) {
            return;
        }
        for (Map.Entry<String, BreakdownStatsData> entry : source.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            BreakdownStatsData existing = target.get(entry.getKey());
            if (existing == null) {
                target.put(entry.getKey(), entry.getValue());
            } else {
                mergeBreakdownStats(existing, entry.getValue());
            }
        }
    }

    private static void mergeBreakdownStats(BreakdownStatsData target, BreakdownStatsData source) {
        if (target == null || source == null || target == source) {
            return;
        }
        if ((target.id == null || target.id.isBlank()) && source.id != null) {
            target.id = source.id;
        }
        if ((target.label == null || target.label.isBlank()) && source.label != null) {
            target.label = source.label;
        }
        target.wins += source.wins;
        target.kills += source.kills;
        target.deaths += source.deaths;
        target.matches += source.matches;
        target.playtimeSeconds += source.playtimeSeconds;
        target.hits += source.hits;
        target.headshots += source.headshots;
        target.headshotKills += source.headshotKills;
        target.bestKillStreak = Math.max(target.bestKillStreak, source.bestKillStreak);
        target.topMatchKills = Math.max(target.topMatchKills, source.topMatchKills);
        target.utilityKills += source.utilityKills;
        target.vehicleKills += source.vehicleKills;
    }

    /**
     * The label is overwritten each round, so the breakdown shows the latest name given for that
     * id. A blank label falls back to the id itself.
     */
    private static void incrementBreakdown(Map<String, BreakdownStatsData> breakdowns, String id, String label, RoundPlayer roundPlayer) {
        if (breakdowns == null || roundPlayer == null || id == null || id.isBlank()) {
            return;
        }
        BreakdownStatsData data = breakdowns.computeIfAbsent(id, ignored -> new BreakdownStatsData());
        data.id = id;
        data.label = label == null || label.isBlank() ? id : label;
        data.wins += roundPlayer.won() ? 1 : 0;
        data.kills += Math.max(0, roundPlayer.kills());
        data.deaths += Math.max(0, roundPlayer.deaths());
        data.matches += 1;
        data.playtimeSeconds += Math.max(0L, roundPlayer.playtimeSeconds());
        data.hits += Math.max(0, roundPlayer.hits());
        data.headshots += Math.max(0, roundPlayer.headshots());
        data.headshotKills += Math.max(0, roundPlayer.headshotKills());
        data.bestKillStreak = Math.max(data.bestKillStreak, Math.max(0, roundPlayer.bestKillStreak()));
        data.topMatchKills = Math.max(data.topMatchKills, Math.max(0, roundPlayer.topMatchKills()));
        data.utilityKills += Math.max(0, roundPlayer.utilityKills());
        data.vehicleKills += Math.max(0, roundPlayer.vehicleKills());
    }

    private static void incrementWeapons(Map<String, BreakdownStatsData> weapons, List<RoundWeapon> roundWeapons) {
        if (weapons == null || roundWeapons == null) {
            return;
        }
        for (RoundWeapon roundWeapon : roundWeapons) {
            if (roundWeapon == null || roundWeapon.id() == null || roundWeapon.id().isBlank()) {
                continue;
            }
            BreakdownStatsData data = weapons.computeIfAbsent(roundWeapon.id(), ignored -> new BreakdownStatsData());
            data.id = roundWeapon.id();
            data.label = normalizedWeaponLabel(roundWeapon.id(), roundWeapon.label());
            data.kills += Math.max(0, roundWeapon.kills());
            data.hits += Math.max(0, roundWeapon.hits());
            data.headshots += Math.max(0, roundWeapon.headshots());
            data.headshotKills += Math.max(0, roundWeapon.headshotKills());
            data.utilityKills += Math.max(0, roundWeapon.utilityKills());
            data.vehicleKills += Math.max(0, roundWeapon.vehicleKills());
        }
    }

    /**
     * Deathmatch always gives 0. A winner is always 1. Otherwise, with roundSize 8, a placement of
     * 0 becomes 8, a placement of 12 is clamped to 8, and a placement of 3 stays 3.
     */
    private static int sanitizePlacement(Mode mode, int placement, int roundSize, boolean won) {
        if (mode != Mode.BATTLE_ROYALE) {
            return 0;
        }
        if (won) {
            return 1;
        }
        if (roundSize <= 0) {
            return Math.max(0, placement);
        }
        if (placement <= 0) {
            return roundSize;
        }
        return Math.max(1, Math.min(roundSize, placement));
    }

    /**
     * Example: a placement of 4 adds 4 to placementSum, counts toward top 5 and top 10 but not top
     * 3, and lowers bestPlacement only if it was 0 or above 4.
     */
    private static void updatePlacementStats(PlayerStatsData data, int placement) {
        if (data == null || placement <= 0) {
            return;
        }
        data.placementSum += placement;
        data.bestPlacement = data.bestPlacement <= 0 ? placement : Math.min(data.bestPlacement, placement);
        if (placement <= 3) {
            data.top3Placements += 1;
        }
        if (placement <= 5) {
            data.top5Placements += 1;
        }
        if (placement <= 10) {
            data.top10Placements += 1;
        }
    }

    /**
     * Battle Royale: placement ascending with a placement of 0 last, then more kills first, then
     * the name ignoring case. Deathmatch: more kills first, then fewer deaths, then the name.
     */
    private static Comparator<MatchHistoryPlayerData> historyComparator(Mode mode) {
        if (mode == Mode.BATTLE_ROYALE) {
            return Comparator.comparingInt((MatchHistoryPlayerData player) -> player.placement <= 0 ? Integer.MAX_VALUE : player.placement)
                    .thenComparing(Comparator.comparingInt((MatchHistoryPlayerData player) -> player.kills).reversed())
                    .thenComparing(player -> player.name == null ? "" : player.name.toLowerCase(Locale.ROOT));
        }
        return Comparator.comparingInt((MatchHistoryPlayerData player) -> player.kills).reversed()
                .thenComparingInt(player -> player.deaths)
                .thenComparing(player -> player.name == null ? "" : player.name.toLowerCase(Locale.ROOT));
    }

    /**
     * Picks the weapon with the most kills, using hits to break ties. Among full ties, Stream.max
     * keeps the earlier entry. Weapons without a label are ignored.
     */
    private static String topWeaponLabel(List<RoundWeapon> weapons) {
        if (weapons == null || weapons.isEmpty()) {
            return "";
        }
        return weapons.stream()
                .filter(weapon -> weapon != null && weapon.label() != null && !weapon.label().isBlank())
                .max(Comparator.comparingInt((RoundWeapon weapon) -> Math.max(0, weapon.kills()))
                        .thenComparingInt(weapon -> Math.max(0, weapon.hits())))
                .map(RoundWeapon::label)
                .orElse("");
    }

    /**
     * Newest first: the match is inserted at index 0 and the oldest entries are trimmed from the
     * end past 500. The id is the mode key, a dash and the end time in epoch milliseconds. An
     * empty round adds no history.
     */
    private static void appendMatchHistory(Mode mode, List<MatchHistoryPlayerData> players, Integer redScore, Integer blueScore) {
        if (players == null || players.isEmpty()) {
            return;
        }
        Instant endedAt = Instant.now();
        root.matchHistory.add(0, new MatchHistoryData(
                modeKey(mode) + "-" + endedAt.toEpochMilli(),
                modeKey(mode),
                modeLabel(mode),
                endedAt.toString(),
                players.size(),
                players,
                mode == Mode.DEATHMATCH ? redScore : null,
                mode == Mode.DEATHMATCH ? blueScore : null
        ));
        while (root.matchHistory.size() > MAX_STORED_MATCHES) {
            root.matchHistory.remove(root.matchHistory.size() - 1);
        }
    }

    private static List<Component> buildDisplayLines(Mode mode) {
        return buildDisplayLines(mode, displaySort());
    }

    /**
     * Three header lines, then up to ten ranked rows, or a single "No matches recorded yet." line
     * when no one is ranked.
     */
    private static List<Component> buildDisplayLines(Mode mode, SortMode sortMode) {
        List<RankedPlayer> ranking = rankedPlayers(mode, sortMode);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(mode == Mode.DEATHMATCH ? "Deathmatch Leaders" : "Battle Royale Leaders")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        lines.add(Component.m_237113_("Top 10 by " + sortMode.label).m_130940_(ChatFormatting.YELLOW));
        lines.add(Component.m_237113_(headerText(sortMode, false)).m_130940_(ChatFormatting.GRAY));
        if (ranking.isEmpty()) {
            lines.add(Component.m_237113_("No matches recorded yet.").m_130940_(ChatFormatting.GRAY));
            return lines;
        }
        for (int i = 0; i < Math.min(MAX_DISPLAY_PLAYERS, ranking.size()); i++) {
            lines.add(formatLine(ranking.get(i), sortMode, false));
        }
        return lines;
    }

    private static List<Component> buildPersonalLines(Mode mode, ServerPlayer player) {
        SortMode sortMode = sharedSort(player.m_20148_());
        List<RankedPlayer> ranking = rankedPlayers(mode, sortMode);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_(mode == Mode.DEATHMATCH ? "Deathmatch Leaders" : "Battle Royale Leaders")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        lines.add(Component.m_237113_("Sorted by " + sortMode.label + " (personal)").m_130940_(ChatFormatting.YELLOW));
        lines.addAll(buildPersonalSectionLines(mode, playerStorageKey(player), sortMode, true));
        return lines;
    }

    private static List<Component> buildCombinedLines(ServerPlayer player) {
        SortMode sortMode = sharedSort(player.m_20148_());
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237113_("Match Leaderboards").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        lines.add(buildSortToggleLine(sortMode));
        lines.add(Component.m_237119_());
        lines.add(Component.m_237113_("Battle Royale").m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD));
        lines.addAll(buildPersonalSectionLines(Mode.BATTLE_ROYALE, playerStorageKey(player), sortMode, false));
        lines.add(Component.m_237119_());
        lines.add(Component.m_237113_("Deathmatch").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
        lines.addAll(buildPersonalSectionLines(Mode.DEATHMATCH, playerStorageKey(player), sortMode, false));
        return lines;
    }

    /**
     * The viewer is found by storage key. If the viewer ranks inside the top ten, that row is
     * shown in aqua; if lower, a "..." line and the viewer's own row follow the top ten.
     */
    private static List<Component> buildPersonalSectionLines(Mode mode, String playerKey, SortMode sortMode, boolean includeSortHeader) {
        List<RankedPlayer> ranking = rankedPlayers(mode, sortMode);
        List<Component> lines = new ArrayList<>();
        if (includeSortHeader) {
            lines.add(Component.m_237113_(headerText(sortMode, false)).m_130940_(ChatFormatting.GRAY));
        } else {
            lines.add(Component.m_237113_(headerText(sortMode, true)).m_130940_(ChatFormatting.GRAY));
        }
        if (ranking.isEmpty()) {
            lines.add(Component.m_237113_("No matches recorded yet.").m_130940_(ChatFormatting.GRAY));
            return lines;
        }

        int viewerIndex = -1;
        String viewerId = playerKey == null ? "" : playerKey;
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i).playerId.equals(viewerId)) {
                viewerIndex = i;
                break;
            }
        }

        int shown = Math.min(MAX_DISPLAY_PLAYERS, ranking.size());
        for (int i = 0; i < shown; i++) {
            lines.add(formatLine(ranking.get(i), sortMode, i == viewerIndex));
        }
        if (viewerIndex >= shown) {
            lines.add(Component.m_237113_("...").m_130940_(ChatFormatting.DARK_GRAY));
            lines.add(formatLine(ranking.get(viewerIndex), sortMode, true));
        }
        return lines;
    }

    /**
     * Only records with a non-blank name are ranked, which also keeps the name comparison in
     * rankingComparator from seeing null.
     */
    private static List<RankedPlayer> rankedPlayers(Mode mode, SortMode sortMode) {
        List<Map.Entry<String, PlayerStatsData>> ordered = stats(mode).entrySet().stream()
                .filter(entry -> entry.getValue() != null && entry.getValue().name != null && !entry.getValue().name.isBlank())
                .sorted(rankingComparator(sortMode))
                .toList();
        List<RankedPlayer> ranked = new ArrayList<>(ordered.size());
        for (int i = 0; i < ordered.size(); i++) {
            ranked.add(new RankedPlayer(ordered.get(i).getKey(), ordered.get(i).getValue(), i + 1));
        }
        return ranked;
    }

    /**
     * The chosen stat descends first, then the two other stats descend, then fewer deaths, then
     * the name ignoring case. Example under WINS: two players on 5 wins with 12 and 10 kills rank
     * the 12-kill player first.
     */
    private static Comparator<Map.Entry<String, PlayerStatsData>> rankingComparator(SortMode sortMode) {
        Comparator<Map.Entry<String, PlayerStatsData>> comparator = switch (sortMode) {
            case KILLS -> Comparator.comparingInt((Map.Entry<String, PlayerStatsData> entry) -> entry.getValue().kills).reversed()
                    .thenComparing(Comparator.comparingInt((Map.Entry<String, PlayerStatsData> entry) -> entry.getValue().wins).reversed())
                    .thenComparing(Comparator.comparingInt((Map.Entry<String, PlayerStatsData> entry) -> entry.getValue().matches).reversed());
            case GAMES -> Comparator.comparingInt((Map.Entry<String, PlayerStatsData> entry) -> entry.getValue().matches).reversed()
                    .thenComparing(Comparator.comparingInt((Map.Entry<String, PlayerStatsData> entry) -> entry.getValue().wins).reversed())
                    .thenComparing(Comparator.comparingInt((Map.Entry<String, PlayerStatsData> entry) -> entry.getValue().kills).reversed());
            case WINS -> Comparator.comparingInt((Map.Entry<String, PlayerStatsData> entry) -> entry.getValue().wins).reversed()
                    .thenComparing(Comparator.comparingInt((Map.Entry<String, PlayerStatsData> entry) -> entry.getValue().kills).reversed())
                    .thenComparing(Comparator.comparingInt((Map.Entry<String, PlayerStatsData> entry) -> entry.getValue().matches).reversed());
        };
        return comparator.thenComparingInt(entry -> entry.getValue().deaths)
                .thenComparing(entry -> entry.getValue().name.toLowerCase(Locale.ROOT));
    }

    /**
     * Column order follows headerText for the same sort; Locale.ROOT keeps the digits plain.
     * Example under WINS: "1. Steve  5 | 12 | 9 | 3". A highlighted row is aqua; otherwise the
     * color comes from the rank.
     */
    private static Component formatLine(RankedPlayer ranked, SortMode sortMode, boolean highlight) {
        PlayerStatsData data = ranked.data;
        String formatted = switch (sortMode) {
            case KILLS -> String.format(
                    Locale.ROOT,
                    "%d. %s  %d | %d | %d | %d",
                    ranked.rank,
                    data.name,
                    data.kills,
                    data.wins,
                    data.matches,
                    data.deaths
            );
            case GAMES -> String.format(
                    Locale.ROOT,
                    "%d. %s  %d | %d | %d | %d",
                    ranked.rank,
                    data.name,
                    data.matches,
                    data.wins,
                    data.kills,
                    data.deaths
            );
            case WINS -> String.format(
                    Locale.ROOT,
                    "%d. %s  %d | %d | %d | %d",
                    ranked.rank,
                    data.name,
                    data.wins,
                    data.kills,
                    data.matches,
                    data.deaths
            );
        };
        return Component.m_237113_(formatted).m_130940_(highlight ? ChatFormatting.AQUA : rankColor(ranked.rank));
    }

    private static String headerText(SortMode sortMode, boolean includeRankPlayer) {
        String prefix = includeRankPlayer ? "Rank. Player  " : "";
        return switch (sortMode) {
            case KILLS -> prefix + "Kills | Wins | Games | Deaths";
            case GAMES -> prefix + "Games | Wins | Kills | Deaths";
            case WINS -> prefix + "Wins | Kills | Games | Deaths";
        };
    }

    private static ChatFormatting rankColor(int rank) {
        return switch (rank) {
            case 1 -> ChatFormatting.GOLD;
            case 2 -> ChatFormatting.GRAY;
            case 3 -> ChatFormatting.YELLOW;
            default -> ChatFormatting.WHITE;
        };
    }

    /**
     * A record is created and stored on first read, so simply viewing a list adds a default entry
     * that the next save writes out.
     */
    private static PlayerPreferenceData preferences(UUID playerId) {
        return root.preferences.computeIfAbsent(playerId.toString(), ignored -> new PlayerPreferenceData());
    }

    private static SortMode sharedSort(UUID playerId) {
        return preferences(playerId).shared();
    }

    private static SortMode displaySort() {
        return parseSort(root.displaySort);
    }

    /**
     * Advances the global board sort, copies it into the clicking player's personal sort, saves
     * and rebuilds both boards.
     */
    private static int toggleDisplaySort(ServerPlayer player) {
        ensureLoaded();
        SortMode next = nextSort(displaySort());
        root.displaySort = next.id;
        preferences(player.m_20148_()).setAll(next);
        save();
        refreshAll(player.m_20194_());
        player.m_213846_(Component.m_237113_("Leaderboard board sort set to " + next.label + " for everyone.").m_130940_(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Each arrow runs "/matchleaderboard sort" with the neighbouring sort's id. For example, from
     * KILLS the left arrow sends "wins" and the right arrow sends "games".
     */
    private static Component buildSortToggleLine(SortMode current) {
        SortMode previous = previousSort(current);
        SortMode next = nextSort(current);
        return Component.m_237113_("Sort ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(clickableArrow("<", previous))
                .m_7220_(Component.m_237113_(" " + current.label + " ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(clickableArrow(">", next))
                .m_7220_(Component.m_237113_("  (click arrow to switch BR + DM)").m_130940_(ChatFormatting.DARK_GRAY));
    }

    private static Component clickableArrow(String arrow, SortMode target) {
        return Component.m_237113_(arrow).m_130938_(style -> style
                .m_131140_(ChatFormatting.AQUA)
                .m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/matchleaderboard sort " + target.id))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Switch personal sort to " + target.label))));
    }

    /**
     * Armor stands carrying the mode tag are searched in every level within x and z of ±30,000,000
     * and y from -2048 to 4096; stands outside that box are not found. The shared toggle is
     * rebuilt afterwards.
     */
    private static void clearEntities(MinecraftServer server, Mode mode) {
        if (server == null) {
            return;
        }
        String tag = tag(mode);
        for (ServerLevel level : server.m_129785_()) {
            List<ArmorStand> stands = level.m_6443_(
                    ArmorStand.class,
                    new AABB(-30_000_000D, -2048D, -30_000_000D, 30_000_000D, 4096D, 30_000_000D),
                    candidate -> candidate.m_19880_().contains(tag)
            );
            for (ArmorStand stand : stands) {
                stand.m_146870_();
            }
        }
        refreshSharedToggle(server);
    }

    /**
     * These helpers choose Deathmatch data only for DEATHMATCH; any other value, including null,
     * gets the Battle Royale side.
     */
    private static DisplayData display(Mode mode) {
        return mode == Mode.DEATHMATCH ? root.dmDisplay : root.brDisplay;
    }

    private static Map<String, PlayerStatsData> stats(Mode mode) {
        return mode == Mode.DEATHMATCH ? root.dm : root.br;
    }

    private static String tag(Mode mode) {
        return mode == Mode.DEATHMATCH ? DM_TAG : BR_TAG;
    }

    private static String modeLabel(Mode mode) {
        return mode == Mode.DEATHMATCH ? "Deathmatch" : "Battle Royale";
    }

    private static ResourceKey<Level> parseDimension(String dimensionId) {
        return ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dimensionId));
    }

    /**
     * Does nothing after a failed load, so an unreadable file is never overwritten. Write errors
     * are swallowed, and the web export is written only after the stats file succeeds.
     */
    private static void save() {
        if (loadFailed) {
            return;
        }
        try {
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(root, writer);
            }
            writeWebExport();
        } catch (IOException ignored) {
        }
    }

    private static void writeWebExport() {
        writeWebExport(null);
    }

    /**
     * A null server gives live status "unknown" with zero players. IO errors are swallowed, so a
     * failed export leaves the previous file.
     */
    private static void writeWebExport(MinecraftServer server) {
        try {
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(WEB_EXPORT_FILE)) {
                GSON.toJson(buildWebExport(server), writer);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Schema version 4 and the list of supported sort keys are fixed. Battle Royale comes before
     * Deathmatch in the modes map, and profiles are built from those two mode exports.
     */
    private static WebExport buildWebExport(MinecraftServer server) {
        LinkedHashMap<String, WebModeExport> modes = new LinkedHashMap<>();
        modes.put("battleRoyale", buildWebModeExport(Mode.BATTLE_ROYALE));
        modes.put("deathmatch", buildWebModeExport(Mode.DEATHMATCH));
        return new WebExport(
                4,
                Instant.now().toString(),
                WEB_EXPORT_FILE.getFileName().toString(),
                List.of("wins", "kills", "games", "deaths", "winRate", "avgKills", "playtimeSeconds", "headshotRate", "kdRatio"),
                modes,
                buildWebProfiles(modes),
                buildLiveStatus(server)
        );
    }

    /**
     * Priority: a Deathmatch that is active or celebrating, then a running Battle Royale, then
     * Battle Royale preparation, then idle. During preparation the queued count fills both the
     * match and alive player fields.
     */
    private static WebLiveStatus buildLiveStatus(MinecraftServer server) {
        int onlinePlayers = server == null ? 0 : server.m_6846_().m_11309_();
        if (server == null) {
            return new WebLiveStatus(onlinePlayers, "unknown", "", "Unknown", "", "", null, null, 0, 0, "");
        }
        if (DMRuntimeManager.isActive() || DMRuntimeManager.isCelebrating()) {
            return new WebLiveStatus(
                    onlinePlayers,
                    DMRuntimeManager.isActive() ? "running" : "ending",
                    "deathmatch",
                    "Deathmatch",
                    DMRuntimeManager.currentMapId(),
                    DMRuntimeManager.currentMapDisplayName(),
                    DMRuntimeManager.redScore(),
                    DMRuntimeManager.blueScore(),
                    DMRuntimeManager.participantCount(),
                    0,
                    ""
            );
        }
        if (BRRuntimeManager.isRunning()) {
            return new WebLiveStatus(
                    onlinePlayers,
                    BRRuntimeManager.isActive() ? "running" : "ending",
                    "battleRoyale",
                    "Battle Royale",
                    "",
                    "",
                    null,
                    null,
                    BRRuntimeManager.participantCount(),
                    BRRuntimeManager.aliveCount(),
                    BRRuntimeManager.teamModeSummary()
            );
        }
        if (BRStartPrepManager.isRunning()) {
            int queued = BRLobbyManager.queuedPlayers(server).size();
            return new WebLiveStatus(
                    onlinePlayers,
                    "preparing",
                    "battleRoyale",
                    "Battle Royale",
                    "",
                    "",
                    null,
                    null,
                    queued,
                    queued,
                    BRLobbyManager.queueTeamSummary(server)
            );
        }
        return new WebLiveStatus(onlinePlayers, "idle", "", "Idle", "", "", null, null, 0, 0, "");
    }

    /**
     * The player list follows the WINS ranking. Each player also carries its rank under all three
     * sorts, and 0 means unranked under that sort.
     */
    private static WebModeExport buildWebModeExport(Mode mode) {
        Map<String, Integer> winsRanks = rankIndex(mode, SortMode.WINS);
        Map<String, Integer> killsRanks = rankIndex(mode, SortMode.KILLS);
        Map<String, Integer> gamesRanks = rankIndex(mode, SortMode.GAMES);
        List<WebPlayerExport> players = new ArrayList<>();
        for (RankedPlayer ranked : rankedPlayers(mode, SortMode.WINS)) {
            PlayerStatsData data = ranked.data;
            players.add(new WebPlayerExport(
                    ranked.playerId,
                    data.name,
                    buildWebStats(data),
                    new WebPlayerRanks(
                            winsRanks.getOrDefault(ranked.playerId, 0),
                            killsRanks.getOrDefault(ranked.playerId, 0),
                            gamesRanks.getOrDefault(ranked.playerId, 0)
                    ),
                    buildDerived(data),
                    buildDetails(mode, data)
            ));
        }
        LinkedHashMap<String, List<WebLeaderboardEntry>> leaderboards = new LinkedHashMap<>();
        leaderboards.put(SortMode.WINS.id, buildWebLeaderboard(mode, SortMode.WINS));
        leaderboards.put(SortMode.KILLS.id, buildWebLeaderboard(mode, SortMode.KILLS));
        leaderboards.put(SortMode.GAMES.id, buildWebLeaderboard(mode, SortMode.GAMES));
        return new WebModeExport(modeKey(mode), modeLabel(mode), players.size(), leaderboards, players);
    }

    /**
     * Profiles join the two modes by storage key, take the Battle Royale name first, and are
     * sorted by name ignoring case.
     */
    private static List<WebProfileExport> buildWebProfiles(Map<String, WebModeExport> modes) {
        WebModeExport battleRoyale = modes.get("battleRoyale");
        WebModeExport deathmatch = modes.get("deathmatch");
        Map<String, WebPlayerExport> brPlayers = byPlayerId(battleRoyale == null ? List.of() : battleRoyale.players);
        Map<String, WebPlayerExport> dmPlayers = byPlayerId(deathmatch == null ? List.of() : deathmatch.players);
        Set<String> allIds = new HashSet<>();
        allIds.addAll(brPlayers.keySet());
        allIds.addAll(dmPlayers.keySet());
        List<WebProfileExport> profiles = new ArrayList<>();
        for (String playerId : allIds) {
            WebPlayerExport br = brPlayers.get(playerId);
            WebPlayerExport dm = dmPlayers.get(playerId);
            String name = br != null ? br.name : (dm != null ? dm.name : playerId);
            profiles.add(new WebProfileExport(playerId, name, br, dm, buildWebPlayerHistory(playerId)));
        }
        profiles.sort(Comparator.comparing((WebProfileExport profile) -> profile.name.toLowerCase(Locale.ROOT)));
        return profiles;
    }

    /**
     * Walks history newest first and takes at most one row per match. It stops after 20 matches
     * that include the player, and each match lists all its valid participants.
     */
    private static List<WebPlayerMatchExport> buildWebPlayerHistory(String playerId) {
        if (playerId == null || playerId.isBlank()) {
            return List.of();
        }
        List<WebPlayerMatchExport> out = new ArrayList<>();
        for (MatchHistoryData match : root.matchHistory) {
            if (match == null || match.players == null) {
                continue;
            }
            for (MatchHistoryPlayerData player : match.players) {
                if (player == null || !playerId.equals(player.playerId)) {
                    continue;
                }
                out.add(new WebPlayerMatchExport(
                        match.matchId,
                        match.mode,
                        match.modeLabel,
                        match.endedAt,
                        player.won ? "Win" : "Loss",
                        player.won,
                        Math.max(0, player.kills),
                        Math.max(0, player.deaths),
                        Math.max(0, player.placement),
                        Math.max(0L, player.playtimeSeconds),
                        Math.max(0, player.bestKillStreak),
                        Math.max(0, player.hits),
                        Math.max(0, player.headshots),
                        Math.max(0, player.headshotKills),
                        Math.max(0, player.utilityKills),
                        Math.max(0, player.vehicleKills),
                        player.topWeapon == null ? "" : player.topWeapon,
                        Math.max(0, match.playerCount),
                        match.redScore,
                        match.blueScore,
                        buildWebMatchParticipants(match.players)
                ));
                break;
            }
            if (out.size() >= MAX_PROFILE_MATCHES) {
                break;
            }
        }
        return out;
    }

    private static List<WebMatchParticipantExport> buildWebMatchParticipants(List<MatchHistoryPlayerData> players) {
        if (players == null || players.isEmpty()) {
            return List.of();
        }
        return players.stream()
                .filter(player -> player != null && player.playerId != null && !player.playerId.isBlank())
                .map(player -> new WebMatchParticipantExport(
                        player.playerId,
                        player.name,
                        Math.max(0, player.kills),
                        Math.max(0, player.deaths),
                        player.won,
                        Math.max(0, player.placement),
                        Math.max(0L, player.playtimeSeconds),
                        Math.max(0, player.bestKillStreak),
                        Math.max(0, player.hits),
                        Math.max(0, player.headshots),
                        Math.max(0, player.headshotKills),
                        player.topWeapon == null ? "" : player.topWeapon
                ))
                .toList();
    }

    /**
     * If two entries share a playerId, the later one replaces the earlier.
     */
    private static Map<String, WebPlayerExport> byPlayerId(List<WebPlayerExport> players) {
        Map<String, WebPlayerExport> out = new LinkedHashMap<>();
        for (WebPlayerExport player : players) {
            out.put(player.playerId, player);
        }
        return out;
    }

    private static Map<String, Integer> rankIndex(Mode mode, SortMode sortMode) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (RankedPlayer ranked : rankedPlayers(mode, sortMode)) {
            out.put(ranked.playerId, ranked.rank);
        }
        return out;
    }

    private static List<WebLeaderboardEntry> buildWebLeaderboard(Mode mode, SortMode sortMode) {
        List<WebLeaderboardEntry> out = new ArrayList<>();
        for (RankedPlayer ranked : rankedPlayers(mode, sortMode)) {
            PlayerStatsData data = ranked.data;
            out.add(new WebLeaderboardEntry(
                    ranked.rank,
                    ranked.playerId,
                    data.name,
                    data.wins,
                    data.kills,
                    data.deaths,
                    data.matches,
                    buildDerived(data)
            ));
        }
        return out;
    }

    private static WebPlayerStats buildWebStats(PlayerStatsData data) {
        return new WebPlayerStats(
                data.wins,
                data.kills,
                data.deaths,
                data.matches,
                Math.max(0L, data.playtimeSeconds),
                Math.max(0, data.hits),
                Math.max(0, data.headshots),
                Math.max(0, data.headshotKills),
                Math.max(0, data.bestKillStreak),
                Math.max(0, data.topMatchKills),
                Math.max(0, data.utilityKills),
                Math.max(0, data.vehicleKills)
        );
    }

    private static WebPlayerStats buildWebStats(BreakdownStatsData data) {
        return new WebPlayerStats(
                data.wins,
                data.kills,
                data.deaths,
                data.matches,
                Math.max(0L, data.playtimeSeconds),
                Math.max(0, data.hits),
                Math.max(0, data.headshots),
                Math.max(0, data.headshotKills),
                Math.max(0, data.bestKillStreak),
                Math.max(0, data.topMatchKills),
                Math.max(0, data.utilityKills),
                Math.max(0, data.vehicleKills)
        );
    }

    /**
     * All ratios are rounded to two decimals. Example: 7 kills over 3 deaths gives a kdRatio of
     * 2.33. With 0 deaths, kdRatio is the raw kill count, and with no games or hits the matching
     * averages are 0.
     */
    private static WebDerivedStats buildDerived(PlayerStatsData data) {
        int games = Math.max(0, data.matches);
        int deaths = Math.max(0, data.deaths);
        int hits = Math.max(0, data.hits);
        return new WebDerivedStats(
                games <= 0 ? 0.0D : round2(data.wins / (double) games),
                games <= 0 ? 0.0D : round2(data.kills / (double) games),
                games <= 0 ? 0.0D : round2(deaths / (double) games),
                deaths <= 0 ? (data.kills <= 0 ? 0.0D : data.kills) : round2(data.kills / (double) deaths),
                games <= 0 ? 0.0D : round2(Math.max(0L, data.playtimeSeconds) / (double) games),
                hits <= 0 ? 0.0D : round2(Math.max(0, data.headshots) / (double) hits)
        );
    }

    /**
     * Weapons are listed for both modes, while maps and kits only for Deathmatch and placement
     * stats only for Battle Royale. Each favorite is the first entry of its sorted list, or null
     * when the list is empty.
     */
    private static WebPlayerDetails buildDetails(Mode mode, PlayerStatsData data) {
        if (data == null) {
            return new WebPlayerDetails(List.of(), null, List.of(), List.of(), null, null, null);
        }
        List<WebBreakdownEntry> weapons = buildWeaponBreakdowns(data.weapons);
        List<WebBreakdownEntry> maps = mode == Mode.DEATHMATCH ? buildBreakdowns(data.dmMaps) : List.of();
        List<WebBreakdownEntry> kits = mode == Mode.DEATHMATCH ? buildBreakdowns(data.dmKits) : List.of();
        return new WebPlayerDetails(
                weapons,
                weapons.isEmpty() ? null : weapons.get(0),
                maps,
                kits,
                maps.isEmpty() ? null : maps.get(0),
                kits.isEmpty() ? null : kits.get(0),
                mode == Mode.BATTLE_ROYALE ? buildPlacementStats(data) : null
        );
    }

    /**
     * The average divides placementSum by all matches. Example: placements 1, 4 and 10 over 3
     * games give 5.0.
     */
    private static WebPlacementStats buildPlacementStats(PlayerStatsData data) {
        int games = Math.max(0, data.matches);
        return new WebPlacementStats(
                Math.max(0, data.bestPlacement),
                games <= 0 || data.placementSum <= 0 ? 0.0D : round2(data.placementSum / (double) games),
                Math.max(0, data.top3Placements),
                Math.max(0, data.top5Placements),
                Math.max(0, data.top10Placements)
        );
    }

    /**
     * Sorted by games played, then kills, then label; entries without an id are skipped, and a
     * blank label shows the id instead.
     */
    private static List<WebBreakdownEntry> buildBreakdowns(Map<String, BreakdownStatsData> breakdowns) {
        if (breakdowns == null || breakdowns.isEmpty()) {
            return List.of();
        }
        return breakdowns.values().stream()
                .filter(data -> data != null && data.id != null && !data.id.isBlank())
                .sorted(Comparator.comparingInt((BreakdownStatsData data) -> data.matches).reversed()
                        .thenComparing(Comparator.comparingInt((BreakdownStatsData data) -> data.kills).reversed())
                        .thenComparing(data -> data.label == null ? "" : data.label.toLowerCase(Locale.ROOT)))
                .map(data -> new WebBreakdownEntry(
                        data.id,
                        data.label == null || data.label.isBlank() ? data.id : data.label,
                        buildWebStats(data),
                        buildDerived(data)
                ))
                .toList();
    }

    /**
     * Weapon breakdowns rank by kills, then hits, then label, because weapon rows have no
     * per-weapon match count.
     */
    private static List<WebBreakdownEntry> buildWeaponBreakdowns(Map<String, BreakdownStatsData> breakdowns) {
        if (breakdowns == null || breakdowns.isEmpty()) {
            return List.of();
        }
        return breakdowns.values().stream()
                .filter(data -> data != null && data.id != null && !data.id.isBlank())
                .sorted(Comparator.comparingInt((BreakdownStatsData data) -> data.kills).reversed()
                        .thenComparing(Comparator.comparingInt((BreakdownStatsData data) -> data.hits).reversed())
                        .thenComparing(data -> data.label == null ? "" : data.label.toLowerCase(Locale.ROOT)))
                .map(data -> new WebBreakdownEntry(
                        data.id,
                        data.label == null || data.label.isBlank() ? data.id : data.label,
                        buildWebStats(data),
                        buildDerived(data)
                ))
                .toList();
    }

    private static WebDerivedStats buildDerived(BreakdownStatsData data) {
        int games = Math.max(0, data.matches);
        int deaths = Math.max(0, data.deaths);
        int hits = Math.max(0, data.hits);
        return new WebDerivedStats(
                games <= 0 ? 0.0D : round2(data.wins / (double) games),
                games <= 0 ? 0.0D : round2(data.kills / (double) games),
                games <= 0 ? 0.0D : round2(deaths / (double) games),
                deaths <= 0 ? (data.kills <= 0 ? 0.0D : data.kills) : round2(data.kills / (double) deaths),
                games <= 0 ? 0.0D : round2(Math.max(0L, data.playtimeSeconds) / (double) games),
                hits <= 0 ? 0.0D : round2(Math.max(0, data.headshots) / (double) hits)
        );
    }

    /**
     * Rounds half up to two decimals. Example: 2/3 becomes 66.67 times 100, rounds to 67 and gives
     * 0.67.
     */
    private static double round2(double value) {
        return Math.round(value * 100.0D) / 100.0D;
    }

    private static String modeKey(Mode mode) {
        return mode == Mode.DEATHMATCH ? "deathmatch" : "battleRoyale";
    }

    /**
     * Every tagged interaction entity is removed first, so at most one toggle exists after each
     * call. It is re-summoned beside the first enabled board, Deathmatch first, offset by +1.45 x
     * and -0.42 y: a board at 100, 65, -20 gives 101.450 64.580 -20.000. Locale.ROOT keeps the dot
     * decimals the command needs.
     */
    private static void refreshSharedToggle(MinecraftServer server) {
        if (server == null) {
            return;
        }
        run(server, "kill @e[type=minecraft:interaction,tag=" + TOGGLE_TAG + "]");
        if (!hasAnyDisplay()) {
            return;
        }

        DisplayData anchor = firstEnabledDisplay();
        if (anchor == null || anchor.dimension == null || anchor.dimension.isBlank()) {
            return;
        }

        // A custom position without a stored dimension uses the anchor board's dimension but keeps
        // the custom coordinates.
        String dimension = root.toggleCustom && root.toggleDimension != null && !root.toggleDimension.isBlank()
                ? root.toggleDimension
                : anchor.dimension;
        double x = root.toggleCustom ? root.toggleX : (anchor.x + 1.45D);
        double y = root.toggleCustom ? root.toggleY : (anchor.y - 0.42D);
        double z = root.toggleCustom ? root.toggleZ : anchor.z;

        String command = String.format(
                Locale.ROOT,
                "execute in %s run summon minecraft:interaction %.3f %.3f %.3f {Tags:[\"%s\"],width:0.95f,height:0.70f,response:1b,CustomName:'{\"text\":\"Sort <>\",\"color\":\"aqua\",\"bold\":true}',CustomNameVisible:1b}",
                dimension,
                x,
                y,
                z,
                TOGGLE_TAG
        );
        run(server, command);
    }

    private static boolean hasAnyDisplay() {
        return (root.dmDisplay != null && root.dmDisplay.enabled)
                || (root.brDisplay != null && root.brDisplay.enabled);
    }

    private static DisplayData firstEnabledDisplay() {
        if (root.dmDisplay != null && root.dmDisplay.enabled) {
            return root.dmDisplay;
        }
        if (root.brDisplay != null && root.brDisplay.enabled) {
            return root.brDisplay;
        }
        return null;
    }

    /**
     * Runs the command text through the server and returns the int that call produces.
     */
    private static int run(MinecraftServer server, String command) {
        return server.m_129892_().m_230957_(server.m_129893_().m_81325_(4).m_81324_(), command);
    }

    /**
     * A null, blank or unknown value falls back to WINS.
     */
    private static SortMode parseSort(String value) {
        if (SortMode.KILLS.id.equalsIgnoreCase(value)) {
            return SortMode.KILLS;
        }
        if (SortMode.GAMES.id.equalsIgnoreCase(value)) {
            return SortMode.GAMES;
        }
        return SortMode.WINS;
    }

    private static SortMode nextSort(SortMode current) {
        return switch (current) {
            case KILLS -> SortMode.GAMES;
            case GAMES -> SortMode.WINS;
            case WINS -> SortMode.KILLS;
        };
    }

    private static SortMode previousSort(SortMode current) {
        return switch (current) {
            case KILLS -> SortMode.WINS;
            case GAMES -> SortMode.KILLS;
            case WINS -> SortMode.GAMES;
        };
    }

    /**
     * The shape of match_leaderboards.json. dm and br map storage keys to totals, preferences map
     * UUID strings to sort choices, and displaySort is the shared board sort id. The toggle fields
     * are used only while toggleCustom is true.
     */
    private static final class Root {
        Map<String, PlayerStatsData> dm = new LinkedHashMap<>();
        Map<String, PlayerStatsData> br = new LinkedHashMap<>();
        DisplayData dmDisplay = new DisplayData();
        DisplayData brDisplay = new DisplayData();
        Map<String, PlayerPreferenceData> preferences = new LinkedHashMap<>();
        List<MatchHistoryData> matchHistory = new ArrayList<>();
        String displaySort = SortMode.WINS.id;
        boolean toggleCustom;
        String toggleDimension = Level.f_46428_.m_135782_().toString();
        double toggleX;
        double toggleY;
        double toggleZ;
    }

    private record RankedPlayer(String playerId, PlayerStatsData data, int rank) {
    }

    /**
     * Lifetime totals for one storage key in one mode. bestPlacement of 0 means none yet, and
     * dmMaps and dmKits are filled only for Deathmatch.
     */
    private static final class PlayerStatsData {
        String name = "";
        String playerUuid = "";
        int wins;
        int kills;
        int deaths;
        int matches;
        long playtimeSeconds;
        int hits;
        int headshots;
        int headshotKills;
        int bestKillStreak;
        int topMatchKills;
        int utilityKills;
        int vehicleKills;
        int placementSum;
        int bestPlacement;
        int top3Placements;
        int top5Placements;
        int top10Placements;
        Map<String, BreakdownStatsData> dmMaps = new LinkedHashMap<>();
        Map<String, BreakdownStatsData> dmKits = new LinkedHashMap<>();
        Map<String, BreakdownStatsData> weapons = new LinkedHashMap<>();
    }

    /**
     * Totals for one map, kit or weapon id. Weapon entries never gain wins, deaths, matches or
     * playtime, so their derived averages stay 0.
     */
    private static final class BreakdownStatsData {
        String id = "";
        String label = "";
        int wins;
        int kills;
        int deaths;
        int matches;
        long playtimeSeconds;
        int hits;
        int headshots;
        int headshotKills;
        int bestKillStreak;
        int topMatchKills;
        int utilityKills;
        int vehicleKills;
    }

    private static final class MatchHistoryData {
        String matchId = "";
        String mode = "";
        String modeLabel = "";
        String endedAt = "";
        int playerCount;
        List<MatchHistoryPlayerData> players = new ArrayList<>();
        Integer redScore;
        Integer blueScore;

        /**
         * The empty constructor lets Gson create instances with the defaults above before filling
         * them from JSON.
         */
        MatchHistoryData() {
        }

        MatchHistoryData(String matchId, String mode, String modeLabel, String endedAt, int playerCount, List<MatchHistoryPlayerData> players, Integer redScore, Integer blueScore) {
            this.matchId = matchId;
            this.mode = mode;
            this.modeLabel = modeLabel;
            this.endedAt = endedAt;
            this.playerCount = playerCount;
            this.players = players;
            this.redScore = redScore;
            this.blueScore = blueScore;
        }
    }

    private static final class MatchHistoryPlayerData {
        String playerId = "";
        String name = "";
        int kills;
        int deaths;
        boolean won;
        int placement;
        long playtimeSeconds;
        int bestKillStreak;
        int hits;
        int headshots;
        int headshotKills;
        int utilityKills;
        int vehicleKills;
        String topWeapon = "";

        MatchHistoryPlayerData() {
        }

        MatchHistoryPlayerData(
                String playerId,
                String name,
                int kills,
                int deaths,
                boolean won,
                int placement,
                long playtimeSeconds,
                int bestKillStreak,
                int hits,
                int headshots,
                int headshotKills,
                int utilityKills,
                int vehicleKills,
                String topWeapon
        ) {
            this.playerId = playerId;
            this.name = name;
            this.kills = kills;
            this.deaths = deaths;
            this.won = won;
            this.placement = placement;
            this.playtimeSeconds = playtimeSeconds;
            this.bestKillStreak = bestKillStreak;
            this.hits = hits;
            this.headshots = headshots;
            this.headshotKills = headshotKills;
            this.utilityKills = utilityKills;
            this.vehicleKills = vehicleKills;
            this.topWeapon = topWeapon;
        }
    }

    private static final class DisplayData {
        boolean enabled;
        String dimension = Level.f_46428_.m_135782_().toString();
        double x;
        double y;
        double z;
    }

    /**
     * get reads sort whenever it is non-blank; dmSort and brSort are consulted only when sort is
     * null or blank. setAll keeps all three equal.
     */
    private static final class PlayerPreferenceData {
        String sort = SortMode.WINS.id;
        String dmSort = SortMode.WINS.id;
        String brSort = SortMode.WINS.id;

        SortMode get(Mode mode) {
            if (sort != null && !sort.isBlank()) {
                return parseSort(sort);
            }
            return parseSort(mode == Mode.DEATHMATCH ? dmSort : brSort);
        }

        void set(Mode mode, SortMode sortMode) {
            setAll(sortMode);
        }

        void setAll(SortMode sortMode) {
            sort = sortMode.id;
            dmSort = sortMode.id;
            brSort = sortMode.id;
        }

        SortMode shared() {
            return get(Mode.DEATHMATCH);
        }
    }

    /**
     * Gson writes the component names as the keys of match_leaderboards_web.json, so renaming a
     * component changes the exported format.
     */
    private record WebExport(
            int schemaVersion,
            String generatedAt,
            String sourceFile,
            List<String> supportedSorts,
            Map<String, WebModeExport> modes,
            List<WebProfileExport> profiles,
            WebLiveStatus liveStatus
    ) {
    }

    /**
     * state is "running", "ending", "preparing", "idle" or "unknown". Team scores are set only for
     * Deathmatch, and alivePlayers only for Battle Royale.
     */
    private record WebLiveStatus(
            int onlinePlayers,
            String state,
            String mode,
            String label,
            String mapId,
            String mapName,
            Integer redScore,
            Integer blueScore,
            int matchPlayers,
            int alivePlayers,
            String teamMode
    ) {
    }

    private record WebModeExport(
            String id,
            String label,
            int totalPlayers,
            Map<String, List<WebLeaderboardEntry>> leaderboards,
            List<WebPlayerExport> players
    ) {
    }

    private record WebLeaderboardEntry(
            int rank,
            String playerId,
            String name,
            int wins,
            int kills,
            int deaths,
            int games,
            WebDerivedStats derived
    ) {
    }

    private record WebPlayerExport(
            String playerId,
            String name,
            WebPlayerStats stats,
            WebPlayerRanks ranks,
            WebDerivedStats derived,
            WebPlayerDetails details
    ) {
    }

    private record WebProfileExport(
            String playerId,
            String name,
            WebPlayerExport battleRoyale,
            WebPlayerExport deathmatch,
            List<WebPlayerMatchExport> recentMatches
    ) {
    }

    private record WebPlayerStats(
            int wins,
            int kills,
            int deaths,
            int games,
            long playtimeSeconds,
            int hits,
            int headshots,
            int headshotKills,
            int bestKillStreak,
            int topMatchKills,
            int utilityKills,
            int vehicleKills
    ) {
    }

    private record WebPlayerRanks(
            int wins,
            int kills,
            int games
    ) {
    }

    /**
     * winRate and headshotRate are fractions between 0 and 1, not percentages; all values are
     * rounded to two decimals by round2.
     */
    private record WebDerivedStats(
            double winRate,
            double avgKills,
            double avgDeaths,
            double kdRatio,
            double avgPlaytimeSeconds,
            double headshotRate
    ) {
    }

    private record WebPlayerDetails(
            List<WebBreakdownEntry> weapons,
            WebBreakdownEntry favoriteWeapon,
            List<WebBreakdownEntry> deathmatchMaps,
            List<WebBreakdownEntry> deathmatchKits,
            WebBreakdownEntry favoriteMap,
            WebBreakdownEntry favoriteKit,
            WebPlacementStats battleRoyalePlacement
    ) {
    }

    private record WebPlacementStats(
            int best,
            double average,
            int top3,
            int top5,
            int top10
    ) {
    }

    private record WebBreakdownEntry(
            String id,
            String label,
            WebPlayerStats stats,
            WebDerivedStats derived
    ) {
    }

    /**
     * timestamp is milliseconds since the epoch, compared against RECENT_GUN_HIT_TTL_MS during
     * cleanup.
     */
    private record RecentGunHit(long timestamp, String gunId, boolean headshot) {
    }

    /**
     * One history row for a profile. result is "Win" or "Loss", and the counts are clamped to
     * zero. redScore and blueScore are null outside Deathmatch.
     */
    private record WebPlayerMatchExport(
            String matchId,
            String mode,
            String modeLabel,
            String endedAt,
            String result,
            boolean won,
            int kills,
            int deaths,
            int placement,
            long playtimeSeconds,
            int bestKillStreak,
            int hits,
            int headshots,
            int headshotKills,
            int utilityKills,
            int vehicleKills,
            String topWeapon,
            int playerCount,
            Integer redScore,
            Integer blueScore,
            List<WebMatchParticipantExport> participants
    ) {
    }

    private record WebMatchParticipantExport(
            String playerId,
            String name,
            int kills,
            int deaths,
            boolean won,
            int placement,
            long playtimeSeconds,
            int bestKillStreak,
            int hits,
            int headshots,
            int headshotKills,
            String topWeapon
    ) {
    }
}
