/*
 * Runs the server side of a Battle Royale round, from the moment queued players are turned into
 * participants until everyone is sent back to the hub. All round state lives in static fields, and
 * the host mod's event handlers drive it: beginRound fills it, onServerTick advances the PVP
 * countdown, pending respawns and the celebration timer, and the death, damage, respawn and login
 * hooks move players between the alive, respawning and eliminated sets. When one side is left, or
 * an operator forces an end, endMatch switches to a ten-second celebration and records stats.
 * cleanupRound then resets everything. Most changes finish by redrawing the scoreboard sidebar and
 * broadcasting lobby state.
 */
package com.mivedex.brcontrol.brruntime;

import com.mivedex.brcontrol.brconfig.BRFlowManager;
import com.mivedex.brcontrol.brconfig.BRLobbyManager;
import com.mivedex.brcontrol.brconfig.BRPlaneManager;
import com.mivedex.brcontrol.brconfig.BRRoundConfigManager;
import com.mivedex.brcontrol.brconfig.BRStartPrepManager;
import com.mivedex.brcontrol.net.ModNetwork;
import com.mivedex.brcontrol.stats.MatchLeaderboardManager;
import com.mivedex.brcontrol.util.MatchMode;
import com.mivedex.brcontrol.util.PlayerStateUtil;
import com.mivedex.brcontrol.util.ServerRuntime;
import com.mivedex.brcontrol.util.SuperbWarfareBridge;
import com.mivedex.brcontrol.zone.ZoneManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public final class BRRuntimeManager {

    /**
     * Entity tags mirror the in-memory sets on the player, so state can still be recognised after
     * a relog: isParticipant and isSpectator accept either the set entry or the tag, and
     * onPlayerLoggedIn uses the tags to spot leftovers from an earlier round.
     */
    public static final String TAG_PARTICIPANT = "br_participant";
    public static final String TAG_ALIVE = "br_alive";
    public static final String TAG_ELIMINATED = "br_eliminated";
    public static final String TAG_SPECTATOR = "br_spectator";
    public static final String TAG_RESPAWNING = "br_respawning";
    /**
     * The celebration lasts this many seconds, converted to ticks at 20 per second in endMatch, so
     * 10 gives 200 ticks.
     */
    private static final int CELEBRATION_SECONDS = 10;
    /**
     * Each participant may respawn at most this many times per round; respawnsUsed is compared
     * against it both at death and at respawn.
     */
    private static final int MAX_RESPAWNS_PER_PLAYER = 1;
    private static final int RESPAWN_DELAY_SECONDS = 20;
    private static final String SIDEBAR_OBJECTIVE = "BRStatus";
    private static final String SIDEBAR_TEAM_PREFIX = "br_status_";
    /**
     * Each string is a single formatting code with no visible text, so it works as a distinct,
     * blank-looking scoreboard entry; the visible line text comes from the prefix of the team each
     * entry joins. The array length (7) caps the number of sidebar rows.
     */
    private static final String[] SIDEBAR_ENTRIES = new String[]{
            ChatFormatting.BLACK.toString(),
            ChatFormatting.DARK_BLUE.toString(),
            ChatFormatting.DARK_GREEN.toString(),
            ChatFormatting.DARK_AQUA.toString(),
            ChatFormatting.DARK_RED.toString(),
            ChatFormatting.DARK_PURPLE.toString(),
            ChatFormatting.GOLD.toString()
    };

    /**
     * Insertion-ordered, so iteration follows the queue order from beginRound; the winner check,
     * forced-winner tally and spectator target choice all walk this order. Entries stay here after
     * death and after logout, and leave only through onParticipantRemoved or round cleanup.
     */
    private static final Set<UUID> participants = new LinkedHashSet<>();
    /**
     * Players currently in play; a player waiting out a respawn countdown is absent here but
     * present in pendingRespawns, and checkForWinner counts both.
     */
    private static final Set<UUID> aliveParticipants = new LinkedHashSet<>();
    /**
     * Last recorded death position per player, used to put eliminated players back where they fell
     * and as the anchor for redeploys.
     */
    private static final Map<UUID, DeathSnapshot> deathSnapshots = new HashMap<>();
    /**
     * Kept even after a participant is removed, so removed players still appear in the podium and
     * leaderboard.
     */
    private static final Map<UUID, PlayerStats> stats = new LinkedHashMap<>();
    /**
     * Maps each participant to a side id from the lobby's match setup; team ids start with
     * "team:", and players without an entry are treated as the side "solo:<uuid>" by the winner
     * logic.
     */
    private static final Map<UUID, String> participantSideIds = new LinkedHashMap<>();
    private static final Map<String, String> sideDisplayNames = new LinkedHashMap<>();
    /**
     * Filled only in endMatch with members of the winning side; these players get fireworks during
     * the celebration.
     */
    private static final Set<UUID> celebrationPlayers = new LinkedHashSet<>();
    private static final Set<UUID> spectators = new LinkedHashSet<>();
    /**
     * Players between death and redeploy; while present, their damage in both directions is
     * cancelled by shouldCancelCombatDamage.
     */
    private static final Map<UUID, RespawnState> pendingRespawns = new HashMap<>();

    /**
     * Together with celebration this forms three phases: idle (both false), live round (active),
     * and post-match celebration (celebration); endMatch flips active off and celebration on in
     * one step.
     */
    private static boolean active;
    private static boolean celebration;
    private static boolean respawnEnabled;
    private static boolean combatEnabled;
    /**
     * Holds the server's value of the game rule that beginRound forces on, so restoreGameRules can
     * put it back after the round.
     */
    private static boolean oldImmediateRespawn;
    private static long celebrationEndTick;
    private static long nextCelebrationFireworkTick;
    /**
     * Long.MAX_VALUE means no PVP unlock is scheduled; onPlaneDoorOpened sets a real tick and
     * onServerTick resets it to the sentinel once combat is enabled.
     */
    private static long combatEnableTick;
    /**
     * Game time when the round began, the base for playtimeSeconds; 0 after cleanup makes playtime
     * report 0.
     */
    private static long matchStartTick;
    /**
     * Integer.MIN_VALUE can never equal a real countdown, so the first tick after scheduling
     * always announces.
     */
    private static int lastCombatAnnouncedSeconds = Integer.MIN_VALUE;
    /**
     * Counts final eliminations in order; markFinalPlacement turns it into placements counted down
     * from the participant total.
     */
    private static int eliminationOrder;
    private static String winnerName = "Nobody";

    private BRRuntimeManager() {
    }

    /**
     * True through both the live round and the celebration, i.e. until cleanupRound has run.
     */
    public static boolean isRunning() {
        return active || celebration;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isCelebrating() {
        return celebration;
    }

    public static boolean isRespawnEnabled() {
        return respawnEnabled;
    }

    public static boolean isCombatEnabled() {
        return combatEnabled;
    }

    public static String winnerName() {
        return winnerName;
    }

    public static int participantCount() {
        return participants.size();
    }

    public static int aliveCount() {
        return aliveParticipants.size();
    }

    public static int spectatorCount() {
        return spectators.size();
    }

    /**
     * Builds a label from side sizes: sides with one member are ignored, and if every side has the
     * same size above 1 the label is exact. Example: sizes {a:2, b:2, c:1} give teamSizes [2, 2],
     * but 2 != 3 sides, so "Teams up to 2"; {a:3, b:3} gives "Teams of 3".
     */
    public static String teamModeSummary() {
        if (participantSideIds.isEmpty()) {
            return "Solo";
        }
        Map<String, Integer> sideSizes = new LinkedHashMap<>();
        for (String sideId : participantSideIds.values()) {
            if (sideId == null || sideId.isBlank()) {
                continue;
            }
            sideSizes.merge(sideId, 1, Integer::sum);
        }
        // Sorted ascending so the last element is the largest team size.
        List<Integer> teamSizes = sideSizes.values().stream().filter(size -> size > 1).sorted().toList();
        if (teamSizes.isEmpty()) {
            return "Solo";
        }
        int max = teamSizes.get(teamSizes.size() - 1);
        boolean uniform = teamSizes.size() == sideSizes.size() && teamSizes.stream().allMatch(size -> size == max);
        return uniform ? "Teams of " + max : "Teams up to " + max;
    }

    /**
     * Resolves participant ids to player objects, skipping ids with no player on the server, so
     * offline participants are silently left out of every loop that uses this list.
     */
    public static List<ServerPlayer> participantPlayers(MinecraftServer server) {
        if (server == null) {
            return List.of();
        }
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : participants) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                out.add(player);
            }
        }
        return out;
    }

    public static boolean isSpectator(ServerPlayer player) {
        // Checks the tag as well as the set so a spectator is still recognised after the set was
        // cleared, e.g. after a relog.
        return player != null && (spectators.contains(player.m_20148_()) || player.m_19880_().contains(TAG_SPECTATOR));
    }

    /**
     * Command handler: returns 1 on success and 0 when no round is running or the player already
     * takes part; participants cannot switch to spectating.
     */
    public static int joinSpectator(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return 0;
        }
        if (!active && !celebration) {
            player.m_5661_(Component.m_237113_("No Battle Royale match is running.").m_130940_(ChatFormatting.YELLOW), false);
            return 0;
        }
        if (isParticipant(player)) {
            player.m_5661_(Component.m_237113_("You are already in the Battle Royale match.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }
        spectators.add(player.m_20148_());
        applySpectatorState(player, true);
        refreshSidebar(player.m_20194_());
        ModNetwork.broadcastBRLobbyState(player.m_20194_());
        return 1;
    }

    /**
     * The spectator tag is removed whether or not the player was spectating, so a stale tag is
     * always cleared; only a real spectator is sent to the hub.
     */
    public static int leaveSpectator(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return 0;
        }
        boolean wasSpectator = spectators.remove(player.m_20148_()) || player.m_19880_().contains(TAG_SPECTATOR);
        player.m_20137_(TAG_SPECTATOR);
        if (!wasSpectator) {
            player.m_5661_(Component.m_237113_("You are not spectating Battle Royale.").m_130940_(ChatFormatting.YELLOW), false);
            return 0;
        }
        PlayerStateUtil.sendPlayerToHub(player, false);
        refreshSidebar(player.m_20194_());
        ModNetwork.broadcastBRLobbyState(player.m_20194_());
        return 1;
    }

    /**
     * Starts a round from the lobby queue: it resets every static field and collection, saves and
     * overrides the immediate-respawn rule, copies side assignments from the lobby, and tags each
     * queued player as alive. PVP stays off until onPlaneDoorOpened schedules it.
     */
    public static void beginRound(MinecraftServer server) {
        if (server == null) return;
        BRRoundConfigManager.ensureLoaded();
        BRRoundConfigManager.Snapshot snapshot = BRRoundConfigManager.snapshot();
        // Copied before any reset so the round works from a fixed list even if the lobby's queue
        // changes during setup.
        List<ServerPlayer> queuedPlayers = new ArrayList<>(BRLobbyManager.queuedPlayers(server));
        active = true;
        celebration = false;
        respawnEnabled = snapshot.respawnEnabled();
        combatEnabled = false;
        celebrationEndTick = 0L;
        nextCelebrationFireworkTick = 0L;
        // PVP has no unlock time yet; the countdown starts only when the plane door opens.
        combatEnableTick = Long.MAX_VALUE;
        matchStartTick = server.m_129783_().m_46467_();
        lastCombatAnnouncedSeconds = Integer.MIN_VALUE;
        eliminationOrder = 0;
        winnerName = "Nobody";
        participants.clear();
        aliveParticipants.clear();
        deathSnapshots.clear();
        stats.clear();
        participantSideIds.clear();
        sideDisplayNames.clear();
        celebrationPlayers.clear();
        spectators.clear();
        pendingRespawns.clear();
        BRPlaneManager.reset();
        // The previous rule value is stored before it is forced to true, and cleanupRound restores
        // it.
        oldImmediateRespawn = server.m_129900_().m_46207_(GameRules.f_46156_);
        server.m_129900_().m_46170_(GameRules.f_46156_).m_46246_(true, server);

        // Side assignments must be loaded before the loop below so later side lookups for these
        // players succeed.
        BRLobbyManager.MatchSetup matchSetup = BRLobbyManager.createMatchSetup(server, queuedPlayers);
        participantSideIds.putAll(matchSetup.sideIds());
        sideDisplayNames.putAll(matchSetup.sideDisplayNames());

        for (ServerPlayer player : queuedPlayers) {
            participants.add(player.m_20148_());
            aliveParticipants.add(player.m_20148_());
            stats.put(player.m_20148_(), new PlayerStats(player.m_7755_().getString()));
            player.m_20049_(TAG_PARTICIPANT);
            player.m_20049_(TAG_ALIVE);
            player.m_20137_(TAG_ELIMINATED);
        }

        refreshSidebar(server);
        ModNetwork.broadcastBRLobbyState(server);
    }

    /**
     * Called every server tick. Order matters: periodic sidebar refresh, respawn timers, the PVP
     * countdown, then celebration fireworks and the celebration end, which returns early when no
     * celebration is running.
     */
    public static void onServerTick(MinecraftServer server) {
        if (server == null) return;
        long now = server.m_129783_().m_46467_();

        // Refreshes once per second (every 20 ticks) rather than every tick to limit scoreboard
        // and network traffic.
        if ((active || celebration) && (now % 20L) == 0L) {
            refreshSidebar(server);
            ModNetwork.broadcastBRLobbyState(server);
        }

        if (active && !pendingRespawns.isEmpty()) {
            tickPendingRespawns(server, now);
        }

        if (active && !combatEnabled && combatEnableTick != Long.MAX_VALUE) {
            int seconds = combatSecondsUntilEnabled(server);
            // Sends the action bar only when the whole-second value changes, e.g. once at 5s, 4s,
            // and so on, not on every tick.
            if (seconds != lastCombatAnnouncedSeconds) {
                lastCombatAnnouncedSeconds = seconds;
                Component actionbar = seconds > 0
                        ? Component.m_237113_("PVP unlocks in " + seconds + "s").m_130940_(ChatFormatting.RED)
                        : Component.m_237113_("PVP enabled").m_130940_(ChatFormatting.GREEN);
                for (ServerPlayer player : participantPlayers(server)) {
                    player.m_5661_(actionbar, true);
                }
            }
            // Reads the game time again rather than using now; both come from the same call within
            // one tick.
            if (server.m_129783_().m_46467_() >= combatEnableTick) {
                combatEnabled = true;
                combatEnableTick = Long.MAX_VALUE;
                server.m_213846_(Component.m_237113_("Battle Royale PVP is now enabled.").m_130940_(ChatFormatting.GOLD));
                for (ServerPlayer player : participantPlayers(server)) {
                    player.m_5661_(Component.m_237113_("PVP enabled").m_130940_(ChatFormatting.GREEN), true);
                }
                ModNetwork.broadcastBRLobbyState(server);
            }
        }

        if (!celebration) return;
        if (now >= nextCelebrationFireworkTick) {
            // Fireworks fire at most once per second for each winning player still present and
            // alive.
            nextCelebrationFireworkTick = now + 20L;
            // Iterates a copy because finishCelebration, reached later in this tick, clears
            // celebrationPlayers.
            for (UUID id : new ArrayList<>(celebrationPlayers)) {
                ServerPlayer player = server.m_6846_().m_11259_(id);
                if (player == null || !player.m_6084_()) continue;
                spawnCelebrationFirework(player);
            }
        }
        if (now >= celebrationEndTick) {
            finishCelebration(server);
        }
    }

    /**
     * Records a participant death: stores the position, moves the player out of the alive set,
     * updates stats, credits the killer, and settles placement when no respawn is left. Respawn
     * itself is handled later in onPlayerRespawn.
     */
    public static void onPlayerDeath(ServerPlayer victim, DamageSource source) {
        if (victim == null || (!active && !celebration) || !isParticipant(victim)) {
            return;
        }

        UUID victimId = victim.m_20148_();
        DeathSnapshot snapshot = DeathSnapshot.capture(victim);
        deathSnapshots.put(victimId, snapshot);
        aliveParticipants.remove(victim.m_20148_());
        victim.m_20137_(TAG_ALIVE);
        victim.m_20049_(TAG_ELIMINATED);

        PlayerStats victimStats = stats.computeIfAbsent(victimId, ignored -> new PlayerStats(victim.m_7755_().getString()));
        victimStats.deaths++;
        victimStats.currentStreak = 0;

        // Decided before respawnsUsed changes; the counter is only incremented in
        // startRespawnCountdown. With MAX_RESPAWNS_PER_PLAYER = 1, the first death gives
        // canRespawn true and the second false.
        boolean canRespawn = active && respawnEnabled && victimStats.respawnsUsed < MAX_RESPAWNS_PER_PLAYER;
        if (!canRespawn) {
            pendingRespawns.remove(victimId);
            victim.m_20137_(TAG_RESPAWNING);
            // Placement is only fixed when the player is out for good, so a death that leads to a
            // respawn does not consume an elimination slot.
            markFinalPlacement(victimId, victimStats, victim.m_20194_() == null ? 0L : victim.m_20194_().m_129783_().m_46467_());
        }

        // Only a player as the causing entity counts as a killer; environment damage and
        // non-player mobs credit nobody.
        ServerPlayer killer = source == null || !(source.m_7639_() instanceof ServerPlayer serverPlayer) ? null : serverPlayer;
        // Self-kills, non-participants and same-side kills earn no kill credit; sameSide also
        // treats two players without side ids as the same side.
        if (killer != null && killer != victim && isParticipant(killer) && !sameSide(killer.m_20148_(), victim.m_20148_())) {
            PlayerStats killerStats = stats.computeIfAbsent(killer.m_20148_(), ignored -> new PlayerStats(killer.m_7755_().getString()));
            killerStats.kills++;
            killerStats.recordKill(MatchLeaderboardManager.weaponMeta(killer, victim, source));
        }

        // The winner check runs only on a final elimination; a player who will respawn still keeps
        // their side alive.
        if (active && !canRespawn) {
            checkForWinner(victim.m_20194_());
        }
        if (victim.m_20194_() != null) refreshSidebar(victim.m_20194_());
        if (victim.m_20194_() != null) ModNetwork.broadcastBRLobbyState(victim.m_20194_());
    }

    /**
     * Tracks hits for stats only; it never changes damage. The filters match the kill crediting in
     * onPlayerDeath.
     */
    public static void onPlayerDamage(ServerPlayer victim, DamageSource source, float amount) {
        if (victim == null || source == null || !active || !isParticipant(victim)) return;
        ServerPlayer attacker = source.m_7639_() instanceof ServerPlayer sp ? sp : null;
        if (attacker == null || attacker == victim || !isParticipant(attacker) || sameSide(attacker.m_20148_(), victim.m_20148_())) {
            return;
        }
        PlayerStats attackerStats = stats.computeIfAbsent(attacker.m_20148_(), ignored -> new PlayerStats(attacker.m_7755_().getString()));
        attackerStats.recordHit(MatchLeaderboardManager.weaponMeta(attacker, victim, source));
    }

    /**
     * Two paths: a player with a respawn left starts the countdown and is sent to the waiting
     * room, while anyone else becomes a spectator at their death spot. The celebration blocks
     * respawning even if respawns remain.
     */
    public static void onPlayerRespawn(ServerPlayer player) {
        if (player == null || (!active && !celebration) || !isParticipant(player)) return;
        PlayerStats playerStats = stats.computeIfAbsent(player.m_20148_(), ignored -> new PlayerStats(player.m_7755_().getString()));
        if (respawnEnabled && !celebration && playerStats.respawnsUsed < MAX_RESPAWNS_PER_PLAYER) {
            // getOrDefault evaluates its default first, so the current position is always captured
            // and is used only when no death snapshot exists.
            DeathSnapshot snapshot = deathSnapshots.getOrDefault(player.m_20148_(), DeathSnapshot.capture(player));
            startRespawnCountdown(player, snapshot, playerStats);
            if (player.m_20194_() != null) {
                refreshSidebar(player.m_20194_());
            }
            if (player.m_20194_() != null) {
                ModNetwork.broadcastBRLobbyState(player.m_20194_());
            }
            return;
        }

        DeathSnapshot snapshot = deathSnapshots.get(player.m_20148_());
        // Eliminated players switch to spectator mode and are placed back at the recorded death
        // point if there is one.
        player.f_8941_.m_143473_(GameType.SPECTATOR);
        if (snapshot != null) {
            snapshot.teleport(player);
        }
        aliveParticipants.remove(player.m_20148_());
        player.m_20137_(TAG_ALIVE);
        player.m_20049_(TAG_ELIMINATED);
        player.m_20137_(TAG_RESPAWNING);
        pendingRespawns.remove(player.m_20148_());
        if (player.m_20194_() != null) refreshSidebar(player.m_20194_());
        if (player.m_20194_() != null) ModNetwork.broadcastBRLobbyState(player.m_20194_());
    }

    /**
     * Fully removes a participant from the round, unlike a logout; their stats entry remains so
     * they still show up in results. Losing a player can leave a single side, hence the winner
     * check while the round is live.
     */
    public static void onParticipantRemoved(MinecraftServer server, UUID playerId) {
        if (playerId == null) return;
        participants.remove(playerId);
        aliveParticipants.remove(playerId);
        deathSnapshots.remove(playerId);
        pendingRespawns.remove(playerId);
        celebrationPlayers.remove(playerId);
        participantSideIds.remove(playerId);
        BRPlaneManager.onParticipantRemoved(playerId);
        if (active) checkForWinner(server);
        refreshSidebar(server);
        ModNetwork.broadcastBRLobbyState(server);
    }

    /**
     * Reconciles a joining player with the round. Non-participants are either restored as
     * spectators (if they had been spectating a running round) or stripped of all round tags, and
     * are sent to the hub if old tags show they came from a round that has since ended.
     * Participants get tags and game mode matching their current set.
     */
    public static void onPlayerLoggedIn(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID playerId = player.m_20148_();
        boolean hadSpectatorTag = player.m_19880_().contains(TAG_SPECTATOR);
        boolean hadStaleTags = player.m_19880_().contains(TAG_PARTICIPANT)
                || player.m_19880_().contains(TAG_ALIVE)
                || player.m_19880_().contains(TAG_ELIMINATED)
                || player.m_19880_().contains(TAG_RESPAWNING)
                || hadSpectatorTag;
        if (!participants.contains(playerId)) {
            if ((spectators.contains(playerId) || hadSpectatorTag) && (active || celebration)) {
                spectators.add(playerId);
                applySpectatorState(player, false);
                refreshSidebar(player.m_20194_());
                ModNetwork.broadcastBRLobbyState(player.m_20194_());
                return;
            }
            player.m_20137_(TAG_PARTICIPANT);
            player.m_20137_(TAG_ALIVE);
            player.m_20137_(TAG_ELIMINATED);
            player.m_20137_(TAG_SPECTATOR);
            player.m_20137_(TAG_RESPAWNING);
            if (hadStaleTags && !active && !celebration) {
                PlayerStateUtil.sendPlayerToHub(player);
            }
            return;
        }

        player.m_20049_(TAG_PARTICIPANT);
        player.m_20137_(TAG_SPECTATOR);
        // A respawn still counting down puts the player back in the waiting room;
        // tickPendingRespawns will redeploy them when the timer ends.
        if (pendingRespawns.containsKey(playerId) && active) {
            player.m_20137_(TAG_ALIVE);
            player.m_20049_(TAG_ELIMINATED);
            player.m_20049_(TAG_RESPAWNING);
            BRFlowManager.sendToRespawnWaitingRoom(player);
        } else if (aliveParticipants.contains(playerId)) {
            player.m_20049_(TAG_ALIVE);
            player.m_20137_(TAG_ELIMINATED);
            player.m_20137_(TAG_RESPAWNING);
            if (active) {
                PlayerStateUtil.ensureSurvival(player);
            }
        } else {
            player.m_20137_(TAG_ALIVE);
            player.m_20049_(TAG_ELIMINATED);
            player.m_20137_(TAG_RESPAWNING);
            if (active || celebration) {
                player.f_8941_.m_143473_(GameType.SPECTATOR);
            }
        }
        refreshSidebar(player.m_20194_());
        ModNetwork.broadcastBRLobbyState(player.m_20194_());
    }

    /**
     * A disconnect does not eliminate the player: they stay in participants and aliveParticipants
     * so the round can continue, and only their plane seat is freed. cleanupOfflineParticipants is
     * the way to remove them for good.
     */
    public static void onPlayerLoggedOut(MinecraftServer server, UUID playerId, String name) {
        if (playerId == null) return;
        if (!participants.contains(playerId)) return;
        BRPlaneManager.onParticipantRemoved(playerId);
        if (server != null && (active || celebration) && name != null && !name.isBlank()) {
            server.m_213846_(Component.m_237113_(name + " disconnected from Battle Royale and stays in the match.").m_130940_(ChatFormatting.YELLOW));
        }
        refreshSidebar(server);
        ModNetwork.broadcastBRLobbyState(server);
    }

    /**
     * Operator command that settles every participant who is not online. Those waiting to respawn
     * get a final placement, those still alive also get a death added, and eliminated ones are
     * skipped because they are in neither set. Returns 1 if at least one player was cleaned.
     */
    public static int cleanupOfflineParticipants(CommandSourceStack source) {
        if (source == null || source.m_81377_() == null) {
            return 0;
        }
        MinecraftServer server = source.m_81377_();
        if (!active && !celebration) {
            source.m_288197_(() -> Component.m_237113_("No Battle Royale round is running."), false);
            return 0;
        }

        int cleaned = 0;
        long now = server.m_129783_().m_46467_();
        for (UUID id : new ArrayList<>(participants)) {
            if (server.m_6846_().m_11259_(id) != null) {
                continue;
            }

            RespawnState pending = pendingRespawns.remove(id);
            if (pending != null) {
                PlayerStats playerStats = stats.computeIfAbsent(id, ignored -> new PlayerStats("Disconnected Player"));
                markFinalPlacement(id, playerStats, now);
                cleaned++;
                continue;
            }

            // remove returns false for players who are already out, so they are neither counted
            // twice nor given a second death.
            if (!aliveParticipants.remove(id)) {
                continue;
            }
            PlayerStats playerStats = stats.computeIfAbsent(id, ignored -> new PlayerStats("Disconnected Player"));
            playerStats.deaths++;
            playerStats.currentStreak = 0;
            markFinalPlacement(id, playerStats, now);
            BRPlaneManager.onParticipantRemoved(id);
            cleaned++;
        }

        // Removing survivors can leave one side standing, so the winner is checked only when
        // something changed.
        if (cleaned > 0 && active) {
            checkForWinner(server);
        }
        refreshSidebar(server);
        ModNetwork.broadcastBRLobbyState(server);

        // Copied into an effectively final local so the lambda below can use it.
        int result = cleaned;
        source.m_288197_(() -> Component.m_237113_("Cleaned " + result + " offline Battle Royale player" + (result == 1 ? "." : "s.")), true);
        return result > 0 ? 1 : 0;
    }

    /**
     * Makes participants immune to all damage during the celebration.
     */
    public static boolean shouldCancelCelebrationDamage(ServerPlayer victim) {
        return celebration && victim != null && isParticipant(victim);
    }

    /**
     * Decides whether to cancel damage, in priority order: anyone waiting to respawn can neither
     * take nor deal damage; participants on the plane cannot be hurt; before PVP unlocks, damage
     * to a participant is cancelled only when it comes from a participant or a plane passenger.
     * Environment damage (no player attacker) always passes once the plane checks are done.
     */
    public static boolean shouldCancelCombatDamage(ServerPlayer victim, DamageSource source) {
        if (victim == null || source == null) {
            return false;
        }
        ServerPlayer attacker = source.m_7639_() instanceof ServerPlayer sp ? sp : null;
        // Checked before the participant test, so this protection applies even if the victim is no
        // longer counted as a participant.
        if (pendingRespawns.containsKey(victim.m_20148_())) {
            return true;
        }
        if (attacker != null && pendingRespawns.containsKey(attacker.m_20148_())) {
            return true;
        }
        if (!isParticipant(victim)) {
            return false;
        }
        if (BRPlaneManager.isOnboard(victim)) {
            return true;
        }
        if (!active || combatEnabled) {
            return false;
        }
        if (attacker == null) {
            return false;
        }
        return isParticipant(attacker) || BRPlaneManager.isOnboard(attacker);
    }

    /**
     * Schedules PVP to unlock 100 ticks (5 seconds at 20 ticks per second) after the door opens
     * and resets the announcement sentinel so the countdown is shown from the start.
     */
    public static void onPlaneDoorOpened(MinecraftServer server) {
        if (server == null || !active) {
            return;
        }
        combatEnabled = false;
        combatEnableTick = server.m_129783_().m_46467_() + 100L;
        lastCombatAnnouncedSeconds = Integer.MIN_VALUE;
        server.m_213846_(Component.m_237113_("Battle Royale PVP unlocks 5 seconds after the plane door opens.").m_130940_(ChatFormatting.YELLOW));
        SuperbWarfareBridge.forceBattleRoyaleDestruction(server);
        refreshSidebar(server);
        ModNetwork.broadcastBRLobbyState(server);
    }

    /**
     * Rounds up to whole seconds: 100 ticks left give (100+19)/20 = 5, 21 ticks give 2, and 1 tick
     * gives 1. Returns 0 once enabled, when nothing is scheduled, or when the unlock time has
     * passed.
     */
    public static int combatSecondsUntilEnabled(MinecraftServer server) {
        if (server == null || combatEnabled || combatEnableTick == Long.MAX_VALUE) {
            return 0;
        }
        return (int) Math.max(0L, (combatEnableTick - server.m_129783_().m_46467_() + 19L) / 20L);
    }

    /**
     * Command handler with two stages: a live round goes to the celebration with a winner chosen
     * by resolveForcedWinner, while a running celebration is cut short by an immediate cleanup.
     */
    public static int forceEndNow(CommandSourceStack source) {
        if (source == null || source.m_81377_() == null) {
            return 0;
        }
        MinecraftServer server = source.m_81377_();
        if (active) {
            // An end during the countdown or the flight stops both, as cleanupRound does.
            BRFlowManager.cancelCountdown();
            BRPlaneManager.reset();
            endMatch(server, resolveForcedWinner(server));
            source.m_288197_(() -> Component.m_237113_("Battle Royale forced into celebration cleanup.").m_130940_(ChatFormatting.GOLD), true);
            return 1;
        }
        if (celebration) {
            cleanupRound(server, true);
            source.m_288197_(() -> Component.m_237113_("Battle Royale celebration ended early.").m_130940_(ChatFormatting.YELLOW), true);
            return 1;
        }
        source.m_81352_(Component.m_237113_("Battle Royale is not running."));
        return 0;
    }

    /**
     * Counts alive participants by walking participants, so ids that are alive but no longer
     * participants are not counted. The server argument is only used for the null check.
     */
    public static int alivePlayerCount(MinecraftServer server) {
        if (server == null) {
            return 0;
        }
        int alive = 0;
        for (UUID id : participants) {
            if (aliveParticipants.contains(id)) {
                alive++;
            }
        }
        return alive;
    }

    /**
     * Sizes of living teams in descending order, counting only side ids that start with "team:".
     * Example: alive members team:a ×3 and team:b ×1 give [3, 1]; solo players add nothing.
     */
    public static List<Integer> survivingTeamSizes(MinecraftServer server) {
        if (server == null) {
            return List.of();
        }
        Map<String, Integer> aliveByTeam = new LinkedHashMap<>();
        for (UUID id : participants) {
            if (!aliveParticipants.contains(id)) {
                continue;
            }
            String sideId = participantSideIds.getOrDefault(id, "");
            if (!sideId.startsWith("team:")) {
                continue;
            }
            aliveByTeam.merge(sideId, 1, Integer::sum);
        }
        return aliveByTeam.values().stream().sorted(Comparator.reverseOrder()).toList();
    }

    /**
     * Walks pending respawns with an explicit iterator so entries can be removed safely. Finished
     * timers either redeploy the online player or give an offline player a final placement.
     * Unfinished timers only update the countdown display.
     */
    private static void tickPendingRespawns(MinecraftServer server, long now) {
        boolean changed = false;
        Iterator<Map.Entry<UUID, RespawnState>> iterator = pendingRespawns.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, RespawnState> entry = iterator.next();
            UUID playerId = entry.getKey();
            RespawnState state = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (now >= state.dueTick) {
                iterator.remove();
                changed = true;
                if (player == null) {
                    PlayerStats playerStats = stats.computeIfAbsent(playerId, ignored -> new PlayerStats("Disconnected Player"));
                    markFinalPlacement(playerId, playerStats, now);
                    continue;
                }
                completeRespawn(player, state);
                continue;
            }
            if (player != null) {
                announceRespawnCountdown(player, state, now);
            }
        }
        // The winner check, sidebar and broadcast run once after the loop, and only if some timer
        // ended.
        if (changed) {
            checkForWinner(server);
            refreshSidebar(server);
            ModNetwork.broadcastBRLobbyState(server);
        }
    }

    /**
     * Uses up a respawn and starts a 20-second (400-tick) countdown. The player leaves the alive
     * set and the plane, and the state kept in pendingRespawns tells tickPendingRespawns when to
     * redeploy.
     */
    private static void startRespawnCountdown(ServerPlayer player, DeathSnapshot snapshot, PlayerStats playerStats) {
        if (player == null || player.m_20194_() == null || snapshot == null || playerStats == null) {
            return;
        }
        UUID playerId = player.m_20148_();
        long now = player.m_20194_().m_129783_().m_46467_();
        playerStats.respawnsUsed++;
        aliveParticipants.remove(playerId);
        player.m_20137_(TAG_ALIVE);
        player.m_20049_(TAG_ELIMINATED);
        player.m_20049_(TAG_RESPAWNING);
        BRPlaneManager.onParticipantRemoved(playerId);
        // RESPAWN_DELAY_SECONDS is multiplied by a long so the tick sum is computed in long
        // arithmetic.
        RespawnState state = new RespawnState(snapshot, now + (RESPAWN_DELAY_SECONDS * 20L));
        pendingRespawns.put(playerId, state);
        BRFlowManager.sendToRespawnWaitingRoom(player);
        player.m_5661_(Component.m_237113_("Respawn used (" + playerStats.respawnsUsed + "/" + MAX_RESPAWNS_PER_PLAYER + "). Redeploying in 20 seconds.").m_130940_(ChatFormatting.GOLD), false);
        announceRespawnCountdown(player, state, now);
    }

    /**
     * Puts the player back in the alive set before redeploying them above the recorded death point
     * through the flow manager.
     */
    private static void completeRespawn(ServerPlayer player, RespawnState state) {
        if (player == null || state == null) {
            return;
        }
        UUID playerId = player.m_20148_();
        aliveParticipants.add(playerId);
        player.m_20049_(TAG_ALIVE);
        player.m_20137_(TAG_ELIMINATED);
        player.m_20137_(TAG_RESPAWNING);
        PlayerStateUtil.ensureSurvival(player);
        state.snapshot.redeploy(player);
        player.m_5661_(Component.m_237113_("Redeployed above your death location.").m_130940_(ChatFormatting.AQUA), false);
    }

    private static void announceRespawnCountdown(ServerPlayer player, RespawnState state, long now) {
        if (player == null || state == null) {
            return;
        }
        // Same round-up as the PVP countdown: 400 ticks give 20s, 381 ticks give (381+19)/20 = 20,
        // 380 give 19.
        int seconds = (int) Math.max(0L, (state.dueTick - now + 19L) / 20L);
        if (seconds == state.lastAnnouncedSeconds) {
            return;
        }
        state.lastAnnouncedSeconds = seconds;
        player.m_5661_(Component.m_237113_("Redeploy in " + seconds + "s").m_130940_(ChatFormatting.YELLOW), true);
    }

    /**
     * Gives placements from the bottom up and only once per player (an existing placement above 0
     * is kept). With 10 participants the first elimination gets 10 - 1 + 1 = 10 and the ninth gets
     * 2; Math.max stops the value going below 1 if removals have shrunk participants.
     */
    private static void markFinalPlacement(UUID playerId, PlayerStats playerStats, long deathTick) {
        if (playerId == null || playerStats == null || playerStats.placement > 0) {
            return;
        }
        playerStats.deathTick = deathTick;
        eliminationOrder++;
        playerStats.placement = Math.max(1, participants.size() - eliminationOrder + 1);
    }

    /**
     * Counts sides that still have a player alive or waiting to respawn, stopping as soon as a
     * second side is seen. If at most one side remains it ends the match, with survivingSide null
     * (no winner) when nobody is left.
     */
    private static void checkForWinner(MinecraftServer server) {
        if (server == null || !active) return;

        String survivingSide = null;
        int aliveSides = 0;
        for (UUID id : participants) {
            if (!aliveParticipants.contains(id) && !pendingRespawns.containsKey(id)) continue;
            // Players without a side entry count as their own one-player side.
            String sideId = participantSideIds.getOrDefault(id, "solo:" + id);
            // A side is counted again whenever it differs from the previous one seen; any second
            // distinct side pushes aliveSides above 1 and returns at once.
            if (survivingSide == null || !survivingSide.equals(sideId)) {
                aliveSides++;
                survivingSide = sideId;
                if (aliveSides > 1) {
                    return;
                }
            }
        }

        endMatch(server, survivingSide);
    }

    /**
     * Moves from the live round to the celebration. Combat is set on and pending respawns are
     * dropped before placements are finalised, the leaderboard is recorded and results are
     * announced. celebrationEndTick makes onServerTick call finishCelebration after 200 ticks.
     */
    private static void endMatch(MinecraftServer server, String winningSideId) {
        active = false;
        celebration = true;
        combatEnabled = true;
        pendingRespawns.clear();
        celebrationPlayers.clear();
        SuperbWarfareBridge.forceSafeDefaults(server);
        discardParticipantVehicles(server);
        // The winner name comes from the lobby's side display names; a side with no display name
        // also shows as "Nobody".
        winnerName = winningSideId == null ? "Nobody" : sideDisplayNames.getOrDefault(winningSideId, "Nobody");
        long now = server.m_129783_().m_46467_();
        celebrationEndTick = now + (CELEBRATION_SECONDS * 20L);
        // Setting the next firework tick to now makes the first fireworks go off on the next
        // server tick.
        nextCelebrationFireworkTick = now;

        if (winningSideId != null) {
            for (UUID id : participants) {
                if (winningSideId.equals(participantSideIds.get(id))) {
                    celebrationPlayers.add(id);
                }
            }
        }
        // Must run before recordLeaderboard and announcePodium, which read the placements and
        // death ticks it fills in.
        finalizePlacements(server, winningSideId);
        recordLeaderboard(server, winningSideId);
        ZoneManager.stop();

        broadcastChat(server, Component.m_237113_(winningSideId == null
                ? "Battle Royale ended. No winner. Returning to hub in 10 seconds."
                : "Battle Royale winner: " + winnerName + ". Returning to hub in 10 seconds.").m_130940_(ChatFormatting.GOLD));
        announcePodium(server, winningSideId);

        for (ServerPlayer player : participantPlayers(server)) {
            if (winningSideId != null && winningSideId.equals(participantSideIds.get(player.m_20148_()))) {
                player.m_5661_(Component.m_237113_("You won Battle Royale.").m_130940_(ChatFormatting.GOLD), false);
                sendMatchResultTitle(player, "Victory", "Battle Royale winner: " + winnerName, ChatFormatting.GOLD);
            } else {
                player.m_5661_(Component.m_237113_("Battle Royale ended. Winner: " + winnerName).m_130940_(ChatFormatting.YELLOW), false);
                sendMatchResultTitle(player, winningSideId == null ? "Match End" : "Eliminated", "Winner: " + winnerName, ChatFormatting.YELLOW);
            }
        }

        refreshSidebar(server);
        ModNetwork.broadcastBRLobbyState(server);
    }

    /**
     * Prints results to every online player. Placement ranking puts placed players first in
     * ascending order (unplaced ones go last through normalizedPlacement), then more kills, fewer
     * deaths and name. The MVP is the player with the most kills, with ties broken by fewer
     * deaths, then name.
     */
    private static void announcePodium(MinecraftServer server, String winningSideId) {
        if (server == null || stats.isEmpty()) {
            return;
        }
        List<Map.Entry<UUID, PlayerStats>> placementRanking = stats.entrySet().stream()
                .sorted(Comparator.comparingInt((Map.Entry<UUID, PlayerStats> entry) -> normalizedPlacement(entry.getValue()))
                        .thenComparing(Comparator.comparingInt((Map.Entry<UUID, PlayerStats> entry) -> entry.getValue().kills).reversed())
                        .thenComparingInt(entry -> entry.getValue().deaths)
                        .thenComparing(entry -> entry.getValue().name.toLowerCase()))
                .toList();
        List<Map.Entry<UUID, PlayerStats>> killRanking = stats.entrySet().stream()
                .sorted(Comparator.comparingInt((Map.Entry<UUID, PlayerStats> entry) -> entry.getValue().kills).reversed()
                        .thenComparingInt(entry -> entry.getValue().deaths)
                        .thenComparing(entry -> entry.getValue().name.toLowerCase()))
                .toList();

        broadcastChat(server, Component.m_237113_("=== Battle Royale Result ===").m_130940_(ChatFormatting.YELLOW));
        broadcastChat(server, Component.m_237113_(winningSideId == null ? "Winner: Nobody" : "Winner: " + winnerName + " (" + teamModeSummary() + ")").m_130940_(ChatFormatting.GOLD));

        if (!killRanking.isEmpty()) {
            PlayerStats mvp = killRanking.get(0).getValue();
            broadcastChat(server, Component.m_237113_("MVP: " + mvp.name + " - " + mvp.kills + " kills / " + mvp.deaths + " deaths").m_130940_(ChatFormatting.AQUA));
        }

        broadcastChat(server, Component.m_237113_("Top 5:").m_130940_(ChatFormatting.YELLOW));
        for (int i = 0; i < Math.min(5, placementRanking.size()); i++) {
            PlayerStats playerStats = placementRanking.get(i).getValue();
            String placement = playerStats.placement > 0 ? "#" + playerStats.placement : "-";
            broadcastChat(server, Component.m_237113_((i + 1) + ". " + playerStats.name + " - " + placement + " - K:" + playerStats.kills + " D:" + playerStats.deaths).m_130940_(ChatFormatting.WHITE));
        }
    }

    private static void broadcastChat(MinecraftServer server, Component message) {
        if (server == null || message == null) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.m_5661_(message, false);
        }
    }

    /**
     * Unplaced players (0 or below) sort after every real placement.
     */
    private static int normalizedPlacement(PlayerStats playerStats) {
        return playerStats == null || playerStats.placement <= 0 ? Integer.MAX_VALUE : playerStats.placement;
    }

    /**
     * Sends a title with 10 ticks fade-in, 70 ticks on screen and 20 ticks fade-out, and repeats
     * the subtitle on the action bar.
     */
    private static void sendMatchResultTitle(ServerPlayer player, String title, String subtitle, ChatFormatting color) {
        if (player == null) {
            return;
        }
        Component titleText = Component.m_237113_(title).m_130940_(color);
        Component subtitleText = Component.m_237113_(subtitle).m_130940_(ChatFormatting.WHITE);
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(titleText));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitleText));
        player.m_5661_(subtitleText, true);
    }

    private static void finishCelebration(MinecraftServer server) {
        cleanupRound(server, true);
    }

    /**
     * Ends the round. Subsystems are stopped and players are sent to the hub while participants
     * and spectators are still known, since both hub loops read those sets and
     * clearParticipantState empties them afterwards. Static fields are reset last, so the final
     * broadcast reports the idle state.
     */
    private static void cleanupRound(MinecraftServer server, boolean startCleanup) {
        if (server == null) {
            return;
        }
        ZoneManager.stop();
        BRStartPrepManager.cancel(server);
        BRFlowManager.cancelCountdown();
        BRPlaneManager.reset();
        restoreGameRules(server);
        SuperbWarfareBridge.forceSafeDefaults(server);
        discardParticipantVehicles(server);
        sendParticipantsToHub(server);
        sendSpectatorsToHub(server);
        BRFlowManager.resetAfterRound(server);
        clearParticipantState(server);
        clearSidebar(server);
        // Queues adventure mode twice, 2 and 10 ticks later, for every online player, not only
        // participants.
        forceAllPlayersToAdventure(server);
        if (startCleanup) {
            BRStartPrepManager.beginCleanup(server);
        }
        // The lobby is cleared and the server switched to hub mode only after players have left
        // the arena.
        BRLobbyManager.clearAfterMatch(server);
        ServerRuntime.setCurrentMode(MatchMode.HUB);

        active = false;
        celebration = false;
        combatEnabled = false;
        pendingRespawns.clear();
        celebrationEndTick = 0L;
        nextCelebrationFireworkTick = 0L;
        combatEnableTick = Long.MAX_VALUE;
        matchStartTick = 0L;
        lastCombatAnnouncedSeconds = Integer.MIN_VALUE;
        eliminationOrder = 0;
        winnerName = "Nobody";
        ModNetwork.broadcastBRLobbyState(server);
    }

    private static void restoreGameRules(MinecraftServer server) {
        if (server == null) {
            return;
        }
        server.m_129900_().m_46170_(GameRules.f_46156_).m_46246_(oldImmediateRespawn, server);
    }

    private static void sendParticipantsToHub(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (UUID id : new ArrayList<>(participants)) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                PlayerStateUtil.sendPlayerToHub(player);
            }
        }
    }

    private static void sendSpectatorsToHub(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (UUID id : new ArrayList<>(spectators)) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                PlayerStateUtil.sendPlayerToHub(player, false);
            }
        }
    }

    private static void forceAllPlayersToAdventure(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            PlayerStateUtil.queueGameModeResync(player, GameType.ADVENTURE, 2);
            PlayerStateUtil.queueGameModeResync(player, GameType.ADVENTURE, 10);
        }
    }

    /**
     * Strips every round tag from all online players, not just participants, so nobody carries
     * state into the next round.
     */
    private static void clearParticipantState(MinecraftServer server) {
        if (server != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                player.m_20137_(TAG_PARTICIPANT);
                player.m_20137_(TAG_ALIVE);
                player.m_20137_(TAG_ELIMINATED);
                player.m_20137_(TAG_SPECTATOR);
                player.m_20137_(TAG_RESPAWNING);
            }
        }
        participants.clear();
        aliveParticipants.clear();
        deathSnapshots.clear();
        stats.clear();
        participantSideIds.clear();
        sideDisplayNames.clear();
        celebrationPlayers.clear();
        spectators.clear();
        pendingRespawns.clear();
    }

    /**
     * Placement 1 goes to every member of the winning side. Players without a placement are then
     * ordered by kills descending and name, and numbered 2, 3, ... when there is a winner; with no
     * winner, nextPlacement - 1 gives each of them 1. Example with a winner: unresolved players
     * with kills 4, 2, 2 get 2, 3, 4 (the two with 2 kills ordered by name).
     */
    private static void finalizePlacements(MinecraftServer server, String winningSideId) {
        int nextPlacement = 2;
        for (UUID id : participants) {
            PlayerStats playerStats = stats.get(id);
            if (playerStats == null) {
                continue;
            }
            if (winningSideId != null && winningSideId.equals(participantSideIds.get(id))) {
                playerStats.placement = 1;
            }
        }

        List<Map.Entry<UUID, PlayerStats>> unresolved = stats.entrySet().stream()
                .filter(entry -> entry.getValue() != null && entry.getValue().placement <= 0)
                .sorted(Comparator.comparingInt((Map.Entry<UUID, PlayerStats> entry) -> entry.getValue().kills).reversed()
                        .thenComparing(entry -> entry.getValue().name.toLowerCase()))
                .toList();
        for (Map.Entry<UUID, PlayerStats> entry : unresolved) {
            PlayerStats playerStats = entry.getValue();
            playerStats.placement = winningSideId == null ? nextPlacement - 1 : nextPlacement++;
        }

        // Players who never died get the end time as their death tick, so playtime runs to the end
        // of the match.
        long now = server == null ? 0L : server.m_129783_().m_46467_();
        for (PlayerStats playerStats : stats.values()) {
            if (playerStats.deathTick <= 0L) {
                playerStats.deathTick = now;
            }
        }
    }

    private static boolean isAliveParticipant(ServerPlayer player) {
        return player != null
                && aliveParticipants.contains(player.m_20148_())
                && !player.m_5833_();
    }

    /**
     * For each online participant, takes the root of what they ride (the player itself when not
     * riding) and removes that whole passenger tree. Entity ids are tracked so a vehicle shared by
     * teammates is handled once.
     */
    private static void discardParticipantVehicles(MinecraftServer server) {
        if (server == null) {
            return;
        }
        Set<Integer> discarded = new LinkedHashSet<>();
        for (ServerPlayer player : participantPlayers(server)) {
            Entity root = player == null ? null : player.m_20201_();
            if (root == null || root == player || !discarded.add(root.m_19879_())) {
                continue;
            }
            discardEntityTree(root);
        }
    }

    /**
     * Dismounts every passenger before removing the entity; player passengers are only dismounted,
     * never removed. The passenger list is copied because dismounting changes it.
     */
    private static void discardEntityTree(Entity entity) {
        if (entity == null) {
            return;
        }
        for (Entity passenger : new ArrayList<>(entity.m_20197_())) {
            passenger.m_8127_();
            if (passenger instanceof ServerPlayer) {
                continue;
            }
            discardEntityTree(passenger);
        }
        entity.m_20153_();
        entity.m_146870_();
    }

    /**
     * Draws the sidebar with a dummy objective and one team per row. Each team's prefix holds the
     * row text, and scores count down so the first line sorts to the top. Example: 7 lines give
     * scores 7 to 1; with 5 lines, rows 5 and 6 are blanked and their scores reset so they
     * disappear.
     */
    private static void refreshSidebar(MinecraftServer server) {
        if (server == null) {
            return;
        }
        Scoreboard scoreboard = server.m_129896_();
        Objective objective = scoreboard.m_83477_(SIDEBAR_OBJECTIVE);
        if (objective == null) {
            objective = scoreboard.m_83436_(
                    SIDEBAR_OBJECTIVE,
                    ObjectiveCriteria.f_83588_,
                    Component.m_237113_("Battle Royale").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                    ObjectiveCriteria.RenderType.INTEGER
            );
        }
        // Slot 1 is the sidebar display slot; it is set on every refresh so another objective
        // shown there is replaced.
        scoreboard.m_7136_(1, objective);

        List<Component> lines = buildSidebarLines(server);
        for (int i = 0; i < SIDEBAR_ENTRIES.length; i++) {
            String entry = SIDEBAR_ENTRIES[i];
            PlayerTeam team = scoreboard.m_83489_(SIDEBAR_TEAM_PREFIX + i);
            if (team == null) {
                team = scoreboard.m_83492_(SIDEBAR_TEAM_PREFIX + i);
            }
            // Each formatting-code entry joins its team only once; later refreshes change only the
            // prefix text.
            if (!team.m_6809_().contains(entry)) {
                scoreboard.m_6546_(entry, team);
            }
            if (i < lines.size()) {
                team.m_83360_(lines.get(i));
                team.m_83365_(Component.m_237119_());
                scoreboard.m_83471_(entry, objective).m_83402_(lines.size() - i);
            } else {
                team.m_83360_(Component.m_237119_());
                team.m_83365_(Component.m_237119_());
                scoreboard.m_83479_(entry, objective);
            }
        }
    }

    /**
     * Top rows depend on the phase (celebration, live round, or preparing), followed by three
     * count rows. A live round gives 4 + 3 = 7 rows, which exactly fills SIDEBAR_ENTRIES; any
     * extra rows would not be shown.
     */
    private static List<Component> buildSidebarLines(MinecraftServer server) {
        List<Component> lines = new ArrayList<>();
        if (celebration) {
            lines.add(Component.m_237113_("Celebration").m_130940_(ChatFormatting.GOLD));
            lines.add(Component.m_237113_("Winner: " + winnerName).m_130940_(ChatFormatting.YELLOW));
        } else if (active) {
            lines.add(Component.m_237113_("Round Live").m_130940_(ChatFormatting.RED));
            lines.add(Component.m_237113_(combatEnabled
                    ? "PVP: ON"
                    : "PVP: " + combatSecondsUntilEnabled(server) + "s").m_130940_(combatEnabled ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            lines.add(Component.m_237113_(BRPlaneManager.dropStatusText()).m_130940_(BRPlaneManager.isDropOpen() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            lines.add(Component.m_237113_("On board: " + BRPlaneManager.onboardCount()).m_130940_(ChatFormatting.WHITE));
        } else {
            lines.add(Component.m_237113_("Preparing").m_130940_(ChatFormatting.YELLOW));
            lines.add(Component.m_237113_("Queued: " + BRLobbyManager.queuedPlayers(server).size()).m_130940_(ChatFormatting.GRAY));
        }

        int alivePlayers = alivePlayerCount(server);
        List<Integer> teamSizes = survivingTeamSizes(server);
        lines.add(Component.m_237113_("Players: " + alivePlayers).m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237113_("Teams: " + teamSizes.size()).m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237113_("Sizes: " + (teamSizes.isEmpty()
                ? "-"
                : teamSizes.stream().map(String::valueOf).collect(Collectors.joining(",")))).m_130940_(ChatFormatting.WHITE));
        return lines;
    }

    /**
     * Resets the scores, clears the sidebar slot only if it still shows this objective, then
     * removes the objective and the row teams, so the next refresh starts fresh.
     */
    private static void clearSidebar(MinecraftServer server) {
        if (server == null) {
            return;
        }
        Scoreboard scoreboard = server.m_129896_();
        Objective objective = scoreboard.m_83477_(SIDEBAR_OBJECTIVE);
        if (objective != null) {
            for (String entry : SIDEBAR_ENTRIES) {
                scoreboard.m_83479_(entry, objective);
            }
            if (scoreboard.m_83416_(1) == objective) {
                scoreboard.m_7136_(1, null);
            }
            scoreboard.m_83502_(objective);
        }
        for (int i = 0; i < SIDEBAR_ENTRIES.length; i++) {
            PlayerTeam team = scoreboard.m_83489_(SIDEBAR_TEAM_PREFIX + i);
            if (team != null) {
                scoreboard.m_83475_(team);
            }
        }
    }

    /**
     * Accepts the tag as well as the set, so a player with a leftover participant tag also counts.
     * This matters for the death, damage and respawn hooks.
     */
    private static boolean isParticipant(ServerPlayer player) {
        return player != null && (participants.contains(player.m_20148_()) || player.m_19880_().contains(TAG_PARTICIPANT));
    }

    /**
     * Turns the player into a clean spectator: participant tags are removed, hub state is
     * normalised, spectator mode is set, and they are moved to the match.
     */
    private static void applySpectatorState(ServerPlayer player, boolean announce) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        player.m_20137_(TAG_PARTICIPANT);
        player.m_20137_(TAG_ALIVE);
        player.m_20137_(TAG_ELIMINATED);
        player.m_20137_(TAG_RESPAWNING);
        player.m_20049_(TAG_SPECTATOR);
        PlayerStateUtil.normalizeHubState(player, false, true);
        player.f_8941_.m_143473_(GameType.SPECTATOR);
        teleportSpectatorToMatch(player);
        if (announce) {
            player.m_5661_(Component.m_237113_("Now spectating Battle Royale. Use /brspectate leave or /hub to leave.").m_130940_(ChatFormatting.AQUA), false);
        }
    }

    /**
     * Prefers the first alive participant in queue order and otherwise falls back to the first
     * online participant; does nothing if no participant is online. The spectator is placed one
     * block above the target.
     */
    private static void teleportSpectatorToMatch(ServerPlayer spectator) {
        if (spectator == null || spectator.m_20194_() == null) {
            return;
        }
        MinecraftServer server = spectator.m_20194_();
        ServerPlayer target = null;
        for (ServerPlayer player : participantPlayers(server)) {
            if (player == null) {
                continue;
            }
            if (aliveParticipants.contains(player.m_20148_())) {
                target = player;
                break;
            }
            if (target == null) {
                target = player;
            }
        }
        if (target == null) {
            return;
        }
        spectator.m_8999_(target.m_284548_(), target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), target.m_146908_(), target.m_146909_());
    }

    /**
     * Compares side ids, with missing ids read as the empty string, so two players without side
     * entries count as the same side.
     */
    private static boolean sameSide(UUID a, UUID b) {
        if (a == null || b == null) {
            return false;
        }
        return participantSideIds.getOrDefault(a, "").equals(participantSideIds.getOrDefault(b, ""));
    }

    /**
     * Turns every stats entry into a leaderboard row. Winners are those whose side matches the
     * winning side. The kill count is passed in two positions, and the four string fields are left
     * empty.
     */
    private static void recordLeaderboard(MinecraftServer server, String winningSideId) {
        List<MatchLeaderboardManager.RoundPlayer> roundPlayers = new ArrayList<>();
        for (Map.Entry<UUID, PlayerStats> entry : stats.entrySet()) {
            PlayerStats playerStats = entry.getValue();
            roundPlayers.add(new MatchLeaderboardManager.RoundPlayer(
                    entry.getKey(),
                    playerStats.name,
                    playerStats.kills,
                    playerStats.deaths,
                    winningSideId != null && winningSideId.equals(participantSideIds.get(entry.getKey())),
                    "", "", "", "",
                    playtimeSeconds(server, playerStats),
                    playerStats.placement,
                    playerStats.bestStreak,
                    playerStats.kills,
                    playerStats.hits,
                    playerStats.headshots,
                    playerStats.headshotKills,
                    playerStats.utilityKills,
                    playerStats.vehicleKills,
                    playerStats.roundWeapons()
            ));
        }
        MatchLeaderboardManager.recordBattleRoyaleRound(server, roundPlayers);
    }

    /**
     * Whole seconds from match start to death, or to now for players without a death tick, rounded
     * up: 30 ticks give (30+19)/20 = 2.
     */
    private static long playtimeSeconds(MinecraftServer server, PlayerStats playerStats) {
        if (server == null || playerStats == null || matchStartTick <= 0L) {
            return 0L;
        }
        long end = playerStats.deathTick > 0L ? playerStats.deathTick : server.m_129783_().m_46467_();
        return (Math.max(0L, end - matchStartTick) + 19L) / 20L;
    }

    /**
     * Picks a winner for a forced end: the side with the most living members wins, and kills break
     * ties on alive count. Sides are visited in participant order but only if they appear in
     * killsBySide, which requires a stats entry. If the final best is exactly tied with a later
     * side on both counts, null (no winner) is returned.
     */
    private static String resolveForcedWinner(MinecraftServer server) {
        if (server == null) {
            return null;
        }
        Map<String, Integer> aliveBySide = new LinkedHashMap<>();
        Map<String, Integer> killsBySide = new LinkedHashMap<>();

        for (UUID id : participants) {
            String sideId = participantSideIds.getOrDefault(id, "solo:" + id);
            PlayerStats playerStats = stats.get(id);
            if (playerStats != null) {
                killsBySide.merge(sideId, Math.max(0, playerStats.kills), Integer::sum);
            }
        }

        for (UUID id : participants) {
            server.m_6846_().m_11259_(id);
            if (!aliveParticipants.contains(id)) {
                continue;
            }
            String sideId = participantSideIds.getOrDefault(id, "solo:" + id);
            aliveBySide.merge(sideId, 1, Integer::sum);
        }

        String bestSide = null;
        int bestAlive = Integer.MIN_VALUE;
        int bestKills = Integer.MIN_VALUE;
        boolean tied = false;
        for (Map.Entry<String, Integer> entry : killsBySide.entrySet()) {
            String sideId = entry.getKey();
            int alive = aliveBySide.getOrDefault(sideId, 0);
            int kills = entry.getValue();
            // A strictly better side clears the tie flag, so only a tie with the current leader
            // makes the result null. Example: A (2 alive, 3 kills) then B (2 alive, 3 kills) gives
            // null; adding C (3 alive, 0 kills) makes C the winner.
            if (alive > bestAlive || (alive == bestAlive && kills > bestKills)) {
                bestSide = sideId;
                bestAlive = alive;
                bestKills = kills;
                tied = false;
                continue;
            }
            if (alive == bestAlive && kills == bestKills) {
                tied = true;
            }
        }
        return tied ? null : bestSide;
    }

    /**
     * Spawns one rocket at a random horizontal offset within ±0.9 blocks, one block above the
     * player, with a small sideways drift and an upward speed between 0.35 and 0.47.
     */
    private static void spawnCelebrationFirework(ServerPlayer player) {
        double ox = (player.m_217043_().m_188500_() - 0.5D) * 1.8D;
        double oz = (player.m_217043_().m_188500_() - 0.5D) * 1.8D;
        ItemStack rocket = createCelebrationRocket();
        FireworkRocketEntity entity = new FireworkRocketEntity(
                player.m_9236_(),
                player.m_20185_() + ox,
                player.m_20186_() + 1.0D,
                player.m_20189_() + oz,
                rocket
        );
        entity.m_20334_(
                (player.m_217043_().m_188500_() - 0.5D) * 0.08D,
                0.35D + player.m_217043_().m_188500_() * 0.12D,
                (player.m_217043_().m_188500_() - 0.5D) * 0.08D
        );
        player.m_9236_().m_7967_(entity);
    }

    /**
     * Builds a firework rocket item with flight power 1 and a single explosion carrying fixed
     * colours, a fade colour, trail and flicker.
     */
    private static ItemStack createCelebrationRocket() {
        ItemStack rocket = new ItemStack(Items.f_42688_);
        CompoundTag fireworks = rocket.m_41698_("Fireworks");
        fireworks.m_128344_("Flight", (byte) 1);

        CompoundTag explosion = new CompoundTag();
        explosion.m_128344_("Type", (byte) 1);
        explosion.m_128385_("Colors", new int[]{0xFFD700, 0xFFF3A1});
        explosion.m_128385_("FadeColors", new int[]{0xFFFFFF});
        explosion.m_128379_("Trail", true);
        explosion.m_128379_("Flicker", true);

        ListTag explosions = new ListTag();
        explosions.add(explosion);
        fireworks.m_128365_("Explosions", explosions);
        return rocket;
    }

    /**
     * Round statistics for one player; placement 0 means not yet placed and deathTick 0 means no
     * final death time yet.
     */
    private static final class PlayerStats {
        final String name;
        int kills;
        int deaths;
        int respawnsUsed;
        int hits;
        int headshots;
        int headshotKills;
        int currentStreak;
        int bestStreak;
        int utilityKills;
        int vehicleKills;
        int placement;
        long deathTick;
        final Map<String, WeaponStats> weapons = new LinkedHashMap<>();

        private PlayerStats(String name) {
            // A null or blank name becomes "Unknown" so ranking comparisons on the lowercased name
            // never see null.
            this.name = name == null || name.isBlank() ? "Unknown" : name;
        }

        void recordHit(MatchLeaderboardManager.WeaponMeta weapon) {
            hits++;
            WeaponStats weaponStats = weaponStats(weapon);
            weaponStats.hits++;
            if (weapon != null && weapon.headshot()) {
                headshots++;
                weaponStats.headshots++;
            }
        }

        /**
         * Every kill extends the streak and may raise bestStreak; onPlayerDeath resets
         * currentStreak to 0. Headshot, utility and vehicle counts are also added to the weapon's
         * own totals.
         */
        void recordKill(MatchLeaderboardManager.WeaponMeta weapon) {
            currentStreak++;
            bestStreak = Math.max(bestStreak, currentStreak);
            WeaponStats weaponStats = weaponStats(weapon);
            weaponStats.kills++;
            if (weapon != null && weapon.headshot()) {
                headshotKills++;
                weaponStats.headshotKills++;
            }
            if (weapon != null && "utility".equals(weapon.category())) {
                utilityKills++;
                weaponStats.utilityKills++;
            }
            if (weapon != null && "vehicle".equals(weapon.category())) {
                vehicleKills++;
                weaponStats.vehicleKills++;
            }
        }

        List<MatchLeaderboardManager.RoundWeapon> roundWeapons() {
            return weapons.values().stream()
                    .map(weapon -> new MatchLeaderboardManager.RoundWeapon(weapon.id, weapon.label, weapon.kills, weapon.hits, weapon.headshots, weapon.headshotKills, weapon.utilityKills, weapon.vehicleKills))
                    .toList();
        }

        /**
         * Weapons are grouped by id, with missing or blank ids grouped under "unknown"; the label
         * is overwritten on each call, so it reflects the latest hit or kill with that weapon.
         */
        private WeaponStats weaponStats(MatchLeaderboardManager.WeaponMeta weapon) {
            String id = weapon == null || weapon.id() == null || weapon.id().isBlank() ? "unknown" : weapon.id();
            WeaponStats stats = weapons.computeIfAbsent(id, ignored -> new WeaponStats());
            stats.id = id;
            stats.label = weapon == null || weapon.label() == null || weapon.label().isBlank() ? "Unknown" : weapon.label();
            return stats;
        }
    }

    private static final class WeaponStats {
        String id = "unknown";
        String label = "Unknown";
        int kills;
        int hits;
        int headshots;
        int headshotKills;
        int utilityKills;
        int vehicleKills;
    }

    /**
     * Position and facing at death, with the dimension kept as its id string so it can be looked
     * up again later.
     */
    private record DeathSnapshot(String dimensionId, double x, double y, double z, float yaw, float pitch) {
        static DeathSnapshot capture(ServerPlayer player) {
            return new DeathSnapshot(
                    player.m_9236_().m_46472_().m_135782_().toString(),
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    player.m_146908_(),
                    player.m_146909_()
            );
        }

        /**
         * Teleports to the exact recorded spot; used for eliminated players who become spectators.
         */
        void teleport(ServerPlayer player) {
            ServerLevel level = level(player);
            if (level == null) {
                return;
            }
            player.m_8999_(level, x, y, z, yaw, pitch);
        }

        /**
         * Passes only x, z and yaw to the flow manager, which decides the height of the redeploy.
         */
        void redeploy(ServerPlayer player) {
            ServerLevel level = level(player);
            BRFlowManager.redeployRespawnAt(player, level, x, z, yaw);
        }

        /**
         * Converts the stored id back to a level. A blank id falls back to a fixed default
         * dimension key, and an unknown dimension falls back to the level this class reads game
         * time from, so a live player always gets a level.
         */
        private ServerLevel level(ServerPlayer player) {
            if (player == null || player.m_20194_() == null) {
                return null;
            }
            ResourceLocation id = ResourceLocation.m_135820_(dimensionId == null || dimensionId.isBlank()
                    ? Level.f_46428_.m_135782_().toString()
                    : dimensionId);
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, id == null ? Level.f_46428_.m_135782_() : id);
            ServerLevel level = player.m_20194_().m_129880_(key);
            if (level == null) {
                level = player.m_20194_().m_129783_();
            }
            return level;
        }
    }

    /**
     * Pairs a death snapshot with the tick at which the redeploy happens; lastAnnouncedSeconds
     * starts at Integer.MIN_VALUE so the first countdown message is always sent.
     */
    private static final class RespawnState {
        final DeathSnapshot snapshot;
        final long dueTick;
        int lastAnnouncedSeconds = Integer.MIN_VALUE;

        private RespawnState(DeathSnapshot snapshot, long dueTick) {
            this.snapshot = snapshot;
            this.dueTick = dueTick;
        }
    }
}
