/*
 * Runs a two-team vehicle match as a static state machine that moves IDLE → SELECTION → COUNTDOWN
 * → ACTIVE → CELEBRATION → IDLE, shared by command handlers, game-event hooks and the per-tick
 * driver. startSelection splits queued players into teams, sends them to bases and locks a vehicle
 * choice for each. Ready changes and onServerTick move between selection and countdown until
 * everyone is ready. startActive saves and overrides two game rules, then spawns every online
 * participant with a vehicle. Death events count enemy kills until the score or time limit ends
 * the match. After the celebration, stop restores the rules, kills tagged vehicles, clears teams
 * and runtime maps, and returns players to the hub.
 */
package com.mivedex.brcontrol.vehiclearena;

import com.mivedex.brcontrol.stats.MatchLeaderboardManager;
import com.mivedex.brcontrol.util.MatchMode;
import com.mivedex.brcontrol.util.PlayerStateUtil;
import com.mivedex.brcontrol.util.ServerRuntime;
import com.mivedex.brcontrol.util.SuperbWarfareBridge;
import com.mivedex.brcontrol.vehicle.VehicleManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

public final class VehicleArenaRuntimeManager {
	/**
	 * Every arena vehicle is spawned with this tag, and clearArenaVehicles kills every entity
	 * carrying it.
	 */
	public static final String VEHICLE_TAG = "brcontrol_vehicle_arena";

	/**
	 * Scoreboard team names made by setupTeams; clearTeamAssignments only removes players from
	 * these two teams.
	 */
	private static final String TEAM1_ID = "VA_T1";
	private static final String TEAM2_ID = "VA_T2";
	/**
	 * Durations in seconds, turned into ticks at 20 per second: 5 s of countdown is 100 ticks, 10
	 * s of celebration is 200.
	 */
	private static final int COUNTDOWN_SECONDS = 5;
	private static final int CELEBRATION_SECONDS = 10;

	/**
	 * Participant UUID to team number (1 or 2); being a key here is what makes a player a
	 * participant, and lookups default to 0 for anyone else.
	 */
	private static final Map<UUID, Integer> PLAYER_TEAMS = new HashMap<>();
	/**
	 * Per-player match stats, filled in queue order and read by the podium; entries are dropped
	 * when a player leaves.
	 */
	private static final Map<UUID, PlayerStats> STATS = new LinkedHashMap<>();
	/**
	 * Vehicle template each participant spawns with at match start and on every respawn; only
	 * templates allowed for the player's team are stored.
	 */
	private static final Map<UUID, String> LOCKED_VEHICLES = new HashMap<>();

	private static State state = State.IDLE;
	/**
	 * Deadlines are absolute game-time ticks read from server.m_129783_(), compared against the
	 * current tick in onServerTick.
	 */
	private static long countdownEndTick;
	private static long activeEndTick;
	private static long matchStartTick;
	private static long celebrationEndTick;
	/**
	 * -1 never equals a computed second, so the first countdown tick always announces.
	 */
	private static int lastCountdownSecond = -1;
	private static int team1Kills;
	private static int team2Kills;
	/**
	 * 0 means a draw; endMatch and announcePodium only name a winner when this is above 0.
	 */
	private static int winningTeam;
	/**
	 * Rule values saved by startActive; gameRulesChanged gates restoreGameRules so rules are only
	 * written back when this class changed them.
	 */
	private static boolean oldKeepInventory;
	private static boolean oldImmediateRespawn;
	private static boolean gameRulesChanged;
	private static String lastEndReason = "";

	private VehicleArenaRuntimeManager() {
	}

	public static boolean isParticipant(ServerPlayer player) {
		return player != null && PLAYER_TEAMS.containsKey(player.m_20148_());
	}

	/**
	 * Selection stays locked in every non-idle state, not just during the match itself.
	 */
	public static boolean isSelectionLocked() {
		return state != State.IDLE;
	}

	/**
	 * A null player counts as locked; during ACTIVE and CELEBRATION every player is locked,
	 * otherwise the player's ready flag in the queue decides.
	 */
	public static boolean isVehicleChangeLocked(ServerPlayer player) {
		if (player == null) {
			return true;
		}
		if (state == State.ACTIVE || state == State.CELEBRATION) {
			return true;
		}
		return VehicleArenaQueueManager.isReady(player.m_20148_());
	}

	/**
	 * Returns 0 for null or non-participants, the same value used elsewhere to mean "no team".
	 */
	public static int teamFor(ServerPlayer player) {
		return player == null ? 0 : PLAYER_TEAMS.getOrDefault(player.m_20148_(), 0);
	}

	/**
	 * Returns 1 on success and 0 on failure, as a command result; it fails when a match is already
	 * running, the config refuses, or fewer than 2 players are queued.
	 */
	public static int startSelection(CommandSourceStack source) {
		MinecraftServer server = source.m_81377_();
		if (server == null) {
			return 0;
		}
		if (state != State.IDLE) {
			source.m_81352_(Component.m_237113_("Vehicle arena is already active: " + stateName()));
			return 0;
		}
		VehicleArenaConfigManager.ensureLoaded();
		VehicleManager.ensureLoaded();
		if (!VehicleArenaConfigManager.canStart(source)) {
			return 0;
		}

		List<ServerPlayer> participants = VehicleArenaQueueManager.queuedPlayers(server);
		if (participants.size() < 2) {
			source.m_81352_(Component.m_237113_("Need at least 2 queued players to start vehicle arena selection."));
			return 0;
		}

		// Empties any leftover maps before teams are filled, so a new selection never inherits
		// players or stats.
		clearRuntime(server);
		setupTeams(server);
		ServerRuntime.setCurrentMode(MatchMode.VEHICLE_ARENA);
		SuperbWarfareBridge.forceSafeDefaults(server);

		// Running counts go to balancedTeamFor so each choice sees the split so far; any team
		// other than 1 is counted as team 2.
		int assignedTeam1 = 0;
		int assignedTeam2 = 0;
		for (ServerPlayer player : participants) {
			int team = VehicleArenaQueueManager.balancedTeamFor(player, assignedTeam1, assignedTeam2);
			if (team == 1) {
				assignedTeam1++;
			} else {
				assignedTeam2++;
			}
			PLAYER_TEAMS.put(player.m_20148_(), team);
			STATS.put(player.m_20148_(), new PlayerStats(player.m_6302_(), player.m_7755_().getString()));
			// The hub reset puts the player on "Member", so the arena team is joined after it.
			PlayerStateUtil.normalizeHubState(player, true, true);
			assignTeam(server, player, team);
			player.m_20049_("vehicle_arena");
			player.f_8941_.m_143473_(GameType.ADVENTURE);
			VehicleArenaConfigManager.teleportToBase(player, team);

			// A queued choice the team may not use is replaced by the team default and written
			// back, so the queue and the lock agree.
			String selected = VehicleArenaQueueManager.selectedVehicle(player);
			if (!VehicleArenaConfigManager.isVehicleAllowed(team, selected)) {
				selected = VehicleArenaConfigManager.defaultVehicleForTeam(team);
				VehicleArenaQueueManager.setSelectedVehicle(player.m_20148_(), selected);
			}
			LOCKED_VEHICLES.put(player.m_20148_(), selected);
			// Every player starts unready, so the countdown needs a fresh ready from everyone.
			VehicleArenaQueueManager.setReadySilently(player.m_20148_(), false);
			player.m_5661_(Component.m_237113_("Team " + team + " base. Select a vehicle with /vavehicle <id>, then /vaready.")
					.m_130940_(ChatFormatting.GOLD), false);
			VehicleArenaQueueManager.showVehicleChoices(player, team);
		}

		// The state only leaves IDLE after every player has been placed.
		state = State.SELECTION;
		lastCountdownSecond = -1;
		server.m_213846_(Component.m_237113_("Vehicle arena selection started with " + participants.size() + " players.")
				.m_130940_(ChatFormatting.GOLD));
		return 1;
	}

	/**
	 * Works only in SELECTION or COUNTDOWN; in COUNTDOWN it restarts the full 5-second timer,
	 * because beginCountdown resets the deadline.
	 */
	public static int forceStart(CommandSourceStack source) {
		if (state != State.SELECTION && state != State.COUNTDOWN) {
			source.m_81352_(Component.m_237113_("Vehicle arena selection is not active."));
			return 0;
		}
		// Forcing marks everyone ready; otherwise the next tick's allReady check pauses the countdown again.
		PLAYER_TEAMS.keySet().forEach(uuid -> VehicleArenaQueueManager.setReadySilently(uuid, true));
		beginCountdown(source.m_81377_());
		return 1;
	}

	/**
	 * The acknowledgement is only sent when stop actually ended a match (result above 0).
	 */
	public static int stop(CommandSourceStack source) {
		MinecraftServer server = source.m_81377_();
		int out = stop(server, true, true);
		if (out > 0) {
			source.m_288197_(() -> Component.m_237113_("Vehicle arena stopped."), true);
		}
		return out;
	}

	/**
	 * Driven every server tick; each non-idle state does its periodic work here and may move to
	 * the next state.
	 */
	public static void onServerTick(MinecraftServer server) {
		if (server == null || state == State.IDLE) {
			return;
		}
		long now = server.m_129783_().m_46467_();
		if (state == State.SELECTION) {
			// Status is refreshed every 40 ticks (2 s) while players choose.
			if (now % 40L == 0L) {
				sendActionbar(server, selectionStatus());
			}
			if (allReady()) {
				beginCountdown(server);
			}
			return;
		}
		if (state == State.COUNTDOWN) {
			// Rounds remaining ticks up to whole seconds: 100 left gives 5, 81 gives 5, 80 gives
			// 4, 1 gives 1, 0 gives 0; chat only repeats the non-zero values.
			int seconds = (int) Math.max(0L, (countdownEndTick - now + 19L) / 20L);
			if (seconds != lastCountdownSecond) {
				lastCountdownSecond = seconds;
				sendActionbar(server, "Vehicle arena starts in " + seconds + "s");
				if (seconds > 0) {
					server.m_213846_(Component.m_237113_("Vehicle arena starts in " + seconds + "s")
							.m_130940_(seconds <= 3 ? ChatFormatting.RED : ChatFormatting.YELLOW));
				}
			}
			// Checked after the display so a pause still shows the current second; the stale
			// deadline is replaced when beginCountdown runs again.
			if (!allReady()) {
				state = State.SELECTION;
				server.m_213846_(Component.m_237113_("Vehicle arena countdown paused: someone unreadied.")
						.m_130940_(ChatFormatting.YELLOW));
				return;
			}
			if (now >= countdownEndTick) {
				startActive(server);
			}
			return;
		}
		if (state == State.ACTIVE) {
			if (now % 20L == 0L) {
				sendActionbar(server, activeStatus(server));
			}
			// The score limit is checked before the time limit; if both teams reach it on the same
			// tick, team 1 wins.
			if (team1Kills >= VehicleArenaConfigManager.scoreLimit() || team2Kills >= VehicleArenaConfigManager.scoreLimit()) {
				int winner = team1Kills >= VehicleArenaConfigManager.scoreLimit() ? 1 : 2;
				endMatch(server, winner, "Score limit reached");
				return;
			}
			if (now >= activeEndTick) {
				// A timed end can be a draw; resolveTimedWinner returns 0 on equal kills.
				endMatch(server, resolveTimedWinner(), "Time limit reached");
			}
			return;
		}
		// When celebration time runs out the match is stopped and participants are sent to the
		// hub.
		if (state == State.CELEBRATION && now >= celebrationEndTick) {
			stop(server, true, true);
		}
	}

	/**
	 * Counts a death for any participant who dies while ACTIVE, whatever the cause, and resets
	 * their streak; a team kill point is only scored for an enemy participant.
	 */
	public static void onPlayerDeath(ServerPlayer victim, DamageSource source) {
		if (victim == null || state != State.ACTIVE || !PLAYER_TEAMS.containsKey(victim.m_20148_())) {
			return;
		}
		// computeIfAbsent recreates stats if the entry is gone, so counting never fails on a
		// missing entry.
		PlayerStats victimStats = STATS.computeIfAbsent(victim.m_20148_(), id -> new PlayerStats(victim.m_6302_(), victim.m_7755_().getString()));
		victimStats.deaths++;
		victimStats.currentStreak = 0;

		ServerPlayer killer = source != null && source.m_7639_() instanceof ServerPlayer sp ? sp : null;
		// Deaths by the environment, by oneself or by a non-participant add a death but no kill.
		if (killer == null || killer == victim || !PLAYER_TEAMS.containsKey(killer.m_20148_())) {
			return;
		}
		int killerTeam = PLAYER_TEAMS.getOrDefault(killer.m_20148_(), 0);
		int victimTeam = PLAYER_TEAMS.getOrDefault(victim.m_20148_(), 0);
		// Friendly kills (same team) and killers with team 0 score nothing.
		if (killerTeam == 0 || killerTeam == victimTeam) {
			return;
		}

		PlayerStats killerStats = STATS.computeIfAbsent(killer.m_20148_(), id -> new PlayerStats(killer.m_6302_(), killer.m_7755_().getString()));
		killerStats.recordKill(MatchLeaderboardManager.weaponMeta(killer, victim, source));
		if (killerTeam == 1) {
			team1Kills++;
		} else {
			team2Kills++;
		}
		MinecraftServer server = victim.m_20194_();
		if (server != null) {
			// The kill feed goes to every online player and carries the running score, e.g.
			// "[3-2]".
			server.m_213846_(Component.m_237113_(killer.m_7755_().getString() + " eliminated " + victim.m_7755_().getString()
					+ " [" + team1Kills + "-" + team2Kills + "]").m_130940_(ChatFormatting.GRAY));
		}
	}

	/**
	 * Records hits for arena stats only: the damage must be above zero, during ACTIVE, dealt by a
	 * participant of the other team.
	 */
	public static void onPlayerDamage(ServerPlayer victim, DamageSource source, float amount) {
		if (victim == null || source == null || amount <= 0.0f) {
			return;
		}
		if (state != State.ACTIVE || !PLAYER_TEAMS.containsKey(victim.m_20148_())) {
			return;
		}
		ServerPlayer attacker = source.m_7639_() instanceof ServerPlayer sp ? sp : null;
		if (attacker == null || attacker == victim || !PLAYER_TEAMS.containsKey(attacker.m_20148_())) {
			return;
		}
		int attackerTeam = PLAYER_TEAMS.getOrDefault(attacker.m_20148_(), 0);
		int victimTeam = PLAYER_TEAMS.getOrDefault(victim.m_20148_(), 0);
		if (attackerTeam == 0 || attackerTeam == victimTeam) {
			return;
		}
		PlayerStats attackerStats = STATS.computeIfAbsent(attacker.m_20148_(), id -> new PlayerStats(attacker.m_6302_(), attacker.m_7755_().getString()));
		attackerStats.recordHit(MatchLeaderboardManager.weaponMeta(attacker, victim, source));
	}

	/**
	 * Respawning participants are put straight back at a team spawn with a fresh vehicle, and only
	 * while the match is ACTIVE.
	 */
	public static void onPlayerRespawn(ServerPlayer player) {
		if (player == null || state != State.ACTIVE || !PLAYER_TEAMS.containsKey(player.m_20148_())) {
			return;
		}
		spawnPlayerAndVehicle(player);
	}

	/**
	 * Participants take no damage during SELECTION, COUNTDOWN and CELEBRATION; in ACTIVE only
	 * player-on-teammate damage is cancelled, so self-damage and non-player damage pass.
	 */
	public static boolean shouldCancelDamage(ServerPlayer victim, DamageSource source) {
		if (victim == null || !PLAYER_TEAMS.containsKey(victim.m_20148_())) {
			return false;
		}
		if (state == State.SELECTION || state == State.COUNTDOWN || state == State.CELEBRATION) {
			return true;
		}
		if (state != State.ACTIVE || source == null) {
			return false;
		}
		ServerPlayer attacker = source.m_7639_() instanceof ServerPlayer sp ? sp : null;
		if (attacker == null || attacker == victim) {
			return false;
		}
		Integer attackerTeam = PLAYER_TEAMS.get(attacker.m_20148_());
		Integer victimTeam = PLAYER_TEAMS.get(victim.m_20148_());
		// Example: a team 1 player hitting a team 1 player gives true; a team 1 player hitting a
		// team 2 player gives false.
		return attackerTeam != null && victimTeam != null && Objects.equals(attackerTeam, victimTeam);
	}

	/**
	 * Participants are kept from damaging blocks in every non-idle state.
	 */
	public static boolean shouldCancelBlockDamage(ServerPlayer player) {
		return player != null && state != State.IDLE && PLAYER_TEAMS.containsKey(player.m_20148_());
	}

	/**
	 * Drops the player from all three maps; the announcement and stop check only run if the player
	 * was a participant.
	 */
	public static void onParticipantRemoved(MinecraftServer server, UUID uuid, String name) {
		if (uuid == null) {
			return;
		}
		Integer removed = PLAYER_TEAMS.remove(uuid);
		STATS.remove(uuid);
		LOCKED_VEHICLES.remove(uuid);
		if (removed == null || server == null) {
			return;
		}
		if (name != null && !name.isBlank()) {
			server.m_213846_(Component.m_237113_(name + " left vehicle arena.").m_130940_(ChatFormatting.YELLOW));
		}
		// A match of 2 that loses one player stops at once, in any non-idle state, and the
		// remaining player goes to the hub.
		if (state != State.IDLE && PLAYER_TEAMS.size() < 2) {
			stop(server, true, true);
		}
	}

	/**
	 * A disallowed template is ignored and the previous lock stays; there is no state check, so an
	 * allowed change also applies to later respawns.
	 */
	public static void onVehicleSelectionChanged(ServerPlayer player, String templateId) {
		if (player == null || !PLAYER_TEAMS.containsKey(player.m_20148_())) {
			return;
		}
		int team = PLAYER_TEAMS.getOrDefault(player.m_20148_(), 0);
		if (VehicleArenaConfigManager.isVehicleAllowed(team, templateId)) {
			LOCKED_VEHICLES.put(player.m_20148_(), templateId);
		}
	}

	/**
	 * Unreadying during COUNTDOWN pauses back to SELECTION; readying in SELECTION starts the
	 * countdown once everyone is ready. Other combinations change nothing here.
	 */
	public static void onReadyChanged(ServerPlayer player, boolean ready) {
		if (player == null || !PLAYER_TEAMS.containsKey(player.m_20148_()) || player.m_20194_() == null) {
			return;
		}
		MinecraftServer server = player.m_20194_();
		if (!ready && state == State.COUNTDOWN) {
			state = State.SELECTION;
			server.m_213846_(Component.m_237113_("Vehicle arena countdown paused: " + player.m_7755_().getString() + " unreadied.")
					.m_130940_(ChatFormatting.YELLOW));
			return;
		}
		if (ready && state == State.SELECTION && allReady()) {
			beginCountdown(server);
		}
	}

	public static int showStatus(CommandSourceStack source) {
		source.m_288197_(() -> Component.m_237113_(statusText(source.m_81377_())), false);
		return 1;
	}

	/**
	 * Builds the status line for the current state; ACTIVE shows score and time left, CELEBRATION
	 * repeats the end reason.
	 */
	public static String statusText(MinecraftServer server) {
		return switch (state) {
			case IDLE -> "Vehicle arena idle. " + VehicleArenaConfigManager.statusText();
			case SELECTION -> "Vehicle arena selection: " + selectionStatus();
			case COUNTDOWN -> "Vehicle arena countdown: " + selectionStatus();
			case ACTIVE -> activeStatus(server);
			case CELEBRATION -> "Vehicle arena result: " + lastEndReason;
		};
	}

	/**
	 * Ignored once the match is running or celebrating; otherwise it starts, or restarts, a
	 * 100-tick countdown from the current tick.
	 */
	private static void beginCountdown(MinecraftServer server) {
		if (server == null || state == State.ACTIVE || state == State.CELEBRATION) {
			return;
		}
		state = State.COUNTDOWN;
		countdownEndTick = server.m_129783_().m_46467_() + COUNTDOWN_SECONDS * 20L;
		lastCountdownSecond = -1;
		server.m_213846_(Component.m_237113_("All vehicle arena players are ready.").m_130940_(ChatFormatting.GREEN));
	}

	/**
	 * Saves the two rule values before overriding them and sets gameRulesChanged, so stop can
	 * restore them later.
	 */
	private static void startActive(MinecraftServer server) {
		state = State.ACTIVE;
		matchStartTick = server.m_129783_().m_46467_();
		// The time limit is converted to ticks, e.g. 300 s gives an end 6000 ticks after the
		// start.
		activeEndTick = matchStartTick + VehicleArenaConfigManager.timeLimitSeconds() * 20L;
		team1Kills = 0;
		team2Kills = 0;
		oldKeepInventory = server.m_129900_().m_46207_(GameRules.f_46133_);
		oldImmediateRespawn = server.m_129900_().m_46207_(GameRules.f_46156_);
		server.m_129900_().m_46170_(GameRules.f_46133_).m_46246_(true, server);
		server.m_129900_().m_46170_(GameRules.f_46156_).m_46246_(true, server);
		gameRulesChanged = true;
		// Tagged vehicles from earlier are removed before new ones are spawned.
		clearArenaVehicles(server);
		// Iterates over a copy of the keys; offline participants are skipped but keep their team.
		for (UUID uuid : new ArrayList<>(PLAYER_TEAMS.keySet())) {
			ServerPlayer player = server.m_6846_().m_11259_(uuid);
			if (player != null) {
				spawnPlayerAndVehicle(player);
			}
		}
		server.m_213846_(Component.m_237113_("Vehicle arena started: first team to "
				+ VehicleArenaConfigManager.scoreLimit() + " kills, " + VehicleArenaConfigManager.timeLimitSeconds() + "s limit.")
				.m_130940_(ChatFormatting.GOLD));
	}

	/**
	 * Returns quietly when the player has no team, no spawn is configured, or the spawn's
	 * dimension has no loaded level.
	 */
	private static void spawnPlayerAndVehicle(ServerPlayer player) {
		if (player == null || player.m_20194_() == null) {
			return;
		}
		int team = PLAYER_TEAMS.getOrDefault(player.m_20148_(), 0);
		if (team == 0) {
			return;
		}
		VehicleArenaConfigManager.Position pos = VehicleArenaConfigManager.randomSpawnForTeam(team);
		if (pos == null) {
			return;
		}
		ServerLevel level = player.m_20194_().m_129880_(VehicleArenaConfigManager.parseDimension(pos.dimension));
		if (level == null) {
			return;
		}
		player.m_8127_();
		player.m_20153_();
		// Switches to survival from the adventure mode set at selection, then restores health to
		// m_21233_() and food to 20.
		player.f_8941_.m_143473_(GameType.SURVIVAL);
		player.m_21219_();
		player.m_21153_(player.m_21233_());
		player.m_36324_().m_38707_(20, 20.0f);
		player.m_8999_(level, pos.x, pos.y, pos.z, pos.yaw, pos.pitch);
		player.m_9158_(level.m_46472_(),
				new BlockPos((int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z)), pos.yaw,
				true, false);

		// Falls back to the team default when no vehicle was locked.
		String templateId = LOCKED_VEHICLES.getOrDefault(player.m_20148_(), VehicleArenaConfigManager.defaultVehicleForTeam(team));
		// Place the vehicle 5 blocks ahead of the spawn facing direction.
		double radians = Math.toRadians(pos.yaw);
		// With yaw 0 the vehicle lands at z + 5 and the same x; with yaw 90 it lands at x - 5 and
		// the same z.
		double vehicleX = pos.x - Math.sin(radians) * 5.0;
		double vehicleZ = pos.z + Math.cos(radians) * 5.0;
		boolean spawned = VehicleManager.spawnTemplateAt(player.m_20194_().m_129893_().m_81325_(4).m_81324_(),
				templateId, level.m_46472_(), vehicleX, pos.y, vehicleZ, pos.yaw, true,
				VEHICLE_TAG, "brcontrol_vehicle_arena_team_" + team);
		if (!spawned) {
			player.m_5661_(Component.m_237113_("Could not spawn vehicle template: " + templateId).m_130940_(ChatFormatting.RED), false);
		}
	}

	/**
	 * Enters CELEBRATION for 200 ticks and builds the reason text, e.g. "Time limit reached - draw
	 * 3-3" or "Score limit reached - Team 1 wins 10-7".
	 */
	private static void endMatch(MinecraftServer server, int winner, String reason) {
		if (server == null) {
			return;
		}
		state = State.CELEBRATION;
		winningTeam = winner;
		celebrationEndTick = server.m_129783_().m_46467_() + CELEBRATION_SECONDS * 20L;
		lastEndReason = winner <= 0 ? reason + " - draw " + team1Kills + "-" + team2Kills : reason + " - Team " + winner + " wins " + team1Kills + "-" + team2Kills;
		broadcastChat(server, Component.m_237113_(lastEndReason).m_130940_(ChatFormatting.GOLD));
		announcePodium(server);
	}

	/**
	 * Returns 0 if there is no server or nothing is running. Players are sent to the hub first,
	 * while the team map still lists them; rules, vehicles, teams and maps are cleared after that.
	 */
	private static int stop(MinecraftServer server, boolean announce, boolean sendHub) {
		if (server == null || state == State.IDLE) {
			return 0;
		}
		if (sendHub) {
			for (UUID uuid : new ArrayList<>(PLAYER_TEAMS.keySet())) {
				ServerPlayer player = server.m_6846_().m_11259_(uuid);
				if (player != null) {
					player.m_20137_("vehicle_arena");
					PlayerStateUtil.sendPlayerToHub(player);
				}
			}
		}
		restoreGameRules(server);
		clearArenaVehicles(server);
		clearTeamAssignments(server);
		clearRuntime(server);
		state = State.IDLE;
		ServerRuntime.setCurrentMode(MatchMode.HUB);
		SuperbWarfareBridge.forceSafeDefaults(server);
		if (announce) {
			server.m_213846_(Component.m_237113_("Vehicle arena ended.").m_130940_(ChatFormatting.YELLOW));
		}
		return 1;
	}

	/**
	 * Leaves state, gameRulesChanged and the saved rule values untouched, so callers set the state
	 * themselves and restoreGameRules still works afterward.
	 */
	private static void clearRuntime(MinecraftServer server) {
		if (server != null) {
			clearTeamAssignments(server);
		}
		PLAYER_TEAMS.clear();
		STATS.clear();
		LOCKED_VEHICLES.clear();
		countdownEndTick = 0L;
		activeEndTick = 0L;
		matchStartTick = 0L;
		celebrationEndTick = 0L;
		lastCountdownSecond = -1;
		team1Kills = 0;
		team2Kills = 0;
		winningTeam = 0;
		lastEndReason = "";
	}

	/**
	 * Fewer than 2 participants is never "all ready", so a lone player cannot start or keep a
	 * countdown.
	 */
	private static boolean allReady() {
		if (PLAYER_TEAMS.size() < 2) {
			return false;
		}
		for (UUID uuid : PLAYER_TEAMS.keySet()) {
			if (!VehicleArenaQueueManager.isReady(uuid)) {
				return false;
			}
		}
		return true;
	}

	private static int resolveTimedWinner() {
		if (team1Kills == team2Kills) {
			return 0;
		}
		return team1Kills > team2Kills ? 1 : 2;
	}

	/**
	 * Example: "Ready 3/4 | Team 1 2 | Team 2 2".
	 */
	private static String selectionStatus() {
		long ready = PLAYER_TEAMS.keySet().stream().filter(VehicleArenaQueueManager::isReady).count();
		return "Ready " + ready + "/" + PLAYER_TEAMS.size() + " | Team 1 " + teamCount(1) + " | Team 2 " + teamCount(2);
	}

	/**
	 * Remaining seconds are rounded up the same way as the countdown; the result is 0 before any
	 * match has set activeEndTick.
	 */
	private static String activeStatus(MinecraftServer server) {
		int remain = 0;
		if (server != null && activeEndTick > 0L) {
			remain = (int) Math.max(0L, (activeEndTick - server.m_129783_().m_46467_() + 19L) / 20L);
		}
		return "Vehicle arena " + team1Kills + "-" + team2Kills + " | " + remain + "s left";
	}

	private static long teamCount(int team) {
		return PLAYER_TEAMS.values().stream().filter(v -> v == team).count();
	}

	/**
	 * Only online participants receive it; the true flag passed to m_5661_ is used for status
	 * lines, false for chat lines.
	 */
	private static void sendActionbar(MinecraftServer server, String text) {
		Component message = Component.m_237113_(text).m_130940_(ChatFormatting.GOLD);
		for (UUID uuid : PLAYER_TEAMS.keySet()) {
			ServerPlayer player = server.m_6846_().m_11259_(uuid);
			if (player != null) {
				player.m_5661_(message, true);
			}
		}
	}

	/**
	 * Ranks by kills (high first), then deaths (low first), then lower-case name; e.g. 5 kills / 1
	 * death ranks above 5 kills / 2 deaths. Only the top entry is announced as MVP.
	 */
	private static void announcePodium(MinecraftServer server) {
		List<PlayerStats> ranking = STATS.values().stream()
				.sorted(Comparator.comparingInt((PlayerStats s) -> s.kills).reversed()
						.thenComparingInt(s -> s.deaths)
						.thenComparing(s -> s.displayName.toLowerCase(Locale.ROOT)))
				.toList();
		if (ranking.isEmpty()) {
			return;
		}
		broadcastChat(server, Component.m_237113_("=== Vehicle Arena Result ===").m_130940_(ChatFormatting.YELLOW));
		if (winningTeam > 0) {
			broadcastChat(server, Component.m_237113_("Winning team: Team " + winningTeam).m_130940_(ChatFormatting.GOLD));
		}
		PlayerStats mvp = ranking.get(0);
		broadcastChat(server, Component.m_237113_("MVP: " + mvp.displayName + " - " + mvp.kills + " kills / " + mvp.deaths + " deaths").m_130940_(ChatFormatting.AQUA));
	}

	/**
	 * Sends a chat line to every online player, not only to participants.
	 */
	static void broadcastChat(MinecraftServer server, Component message) {
		if (server == null || message == null) {
			return;
		}
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			player.m_5661_(message, false);
		}
	}

	/**
	 * Runs a kill command for the arena tag through a level-4 server source, removing every tagged
	 * entity.
	 */
	private static void clearArenaVehicles(MinecraftServer server) {
		if (server == null) {
			return;
		}
		server.m_129892_().m_230957_(server.m_129893_().m_81325_(4).m_81324_(), "kill @e[tag=" + VEHICLE_TAG + "]");
	}

	/**
	 * Does nothing unless startActive changed the rules; clearing the flag makes a second call a
	 * no-op.
	 */
	private static void restoreGameRules(MinecraftServer server) {
		if (server == null) {
			return;
		}
		if (!gameRulesChanged) {
			return;
		}
		server.m_129900_().m_46170_(GameRules.f_46133_).m_46246_(oldKeepInventory, server);
		server.m_129900_().m_46170_(GameRules.f_46156_).m_46246_(oldImmediateRespawn, server);
		gameRulesChanged = false;
	}

	/**
	 * Reuses the teams if they already exist; color and rules are set again on every run, so
	 * changes made between matches are overwritten.
	 */
	private static void setupTeams(MinecraftServer server) {
		Scoreboard scoreboard = server.m_129896_();
		PlayerTeam t1 = scoreboard.m_83489_(TEAM1_ID);
		if (t1 == null) {
			t1 = scoreboard.m_83492_(TEAM1_ID);
			t1.m_83353_(Component.m_237113_("Vehicle Team 1"));
		}
		t1.m_83351_(ChatFormatting.RED);
		t1.m_83355_(false);
		t1.m_83344_(Team.CollisionRule.NEVER);
		t1.m_83346_(Team.Visibility.NEVER);

		PlayerTeam t2 = scoreboard.m_83489_(TEAM2_ID);
		if (t2 == null) {
			t2 = scoreboard.m_83492_(TEAM2_ID);
			t2.m_83353_(Component.m_237113_("Vehicle Team 2"));
		}
		t2.m_83351_(ChatFormatting.BLUE);
		t2.m_83355_(false);
		t2.m_83344_(Team.CollisionRule.NEVER);
		t2.m_83346_(Team.Visibility.NEVER);
	}

	/**
	 * Leaves the player's current team first; if the target team is missing, the player ends up
	 * with no team.
	 */
	private static void assignTeam(MinecraftServer server, ServerPlayer player, int team) {
		Scoreboard scoreboard = server.m_129896_();
		PlayerTeam current = scoreboard.m_83500_(player.m_6302_());
		if (current != null) {
			scoreboard.m_6519_(player.m_6302_(), current);
		}
		PlayerTeam target = scoreboard.m_83489_(team == 1 ? TEAM1_ID : TEAM2_ID);
		if (target != null) {
			scoreboard.m_6546_(player.m_6302_(), target);
		}
	}

	/**
	 * Only removes players from the two arena teams, so other teams are left as they are; offline
	 * participants are skipped.
	 */
	private static void clearTeamAssignments(MinecraftServer server) {
		if (server == null) {
			return;
		}
		Scoreboard scoreboard = server.m_129896_();
		for (UUID uuid : new ArrayList<>(PLAYER_TEAMS.keySet())) {
			ServerPlayer player = server.m_6846_().m_11259_(uuid);
			if (player == null) {
				continue;
			}
			PlayerTeam current = scoreboard.m_83500_(player.m_6302_());
			if (current != null && (Objects.equals(current.m_5758_(), TEAM1_ID) || Objects.equals(current.m_5758_(), TEAM2_ID))) {
				scoreboard.m_6519_(player.m_6302_(), current);
			}
		}
	}

	/**
	 * Lower-case name for messages, e.g. "countdown".
	 */
	private static String stateName() {
		return state.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Ordered as the match moves through it; stop always returns to IDLE from any other state.
	 */
	private enum State {
		IDLE,
		SELECTION,
		COUNTDOWN,
		ACTIVE,
		CELEBRATION
	}

	/**
	 * Per-player totals for one match; the podium reads only kills, deaths and displayName.
	 */
	private static final class PlayerStats {
		final String scoreboardName;
		final String displayName;
		final Map<String, WeaponStats> weapons = new LinkedHashMap<>();
		int kills;
		int deaths;
		int hits;
		int headshots;
		int headshotKills;
		int currentStreak;
		int bestStreak;

		PlayerStats(String scoreboardName, String displayName) {
			this.scoreboardName = scoreboardName;
			this.displayName = displayName;
		}

		/**
		 * A null meta counts under the "unknown" weapon with no headshot.
		 */
		void recordHit(MatchLeaderboardManager.WeaponMeta meta) {
			hits++;
			if (meta != null && meta.headshot()) {
				headshots++;
			}
			weapon(meta).hits++;
			if (meta != null && meta.headshot()) {
				weapon(meta).headshots++;
			}
		}

		/**
		 * currentStreak grows with each kill and is reset in onPlayerDeath; bestStreak keeps the
		 * highest streak reached.
		 */
		void recordKill(MatchLeaderboardManager.WeaponMeta meta) {
			kills++;
			currentStreak++;
			bestStreak = Math.max(bestStreak, currentStreak);
			if (meta != null && meta.headshot()) {
				headshotKills++;
			}
			WeaponStats weapon = weapon(meta);
			weapon.kills++;
			if (meta != null && meta.headshot()) {
				weapon.headshotKills++;
			}
		}

		/**
		 * Null or blank ids go under "unknown"; the label falls back to the id, and the label
		 * stored when the entry was first created stays.
		 */
		private WeaponStats weapon(MatchLeaderboardManager.WeaponMeta meta) {
			String id = meta == null || meta.id() == null || meta.id().isBlank() ? "unknown" : meta.id();
			return weapons.computeIfAbsent(id, ignored -> new WeaponStats(id, meta != null && meta.label() != null && !meta.label().isBlank() ? meta.label() : id));
		}
	}

	/**
	 * Per-weapon counters kept inside one player's stats, keyed by weapon id.
	 */
	private static final class WeaponStats {
		final String id;
		final String label;
		int kills;
		int hits;
		int headshots;
		int headshotKills;

		WeaponStats(String id, String label) {
			this.id = id;
			this.label = label;
		}
	}
}
