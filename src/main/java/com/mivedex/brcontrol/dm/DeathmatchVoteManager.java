/*
 * Runs one in-memory vote among players queued for deathmatch to pick a map, then hands the
 * winning map id to DMRuntimeManager.start. All state is static: the votes map keyed by player
 * UUID plus the session flags and tick counter, so at most one session exists at a time. A session
 * starts on the first valid vote once two or more players are queued, or by admin command.
 * onServerTick must be called every tick to count down, announce progress, cancel when fewer than
 * two remain queued and resolve at zero. Queue join/leave hooks prune votes and adjust the timer,
 * and once every queued player has voted the timer drops to at most 5 seconds for a countdown with
 * title and sound cues.
 */
package com.mivedex.brcontrol.dm;

import com.mivedex.brcontrol.net.ModNetwork;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DeathmatchVoteManager {
    /**
     * Sentinel vote resolved to a random configured map only after it wins, so all "random" votes
     * count together as one candidate.
     */
    private static final String RANDOM_VOTE = "random";
    /**
     * Floor the timer is raised back to when someone joins the queue late; 30 seconds is 600
     * ticks.
     */
    private static final int MIN_RESTORE_SECONDS = 30;
    /**
     * One entry per player, so a second vote replaces the first and votes.size() serves as the
     * voted count once pruned. endSessionSilently leaves entries in place; only the admin start
     * path clears them.
     */
    private static final Map<UUID, String> votes = new HashMap<>();
    private static final Random RANDOM = new Random();

    private static boolean active;
    private static boolean frozen;
    private static boolean finalCountdown;
    /**
     * Ticks left in the session, decremented once per unfrozen tick in onServerTick.
     */
    private static int remainingTicks;
    /**
     * MIN_VALUE never equals a real seconds value, so resetting these three fields makes the next
     * tick resend chat, actionbar and title output; they are reset whenever the timer jumps or
     * freezes.
     */
    private static int lastAnnouncedSeconds = Integer.MIN_VALUE;
    private static int lastActionbarSeconds = Integer.MIN_VALUE;
    private static int lastTitleSeconds = Integer.MIN_VALUE;

    private DeathmatchVoteManager() {
    }

    /**
     * Returns 1 on a recorded vote and 0 otherwise, for use as a command result. Checks run in
     * order: player queued, target known ("random" skips the map lookup), then session start.
     * Example: with 3 queued and 2 already voted, this vote makes 3/3 and triggers the final
     * countdown.
     */
    public static int voteMap(ServerPlayer player, String mapId) {
        if (player == null || player.m_20194_() == null) {
            return 0;
        }
        if (!DMQueueManager.isQueued(player)) {
            player.m_5661_(Component.m_237113_("You can only vote while queued for deathmatch.")
                .m_130940_(ChatFormatting.RED), false);
            return 0;
        }
        // Loading first lets mapExists see the configured maps.
        DeathmatchMapManager.ensureLoaded();
        if (!Objects.equals(mapId, RANDOM_VOTE) && !DeathmatchMapManager.mapExists(mapId)) {
            player.m_5661_(Component.m_237113_("Unknown DM map vote target: " + mapId)
                .m_130940_(ChatFormatting.RED), false);
            return 0;
        }

        MinecraftServer server = player.m_20194_();
        // Pruning before counting keeps stale votes from leavers out of the eligible and voted
        // totals.
        pruneVotes(server);
        if (!active) {
            if (eligibleVoterCount(server) < 2) {
                player.m_5661_(Component.m_237113_("Need at least 2 queued players before voting starts.")
                    .m_130940_(ChatFormatting.RED), false);
                return 0;
            }
            // Passes false, so earlier votes from still-queued players carry over into this
            // session.
            startVoteSession(server, false);
        }

        votes.put(player.m_20148_(), mapId);
        player.m_5661_(Component.m_237113_("Voted for DM map: " + mapId)
            .m_130940_(ChatFormatting.AQUA), false);
        server.m_213846_(
            Component.m_237113_(player.m_7755_().getString() + " voted for " + mapId + ". "
                + votedCount() + "/" + eligibleVoterCount(server) + " voted.")
                .m_130940_(ChatFormatting.YELLOW));

        triggerFinalCountdownIfAllVoted(server);
        return 1;
    }

    /**
     * Example: a join with 4s left in the final countdown resets the timer to 600 ticks and
     * cancels the countdown, since the newcomer has not voted; with 45s left nothing changes.
     */
    public static void onQueueJoined(MinecraftServer server, ServerPlayer player) {
        if (server == null || player == null) {
            return;
        }
        pruneVotes(server);
        if (active && secondsRemaining(server) < MIN_RESTORE_SECONDS) {
            remainingTicks = MIN_RESTORE_SECONDS * 20;
            finalCountdown = false;
            lastAnnouncedSeconds = Integer.MIN_VALUE;
            lastActionbarSeconds = Integer.MIN_VALUE;
            lastTitleSeconds = Integer.MIN_VALUE;
            server.m_213846_(
                Component.m_237113_(player.m_7755_().getString() + " joined the DM queue. Vote timer restored to 30s.")
                    .m_130940_(ChatFormatting.GOLD));
        }
        ModNetwork.broadcastDMQueueState(server);
    }

    /**
     * The leaver's vote is removed even with a null server; the remaining checks may cancel the
     * session or end the final countdown.
     */
    public static void onQueueLeft(MinecraftServer server, ServerPlayer player) {
        if (player == null) {
            return;
        }
        votes.remove(player.m_20148_());
        if (server != null) {
            pruneVotes(server);
            reevaluateAfterQueueChange(server);
            ModNetwork.broadcastDMQueueState(server);
        }
    }

    /**
     * Returns an empty string for a null player or a player with no vote.
     */
    public static String getVote(ServerPlayer player) {
        if (player == null) return "";
        return votes.getOrDefault(player.m_20148_(), "");
    }

    /**
     * Counts exact matches, so "random" votes are counted only under the sentinel id.
     */
    public static long voteCount(String mapId) {
        return votes.values().stream().filter(v -> Objects.equals(v, mapId)).count();
    }

    public static long randomVoteCount() {
        return voteCount(RANDOM_VOTE);
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isFrozen() {
        return frozen;
    }

    // Rounds partial seconds up so the display never shows 0 while ticks remain.
    public static int secondsRemaining(MinecraftServer server) {
        // Example: 21 ticks gives (21+19)/20 = 2, 20 gives 1, 0 gives 0.
        return Math.max(0, (remainingTicks + 19) / 20);
    }

    /**
     * Clears votes only; the session, timer and final countdown are untouched. A null source skips
     * feedback, which startVoteSession(CommandSourceStack) relies on.
     */
    public static int clearVotes(CommandSourceStack source) {
        votes.clear();
        if (source != null) {
            source.m_288197_(() -> Component.m_237113_("Cleared all DM map votes."), true);
        }
        return 1;
    }

    public static int showVotes(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_(summary()), false);
        return 1;
    }

    public static String summary() {
        if (votes.isEmpty()) {
            return "DM votes: none";
        }
        // Sorted by count descending, then id ascending; votes a, b, b give "DM votes: b=2, a=1".
        Map<String, Long> counts = votes.values().stream()
            .collect(Collectors.groupingBy(v -> v, Collectors.counting()));
        return "DM votes: " + counts.entrySet().stream()
            .sorted(Comparator.<Map.Entry<String, Long>>comparingLong(Map.Entry::getValue).reversed().thenComparing(Map.Entry::getKey))
            .map(entry -> entry.getKey() + "=" + entry.getValue())
            .collect(Collectors.joining(", "));
    }

    /**
     * Ties are broken uniformly at random among leaders. Example: arena=2, random=2, docks=1 picks
     * arena or random 50/50, and a random win then picks any configured map, docks included.
     * Returns null only when the random path finds no maps. A map id that won is not rechecked
     * against current maps.
     */
    public static String resolveWinner() {
        DeathmatchMapManager.ensureLoaded();
        if (votes.isEmpty()) {
            return randomMapOrNull();
        }
        Map<String, Long> counts = votes.values().stream()
            .collect(Collectors.groupingBy(v -> v, Collectors.counting()));
        long best = counts.values().stream().mapToLong(Long::longValue).max().orElse(0L);
        List<String> leaders = counts.entrySet().stream()
            .filter(entry -> entry.getValue() == best)
            .map(Map.Entry::getKey)
            .toList();
        String picked = leaders.get(RANDOM.nextInt(leaders.size()));
        return Objects.equals(picked, RANDOM_VOTE) ? randomMapOrNull() : picked;
    }

    /**
     * Admin start: refuses while a deathmatch is running; otherwise clears votes and restarts the
     * timer even if a session is already active.
     */
    public static int startVoteSession(CommandSourceStack source) {
        if (source == null || source.m_81377_() == null) {
            return 0;
        }
        if (DMRuntimeManager.isActive()) {
            source.m_81352_(Component.m_237113_("Deathmatch is already running."));
            return 0;
        }
        clearVotes(null);
        startVoteSession(source.m_81377_(), true);
        // With no DM maps the session does not start.
        if (!active) {
            source.m_81352_(Component.m_237113_("No DM maps are configured."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Deathmatch vote started."), true);
        return 1;
    }

    /**
     * Returns the new frozen state, or false with no session. Resetting the last-shown values
     * makes the next tick re-announce with or without the frozen marker.
     */
    public static boolean toggleFrozen(MinecraftServer server) {
        if (!active) {
            return false;
        }
        frozen = !frozen;
        lastAnnouncedSeconds = Integer.MIN_VALUE;
        lastActionbarSeconds = Integer.MIN_VALUE;
        lastTitleSeconds = Integer.MIN_VALUE;
        if (server != null) {
            server.m_213846_(
                Component.m_237113_("Deathmatch vote timer " + (frozen ? "frozen" : "unfrozen") + ".")
                    .m_130940_(frozen ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
            ModNetwork.broadcastDMQueueState(server);
        }
        return frozen;
    }

    /**
     * Resolves immediately regardless of remaining time or how many have voted.
     */
    public static int endVoteNow(CommandSourceStack source) {
        MinecraftServer server = source == null ? null : source.m_81377_();
        if (server == null) {
            return 0;
        }
        if (!active) {
            source.m_81352_(Component.m_237113_("No deathmatch vote is running."));
            return 0;
        }
        resolveAndStart(server, "Vote ended early by admin.");
        return 1;
    }

    public static int status(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_(statusText(source.m_81377_())), false);
        return 1;
    }

    /**
     * A null server yields 0 eligible voters in the text.
     */
    public static String statusText(MinecraftServer server) {
        if (!active) {
            return "DM vote: inactive";
        }
        int eligible = eligibleVoterCount(server);
        int seconds = secondsRemaining(server);
        return "DM vote: active, " + votedCount() + "/" + eligible + " voted, "
            + seconds + "s remaining" + (frozen ? " (frozen)" : "")
            + ", " + summary();
    }

    /**
     * Order matters: prune, cancel below two players, check for all votes (which may shorten the
     * timer), count down, then send chat, actionbar and title output for the new seconds value,
     * and resolve last.
     */
    public static void onServerTick(MinecraftServer server) {
        if (!active || server == null || server.m_129783_() == null) {
            return;
        }
        pruneVotes(server);

        int eligible = eligibleVoterCount(server);
        if (eligible < 2) {
            cancelForLowPlayers(server);
            return;
        }

        triggerFinalCountdownIfAllVoted(server);
        if (!active) {
            return;
        }

        if (!frozen && remainingTicks > 0) {
            remainingTicks--;
        }

        int seconds = secondsRemaining(server);
        if (seconds != lastAnnouncedSeconds) {
            lastAnnouncedSeconds = seconds;
            // With a 60s duration, chat announcements fall at 60, 30, 10 and 5 through 1; 0 is
            // never announced.
            if (seconds == DMConfigManager.getVoteDurationSeconds() || seconds == 30 || seconds == 10 || (seconds <= 5 && seconds >= 1)) {
                server.m_213846_(
                    Component.m_237113_("Deathmatch vote ends in " + seconds + "s. "
                        + votedCount() + "/" + eligible + " voted." + (frozen ? " [FROZEN]" : "")).m_130940_(ChatFormatting.YELLOW));
            }
        }

        if (seconds != lastActionbarSeconds) {
            lastActionbarSeconds = seconds;
            Component msg = Component.m_237113_("DM vote: " + seconds + "s • " + votedCount() + "/" + eligible + " voted"
                + (frozen ? " • frozen" : "")).m_130940_(frozen ? ChatFormatting.GOLD : ChatFormatting.AQUA);
            for (ServerPlayer queued : resolveEligibleVoters(server)) {
                queued.m_5661_(msg, true);
            }
            ModNetwork.broadcastDMQueueState(server);
        }

        if (finalCountdown && seconds != lastTitleSeconds) {
            lastTitleSeconds = seconds;
            // Cues run only while unfrozen and from 5 down to 1 seconds.
            if (!frozen && seconds >= 1 && seconds <= 5) {
                for (ServerPlayer queued : resolveEligibleVoters(server)) {
                    sendCountdownCue(server, queued, seconds);
                }
            }
        }

        // Resolution happens on the tick the counter reaches 0; the GO cue is sent only when the
        // session ended through the all-voted countdown.
        if (!frozen && remainingTicks <= 0) {
            if (finalCountdown) {
                for (ServerPlayer queued : resolveEligibleVoters(server)) {
                    sendGoCue(server, queued);
                }
            }
            resolveAndStart(server, "Vote finished.");
        }
    }

    /**
     * Resets session state without messages, network updates or clearing votes; callers broadcast
     * the queue state themselves.
     */
    public static void endSessionSilently() {
        active = false;
        frozen = false;
        finalCountdown = false;
        remainingTicks = 0;
        lastAnnouncedSeconds = Integer.MIN_VALUE;
        lastActionbarSeconds = Integer.MIN_VALUE;
        lastTitleSeconds = Integer.MIN_VALUE;
    }

    /**
     * Returns with active still false when no maps are configured, which the public overload
     * checks. The timer is the configured duration times 20 ticks, e.g. 60s gives 1200 ticks.
     */
    private static void startVoteSession(MinecraftServer server, boolean clearExistingVotes) {
        if (server == null) {
            return;
        }
        DeathmatchMapManager.ensureLoaded();
        if (DeathmatchMapManager.mapIds().isEmpty()) {
            return;
        }
        if (clearExistingVotes) {
            votes.clear();
        }

        DMConfigManager.ensureLoaded();
        active = true;
        frozen = false;
        finalCountdown = false;
        remainingTicks = DMConfigManager.getVoteDurationSeconds() * 20;
        lastAnnouncedSeconds = Integer.MIN_VALUE;
        lastActionbarSeconds = Integer.MIN_VALUE;
        lastTitleSeconds = Integer.MIN_VALUE;
        server.m_213846_(
            Component.m_237113_("Deathmatch vote started. Use the queue menu or /vote map <id|random>.")
                .m_130940_(ChatFormatting.GOLD));
        Component msg = Component.m_237113_("DM vote: " + DMConfigManager.getVoteDurationSeconds() + "s • 0/" + eligibleVoterCount(server) + " voted")
            .m_130940_(ChatFormatting.AQUA);
        for (ServerPlayer queued : resolveEligibleVoters(server)) {
            queued.m_5661_(msg, true);
        }
        ModNetwork.broadcastDMQueueState(server);
    }

    /**
     * Fires once per session, when two or more are queued and votes reach the queued count.
     * Math.min never lengthens the timer: with 60 ticks left it stays 60.
     */
    private static void triggerFinalCountdownIfAllVoted(MinecraftServer server) {
        int eligible = eligibleVoterCount(server);
        if (eligible < 2 || votedCount() < eligible || finalCountdown) {
            return;
        }
        finalCountdown = true;
        remainingTicks = Math.min(remainingTicks, 5 * 20);
        lastAnnouncedSeconds = Integer.MIN_VALUE;
        lastActionbarSeconds = Integer.MIN_VALUE;
        lastTitleSeconds = Integer.MIN_VALUE;
        server.m_213846_(
            Component.m_237113_("All queued players voted. Deathmatch starts in 5s.")
                .m_130940_(ChatFormatting.GOLD));
        ModNetwork.broadcastDMQueueState(server);
    }

    /**
     * On a null pick the session ends without starting a match. Ending before broadcasting lets
     * clients see the vote inactive before the runtime starts.
     */
    private static void resolveAndStart(MinecraftServer server, String reason) {
        String picked = resolveWinner();
        if (picked == null) {
            server.m_213846_(
                Component.m_237113_("Deathmatch vote ended but no valid map could be selected.")
                    .m_130940_(ChatFormatting.RED));
            endSessionSilently();
            return;
        }
        server.m_213846_(
            Component.m_237113_(reason + " Selected map: " + picked).m_130940_(ChatFormatting.GOLD));
        endSessionSilently();
        ModNetwork.broadcastDMQueueState(server);
        DMRuntimeManager.start(server, picked);
    }

    /**
     * Rejects blank ids, "random" in any letter case and unknown maps; works whether or not a
     * session is active and ends any running one.
     */
    public static void forcePickAndStart(MinecraftServer server, String mapId, String reason) {
        if (server == null || mapId == null || mapId.isBlank() || RANDOM_VOTE.equalsIgnoreCase(mapId)
            || !DeathmatchMapManager.mapExists(mapId)) {
            return;
        }
        server.m_213846_(
            Component.m_237113_((reason == null || reason.isBlank() ? "Admin picked map." : reason)
                + " Selected map: " + mapId).m_130940_(ChatFormatting.GOLD));
        endSessionSilently();
        ModNetwork.broadcastDMQueueState(server);
        DMRuntimeManager.start(server, mapId);
    }

    /**
     * Drops entries whose UUID no longer resolves to a player or whose player is no longer queued.
     */
    private static void pruneVotes(MinecraftServer server) {
        if (server == null) {
            return;
        }
        votes.keySet().removeIf(id -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            return player == null || !DMQueueManager.isQueued(player);
        });
    }

    private static int votedCount() {
        return votes.size();
    }

    private static int eligibleVoterCount(MinecraftServer server) {
        return resolveEligibleVoters(server).size();
    }

    /**
     * A null server gives an empty list, so eligible counts become 0.
     */
    private static List<ServerPlayer> resolveEligibleVoters(MinecraftServer server) {
        return server == null ? List.of() : DMQueueManager.queuedPlayers(server);
    }

    private static String randomMapOrNull() {
        List<String> maps = DeathmatchMapManager.mapIds();
        if (maps.isEmpty()) {
            return null;
        }
        return maps.get(RANDOM.nextInt(maps.size()));
    }

    /**
     * Called after a player leaves: below two queued players the session is cancelled, and if the
     * remaining queued players no longer all have votes the final countdown is dropped, leaving
     * the shortened timer as it is.
     */
    private static void reevaluateAfterQueueChange(MinecraftServer server) {
        int eligible = eligibleVoterCount(server);
        if (eligible < 2) {
            cancelForLowPlayers(server);
            return;
        }
        if (active && finalCountdown && votedCount() < eligible) {
            finalCountdown = false;
            lastAnnouncedSeconds = Integer.MIN_VALUE;
            lastActionbarSeconds = Integer.MIN_VALUE;
            lastTitleSeconds = Integer.MIN_VALUE;
        }
    }

    /**
     * No effect when no session is active, so repeated low-player checks produce a single message.
     */
    private static void cancelForLowPlayers(MinecraftServer server) {
        if (!active) {
            return;
        }
        server.m_213846_(
            Component.m_237113_("Deathmatch vote cancelled: need at least 2 queued players.")
                .m_130940_(ChatFormatting.RED));
        endSessionSilently();
        ModNetwork.broadcastDMQueueState(server);
    }

    /**
     * Uses vanilla title and playsound commands addressed by player name. Title times are fade-in,
     * stay and fade-out in ticks. Pitch rises as the count falls: 5 gives 1.00, 1 gives 1.20;
     * Locale.ROOT keeps a dot decimal separator so the command parses.
     */
    private static void sendCountdownCue(MinecraftServer server, ServerPlayer player, int seconds) {
        if (server == null || player == null) {
            return;
        }
        String name = player.m_6302_();
        run(server, "title " + name + " times 0 16 4");
        run(server, "title " + name + " title {\"text\":\"" + seconds + "\",\"color\":\"gold\",\"bold\":true}");
        run(server, "playsound minecraft:block.note_block.hat master " + name + " ~ ~ ~ 0.12 " + String.format(Locale.ROOT, "%.2f", 1.0F + (5 - seconds) * 0.05F));
    }

    /**
     * Same command pattern as the countdown cue, with a fixed green GO title and pickup sound.
     */
    private static void sendGoCue(MinecraftServer server, ServerPlayer player) {
        if (server == null || player == null) {
            return;
        }
        String name = player.m_6302_();
        run(server, "title " + name + " times 0 14 6");
        run(server, "title " + name + " title {\"text\":\"GO\",\"color\":\"green\",\"bold\":true}");
        run(server, "playsound minecraft:entity.experience_orb.pickup master " + name + " ~ ~ ~ 0.16 1.10");
    }

    // Runs a command as the server at permission level 4 with its output suppressed.
    private static int run(MinecraftServer server, String command) {
        return server.m_129892_().m_230957_(server.m_129893_().m_81325_(4).m_81324_(), command);
    }
}
