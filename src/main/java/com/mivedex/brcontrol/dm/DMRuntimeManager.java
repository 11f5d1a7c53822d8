/*
 * Runs a two-team deathmatch round. start validates the map and the queued players, assigns teams,
 * saves two game rules and shows a boss bar and sidebar. onServerTick then counts down, refreshes
 * the sidebar once per second and ends the round on the time or kill limit. The death, damage,
 * respawn, tick and departure hooks feed static maps keyed by player UUID, and those maps also
 * decide whether a kit change applies now or waits for the next spawn. Ending opens a timed
 * celebration with podium chat, titles, fireworks and a leaderboard record, after which stop sends
 * players to the hub and restores the saved rules.
 */
package com.mivedex.brcontrol.dm;

import com.mivedex.brcontrol.config.KitConfigManager;
import com.mivedex.brcontrol.config.KitDefinition;
import com.mivedex.brcontrol.net.ModNetwork;
import com.mivedex.brcontrol.stats.MatchLeaderboardManager;
import com.mivedex.brcontrol.util.MatchMode;
import com.mivedex.brcontrol.util.PlayerStateUtil;
import com.mivedex.brcontrol.util.ServerRuntime;
import com.mivedex.brcontrol.util.SuperbWarfareBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.bossevents.CustomBossEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * Deathmatch match loop, team rules, celebration flow, and kit actions.
 */
public final class DMRuntimeManager {
    /**
     * Scoreboard team names for the two sides; clearTeamAssignments only removes players from
     * teams with exactly these names.
     */
    private static final String TEAM1_ID = "DM_T1";
    private static final String TEAM2_ID = "DM_T2";
    /**
     * Objective name and per-line team name prefix for the sidebar; line i uses the team named by
     * this prefix plus i, for i from 0 to 14.
     */
    private static final String SIDEBAR_OBJECTIVE = "DMStatus";
    private static final String SIDEBAR_TEAM_PREFIX = "dm_status_";
    /**
     * Fifteen distinct formatting-code strings used as fake score holders, one per sidebar line.
     * Their count caps the sidebar at fifteen ranked players, and the visible text comes from each
     * line team's prefix instead of the entry itself.
     */
    private static final String[] SIDEBAR_ENTRIES = new String[] {
        ChatFormatting.BLACK.toString(),
        ChatFormatting.DARK_BLUE.toString(),
        ChatFormatting.DARK_GREEN.toString(),
        ChatFormatting.DARK_AQUA.toString(),
        ChatFormatting.DARK_RED.toString(),
        ChatFormatting.DARK_PURPLE.toString(),
        ChatFormatting.GOLD.toString(),
        ChatFormatting.GRAY.toString(),
        ChatFormatting.DARK_GRAY.toString(),
        ChatFormatting.BLUE.toString(),
        ChatFormatting.GREEN.toString(),
        ChatFormatting.AQUA.toString(),
        ChatFormatting.RED.toString(),
        ChatFormatting.LIGHT_PURPLE.toString(),
        ChatFormatting.YELLOW.toString()
    };

    /**
     * Team number from the balancer for each participant; membership here is what every hook
     * checks to decide whether a player belongs to the round.
     */
    private static final Map<UUID, Integer> playerTeams = new HashMap<>();
    /**
     * Per-player round statistics in insertion order; entries outlive departures, so players who
     * left still appear in the podium and leaderboard until the next start or stop.
     */
    private static final Map<UUID, PlayerStats> stats = new LinkedHashMap<>();
    /**
     * Spawn snapshot per participant, replaced on each spawn and dropped on logout or removal;
     * canApplyKitNow needs an entry whose acted flag is still false.
     */
    private static final Map<UUID, SpawnActionState> spawnActionStates = new HashMap<>();
    /**
     * Kit id queued for a player's next respawn, consumed once by onPlayerRespawn.
     */
    private static final Map<UUID, String> pendingKitSelections = new HashMap<>();

    private static String currentMapId;
    private static String currentMapDisplayName;

    /**
     * active marks the live round and celebration the results window; start, endMatch and stop
     * each set them so that they are never both true, and stop clears both.
     */
    private static boolean active;
    private static boolean celebration;
    /**
     * Deadlines in world game-time ticks, compared with the now value read in onServerTick.
     */
    private static long endTick;
    private static long celebrationEndTick;
    private static long nextCelebrationFireworkTick;
    private static long matchStartTick;
    private static int celebrationWinningTeam;
    private static int team1Kills;
    private static int team2Kills;

    /**
     * Game-rule values captured in start just before it forces both rules on; restoreGameRules
     * writes them back in stop.
     */
    private static boolean oldKeepInventory;
    private static boolean oldImmediateRespawn;
    private static String lastEndReason = "";

    /**
     * Found or created on first use by ensureBossEvent and reused across rounds; stop hides it
     * rather than discarding it.
     */
    private static CustomBossEvent bossEvent;

    private DMRuntimeManager() { }

    public static boolean isActive() {
        return active;
    }

    public static boolean isCelebrating() {
        return celebration;
    }

    /** Returns the number of currently tracked deathmatch participants. */
    public static int participantCount() {
        return playerTeams.size();
    }

    /** Returns the currently active map id, or an empty string when no round is loaded. */
    public static String currentMapId() {
        return currentMapId == null ? "" : currentMapId;
    }

    /** Returns the current map display name, or an empty string when unavailable. */
    public static String currentMapDisplayName() {
        return currentMapDisplayName == null ? "" : currentMapDisplayName;
    }

    /** Returns the red/team-1 kill total for the active round. */
    public static int redScore() {
        return team1Kills;
    }

    /** Returns the blue/team-2 kill total for the active round. */
    public static int blueScore() {
        return team2Kills;
    }

    /** Returns whether the supplied player is tracked as a deathmatch participant. */
    public static boolean isParticipant(ServerPlayer player) {
        return playerTeams.containsKey(player.m_20148_());
    }

    /** Returns the player's DM team number, or {@code 0} when they are not in the match. */
    public static int getPlayerTeam(ServerPlayer player) {
        return playerTeams.getOrDefault(player.m_20148_(), 0);
    }

    /** Starts a new deathmatch round using the supplied map id or the current vote resolver. */
    public static int start(MinecraftServer server, String forcedMapId) {
        if (server == null) {
            return 0;
        }
        // Any warmup is ended first, even when the start is then refused below.
        DMLobbyManager.endWarmupSilently();
        // Refusing a second start while live or celebrating keeps the game-rule values saved by
        // the first start from being overwritten with the forced ones.
        if (active || celebration) {
            server.m_213846_(Component.m_237113_("Deathmatch is already running."));
            return 0;
        }

        DMConfigManager.ensureLoaded();
        DeathmatchMapManager.ensureLoaded();

        // A null or blank forced id falls back to the vote winner; either way the id must name an
        // existing map with usable spawns for both teams.
        String mapId = forcedMapId;
        if (mapId == null || mapId.isBlank()) {
            mapId = DeathmatchVoteManager.resolveWinner();
        }
        if (mapId == null || !DeathmatchMapManager.mapExists(mapId)) {
            server.m_213846_(Component.m_237113_("Cannot start deathmatch: no valid map selected."));
            return 0;
        }

        if (!DeathmatchMapManager.hasUsableSpawns(mapId)) {
            server.m_213846_(Component.m_237113_("Cannot start deathmatch: map has missing team spawns: " + mapId));
            return 0;
        }

        List<ServerPlayer> participants = resolveParticipants(server);
        // With no queued players the notice goes to every online player passing the check,
        // otherwise only to the queued ones; the server itself receives it in both cases.
        if (participants.size() < 2) {
            String reason = "Need at least 2 players to start deathmatch.";
            Component playerComponent = Component.m_237113_(reason).m_130940_(ChatFormatting.RED);
            if (participants.isEmpty()) {
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                    if (!player.m_5833_()) {
                        player.m_5661_(playerComponent, false);
                    }
                }
            } else {
                for (ServerPlayer participant : participants) {
                    participant.m_5661_(playerComponent, false);
                }
            }
            server.m_213846_(playerComponent);
            return 0;
        }

        // Teams are created or restyled first; clearTeamAssignments walks the previous round's
        // playerTeams keys, so it must run before the maps are cleared.
        setupTeams(server);
        clearTeamAssignments(server);
        playerTeams.clear();
        stats.clear();
        spawnActionStates.clear();
        pendingKitSelections.clear();
        team1Kills = 0;
        team2Kills = 0;

        // Round state is set before any player is moved, so the map id and active flag are already
        // in place for the per-player steps below.
        currentMapId = mapId;
        currentMapDisplayName = DeathmatchMapManager.getDisplayName(mapId);
        matchStartTick = server.m_129783_().m_46467_();
        active = true;
        celebration = false;
        lastEndReason = "";
        celebrationWinningTeam = 0;
        nextCelebrationFireworkTick = 0L;
        clearKillCounter(server);
        ServerRuntime.setCurrentMode(MatchMode.DEATHMATCH);
        SuperbWarfareBridge.forceSafeDefaults(server);

        // Shuffling before balancing varies team make-up between rounds; the running counts passed
        // to the balancer count any result other than 1 as team 2.
        Collections.shuffle(participants);
        int assignedTeam1 = 0;
        int assignedTeam2 = 0;
        for (ServerPlayer player : participants) {
            int team = DMQueueManager.balancedTeamFor(player, assignedTeam1, assignedTeam2);
            if (team == 1) {
                assignedTeam1++;
            } else {
                assignedTeam2++;
            }
            // The team and a fresh stats entry are stored before the player is moved, which keeps
            // the stats map in shuffled order.
            playerTeams.put(player.m_20148_(), team);
            stats.put(player.m_20148_(), new PlayerStats(player.m_6302_(), player.m_7755_().getString()));

            assignTeam(server, player, team);
            // Each player is put in survival mode, sent to the team spawn, refilled and given the
            // selected kit, and only then is the spawn snapshot taken, so that later movement from
            // the new position marks them as acted.
            player.f_8941_.m_143473_(GameType.SURVIVAL);
            DeathmatchMapManager.teleportTeamSpawn(player, mapId, team);
            player.m_21219_();
            player.m_21153_(player.m_21233_());
            player.m_36324_().m_38707_(20, 20.0F);
            KitConfigManager.reapplySelectedKit(player);
            resetSpawnActionState(player);
            ModNetwork.sendKitList(player);
        }

        // Prior values are read before both rules are forced on; a start refused above never
        // reaches this point, so the rules stay untouched in that case.
        oldKeepInventory = server.m_129900_().m_46207_(GameRules.f_46133_);
        oldImmediateRespawn = server.m_129900_().m_46207_(GameRules.f_46156_);
        server.m_129900_().m_46170_(GameRules.f_46133_).m_46246_(true, server);
        server.m_129900_().m_46170_(GameRules.f_46156_).m_46246_(true, server);

        long now = server.m_129783_().m_46467_();
        // Multiplying by a long keeps the tick arithmetic in long; for example a 600 second limit
        // gives endTick = now + 12000.
        endTick = now + (DMConfigManager.getTimeLimitSeconds() * 20L);
        ensureBossEvent(server);
        updateBossbar(server, now);
        // The bar is shown, its previous viewer list is reset, and only this round's participants
        // are added as viewers.
        bossEvent.m_8321_(true);
        bossEvent.m_7706_();
        for (ServerPlayer player : participants) {
            bossEvent.m_6543_(player);
        }
        refreshSidebar(server);

        server.m_213846_(Component.m_237113_("Deathmatch started on " + currentMapDisplayName + " with " + participants.size() + " players.")
            .m_130940_(ChatFormatting.RED));
        // Votes and the vote session end only after a successful start, so a failed start leaves
        // voting in place.
        DeathmatchVoteManager.clearVotes(server.m_129893_().m_81324_());
        DeathmatchVoteManager.endSessionSilently();
        ModNetwork.broadcastDMQueueState(server);
        return 1;
    }

    /** Stops or cancels the current deathmatch round and returns participants to the hub. */
    public static int stop(MinecraftServer server, boolean announce) {
        if (server == null) {
            return 0;
        }
        // Returns 0 when nothing is running, which is also the result endWithCelebration gets from
        // its fallback call.
        if (!active && !celebration) {
            return 0;
        }

        // Both flags drop first, so a repeated call made while this one is still running returns
        // at the check above instead of cleaning up twice.
        active = false;
        celebration = false;

        // Players are sent to the hub while playerTeams still lists them; clearTeamAssignments
        // below needs the same keys, so the maps are cleared only afterwards.
        sendParticipantsToHub(server);
        currentMapId = null;
        currentMapDisplayName = null;
        matchStartTick = 0L;

        clearTeamAssignments(server);
        playerTeams.clear();
        stats.clear();
        spawnActionStates.clear();
        pendingKitSelections.clear();

        team1Kills = 0;
        team2Kills = 0;
        DMQueueManager.clearMatchState();

        // Game rules go back to the values saved by start; the bar is hidden but kept for the next
        // round.
        restoreGameRules(server);
        clearSidebar(server);
        if (bossEvent != null) {
            bossEvent.m_7706_();
            bossEvent.m_8321_(false);
        }
        ServerRuntime.setCurrentMode(MatchMode.HUB);
        SuperbWarfareBridge.forceSafeDefaults(server);
        DeathmatchVoteManager.endSessionSilently();
        DMLobbyManager.endWarmupSilently();
        // Anyone still queued is moved to the general lobby after the mode switches back to hub.
        DMQueueManager.sendQueuedToGeneralLobby(server.m_129893_().m_81324_());

        if (announce) {
            server.m_213846_(Component.m_237113_("Deathmatch stopped.").m_130940_(ChatFormatting.RED));
        }
        ModNetwork.broadcastDMQueueState(server);
        return 1;
    }

    /** Advances deathmatch timers, scores, and celebration state once per server tick. */
    public static void onServerTick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        if (!active && !celebration) {
            return;
        }

        // now is world game time in ticks, the clock shared by every deadline in this class.
        long now = server.m_129783_().m_46467_();
        if (celebration) {
            tickCelebration(server, now);
            // The sidebar refreshes once per second, since only ticks that are multiples of 20
            // pass.
            if ((now % 20L) == 0L) {
                refreshSidebar(server);
            }
            // This tick's fireworks are spawned before the deadline check, and the stop is silent
            // because endMatch already announced the result.
            if (now >= celebrationEndTick) {
                stop(server, false);
                return;
            }
            if (bossEvent != null) {
                // Adding 19 before dividing rounds up, so 21 ticks left shows 2s, 1 tick left
                // shows 1s, and 0s appears only at the deadline.
                int remain = (int) Math.max(0L, (celebrationEndTick - now + 19L) / 20L);
                bossEvent.m_6456_(Component.m_237113_("DM Result - " + lastEndReason + " - ending in " + remain + "s"));
                bossEvent.m_142711_(1.0f);
            }
            return;
        }

        updateBossbar(server, now);
        if ((now % 20L) == 0L) {
            refreshSidebar(server);
        }

        // The time limit is checked before the kill limit, so a round that hits both on the same
        // tick ends as a time win.
        if (now >= endTick) {
            int winning = resolveTimedWinner();
            endMatch(server, winning, "Time limit reached");
            return;
        }

        // Team 1 is checked first, so if both teams reach the limit on the same tick team 1 wins;
        // a limit of zero or less ends the round on its first tick.
        int killLimit = DMConfigManager.getKillLimit();
        if (team1Kills >= killLimit || team2Kills >= killLimit) {
            int winningTeam = team1Kills >= killLimit ? 1 : 2;
            endMatch(server, winningTeam, "Kill limit reached");
        }
    }

    /** Tracks deaths and optional kill credit for players participating in the round. */
    public static void onPlayerDeath(ServerPlayer victim, DamageSource source) {
        if (!active || victim == null || !playerTeams.containsKey(victim.m_20148_())) {
            return;
        }

        // Every death of a participant is counted and ends the victim's streak, including
        // environmental deaths, suicides and teamkills.
        PlayerStats victimStats = stats.computeIfAbsent(victim.m_20148_(),
            id -> new PlayerStats(victim.m_6302_(), victim.m_7755_().getString()));
        victimStats.deaths++;
        victimStats.currentStreak = 0;

        // Credit goes only to a player damage source on the opposing team; teamkills and suicides
        // add no kill and no team score.
        ServerPlayer killer = source.m_7639_() instanceof ServerPlayer sp ? sp : null;
        if (killer != null && killer != victim && playerTeams.containsKey(killer.m_20148_())) {
            int killerTeam = playerTeams.getOrDefault(killer.m_20148_(), 0);
            int victimTeam = playerTeams.getOrDefault(victim.m_20148_(), 0);
            if (killerTeam != 0 && killerTeam != victimTeam) {
                PlayerStats killerStats = stats.computeIfAbsent(killer.m_20148_(),
                    id -> new PlayerStats(killer.m_6302_(), killer.m_7755_().getString()));
                killerStats.kills++;
                // kills is raised here and recordKill handles the streak and per-weapon counters,
                // so both steps are needed for a full kill record.
                killerStats.recordKill(MatchLeaderboardManager.weaponMeta(killer, victim, source));
                if (killerTeam == 1) {
                    team1Kills++;
                } else if (killerTeam == 2) {
                    team2Kills++;
                }

                // The sidebar updates at once for each credited kill instead of waiting for the
                // next once-per-second refresh; the chat line carries the running score, such as
                // [12-9].
                if (victim.m_20194_() != null) {
                    refreshSidebar(victim.m_20194_());
                    victim.m_20194_().m_213846_(Component.m_237113_(killer.m_7755_().getString()
                            + " eliminated " + victim.m_7755_().getString()
                            + " [" + team1Kills + "-" + team2Kills + "]")
                        .m_130940_(ChatFormatting.GRAY));
                }
            }
        }
    }

    /** Tracks hit credit for hits between players on opposing teams. */
    public static void onPlayerDamage(ServerPlayer victim, DamageSource source, float amount) {
        if (!active || victim == null || source == null || !playerTeams.containsKey(victim.m_20148_())) {
            return;
        }

        // The same opposing-team rule as kills applies: self-hits, teammate hits and non-player
        // sources record nothing.
        ServerPlayer attacker = source.m_7639_() instanceof ServerPlayer sp ? sp : null;
        if (attacker == null || attacker == victim || !playerTeams.containsKey(attacker.m_20148_())) {
            return;
        }

        int attackerTeam = playerTeams.getOrDefault(attacker.m_20148_(), 0);
        int victimTeam = playerTeams.getOrDefault(victim.m_20148_(), 0);
        if (attackerTeam == 0 || attackerTeam == victimTeam) {
            return;
        }

        PlayerStats attackerStats = stats.computeIfAbsent(attacker.m_20148_(),
            id -> new PlayerStats(attacker.m_6302_(), attacker.m_7755_().getString()));
        // The amount argument is not read; each qualifying hit counts once regardless of damage.
        attackerStats.recordHit(MatchLeaderboardManager.weaponMeta(attacker, victim, source));
    }

    /** Re-teleports respawning participants to their team spawn and restores their loadout. */
    public static void onPlayerRespawn(ServerPlayer player) {
        if (!active || player == null || currentMapId == null) {
            return;
        }

        // Only players with a positive team number are restored; anyone else keeps whatever
        // respawn the server gave them.
        Integer team = playerTeams.get(player.m_20148_());
        if (team == null || team <= 0) {
            return;
        }

        // Repeats the per-player setup from start, then prefers the kit queued by
        // handleKitSelection; removing it from the map means a queued kit applies on one respawn
        // only.
        player.f_8941_.m_143473_(GameType.SURVIVAL);
        DeathmatchMapManager.teleportTeamSpawn(player, currentMapId, team);
        player.m_21219_();
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38707_(20, 20.0F);
        String pendingKit = pendingKitSelections.remove(player.m_20148_());
        if (pendingKit != null && !pendingKit.isBlank()) {
            KitConfigManager.applyKit(player, pendingKit);
        } else {
            KitConfigManager.reapplySelectedKit(player);
        }
        // A fresh snapshot at the team spawn reopens the window in which kit changes apply at
        // once.
        resetSpawnActionState(player);
    }

    /** Returns true when a projectile collision should be treated as a glass-break ignore case. */
    public static boolean shouldProtectProjectileHitBlock(BlockState state) {
        // Only relevant while block damage is cancelled in an active round; null blocks and the
        // states excluded by the last check return false.
        if (!shouldCancelBlockDamage() || state == null || state.m_60795_()) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (key == null) {
            return false;
        }
        // Matches on the registry path alone, so a block from any namespace whose path contains
        // glass qualifies, such as glass_pane or tinted_glass.
        String path = key.m_135815_();
        return path != null && path.contains("glass");
    }

    /** Handles a participant who left or was removed from the round. */
    public static void onParticipantRemoved(MinecraftServer server, UUID uuid, String name) {
        if (uuid == null) {
            return;
        }
        // Runtime entries are dropped even for ids that were not participants, while stats stay so
        // a departed player still appears in the results.
        Integer removed = playerTeams.remove(uuid);
        spawnActionStates.remove(uuid);
        pendingKitSelections.remove(uuid);
        if (removed == null) {
            return;
        }
        // A missing name falls back to the display name stored when the player's stats were
        // created.
        if (stats.containsKey(uuid) && (name == null || name.isBlank())) {
            name = stats.get(uuid).displayName;
        }
        if (server == null) {
            return;
        }
        if (name != null && !name.isBlank()) {
            server.m_213846_(Component.m_237113_(name + " left deathmatch.").m_130940_(ChatFormatting.YELLOW));
        }
        // Fewer than two remaining participants ends the round, or cuts a celebration short,
        // through an announced stop.
        if ((active || celebration) && playerTeams.size() < 2) {
            stop(server, true);
        }
    }

    /** Keeps a participant in the round when they disconnect mid-match. */
    public static void onPlayerLoggedOut(MinecraftServer server, UUID uuid, String name) {
        if (uuid == null) {
            return;
        }
        // Unlike removal, the team entry stays, so the player still counts in participantCount and
        // results; the spawn snapshot and queued kit are dropped, so after reconnecting no kit
        // applies at once until the next spawn.
        spawnActionStates.remove(uuid);
        pendingKitSelections.remove(uuid);
        if (!playerTeams.containsKey(uuid)) {
            return;
        }
        if (stats.containsKey(uuid) && (name == null || name.isBlank())) {
            name = stats.get(uuid).displayName;
        }
        if (server != null && name != null && !name.isBlank()) {
            server.m_213846_(Component.m_237113_(name + " disconnected from deathmatch but stays in match stats.")
                .m_130940_(ChatFormatting.YELLOW));
        }
    }

    /** Returns true while a round is active and block damage is disabled in the deathmatch config. */
    public static boolean shouldCancelBlockDamage() {
        return active && DMConfigManager.isBlockDamageDisabled();
    }

    /** Returns a short text summary of the current deathmatch runtime state. */
    public static String statusText() {
        // Checked in order, so a live round takes precedence over warmup and warmup over the
        // celebration message.
        if (active) {
            return "DM active on " + currentMapDisplayName + " score " + team1Kills + "-" + team2Kills + " players=" + playerTeams.size();
        }
        if (DMLobbyManager.isWarmupActive()) {
            return DMLobbyManager.warmupStatus();
        }
        if (celebration) {
            return "DM celebration: " + lastEndReason;
        }
        return "DM runtime idle";
    }

    /** Detects whether a spawned participant has moved enough to count as having acted. */
    public static void onPlayerTick(ServerPlayer player) {
        if (!active || player == null || !playerTeams.containsKey(player.m_20148_())) {
            return;
        }
        // Players without a snapshot, or already marked, need no further check.
        SpawnActionState state = spawnActionStates.get(player.m_20148_());
        if (state == null || state.acted) {
            return;
        }
        // Movement past the small 0.04 threshold from the stored spawn point marks the player; the
        // flag stays set until resetSpawnActionState replaces the record.
        if (player.m_20275_(state.spawnX, state.spawnY, state.spawnZ) > 0.04d) {
            state.acted = true;
        }
    }

    /** Marks a participant as having acted so further kit changes wait for the next respawn. */
    public static void markPlayerActed(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Players without a snapshot are ignored; only a new spawn clears the flag again.
        SpawnActionState state = spawnActionStates.get(player.m_20148_());
        if (state != null) {
            state.acted = true;
        }
    }

    /** Returns true when the player may apply a kit immediately instead of waiting for respawn. */
    public static boolean canApplyKitNow(ServerPlayer player) {
        // False during celebration, for non-participants, and for players whose snapshot was
        // dropped on logout.
        if (!active || celebration || player == null || !playerTeams.containsKey(player.m_20148_())) {
            return false;
        }
        SpawnActionState state = spawnActionStates.get(player.m_20148_());
        return state != null && !state.acted;
    }

    /** Returns the currently queued kit id for the next respawn, if any. */
    public static String pendingKitSelection(ServerPlayer player) {
        if (player == null) {
            return "";
        }
        // An empty string means no kit is queued.
        return pendingKitSelections.getOrDefault(player.m_20148_(), "");
    }

    /** Applies or queues a kit selection depending on whether the player already acted this round. */
    public static boolean handleKitSelection(ServerPlayer player, String kitId) {
        if (player == null || kitId == null || kitId.isBlank()) {
            return false;
        }
        if (!active || celebration || !playerTeams.containsKey(player.m_20148_())) {
            player.m_5661_(Component.m_237113_("Kits can only be changed during an active deathmatch round.")
                .m_130940_(ChatFormatting.RED), false);
            return false;
        }
        // After acting, the choice is stored as the player's selected kit and queued; the id is
        // not checked against known kits here and reaches applyKit on the next respawn.
        if (!canApplyKitNow(player)) {
            KitConfigManager.setSelectedKitId(player, kitId);
            pendingKitSelections.put(player.m_20148_(), kitId);
            player.m_5661_(Component.m_237113_("Kit queued for next death: " + kitId)
                .m_130940_(ChatFormatting.YELLOW), false);
            return true;
        }

        // An immediate change drops any earlier queued kit so the next respawn does not replace
        // it.
        pendingKitSelections.remove(player.m_20148_());
        // A false result from applyKit is reported as an unknown kit, and the queue stays empty.
        if (!KitConfigManager.applyKit(player, kitId)) {
            player.m_5661_(Component.m_237113_("Unknown kit: " + kitId).m_130940_(ChatFormatting.RED), false);
            return false;
        }
        player.m_5661_(Component.m_237113_("Kit selected: " + kitId).m_130940_(ChatFormatting.GREEN), false);
        return true;
    }

    private static void endMatch(MinecraftServer server, int winningTeam, String reason) {
        // Switches from live to celebration; the result text, such as Kill limit reached - Team 1
        // wins 30-27, is reused by chat, statusText and the celebration boss bar title.
        active = false;
        celebration = true;
        lastEndReason = reason + " - Team " + winningTeam + " wins " + team1Kills + "-" + team2Kills;

        long now = server.m_129783_().m_46467_();
        celebrationWinningTeam = winningTeam;
        // Setting the next firework tick to now makes the first volley fire on the next
        // celebration tick; the window lasts the configured seconds times 20 ticks.
        nextCelebrationFireworkTick = now;
        celebrationEndTick = now + (DMConfigManager.getCelebrationSeconds() * 20L);

        // The bar takes the winner's color and a full fill; onServerTick rewrites its title every
        // tick with the countdown.
        if (bossEvent != null) {
            bossEvent.m_8321_(true);
            bossEvent.m_6456_(Component.m_237113_("DM Result - Team " + winningTeam + " wins"));
            bossEvent.m_6451_(winningTeam == 1 ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.BLUE);
            bossEvent.m_142711_(1.0f);
        }
        broadcastChat(server, Component.m_237113_(lastEndReason).m_130940_(ChatFormatting.GOLD));
        // The leaderboard is recorded now, while stats and playerTeams still hold the round,
        // because stop clears them when the celebration ends.
        recordLeaderboard(server, winningTeam);
        announcePodium(server, winningTeam);
        sendResultTitles(server, winningTeam);
        refreshSidebar(server);
        ModNetwork.broadcastDMQueueState(server);
    }

    /** Ends the current deathmatch phase and starts the celebration window when needed. */
    public static int endWithCelebration(MinecraftServer server, String reason) {
        if (server == null) {
            return 0;
        }
        if (active) {
            // An admin end uses the same winner rule as the time limit, so a tie goes to team 1,
            // and a null or blank reason becomes a default text.
            int winningTeam = resolveTimedWinner();
            endMatch(server, winningTeam, reason == null || reason.isBlank() ? "Ended early by admin" : reason);
            return 1;
        }
        // A second call during celebration changes nothing and still reports success.
        if (celebration) {
            return 1;
        }
        // Reached only when neither flag is set, so stop returns 0 here.
        return stop(server, true);
    }

    private static void announcePodium(MinecraftServer server, int winningTeam) {
        // Ranks by kills descending, then fewer deaths, then display name in case-sensitive order;
        // for example 5 kills and 1 death ranks above 5 kills and 2 deaths. The sidebar uses the
        // same order but compares names in lower case.
        List<Map.Entry<UUID, PlayerStats>> ranking = stats.entrySet().stream()
            .sorted(Comparator.<Map.Entry<UUID, PlayerStats>>comparingInt(e -> e.getValue().kills).reversed()
                .thenComparingInt(e -> e.getValue().deaths)
                .thenComparing(e -> e.getValue().displayName))
            .toList();
        // Empty stats mean no participant was recorded, so no podium is sent.
        if (ranking.isEmpty()) {
            return;
        }

        broadcastChat(server, Component.m_237113_("=== Deathmatch Result ===").m_130940_(ChatFormatting.YELLOW));
        broadcastChat(server, Component.m_237113_("Winning team: Team " + winningTeam + " on " + currentMapDisplayName)
            .m_130940_(ChatFormatting.GOLD));

        // The MVP is just the first ranked entry, which may be a player who has since left.
        Map.Entry<UUID, PlayerStats> mvpEntry = ranking.get(0);
        PlayerStats mvp = mvpEntry.getValue();
        broadcastChat(server, Component.m_237113_("MVP: " + mvp.displayName + " - " + mvp.kills + " kills / " + mvp.deaths + " deaths")
            .m_130940_(ChatFormatting.AQUA));

        broadcastChat(server, Component.m_237113_("Top 5:").m_130940_(ChatFormatting.YELLOW));
        // Lists at most five players, fewer when the round had fewer.
        for (int i = 0; i < Math.min(5, ranking.size()); i++) {
            Map.Entry<UUID, PlayerStats> e = ranking.get(i);
            PlayerStats ps = e.getValue();
            broadcastChat(server, Component.m_237113_((i + 1) + ". " + ps.displayName + " - K:" + ps.kills + " D:" + ps.deaths)
                .m_130940_(ChatFormatting.WHITE));
        }
    }

    /**
     * Sends to every online player, not only participants.
     */
    static void broadcastChat(MinecraftServer server, Component message) {
        if (server == null || message == null) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.m_5661_(message, false);
        }
    }

    private static void sendResultTitles(MinecraftServer server, int winningTeam) {
        if (server == null) {
            return;
        }

        String subtitle = "Team " + winningTeam + " wins " + team1Kills + "-" + team2Kills;
        // Titles go only to participants who are still online; offline ones are skipped.
        for (UUID playerId : playerTeams.keySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null) {
                continue;
            }

            // Victory or Defeat depends on the stored team matching the winner.
            boolean winner = playerTeams.getOrDefault(playerId, 0) == winningTeam;
            Component title = Component.m_237113_(winner ? "Victory" : "Defeat")
                .m_130940_(winner ? ChatFormatting.GOLD : ChatFormatting.YELLOW);
            Component subtitleComponent = Component.m_237113_(subtitle).m_130940_(ChatFormatting.WHITE);
            // The timing packet is sent before the texts: fade-in 10, stay 70 and fade-out 20
            // ticks.
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
            player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitleComponent));
            player.m_5661_(subtitleComponent, true);
        }
    }

    /**
     * Participants are protected only during the celebration; during the live round this returns
     * false.
     */
    public static boolean shouldCancelCelebrationDamage(ServerPlayer victim) {
        return celebration && victim != null && playerTeams.containsKey(victim.m_20148_());
    }

    private static void tickCelebration(MinecraftServer server, long now) {
        // Runs at most once per second, since each pass pushes the next volley 20 ticks ahead.
        if (!celebration || celebrationWinningTeam <= 0 || now < nextCelebrationFireworkTick) {
            return;
        }
        nextCelebrationFireworkTick = now + 20L;
        for (Map.Entry<UUID, Integer> entry : playerTeams.entrySet()) {
            // Only winning-team players who are online and pass the check get a rocket.
            if (entry.getValue() == null || entry.getValue() != celebrationWinningTeam) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || !player.m_6084_()) {
                continue;
            }
            spawnCelebrationFirework(player, celebrationWinningTeam);
        }
    }

    private static void spawnCelebrationFirework(ServerPlayer player, int team) {
        // Random offsets of up to 0.8 blocks either way on x and z, spawned one block above the
        // player.
        double ox = (player.m_217043_().m_188500_() - 0.5d) * 1.6d;
        double oz = (player.m_217043_().m_188500_() - 0.5d) * 1.6d;
        ItemStack rocket = createCelebrationRocket(team);
        FireworkRocketEntity entity = new FireworkRocketEntity(
            player.m_9236_(),
            player.m_20185_() + ox,
            player.m_20186_() + 1.0d,
            player.m_20189_() + oz,
            rocket
        );
        // Upward speed from 0.35 to just under 0.47, with sideways drift of at most 0.04 either
        // way.
        entity.m_20334_(
            (player.m_217043_().m_188500_() - 0.5d) * 0.08d,
            0.35d + (player.m_217043_().m_188500_() * 0.12d),
            (player.m_217043_().m_188500_() - 0.5d) * 0.08d
        );
        player.m_9236_().m_7967_(entity);
    }

    private static ItemStack createCelebrationRocket(int team) {
        // Team 2 gets one three-color palette and every other team number gets the other.
        int[] palette = team == 2
            ? new int[] { 0x3C44AA, 0x55AAFF, 0xA9D5FF }
            : new int[] { 0xB02E26, 0xFF5555, 0xFFC0C0 };
        ItemStack rocket = new ItemStack(Items.f_42688_);
        // Writes the firework data into the item's NBT: flight 1 and a single explosion of type 1
        // with trail and flicker set.
        CompoundTag fireworks = rocket.m_41698_("Fireworks");
        fireworks.m_128344_("Flight", (byte) 1);

        CompoundTag explosion = new CompoundTag();
        explosion.m_128344_("Type", (byte) 1);
        // With the three-entry palette the explosion uses entries 0 and 1 and fades to entry 2.
        int primary = palette[paletteIndex(palette.length, 0)];
        int secondary = palette[paletteIndex(palette.length, 1)];
        explosion.m_128385_("Colors", new int[] { primary, secondary });
        explosion.m_128385_("FadeColors", new int[] { palette[palette.length - 1] });
        explosion.m_128379_("Trail", true);
        explosion.m_128379_("Flicker", true);

        ListTag explosions = new ListTag();
        explosions.add(explosion);
        fireworks.m_128365_("Explosions", explosions);
        return rocket;
    }

    /**
     * Clamps index into 0 to length minus 1; for length 3, index 5 gives 2 and -1 gives 0.
     */
    private static int paletteIndex(int length, int index) {
        return Math.max(0, Math.min(length - 1, index));
    }

    private static void recordLeaderboard(MinecraftServer server, int winningTeam) {
        List<MatchLeaderboardManager.RoundPlayer> roundPlayers = new ArrayList<>();
        // Covers every stats entry, including departed players; those no longer in playerTeams get
        // team 0 and so are never marked as winners.
        for (Map.Entry<UUID, PlayerStats> entry : stats.entrySet()) {
            PlayerStats playerStats = entry.getValue();
            int team = playerTeams.getOrDefault(entry.getKey(), 0);
            // Offline players have no kit here, so their kit id and kit display name are both
            // empty.
            ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(entry.getKey());
            String kitId = selectedKitId(player);
            // Playtime is the same round length for everyone, and the kill count fills two
            // positions of the row.
            roundPlayers.add(new MatchLeaderboardManager.RoundPlayer(
                entry.getKey(),
                playerStats.displayName,
                playerStats.kills,
                playerStats.deaths,
                team == winningTeam,
                currentMapId,
                currentMapDisplayName,
                kitId,
                kitDisplayName(kitId),
                playtimeSeconds(server),
                0,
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
        // Team totals are passed along with the per-player rows.
        MatchLeaderboardManager.recordDeathmatchRound(server, roundPlayers, team1Kills, team2Kills);
    }

    private static long playtimeSeconds(MinecraftServer server) {
        // A start tick of 0 or less is treated as no round and gives 0.
        if (server == null || matchStartTick <= 0L) {
            return 0L;
        }
        long ticks = Math.max(0L, server.m_129783_().m_46467_() - matchStartTick);
        // Rounds up to whole seconds: 1210 elapsed ticks give (1210 + 19) / 20 = 61.
        return (ticks + 19L) / 20L;
    }

    private static String selectedKitId(ServerPlayer player) {
        if (player == null) {
            return "";
        }
        // A queued kit wins over the stored selection, so results report the kit the player chose
        // last.
        String pending = pendingKitSelections.get(player.m_20148_());
        if (pending != null && !pending.isBlank()) {
            return pending;
        }
        String selected = KitConfigManager.getSelectedKitId(player);
        return selected == null ? "" : selected;
    }

    private static String kitDisplayName(String kitId) {
        if (kitId == null || kitId.isBlank()) {
            return "";
        }
        KitDefinition kit = KitConfigManager.getById(kitId);
        // Falls back to the id when the kit is unknown or its display name is null or blank.
        return kit == null || kit.displayName == null || kit.displayName.isBlank() ? kitId : kit.displayName;
    }

    private static void resetSpawnActionState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Replaces any earlier record, with acted false, at the player's current position; callers
        // run this after the teleport.
        spawnActionStates.put(player.m_20148_(), new SpawnActionState(player.m_20185_(), player.m_20186_(), player.m_20189_(), false));
    }

    private static void sendParticipantsToHub(MinecraftServer server) {
        if (server == null || playerTeams.isEmpty()) {
            return;
        }
        // Iterates a copy of the keys, so changes to playerTeams during the loop cannot break it;
        // offline ids are skipped.
        for (UUID id : new ArrayList<>(playerTeams.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                continue;
            }
            PlayerStateUtil.sendPlayerToHub(player);
        }
    }

    private static int resolveTimedWinner() {
        // A tie goes to team 1; otherwise the higher kill total wins.
        if (team1Kills == team2Kills) {
            return 1;
        }
        return team1Kills > team2Kills ? 1 : 2;
    }

    private static List<ServerPlayer> resolveParticipants(MinecraftServer server) {
        // Copied into a new list because start shuffles it.
        return new ArrayList<>(DMQueueManager.queuedPlayers(server));
    }

    private static void setupTeams(MinecraftServer server) {
        ServerScoreboard scoreboard = server.m_129896_();

        // Each team is created and named only once, but color, the collision rule and the
        // visibility rule are reapplied on every start, so changes made between rounds are reset.
        PlayerTeam t1 = scoreboard.m_83489_(TEAM1_ID);
        if (t1 == null) {
            t1 = scoreboard.m_83492_(TEAM1_ID);
            t1.m_83353_(Component.m_237113_("Team 1"));
        }
        t1.m_83351_(ChatFormatting.RED);
        t1.m_83355_(false);
        t1.m_83344_(Team.CollisionRule.NEVER);
        t1.m_83346_(Team.Visibility.NEVER);

        PlayerTeam t2 = scoreboard.m_83489_(TEAM2_ID);
        if (t2 == null) {
            t2 = scoreboard.m_83492_(TEAM2_ID);
            t2.m_83353_(Component.m_237113_("Team 2"));
        }
        t2.m_83351_(ChatFormatting.BLUE);
        t2.m_83355_(false);
        t2.m_83344_(Team.CollisionRule.NEVER);
        t2.m_83346_(Team.Visibility.NEVER);
    }

    private static void assignTeam(MinecraftServer server, ServerPlayer player, int team) {
        ServerScoreboard scoreboard = server.m_129896_();
        // Leaves any current team first, then joins by scoreboard name; any team number other than
        // 2 joins team 1.
        PlayerTeam current = scoreboard.m_83500_(player.m_6302_());
        if (current != null) {
            scoreboard.m_6519_(player.m_6302_(), current);
        }
        PlayerTeam target = scoreboard.m_83489_(team == 2 ? TEAM2_ID : TEAM1_ID);
        if (target != null) {
            scoreboard.m_6546_(player.m_6302_(), target);
        }
    }

    private static void clearTeamAssignments(MinecraftServer server) {
        ServerScoreboard scoreboard = server.m_129896_();
        // Only players still online and on one of the two deathmatch teams are removed, so other
        // team memberships stay.
        for (UUID id : new ArrayList<>(playerTeams.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                continue;
            }
            PlayerTeam current = scoreboard.m_83500_(player.m_6302_());
            if (current == null) {
                continue;
            }
            if (TEAM1_ID.equals(current.m_5758_()) || TEAM2_ID.equals(current.m_5758_())) {
                scoreboard.m_6519_(player.m_6302_(), current);
            }
        }
    }

    private static void restoreGameRules(MinecraftServer server) {
        server.m_129900_().m_46170_(GameRules.f_46133_).m_46246_(oldKeepInventory, server);
        server.m_129900_().m_46170_(GameRules.f_46156_).m_46246_(oldImmediateRespawn, server);
    }

    private static void clearKillCounter(MinecraftServer server) {
        ServerScoreboard scoreboard = server.m_129896_();
        // Resets each listed score holder on the KillCounter objective when that objective exists;
        // the list is copied before the resets.
        Objective objective = scoreboard.m_83477_("KillCounter");
        if (objective == null) {
            return;
        }
        for (String playerName : new ArrayList<>(scoreboard.m_83482_())) {
            scoreboard.m_83479_(playerName, objective);
        }
    }

    @SuppressWarnings("unused")
    private static int run(MinecraftServer server, String command) {
        if (server == null) {
            return 0;
        }
        return server.m_129892_().m_230957_(server.m_129893_().m_81325_(4).m_81324_(), command);
    }

    private static void ensureBossEvent(MinecraftServer server) {
        CustomBossEvents events = server.m_129901_();
        // On first use this looks up the brcontrol:deathmatch bar, creates it when missing and
        // sets its color and overlay; later calls return at once.
        if (bossEvent == null) {
            bossEvent = events.m_136297_(ResourceLocation.parse("brcontrol:deathmatch"));
            if (bossEvent == null) {
                bossEvent = events.m_136299_(ResourceLocation.parse("brcontrol:deathmatch"), Component.m_237113_("Deathmatch"));
            }
            bossEvent.m_6451_(BossEvent.BossBarColor.RED);
            bossEvent.m_5648_(BossEvent.BossBarOverlay.PROGRESS);
        }
    }

    private static void updateBossbar(MinecraftServer server, long now) {
        ensureBossEvent(server);
        // Rounds remaining ticks up to seconds, as the celebration countdown does.
        int secondsRemaining = (int) Math.max(0L, (endTick - now + 19L) / 20L);
        String phase = active ? "Live" : "Ending";
        bossEvent.m_6456_(Component.m_237113_("DM - " + phase + " - " + currentMapDisplayName
            + " - " + team1Kills + "-" + team2Kills + " - " + secondsRemaining + "s"));

        // Fill is remaining seconds over configured seconds, clamped to the range 0 to 1, with the
        // total at least 1; 150 of 300 seconds gives 0.5.
        int total = Math.max(1, DMConfigManager.getTimeLimitSeconds());
        bossEvent.m_142711_(Math.max(0.0f, Math.min(1.0f, (float) secondsRemaining / (float) total)));
        // Red while team 1 leads or ties, blue otherwise.
        bossEvent.m_6451_(team1Kills >= team2Kills ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.BLUE);
    }

    private static void refreshSidebar(MinecraftServer server) {
        if (server == null) {
            return;
        }

        Scoreboard scoreboard = server.m_129896_();
        Objective objective = scoreboard.m_83477_(SIDEBAR_OBJECTIVE);
        if (objective == null) {
            // Created on the first refresh and removed again by clearSidebar, so each round starts
            // with a new objective.
            objective = scoreboard.m_83436_(
                SIDEBAR_OBJECTIVE,
                ObjectiveCriteria.f_83588_,
                Component.m_237113_("Deathmatch").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD),
                ObjectiveCriteria.RenderType.INTEGER
            );
        }
        // Display slot 1 is the sidebar.
        scoreboard.m_7136_(1, objective);

        // Same ranking as the podium except that names compare in lower case.
        List<Map.Entry<UUID, PlayerStats>> ranking = stats.entrySet().stream()
            .sorted(Comparator.<Map.Entry<UUID, PlayerStats>>comparingInt(e -> e.getValue().kills).reversed()
                .thenComparingInt(e -> e.getValue().deaths)
                .thenComparing(e -> e.getValue().displayName.toLowerCase()))
            .toList();

        // Up to fifteen lines are filled, and the rest are blanked on each refresh so a shrinking
        // ranking leaves no stale text.
        int shown = Math.min(SIDEBAR_ENTRIES.length, ranking.size());
        for (int i = 0; i < SIDEBAR_ENTRIES.length; i++) {
            String entry = SIDEBAR_ENTRIES[i];
            // Each line has its own team holding one fake entry, and the entry is added only when
            // missing.
            PlayerTeam lineTeam = scoreboard.m_83489_(SIDEBAR_TEAM_PREFIX + i);
            if (lineTeam == null) {
                lineTeam = scoreboard.m_83492_(SIDEBAR_TEAM_PREFIX + i);
            }
            if (!lineTeam.m_6809_().contains(entry)) {
                scoreboard.m_6546_(entry, lineTeam);
            }

            if (i < shown) {
                Map.Entry<UUID, PlayerStats> ranked = ranking.get(i);
                // Players with no team entry, such as those removed mid-round, are shown with the
                // team 1 color and label.
                int team = playerTeams.getOrDefault(ranked.getKey(), 0);
                ChatFormatting color = team == 2 ? ChatFormatting.BLUE : ChatFormatting.RED;
                String teamText = team == 2 ? "[T2] " : "[T1] ";
                // The line shows the team tag, name and kill count, cut to 38 characters, through
                // the line team's prefix.
                String text = teamText + ranked.getValue().displayName + " - " + ranked.getValue().kills;
                lineTeam.m_83360_(Component.m_237113_(trimSidebar(text)).m_130940_(color));
                lineTeam.m_83365_(Component.m_237119_());
                // Scores count down from shown, so with three players the lines get 3, 2 and 1 and
                // the leader sits at the top.
                scoreboard.m_83471_(entry, objective).m_83402_(shown - i);
            } else {
                lineTeam.m_83360_(Component.m_237119_());
                lineTeam.m_83365_(Component.m_237119_());
                // Unused lines lose their score so they drop out of the sidebar.
                scoreboard.m_83479_(entry, objective);
            }
        }
    }

    private static void clearSidebar(MinecraftServer server) {
        if (server == null) {
            return;
        }
        Scoreboard scoreboard = server.m_129896_();
        Objective objective = scoreboard.m_83477_(SIDEBAR_OBJECTIVE);
        if (objective != null) {
            // Resets each fake entry, frees the sidebar slot only if this objective holds it, then
            // removes the objective and all fifteen line teams.
            for (String entry : SIDEBAR_ENTRIES) {
                scoreboard.m_83479_(entry, objective);
            }
            if (scoreboard.m_83416_(1) == objective) {
                scoreboard.m_7136_(1, null);
            }
            scoreboard.m_83502_(objective);
        }
        for (int i = 0; i < SIDEBAR_ENTRIES.length; i++) {
            PlayerTeam lineTeam = scoreboard.m_83489_(SIDEBAR_TEAM_PREFIX + i);
            if (lineTeam != null) {
                scoreboard.m_83475_(lineTeam);
            }
        }
    }

    private static String trimSidebar(String text) {
        if (text == null) {
            return "";
        }
        // Keeps at most the first 38 characters; null text becomes empty.
        return text.length() > 38 ? text.substring(0, 38) : text;
    }

    /**
     * Position at the last spawn plus whether the player has acted since; only acted changes after
     * creation.
     */
    private static final class SpawnActionState {
        final double spawnX;
        final double spawnY;
        final double spawnZ;
        boolean acted;

        private SpawnActionState(double spawnX, double spawnY, double spawnZ, boolean acted) {
            this.spawnX = spawnX;
            this.spawnY = spawnY;
            this.spawnZ = spawnZ;
            this.acted = acted;
        }
    }

    /**
     * Round counters for one player; kills and deaths are raised by the hooks, currentStreak is
     * reset on death, and the rest change through recordHit and recordKill.
     */
    private static class PlayerStats {
        final String scoreboardName;
        final String displayName;
        int kills;
        int deaths;
        int hits;
        int headshots;
        int headshotKills;
        int currentStreak;
        int bestStreak;
        int utilityKills;
        int vehicleKills;
        /**
         * Per-weapon counters keyed by weapon id, in first-use order.
         */
        final Map<String, WeaponStats> weapons = new LinkedHashMap<>();

        PlayerStats(String scoreboardName, String displayName) {
            // Each name falls back to the other when null.
            this.scoreboardName = Objects.requireNonNullElse(scoreboardName, displayName);
            this.displayName = Objects.requireNonNullElse(displayName, scoreboardName);
        }

        /**
         * Counts the hit and any headshot both for the player and for the weapon; a null weapon
         * goes to the unknown entry.
         */
        void recordHit(MatchLeaderboardManager.WeaponMeta weapon) {
            hits++;
            if (weapon != null && weapon.headshot()) {
                headshots++;
            }
            weaponStats(weapon).hits++;
            if (weapon != null && weapon.headshot()) {
                weaponStats(weapon).headshots++;
            }
        }

        /**
         * Grows the streak and best streak, then counts headshot, utility and vehicle kills by the
         * weapon's category, overall and per weapon; the player's own kills counter is left to
         * onPlayerDeath. Three kills without a death give currentStreak 3 and bestStreak at least
         * 3.
         */
        void recordKill(MatchLeaderboardManager.WeaponMeta weapon) {
            currentStreak++;
            bestStreak = Math.max(bestStreak, currentStreak);
            if (weapon != null && weapon.headshot()) {
                headshotKills++;
            }
            if (weapon != null && "utility".equals(weapon.category())) {
                utilityKills++;
            }
            if (weapon != null && "vehicle".equals(weapon.category())) {
                vehicleKills++;
            }
            WeaponStats ws = weaponStats(weapon);
            ws.kills++;
            if (weapon != null && weapon.headshot()) {
                ws.headshotKills++;
            }
            if (weapon != null && "utility".equals(weapon.category())) {
                ws.utilityKills++;
            }
            if (weapon != null && "vehicle".equals(weapon.category())) {
                ws.vehicleKills++;
            }
        }

        /**
         * Turns every weapon entry, in first-use order, into a leaderboard row.
         */
        List<MatchLeaderboardManager.RoundWeapon> roundWeapons() {
            return weapons.values().stream()
                .map(weapon -> new MatchLeaderboardManager.RoundWeapon(
                    weapon.id,
                    weapon.label,
                    weapon.kills,
                    weapon.hits,
                    weapon.headshots,
                    weapon.headshotKills,
                    weapon.utilityKills,
                    weapon.vehicleKills
                ))
                .toList();
        }

        private WeaponStats weaponStats(MatchLeaderboardManager.WeaponMeta weapon) {
            // A null weapon or blank id lands under unknown, and the label is rewritten from the
            // latest call, falling back to Unknown.
            String id = weapon == null || weapon.id() == null || weapon.id().isBlank() ? "unknown" : weapon.id();
            WeaponStats stats = weapons.computeIfAbsent(id, ignored -> new WeaponStats());
            stats.id = id;
            stats.label = weapon == null || weapon.label() == null || weapon.label().isBlank() ? "Unknown" : weapon.label();
            return stats;
        }
    }

    /**
     * Mutable per-weapon counters; weaponStats overwrites id and label on each access.
     */
    private static class WeaponStats {
        String id = "unknown";
        String label = "Unknown";
        int kills;
        int hits;
        int headshots;
        int headshotKills;
        int utilityKills;
        int vehicleKills;
    }
}
