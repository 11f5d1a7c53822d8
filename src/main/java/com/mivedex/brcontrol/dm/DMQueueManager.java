/*
 * Runs the deathmatch queue. A player counts as queued when they carry the "deathmatch" marker.
 * Team preferences sit in an in-memory map, mirrored by three preference markers, and team locks
 * sit in a second map. Only the general lobby id is written to deathmatch_queue.json. join and
 * leave update the markers and the map, notify the vote and runtime managers, and then broadcast a
 * queue summary. balancedTeamFor later turns each stored preference and the current team sizes
 * into a team number. Each public entry point that reads root calls ensureLoaded first, because
 * root stays null until the first load.
 */
package com.mivedex.brcontrol.dm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mivedex.brcontrol.util.PlayerStateUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.fml.loading.FMLPaths;

public final class DMQueueManager {
    /**
     * These are the only three values normalize returns, and every switch on a preference compares
     * against them.
     */
    public static final String PREF_RANDOM = "random";
    public static final String PREF_TEAM1 = "team1";
    public static final String PREF_TEAM2 = "team2";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("brcontrol");
    private static final Path FILE = ROOT.resolve("deathmatch_queue.json");

    /**
     * This map is never written to disk. When a player has no entry here, getTeamPreference falls
     * back to the player's preference markers.
     */
    private static final Map<UUID, String> TEAM_PREFERENCES = new HashMap<>();
    /**
     * A missing entry means unlocked. leave does not remove entries, so a lock lasts until
     * clearMatchState or an explicit unlock.
     */
    private static final Map<UUID, Boolean> TEAM_LOCKS = new HashMap<>();
    /**
     * Null means not loaded yet. ensureLoaded tests this, and reload sets it back to null to force
     * a fresh read.
     */
    private static Root root;
    // Set when an existing file could not be read or parsed: the defaults then stay in memory and the file is left alone.
    private static boolean loadFailed;

    private DMQueueManager() {
    }

    /**
     * Loads lazily, once. A missing file is created with defaults. A read error falls back to
     * defaults without saving. An empty file makes Gson return null, which the null check below
     * handles. A blank lobby id is reset only in memory until the next save.
     */
    public static void ensureLoaded() {
        if (root != null) return;
        loadFailed = false;
        try {
            Files.createDirectories(ROOT);
            if (Files.notExists(FILE)) {
                root = new Root();
                // loadFailed was just reset to false, so this save does write the default file.
                save();
            } else {
                try (Reader r = Files.newBufferedReader(FILE)) {
                    root = GSON.fromJson(r, Root.class);
                }
            }
        } catch (IOException | JsonParseException ex) {
            root = new Root();
            loadFailed = true;
        }
        if (root == null) {
            root = new Root();
        }
        if (root.generalLobbyId == null || root.generalLobbyId.isBlank()) {
            root.generalLobbyId = "dm_main";
        }
    }

    public static void reload() {
        root = null;
        ensureLoaded();
    }

    public static void setGeneralLobbyId(String lobbyId) {
        ensureLoaded();
        // A null or blank id is stored as "dm_main" rather than rejected, and the change is saved
        // at once.
        root.generalLobbyId = (lobbyId == null || lobbyId.isBlank()) ? "dm_main" : lobbyId;
        save();
    }

    public static String getGeneralLobbyId() {
        ensureLoaded();
        return root.generalLobbyId;
    }

    public static boolean isQueued(ServerPlayer player) {
        // Queue membership lives on the player as the "deathmatch" marker, not in any map here. A
        // null player counts as not queued.
        return player != null && player.m_19880_().contains("deathmatch");
    }

    public static int join(ServerPlayer player) {
        if (player == null) return 0;
        ensureLoaded();
        player.m_20049_("deathmatch");
        // putIfAbsent keeps an existing entry, for example when join runs again while the player
        // is still queued.
        TEAM_PREFERENCES.putIfAbsent(player.m_20148_(), PREF_RANDOM);
        player.m_20137_("dm_team_1_pref");
        player.m_20137_("dm_team_2_pref");
        player.m_20049_("dm_team_random_pref");
        PlayerStateUtil.ensureAdventure(player);
        PlayerStateUtil.queueGameModeResync(player, GameType.ADVENTURE, 2);
        // A missing lobby does not stop the join. The player stays queued and gets a red notice
        // before the green confirmation.
        if (!tryTeleportToGeneralLobby(player)) {
            player.m_5661_(Component.m_237113_("General DM lobby '" + root.generalLobbyId + "' is not configured.")
                    .m_130940_(ChatFormatting.RED), false);
        }
        player.m_5661_(Component.m_237113_("Joined deathmatch queue.")
                .m_130940_(ChatFormatting.GREEN), false);
        if (player.m_20194_() != null) {
            DeathmatchVoteManager.onQueueJoined(player.m_20194_(), player);
        }
        // The broadcast comes last, so the summary already includes this player.
        broadcastQueueStatus(player.m_20194_());
        return 1;
    }

    public static int leave(ServerPlayer player) {
        if (player == null) return 0;
        // The lock in TEAM_LOCKS is left in place, so a player who leaves and rejoins during a
        // match stays locked.
        player.m_20137_("deathmatch");
        player.m_20137_("dm_team_1_pref");
        player.m_20137_("dm_team_2_pref");
        player.m_20137_("dm_team_random_pref");
        TEAM_PREFERENCES.remove(player.m_20148_());
        if (player.m_20194_() != null) {
            DeathmatchVoteManager.onQueueLeft(player.m_20194_(), player);
        }
        if (player.m_20194_() != null) {
            // The runtime manager gets both the UUID and the display name of the departing player.
            DMRuntimeManager.onParticipantRemoved(player.m_20194_(), player.m_20148_(), player.m_7755_().getString());
        }
        player.m_5661_(Component.m_237113_("Left deathmatch queue.")
                .m_130940_(ChatFormatting.YELLOW), false);
        broadcastQueueStatus(player.m_20194_());
        return 1;
    }

    public static int setTeamPreference(ServerPlayer player, String input) {
        return setTeamPreference(player, input, false);
    }

    /**
     * Checks run in this order: queued, then locked, then match active. adminOverride skips only
     * the lock check, so even an admin cannot change teams once the match is running. Each failure
     * sends a red message and returns 0.
     */
    public static int setTeamPreference(ServerPlayer player, String input, boolean adminOverride) {
        if (player == null) return 0;
        if (!isQueued(player)) {
            player.m_5661_(Component.m_237113_("Join deathmatch first.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }
        if (!adminOverride && isTeamLocked(player)) {
            player.m_5661_(Component.m_237113_("Your deathmatch team is locked for the current match.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }
        if (DMRuntimeManager.isActive()) {
            player.m_5661_(Component.m_237113_("Deathmatch teams cannot change after the match has started.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }
        // Unknown input falls to random, so "green" becomes "random" while "RED" becomes "team1".
        String pref = normalize(input);
        TEAM_PREFERENCES.put(player.m_20148_(), pref);
        // All three markers are cleared before one is set, so exactly one preference marker
        // remains and it matches the map entry.
        player.m_20137_("dm_team_1_pref");
        player.m_20137_("dm_team_2_pref");
        player.m_20137_("dm_team_random_pref");
        switch (pref) {
            case PREF_TEAM1 -> player.m_20049_("dm_team_1_pref");
            case PREF_TEAM2 -> player.m_20049_("dm_team_2_pref");
            default -> player.m_20049_("dm_team_random_pref");
        }
        player.m_5661_(Component.m_237113_("DM team preference: " + readablePref(pref)).m_130940_(ChatFormatting.AQUA), false);
        return 1;
    }

    public static boolean isTeamLocked(ServerPlayer player) {
        return player != null && TEAM_LOCKS.getOrDefault(player.m_20148_(), false);
    }

    public static int setTeamLocked(ServerPlayer player, boolean locked) {
        if (player == null) return 0;
        TEAM_LOCKS.put(player.m_20148_(), locked);
        player.m_5661_(Component.m_237113_("DM team lock: " + (locked ? "ON" : "OFF"))
                .m_130940_(locked ? ChatFormatting.RED : ChatFormatting.GREEN), false);
        return 1;
    }

    public static boolean toggleTeamLocked(ServerPlayer player) {
        if (player == null) return false;
        // next is read before the write, so a missing entry (unlocked) toggles to locked.
        boolean next = !isTeamLocked(player);
        setTeamLocked(player, next);
        return next;
    }

    public static void clearMatchState() {
        TEAM_LOCKS.clear();
    }

    public static String getTeamPreference(ServerPlayer player) {
        if (player == null) return PREF_RANDOM;
        // A map entry wins over the markers. Markers decide only when this player has no entry,
        // such as after a restart. The result is normalized again, so a stray stored value still
        // comes out as one of the three constants.
        return normalize(TEAM_PREFERENCES.getOrDefault(player.m_20148_(), derivePreferenceFromTags(player)));
    }

    public static List<ServerPlayer> queuedPlayers(MinecraftServer server) {
        if (server == null) return List.of();
        // Players for whom m_5833_ returns true are skipped. The rest are sorted by lower-cased
        // name, so "bob" sorts after "Alex" no matter the letter case.
        return server.m_6846_().m_11314_().stream()
                .filter(player -> !player.m_5833_())
                .filter(DMQueueManager::isQueued)
                .sorted(Comparator.comparing(player -> player.m_36316_().getName().toLowerCase()))
                .toList();
    }

    public static String queueSummary(MinecraftServer server) {
        List<ServerPlayer> queued = queuedPlayers(server);
        if (queued.isEmpty()) return "DM queue: empty";
        // With two players this gives, for example, "DM queue (2): Alex[T1,L], bob[R]", where L
        // marks a locked player.
        return "DM queue (" + queued.size() + "): "
                + queued.stream()
                .map(player -> player.m_7755_().getString() + "[" + shortPref(getTeamPreference(player)) + (isTeamLocked(player) ? ",L" : "") + "]")
                .collect(Collectors.joining(", "));
    }

    public static int showQueue(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_(queueSummary(source.m_81377_())), false);
        return 1;
    }

    public static int sendQueuedToGeneralLobby(CommandSourceStack source) {
        int moved = 0;
        for (ServerPlayer player : queuedPlayers(source.m_81377_())) {
            if (tryTeleportToGeneralLobby(player)) {
                moved++;
            }
        }
        // The lambda needs an effectively final copy of the counter. The method returns 1 even
        // when no one was moved.
        int finalMoved = moved;
        source.m_288197_(() -> Component.m_237113_("Sent " + finalMoved + " queued players to general DM lobby."), true);
        return 1;
    }

    /**
     * A preference is honored only when the preferred team is not the larger one; otherwise the
     * smaller team wins. Example: pref team1 with counts 3 and 2 fails the first check, and since
     * 2 < 3 it returns 2. With counts 2 and 2 it returns 1. If the counts are equal and the
     * preference is random, the UUID decides.
     */
    public static int balancedTeamFor(ServerPlayer player, int currentTeam1, int currentTeam2) {
        String pref = getTeamPreference(player);
        if (PREF_TEAM1.equals(pref) && currentTeam1 <= currentTeam2) return 1;
        if (PREF_TEAM2.equals(pref) && currentTeam2 <= currentTeam1) return 2;
        if (currentTeam1 < currentTeam2) return 1;
        if (currentTeam2 < currentTeam1) return 2;
        if (PREF_TEAM1.equals(pref)) return 1;
        if (PREF_TEAM2.equals(pref)) return 2;
        // The parity of the UUID hash gives each player the same tie-break every time.
        return (player.m_20148_().hashCode() & 1) == 0 ? 1 : 2;
    }

    private static boolean tryTeleportToGeneralLobby(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return false;
        ensureLoaded();
        // A missing lobby triggers one reload of both the lobby data and this class's file before
        // the second check. reload replaces root, so the id checked below comes from the fresh
        // data.
        if (!DMLobbyManager.exists(root.generalLobbyId)) {
            DMLobbyManager.reload();
            DMQueueManager.reload();
        }
        if (!DMLobbyManager.exists(root.generalLobbyId)) {
            return false;
        }
        // The game type is set to adventure before the teleport. A teleport result of 0 or less
        // counts as failure.
        player.f_8941_.m_143473_(GameType.ADVENTURE);
        return DMLobbyManager.teleport(player, root.generalLobbyId) > 0;
    }

    private static void broadcastQueueStatus(MinecraftServer server) {
        if (server == null) return;
        Component status = Component.m_237113_(queueSummary(server)).m_130940_(ChatFormatting.GRAY);
        // The server's own system message reaches only the console, so each player is sent it too.
        server.m_213846_(status);
        DMRuntimeManager.broadcastChat(server, status);
    }

    private static String derivePreferenceFromTags(ServerPlayer player) {
        // When both team markers are present, team 1 is checked first and wins.
        if (player.m_19880_().contains("dm_team_1_pref")) return PREF_TEAM1;
        if (player.m_19880_().contains("dm_team_2_pref")) return PREF_TEAM2;
        return PREF_RANDOM;
    }

    private static String normalize(String input) {
        if (input == null) return PREF_RANDOM;
        // Matching ignores case: "Blue" and "2" both map to team2.
        return switch (input.toLowerCase()) {
            case "1", "team1", "t1", "red" -> PREF_TEAM1;
            case "2", "team2", "t2", "blue" -> PREF_TEAM2;
            default -> PREF_RANDOM;
        };
    }

    private static String shortPref(String pref) {
        // The input is normalized first, so shortPref and readablePref accept raw input such as
        // "t2" as well as the constants.
        return switch (normalize(pref)) {
            case PREF_TEAM1 -> "T1";
            case PREF_TEAM2 -> "T2";
            default -> "R";
        };
    }

    private static String readablePref(String pref) {
        return switch (normalize(pref)) {
            case PREF_TEAM1 -> "Team 1";
            case PREF_TEAM2 -> "Team 2";
            default -> "Random";
        };
    }

    private static void save() {
        // After a failed load, saves are skipped so the unreadable file is not overwritten by
        // defaults. Write errors are swallowed, so an in-memory change can silently go unsaved.
        if (loadFailed) return;
        try {
            Files.createDirectories(ROOT);
            try (Writer w = Files.newBufferedWriter(FILE)) {
                GSON.toJson(root, w);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * This is the shape Gson reads and writes, for example {"generalLobbyId": "dm_main"}. A
     * missing field keeps this initializer's value.
     */
    private static class Root {
        String generalLobbyId = "dm_main";
    }
}
