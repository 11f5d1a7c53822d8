/*
 * Tracks which players are waiting for the vehicle arena, and for each one a team preference, a
 * chosen vehicle and a ready flag. Queue membership and team preference are held as player tags,
 * and preference, vehicle and ready are also held in three static maps keyed by UUID. join seeds
 * these, and leave and clearPlayerState remove them. Changing preference or vehicle resets ready
 * to false, so a player has to confirm again after any change. Team numbers, locks and participant
 * status come from VehicleArenaRuntimeManager, and the allowed vehicles come from
 * VehicleArenaConfigManager.
 */
package com.mivedex.brcontrol.vehiclearena;

import com.mivedex.brcontrol.util.PlayerStateUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class VehicleArenaQueueManager {
    private VehicleArenaQueueManager() {
    }

    public static void ensureLoaded() {
        VehicleArenaConfigManager.ensureLoaded();
    }

    public static boolean isQueued(ServerPlayer player) {
        return player != null && player.m_19880_().contains(QUEUE_TAG);
    }

    /**
     * Returns 1 on success and 0 for a null player, as the other command methods do. A repeated
     * join still resets ready to false and broadcasts the queue again, but it keeps the stored
     * preference.
     */
    public static int join(ServerPlayer player) {
        if (player == null) {
            return 0;
        }

        ensureLoaded();
        player.m_20049_(QUEUE_TAG);
        // putIfAbsent keeps a preference set before this join, or else the one the team tags still
        // hold. The tags are then reapplied from the effective preference, so the tags and the map
        // agree.
        TEAM_PREFERENCES.putIfAbsent(player.m_20148_(), deriveFromTags(player));
        READY.put(player.m_20148_(), false);
        applyTeamTags(player, getTeamPreference(player));
        PlayerStateUtil.ensureAdventure(player);
        PlayerStateUtil.queueGameModeResync(player, GameType.ADVENTURE, 2);

        player.m_5661_(Component.m_237113_("Joined vehicle arena queue.").m_130940_(ChatFormatting.GREEN), false);
        broadcastQueueStatus(player.m_20194_());
        return 1;
    }

    /**
     * Runs even for a player who was never queued: the removals then do nothing, but the message
     * and broadcast still go out. Map entries are dropped before the runtime manager is told of
     * the removal.
     */
    public static int leave(ServerPlayer player) {
        if (player == null) {
            return 0;
        }

        player.m_20137_(QUEUE_TAG);
        clearTeamTags(player);
        TEAM_PREFERENCES.remove(player.m_20148_());
        SELECTED_VEHICLES.remove(player.m_20148_());
        READY.remove(player.m_20148_());

        // Without a server there is no runtime match to notify; broadcastQueueStatus makes the
        // same null check itself.
        if (player.m_20194_() != null) {
            VehicleArenaRuntimeManager.onParticipantRemoved(
                    player.m_20194_(),
                    player.m_20148_(),
                    player.m_7755_().getString()
            );
        }

        player.m_5661_(Component.m_237113_("Left vehicle arena queue.").m_130940_(ChatFormatting.YELLOW), false);
        broadcastQueueStatus(player.m_20194_());
        return 1;
    }

    /**
     * Any string normalize does not recognise becomes random instead of being rejected, so "green"
     * sets a random preference.
     */
    public static int setTeamPreference(ServerPlayer player, String pref) {
        if (player == null) {
            return 0;
        }
        if (!isQueued(player)) {
            player.m_5661_(Component.m_237113_("Join vehicle arena first.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }
        if (VehicleArenaRuntimeManager.isSelectionLocked()) {
            player.m_5661_(Component.m_237113_("Vehicle arena teams are locked for this match.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }

        String normalized = normalize(pref);
        TEAM_PREFERENCES.put(player.m_20148_(), normalized);
        applyTeamTags(player, normalized);
        READY.put(player.m_20148_(), false);

        player.m_5661_(Component.m_237113_("Vehicle arena team preference: " + readablePref(normalized)).m_130940_(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * Participants who are no longer queued may still pick a vehicle, as long as the runtime
     * manager does not lock them.
     */
    public static int selectVehicle(ServerPlayer player, String templateId) {
        if (player == null) {
            return 0;
        }
        if (!isQueued(player) && !VehicleArenaRuntimeManager.isParticipant(player)) {
            player.m_5661_(Component.m_237113_("Join vehicle arena first.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }
        if (VehicleArenaRuntimeManager.isVehicleChangeLocked(player)) {
            player.m_5661_(Component.m_237113_("Unready before changing vehicle.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }

        // The team is resolved in order: runtime team, then preferred team, then team 1. Example:
        // a queued player with a random preference and no runtime team gets 0, then 0 again from
        // preferredTeamNumber, and is checked against team 1.
        int team = VehicleArenaRuntimeManager.teamFor(player);
        if (team == 0) {
            team = preferredTeamNumber(player);
        }
        if (team == 0) {
            team = 1;
        }

        if (!VehicleArenaConfigManager.isVehicleAllowed(team, templateId)) {
            player.m_5661_(Component.m_237113_("That vehicle is not available for Team " + team + ".").m_130940_(ChatFormatting.RED), false);
            showVehicleChoices(player, team);
            return 0;
        }

        SELECTED_VEHICLES.put(player.m_20148_(), templateId);
        READY.put(player.m_20148_(), false);
        player.m_5661_(Component.m_237113_("Vehicle selected: " + templateId).m_130940_(ChatFormatting.GREEN), false);
        VehicleArenaRuntimeManager.onVehicleSelectionChanged(player, templateId);
        return 1;
    }

    public static int setReady(ServerPlayer player, boolean ready) {
        if (player == null) {
            return 0;
        }
        if (!VehicleArenaRuntimeManager.isParticipant(player)) {
            player.m_5661_(Component.m_237113_("Vehicle arena selection is not active for you.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }

        // An empty selection, or one not allowed for the current team, is replaced by the team
        // default and stored. For example, a vehicle picked for team 1 is swapped out once the
        // player is on team 2. This happens for unready calls too.
        String selected = selectedVehicle(player);
        int team = VehicleArenaRuntimeManager.teamFor(player);
        if (selected == null || selected.isBlank() || !VehicleArenaConfigManager.isVehicleAllowed(team, selected)) {
            selected = VehicleArenaConfigManager.defaultVehicleForTeam(team);
            if (selected == null || selected.isBlank()) {
                player.m_5661_(Component.m_237113_("No vehicles configured for Team " + team + ".").m_130940_(ChatFormatting.RED), false);
                return 0;
            }
            SELECTED_VEHICLES.put(player.m_20148_(), selected);
        }

        READY.put(player.m_20148_(), ready);
        player.m_5661_(Component.m_237113_(ready ? "Vehicle ready: " + selected : "Vehicle unready.")
                .m_130940_(ready ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
        VehicleArenaRuntimeManager.onReadyChanged(player, ready);
        return 1;
    }

    /**
     * Changes only the map, with no message and no runtime callback.
     */
    public static void setReadySilently(UUID uuid, boolean ready) {
        if (uuid != null) {
            READY.put(uuid, ready);
        }
    }

    /**
     * Gives an empty string, never null, when nothing is selected.
     */
    public static String selectedVehicle(ServerPlayer player) {
        if (player == null) {
            return "";
        }
        return SELECTED_VEHICLES.getOrDefault(player.m_20148_(), "");
    }

    public static String selectedVehicle(UUID uuid) {
        return uuid == null ? "" : SELECTED_VEHICLES.getOrDefault(uuid, "");
    }

    /**
     * Null or blank ids are ignored, so this cannot clear a selection; clearPlayerState does that.
     */
    public static void setSelectedVehicle(UUID uuid, String templateId) {
        if (uuid != null && templateId != null && !templateId.isBlank()) {
            SELECTED_VEHICLES.put(uuid, templateId);
        }
    }

    public static boolean isReady(UUID uuid) {
        return uuid != null && READY.getOrDefault(uuid, false);
    }

    /**
     * Always gives one of the three PREF constants because of normalize. A player with no map
     * entry is judged by whatever team tag they still carry.
     */
    public static String getTeamPreference(ServerPlayer player) {
        if (player == null) {
            return PREF_RANDOM;
        }
        return normalize(TEAM_PREFERENCES.getOrDefault(player.m_20148_(), deriveFromTags(player)));
    }

    /**
     * A preference is honoured only when that team is not already larger. Example: team1
     * preference with counts 3 and 2 fails the first check, then 2 < 3 gives team 2. With 2 and 2
     * it gives team 1. A random preference with 2 and 2 falls through to the hash parity, and & 1
     * gives 0 or 1 even for a negative hash.
     */
    public static int balancedTeamFor(ServerPlayer player, int currentTeam1, int currentTeam2) {
        String pref = getTeamPreference(player);
        if (PREF_TEAM1.equals(pref) && currentTeam1 <= currentTeam2) {
            return 1;
        }
        if (PREF_TEAM2.equals(pref) && currentTeam2 <= currentTeam1) {
            return 2;
        }

        if (currentTeam1 < currentTeam2) {
            return 1;
        }
        if (currentTeam2 < currentTeam1) {
            return 2;
        }

        if (PREF_TEAM1.equals(pref)) {
            return 1;
        }
        if (PREF_TEAM2.equals(pref)) {
            return 2;
        }
        // Even teams and no preference: split players by UUID hash parity.
        return (player.m_20148_().hashCode() & 1) == 0 ? 1 : 2;
    }

    /**
     * Sorted by lower-cased name under Locale.ROOT, so the order does not depend on letter case or
     * server locale.
     */
    public static List<ServerPlayer> queuedPlayers(MinecraftServer server) {
        if (server == null) {
            return List.of();
        }
        return server.m_6846_().m_11314_().stream()
                .filter(p -> !p.m_5833_())
                .filter(VehicleArenaQueueManager::isQueued)
                .sorted(Comparator.comparing(p -> p.m_36316_().getName().toLowerCase(Locale.ROOT)))
                .toList();
    }

    /**
     * Each entry is the name followed by a bracket. A ready team-1 player with a vehicle shows
     * "[T1,ready,<id>]", and an unready random player with none shows "[R]".
     */
    public static String queueSummary(MinecraftServer server) {
        List<ServerPlayer> players = queuedPlayers(server);
        if (players.isEmpty()) {
            return "Vehicle arena queue: empty";
        }
        return "Vehicle arena queue (" + players.size() + "): " + players.stream()
                .map(p -> p.m_7755_().getString()
                        + "[" + shortPref(getTeamPreference(p)) + readyText(p.m_20148_()) + selectedText(p.m_20148_()) + "]")
                .collect(Collectors.joining(", "));
    }

    public static int showQueue(CommandSourceStack source) {
        // The message is passed as a supplier, so the summary is built inside that call.
        source.m_288197_(() -> Component.m_237113_(queueSummary(source.m_81377_())), false);
        return 1;
    }

    /**
     * An empty list from the config gets its own message instead of an empty "vehicles:" line.
     */
    public static void showVehicleChoices(ServerPlayer player, int team) {
        List<String> choices = VehicleArenaConfigManager.vehiclesForTeam(team);
        String text = choices.isEmpty()
                ? "No vehicles configured for Team " + team
                : "Team " + team + " vehicles: " + String.join(", ", choices);
        player.m_5661_(Component.m_237113_(text).m_130940_(ChatFormatting.AQUA), false);
    }

    /**
     * Takes only a UUID, so player tags are left untouched; leave is the method that also clears
     * tags.
     */
    public static void clearPlayerState(UUID uuid) {
        if (uuid == null) {
            return;
        }
        READY.remove(uuid);
        SELECTED_VEHICLES.remove(uuid);
        TEAM_PREFERENCES.remove(uuid);
    }

    private static void broadcastQueueStatus(MinecraftServer server) {
        if (server == null) {
            return;
        }
        Component status = Component.m_237113_(queueSummary(server)).m_130940_(ChatFormatting.GRAY);
        // The server's own system message reaches only the console, so each player is sent it too.
        server.m_213846_(status);
        VehicleArenaRuntimeManager.broadcastChat(server, status);
    }

    /**
     * 0 stands for a random preference; selectVehicle then falls back to team 1.
     */
    private static int preferredTeamNumber(ServerPlayer player) {
        return switch (getTeamPreference(player)) {
            case PREF_TEAM1 -> 1;
            case PREF_TEAM2 -> 2;
            default -> 0;
        };
    }

    /**
     * Clearing first leaves exactly one of the three preference tags on the player.
     */
    private static void applyTeamTags(ServerPlayer player, String pref) {
        clearTeamTags(player);
        switch (normalize(pref)) {
            case PREF_TEAM1 -> player.m_20049_(TEAM1_TAG);
            case PREF_TEAM2 -> player.m_20049_(TEAM2_TAG);
            default -> player.m_20049_(RANDOM_TAG);
        }
    }

    private static void clearTeamTags(ServerPlayer player) {
        player.m_20137_(TEAM1_TAG);
        player.m_20137_(TEAM2_TAG);
        player.m_20137_(RANDOM_TAG);
    }

    /**
     * If both team tags are present, team 1 wins because it is checked first.
     */
    private static String deriveFromTags(ServerPlayer player) {
        if (player.m_19880_().contains(TEAM1_TAG)) {
            return PREF_TEAM1;
        }
        if (player.m_19880_().contains(TEAM2_TAG)) {
            return PREF_TEAM2;
        }
        return PREF_RANDOM;
    }

    /**
     * Matching ignores case, so "RED" and "T1" both give team1, and null gives random. The PREF
     * constants map to themselves, so stored values can be normalised again without change.
     */
    private static String normalize(String pref) {
        if (pref == null) {
            return PREF_RANDOM;
        }
        return switch (pref.toLowerCase(Locale.ROOT)) {
            case "1", "team1", "t1", "red" -> PREF_TEAM1;
            case "2", "team2", "t2", "blue" -> PREF_TEAM2;
            default -> PREF_RANDOM;
        };
    }

    /**
     * Short form used in the queue summary brackets.
     */
    private static String shortPref(String pref) {
        return switch (normalize(pref)) {
            case PREF_TEAM1 -> "T1";
            case PREF_TEAM2 -> "T2";
            default -> "R";
        };
    }

    /**
     * Wording used in the chat confirmation of a preference change.
     */
    private static String readablePref(String pref) {
        return switch (normalize(pref)) {
            case PREF_TEAM1 -> "Team 1";
            case PREF_TEAM2 -> "Team 2";
            default -> "Random";
        };
    }

    /**
     * Empty for unready or unknown UUIDs, so the summary bracket adds nothing.
     */
    private static String readyText(UUID uuid) {
        return isReady(uuid) ? ",ready" : "";
    }

    /**
     * A missing selection comes back as "", which the blank check drops.
     */
    private static String selectedText(UUID uuid) {
        String selected = selectedVehicle(uuid);
        return selected == null || selected.isBlank() ? "" : "," + selected;
    }

    /**
     * isQueued tests for this tag.
     */
    private static final String QUEUE_TAG = "vehicle_arena";
    /**
     * At most one of these three preference tags is kept on a player, through applyTeamTags.
     */
    private static final String TEAM1_TAG = "vehicle_arena_team_1_pref";
    private static final String TEAM2_TAG = "vehicle_arena_team_2_pref";
    private static final String RANDOM_TAG = "vehicle_arena_team_random_pref";
    /**
     * The only values TEAM_PREFERENCES holds, since every write passes through normalize or
     * deriveFromTags.
     */
    public static final String PREF_TEAM1 = "team1";
    public static final String PREF_TEAM2 = "team2";
    public static final String PREF_RANDOM = "random";

    /**
     * All three maps are keyed by player UUID and cleared together by leave and clearPlayerState.
     */
    private static final Map<UUID, String> TEAM_PREFERENCES = new HashMap<>();
    private static final Map<UUID, String> SELECTED_VEHICLES = new HashMap<>();
    /**
     * Missing entries count as not ready in isReady.
     */
    private static final Map<UUID, Boolean> READY = new HashMap<>();
}
