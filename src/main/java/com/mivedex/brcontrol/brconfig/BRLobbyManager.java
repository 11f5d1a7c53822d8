/*
 * Keeps the Battle Royale queue and each player's team choice in static in-memory state, then
 * turns that state into match sides and scoreboard display teams. Players join the queue, pick or
 * generate a team id, and may be locked; forceSolo overrides choices and counts everyone as
 * locked. Team ids are normalized on every read, so case, surrounding spaces and the words solo,
 * none and ffa all collapse to the blank solo id. createMatchSetup groups participants, turns
 * teams of two or more into shared sides and everyone else into solo sides, and creates colored
 * scoreboard teams; clearDisplayTeams and clearAfterMatch undo this.
 */
package com.mivedex.brcontrol.brconfig;

import com.mivedex.brcontrol.util.PlayerStateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

public final class BRLobbyManager {
    /**
     * Marks the display teams this class owns; removeDisplayTeam only detaches players from teams
     * whose name has this prefix.
     */
    private static final String SCOREBOARD_PREFIX = "BR_TEAM_";
    /**
     * Cycled in createMatchSetup by team order, so the thirteenth team reuses RED.
     */
    private static final ChatFormatting[] TEAM_COLORS = new ChatFormatting[]{
            ChatFormatting.RED,
            ChatFormatting.BLUE,
            ChatFormatting.YELLOW,
            ChatFormatting.GREEN,
            ChatFormatting.LIGHT_PURPLE,
            ChatFormatting.AQUA,
            ChatFormatting.GOLD,
            ChatFormatting.GRAY,
            ChatFormatting.DARK_RED,
            ChatFormatting.DARK_BLUE,
            ChatFormatting.DARK_GREEN,
            ChatFormatting.DARK_AQUA
    };
    /**
     * Keyed by player UUID and kept while the player is offline; queuedPlayers returns only those
     * currently in the server's player list that pass the m_5833_ filter.
     */
    private static final Set<UUID> QUEUED = new LinkedHashSet<>();
    /**
     * A blank string means solo; entries persist for offline players until leave or
     * clearAfterMatch.
     */
    private static final Map<UUID, String> TEAM_CHOICES = new LinkedHashMap<>();
    /**
     * A player absent from this map counts as unlocked.
     */
    private static final Map<UUID, Boolean> TEAM_LOCKS = new HashMap<>();
    /**
     * Scoreboard team names created for the current match, so clearDisplayTeams can remove them
     * later.
     */
    private static final Set<String> ACTIVE_DISPLAY_TEAMS = new LinkedHashSet<>();
    private static boolean forceSolo = false;
    private static int nextTeamIndex = 1;

    private BRLobbyManager() {
    }

    public static boolean isQueued(ServerPlayer player) {
        return player != null && QUEUED.contains(player.m_20148_());
    }

    public static boolean isTeamLocked(ServerPlayer player) {
        return player != null && isTeamLocked(player.m_20148_());
    }

    public static boolean isTeamLocked(UUID playerId) {
        if (playerId == null) {
            return false;
        }
        // While forceSolo is on, every non-null id counts as locked, even one with no entry.
        return forceSolo || TEAM_LOCKS.getOrDefault(playerId, false);
    }

    public static boolean isForceSolo() {
        return forceSolo;
    }

    public static int join(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        PlayerStateUtil.normalizeHubState(player, true, false);
        PlayerStateUtil.queueGameModeResync(player, GameType.ADVENTURE, 2);
        QUEUED.add(player.m_20148_());
        // putIfAbsent keeps a choice made before a repeated join; leave removes the choice, so
        // leaving and then joining resets the player to solo.
        TEAM_CHOICES.putIfAbsent(player.m_20148_(), "");
        player.m_5661_(Component.m_237113_("Joined Battle Royale queue.").m_130940_(ChatFormatting.GREEN), false);
        return 1;
    }

    public static int leave(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        QUEUED.remove(player.m_20148_());
        TEAM_CHOICES.remove(player.m_20148_());
        player.m_5661_(Component.m_237113_("Left Battle Royale queue.").m_130940_(ChatFormatting.YELLOW), false);
        return 1;
    }

    public static List<ServerPlayer> queuedPlayers(MinecraftServer server) {
        if (server == null) {
            return List.of();
        }
        // Sorted case-insensitively by profile name, so lists stay in a stable order between
        // calls.
        return server.m_6846_().m_11314_().stream()
                .filter(player -> !player.m_5833_())
                .filter(BRLobbyManager::isQueued)
                .sorted(Comparator.comparing(player -> player.m_36316_().getName().toLowerCase(Locale.ROOT)))
                .toList();
    }

    public static String getSelectedTeam(ServerPlayer player) {
        if (player == null) {
            return "";
        }
        // A player with no stored choice gets the blank solo id.
        return normalizeTeamId(TEAM_CHOICES.get(player.m_20148_()));
    }

    public static int setSolo(ServerPlayer player, boolean bypassLock) {
        return setTeam(player, "", bypassLock);
    }

    public static int setTeam(ServerPlayer player, String teamId, boolean bypassLock) {
        if (player == null) {
            return 0;
        }
        // Checks run in this order: queued, then personal or forced lock, then forceSolo.
        // bypassLock skips only the last two.
        if (!isQueued(player)) {
            player.m_5661_(Component.m_237113_("Join Battle Royale first.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }
        if (!bypassLock && isTeamLocked(player)) {
            player.m_5661_(Component.m_237113_("Your BR team is locked for the current match.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }
        if (forceSolo && !bypassLock) {
            player.m_5661_(Component.m_237113_("Battle Royale is currently locked to free-for-all.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }
        String normalized = normalizeTeamId(teamId);
        // For example, " Team-3 " is stored as "team-3" and announced as "BR team: Team 3".
        TEAM_CHOICES.put(player.m_20148_(), normalized);
        player.m_5661_(Component.m_237113_(normalized.isBlank() ? "BR team: Solo" : "BR team: " + readableTeam(normalized)).m_130940_(ChatFormatting.AQUA), false);
        return 1;
    }

    public static String createTeamAndAssign(ServerPlayer player, boolean bypassLock) {
        if (player == null) {
            return "";
        }
        // The number is picked before setTeam runs; if setTeam rejects the player, nothing is
        // stored and a blank id is returned.
        String teamId = nextGeneratedTeamId();
        if (setTeam(player, teamId, bypassLock) > 0) {
            return teamId;
        }
        return "";
    }

    public static int setTeamLocked(ServerPlayer target, boolean locked) {
        if (target == null) {
            return 0;
        }
        // Stored even for players who are not queued, and leave does not remove it.
        TEAM_LOCKS.put(target.m_20148_(), locked);
        target.m_5661_(Component.m_237113_("BR team lock: " + (locked ? "ON" : "OFF")).m_130940_(locked ? ChatFormatting.RED : ChatFormatting.GREEN), false);
        return 1;
    }

    public static boolean toggleTeamLocked(ServerPlayer target) {
        if (target == null) {
            return false;
        }
        // Starts from the effective lock, which includes forceSolo, not just the stored entry.
        boolean next = !isTeamLocked(target.m_20148_());
        setTeamLocked(target, next);
        return next;
    }

    public static void setForceSolo(MinecraftServer server, boolean enabled) {
        forceSolo = enabled;
        if (enabled) {
            // Only players queued at this moment are reset to solo and locked. Turning forceSolo
            // off clears every lock, including locks set one by one.
            for (UUID id : new ArrayList<>(QUEUED)) {
                TEAM_CHOICES.put(id, "");
                TEAM_LOCKS.put(id, true);
            }
        } else {
            TEAM_LOCKS.clear();
        }
        if (server != null) {
            server.m_213846_(Component.m_237113_("Battle Royale free-for-all: " + (enabled ? "ON" : "OFF"))
                    .m_130940_(enabled ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
        }
    }

    public static List<String> existingTeamIds(MinecraftServer server) {
        Map<String, Integer> counts = teamCounts(server);
        return counts.keySet().stream()
                .sorted(BRLobbyManager::compareTeamIds)
                .toList();
    }

    public static List<TeamEntry> teamEntries(MinecraftServer server) {
        Map<String, Integer> counts = teamCounts(server);
        List<TeamEntry> out = new ArrayList<>();
        for (String teamId : counts.keySet().stream().sorted(BRLobbyManager::compareTeamIds).toList()) {
            out.add(new TeamEntry(teamId, readableTeam(teamId), counts.getOrDefault(teamId, 0)));
        }
        return out;
    }

    public static List<PlayerEntry> playerEntries(MinecraftServer server) {
        List<PlayerEntry> out = new ArrayList<>();
        for (ServerPlayer player : queuedPlayers(server)) {
            String teamId = getSelectedTeam(player);
            out.add(new PlayerEntry(
                    player.m_36316_().getName(),
                    teamId,
                    teamId.isBlank() ? "Solo" : readableTeam(teamId),
                    isTeamLocked(player)
            ));
        }
        return out;
    }

    public static String queueTeamSummary(MinecraftServer server) {
        List<ServerPlayer> queued = queuedPlayers(server);
        // An empty queue and free-for-all both report Solo without any grouping.
        if (queued.isEmpty() || forceSolo) {
            return "Solo";
        }

        Map<String, Integer> grouped = new LinkedHashMap<>();
        int soloCount = 0;
        for (ServerPlayer player : queued) {
            String teamId = getSelectedTeam(player);
            if (teamId.isBlank()) {
                soloCount++;
            } else {
                grouped.merge(teamId, 1, Integer::sum);
            }
        }

        // Single-member teams are left out because createMatchSetup plays them as solo sides.
        List<Integer> teamSizes = grouped.values().stream()
                .filter(size -> size > 1)
                .sorted()
                .toList();

        if (teamSizes.isEmpty()) {
            return "Solo";
        }

        int max = teamSizes.get(teamSizes.size() - 1);
        // For example, sizes [2,3] give "Teams up to 3", [3,3] with no solo player give "Teams of
        // 3", and [3,3] plus one solo player give "Teams up to 3".
        boolean uniform = soloCount == 0 && teamSizes.stream().allMatch(size -> size == max);
        return uniform ? "Teams of " + max : "Teams up to " + max;
    }

    public static MatchSetup createMatchSetup(MinecraftServer server, Collection<ServerPlayer> participants) {
        // Removes display teams left from an earlier setup before building new ones.
        clearDisplayTeams(server);

        Map<String, List<ServerPlayer>> grouped = new LinkedHashMap<>();
        // Reads stored choices for the given participants rather than the queue; a participant
        // with no stored choice ends up solo.
        for (ServerPlayer player : participants) {
            String teamId = normalizeTeamId(TEAM_CHOICES.get(player.m_20148_()));
            if (teamId.isBlank()) {
                continue;
            }
            grouped.computeIfAbsent(teamId, ignored -> new ArrayList<>()).add(player);
        }

        Map<UUID, String> sideIds = new LinkedHashMap<>();
        Map<String, String> sideNames = new LinkedHashMap<>();
        Map<UUID, String> effectiveTeamIds = new LinkedHashMap<>();

        int teamCount = 0;
        // Every participant gets one side: team:<id> for teams with two or more members, otherwise
        // solo:<uuid>. For example, a team-2 with a single member becomes a solo side named after
        // that player.
        for (ServerPlayer player : participants) {
            String logicalTeam = normalizeTeamId(TEAM_CHOICES.get(player.m_20148_()));
            List<ServerPlayer> members = logicalTeam.isBlank() ? List.of() : grouped.getOrDefault(logicalTeam, List.of());
            if (!logicalTeam.isBlank() && members.size() > 1) {
                String sideId = "team:" + logicalTeam;
                sideIds.put(player.m_20148_(), sideId);
                sideNames.put(sideId, readableTeam(logicalTeam));
                effectiveTeamIds.put(player.m_20148_(), logicalTeam);
            } else {
                String sideId = "solo:" + player.m_20148_();
                sideIds.put(player.m_20148_(), sideId);
                sideNames.put(sideId, player.m_7755_().getString());
                effectiveTeamIds.put(player.m_20148_(), "");
            }
        }

        // Teams are walked in compareTeamIds order, so colors follow that order rather than join
        // order.
        for (String teamId : grouped.keySet().stream().sorted(BRLobbyManager::compareTeamIds).toList()) {
            List<ServerPlayer> members = grouped.getOrDefault(teamId, List.of());
            // A lone member plays as a solo side, so it gets no display team either.
            if (members.size() < 2) {
                continue;
            }
            String scoreboardName = scoreboardTeamName(teamId);
            // teamCount advances only for teams that get a display team, so lone members do not
            // use up a color.
            PlayerTeam scoreboardTeam = ensureDisplayTeam(server, scoreboardName, readableTeam(teamId), TEAM_COLORS[teamCount % TEAM_COLORS.length]);
            ACTIVE_DISPLAY_TEAMS.add(scoreboardName);
            teamCount++;
            for (ServerPlayer member : members) {
                assignDisplayTeam(server, member, scoreboardTeam);
            }
        }

        return new MatchSetup(sideIds, sideNames, effectiveTeamIds);
    }

    /**
     * Resets the whole queue, so players must join again before the next match.
     */
    public static void clearAfterMatch(MinecraftServer server) {
        clearDisplayTeams(server);
        QUEUED.clear();
        TEAM_CHOICES.clear();
        TEAM_LOCKS.clear();
        forceSolo = false;
        nextTeamIndex = 1;
    }

    /**
     * Unlike clearAfterMatch, this keeps the queue and team choices.
     */
    public static void clearLocks() {
        TEAM_LOCKS.clear();
        forceSolo = false;
    }

    public static void clearDisplayTeams(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Online players are detached first; then each tracked team name is looked up and removed
        // if it still exists.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            removeDisplayTeam(server, player);
        }
        ServerScoreboard scoreboard = server.m_129896_();
        for (String teamName : new ArrayList<>(ACTIVE_DISPLAY_TEAMS)) {
            PlayerTeam team = scoreboard.m_83489_(teamName);
            if (team != null) {
                scoreboard.m_83475_(team);
            }
        }
        ACTIVE_DISPLAY_TEAMS.clear();
    }

    private static PlayerTeam ensureDisplayTeam(MinecraftServer server, String teamName, String displayName, ChatFormatting color) {
        ServerScoreboard scoreboard = server.m_129896_();
        PlayerTeam team = scoreboard.m_83489_(teamName);
        // Reuses an existing team with the same name, and reapplies every setting on each call.
        if (team == null) {
            team = scoreboard.m_83492_(teamName);
        }
        team.m_83353_(Component.m_237113_(displayName));
        team.m_83351_(color);
        team.m_83355_(false);
        team.m_83344_(Team.CollisionRule.NEVER);
        team.m_83346_(Team.Visibility.NEVER);
        return team;
    }

    private static String scoreboardTeamName(String teamId) {
        String safe = teamId == null ? "" : teamId;
        // The hash is formatted unsigned, so the name never holds a minus sign; a null id hashes
        // as the empty string.
        return SCOREBOARD_PREFIX + Integer.toUnsignedString(safe.hashCode(), 36).toUpperCase(Locale.ROOT);
    }

    private static void assignDisplayTeam(MinecraftServer server, ServerPlayer player, PlayerTeam team) {
        if (server == null || player == null || team == null) {
            return;
        }
        ServerScoreboard scoreboard = server.m_129896_();
        PlayerTeam current = scoreboard.m_83500_(player.m_6302_());
        // Leaves the current team first when it differs from the target, then joins the target.
        if (current != null && current != team) {
            scoreboard.m_6519_(player.m_6302_(), current);
        }
        scoreboard.m_6546_(player.m_6302_(), team);
    }

    private static void removeDisplayTeam(MinecraftServer server, ServerPlayer player) {
        if (server == null || player == null) {
            return;
        }
        ServerScoreboard scoreboard = server.m_129896_();
        PlayerTeam current = scoreboard.m_83500_(player.m_6302_());
        // Teams without the BR_TEAM_ prefix are left alone, so memberships in other teams survive
        // cleanup.
        if (current != null && current.m_5758_().startsWith(SCOREBOARD_PREFIX)) {
            scoreboard.m_6519_(player.m_6302_(), current);
        }
    }

    private static Map<String, Integer> teamCounts(MinecraftServer server) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ServerPlayer player : queuedPlayers(server)) {
            String teamId = getSelectedTeam(player);
            if (teamId.isBlank()) {
                continue;
            }
            counts.merge(teamId, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Picks the lowest positive number not used by any stored choice, including those of offline
     * players still in the map. For example, team-1 and team-3 in use give team-2; ids such as
     * team-x are skipped.
     */
    private static String nextGeneratedTeamId() {
        Set<Integer> usedNumbers = new LinkedHashSet<>();
        for (String value : TEAM_CHOICES.values()) {
            Integer number = teamNumber(normalizeTeamId(value));
            if (number != null && number > 0) {
                usedNumbers.add(number);
            }
        }

        int candidate = 1;
        while (usedNumbers.contains(candidate)) {
            candidate++;
        }
        nextTeamIndex = candidate + 1;
        return "team-" + candidate;
    }

    private static String readableTeam(String teamId) {
        String normalized = normalizeTeamId(teamId);
        if (normalized.isBlank()) {
            return "Solo";
        }
        // Only team-<suffix> ids get the "Team " label; a custom id such as "red" is shown as
        // stored, in lower case.
        if (normalized.startsWith("team-")) {
            String suffix = normalized.substring("team-".length());
            if (!suffix.isBlank()) {
                return "Team " + suffix;
            }
        }
        return normalized;
    }

    private static String normalizeTeamId(String teamId) {
        if (teamId == null) {
            return "";
        }
        String normalized = teamId.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("solo") || normalized.equals("none") || normalized.equals("ffa")) {
            return "";
        }
        return normalized;
    }

    /**
     * Numbered team-N ids sort first and by number, so team-10 comes after team-2; all other ids
     * follow in plain string order.
     */
    private static int compareTeamIds(String left, String right) {
        String a = normalizeTeamId(left);
        String b = normalizeTeamId(right);
        Integer aIndex = teamNumber(a);
        Integer bIndex = teamNumber(b);
        if (aIndex != null && bIndex != null) {
            return Integer.compare(aIndex, bIndex);
        }
        if (aIndex != null) {
            return -1;
        }
        if (bIndex != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    private static Integer teamNumber(String teamId) {
        if (!teamId.startsWith("team-")) {
            return null;
        }
        try {
            // "team-007" parses to 7; a non-numeric suffix, or one too large for int, gives null.
            return Integer.parseInt(teamId.substring("team-".length()));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public record PlayerEntry(String name, String teamId, String teamLabel, boolean locked) {
    }

    public record TeamEntry(String id, String label, int size) {
    }

    /**
     * sideIds maps each participant to a side key, sideDisplayNames maps each key to its label,
     * and effectiveTeamIds holds the team id, or blank for solo sides.
     */
    public record MatchSetup(Map<UUID, String> sideIds, Map<String, String> sideDisplayNames, Map<UUID, String> effectiveTeamIds) {
    }
}
