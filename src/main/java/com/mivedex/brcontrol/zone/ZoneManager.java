/*
 * Runs one server-wide zone sequence kept in static state, where each phase in a run has a hold
 * segment and then a moving segment. beginRandomShift and beginConfiguredRun build a phase list
 * and pass it to beginRun, which records the arena and calls advanceSegment to install the first
 * ZoneState in activeZone. onServerTick reads activeZone against the level's game time. It
 * refreshes the shared boss bar, broadcasts state, plays countdown cues and damages players
 * outside the circle. When endTick is reached it calls advanceSegment again. activeRun and
 * activeZone are set and cleared together, and stop resets both.
 */
package com.mivedex.brcontrol.zone;

import com.mivedex.brcontrol.data.ArenaSavedData;
import com.mivedex.brcontrol.net.ModNetwork;
import com.mivedex.brcontrol.zone.config.ZoneConfigManager;
import com.mivedex.brcontrol.zone.config.ZonePhaseDefinition;
import com.mivedex.brcontrol.zone.config.ZoneShiftMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.Level;

public final class ZoneManager {
    /**
     * Hold length of a locked final zone: 86,400 seconds × 20 ticks = 1,728,000 ticks after the
     * lock. Once that endTick passes, advanceSegment sees finalLocked and returns false, which
     * ends the run.
     */
    private static final int EFFECTIVE_FOREVER_SECONDS = 86_400;
    /**
     * A single static bar shared by every player and every run, so each new run reuses it rather
     * than creating its own.
     */
    private static final ServerBossEvent BOSS = new ServerBossEvent(Component.m_237113_("Zone idle"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);

    /**
     * activeRun is the mutable cursor that advanceSegment walks through the phases; activeZone is
     * the fixed snapshot of the current segment that ticks and network sync read. Both are null
     * when no run exists.
     */
    private static ActiveRun activeRun;
    private static ZoneState activeZone;
    /**
     * Integer.MIN_VALUE means "nothing shown yet", so the first real secondsRemaining (always 0 or
     * more) counts as a change and triggers a broadcast.
     */
    private static int lastHudSecond = Integer.MIN_VALUE;
    private static int lastCountdownSecond = Integer.MIN_VALUE;

    private ZoneManager() {
    }

    public static boolean isActive() {
        return activeZone != null;
    }

    public static ZoneState getActiveZone() {
        return activeZone;
    }

    /**
     * Builds one phase with a 10 s hold whose last 10 s are a countdown, then a move over
     * durationSeconds with the new center allowed anywhere in the arena. As the only phase it is
     * also the last, so holdForeverIfLast locks the circle after the move. If durationSeconds is 0
     * or less, durationForMove falls back to the configured auto speed.
     */
    public static boolean beginRandomShift(ServerPlayer executor, int durationSeconds, double targetRadius, float damagePerSecond) {
        ZonePhaseDefinition phase = new ZonePhaseDefinition();
        phase.targetRadius = targetRadius;
        phase.countdownSeconds = 10;
        phase.holdSeconds = 10;
        phase.moveSeconds = durationSeconds;
        phase.holdForeverIfLast = true;
        phase.damagePerSecond = damagePerSecond;
        phase.shiftMode = ZoneShiftMode.ANYWHERE_IN_ARENA;
        return beginRun(executor, List.of(phase));
    }

    public static boolean beginConfiguredRun(ServerPlayer executor) {
        ZoneConfigManager.ensureLoaded();
        // The phases depend on the stored arena radius and are copied into a new ArrayList that
        // the run keeps as its own list.
        return beginRun(executor, new ArrayList<>(ZoneConfigManager.getPhases(ArenaSavedData.get(executor.m_20194_().m_129783_()).arenaRadius())));
    }

    /**
     * Clearing both trackers and broadcasting lets clients learn there is no zone; a later
     * beginRun then starts from a clean slate.
     */
    public static void stop() {
        activeRun = null;
        activeZone = null;
        BOSS.m_7706_();
        BOSS.m_8321_(false);
        lastHudSecond = Integer.MIN_VALUE;
        lastCountdownSecond = Integer.MIN_VALUE;
        ModNetwork.broadcastZoneState();
    }

    public static void onServerTick(MinecraftServer server) {
        if (server == null || activeRun == null || activeZone == null) {
            return;
        }

        // The run's dimension is looked up on every tick; if that level is gone the run is stopped
        // rather than ticking against a missing world.
        ServerLevel level = server.m_129880_(activeRun.dimension);
        if (level == null) {
            stop();
            return;
        }

        long now = level.m_46467_();
        // An expired segment is replaced here. A false result means the phases are used up or the
        // final zone's long hold has run out, so the run ends with a chat notice to everyone.
        if (now >= activeZone.endTick) {
            if (!advanceSegment(level, now)) {
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                    player.m_5661_(Component.m_237113_("Zone sequence finished.").m_130940_(ChatFormatting.AQUA), false);
                }
                stop();
                return;
            }
        }

        // Read after the possible advance so the rest of the tick uses the segment that is now
        // current.
        ZoneState zone = activeZone;
        float progress = zone.progress(now);
        int secondsRemaining = zone.secondsRemaining(now);
        BOSS.m_8321_(true);
        BOSS.m_6451_(colorFor(zone.stageType));
        BOSS.m_142711_(progressForBoss(zone, progress));
        // Example title: "Phase 2 | MOVE | SPD 2.0 | DMG 1.5/s | 17s". SPD is
        // activeRun.currentMoveSpeed, which durationForMove last set, so during a hold it still
        // shows the previous move's speed.
        BOSS.m_6456_(Component.m_237113_(String.format("Phase %d | %s | SPD %.1f | DMG %.1f/s | %ds",
                zone.phaseIndex + 1,
                zone.stageLabel().toUpperCase(),
                activeRun.currentMoveSpeed,
                zone.damagePerSecond,
                secondsRemaining
        )));

        int countdownThreshold = activeRun.currentCountdownSeconds;
        // Broadcasts when the shown second changes, or on game times divisible by the sync
        // interval. Math.max(1, …) keeps a configured interval of 0 or less from causing a modulo
        // by zero.
        if (secondsRemaining != lastHudSecond || now % Math.max(1, ZoneConfigManager.getZoneSyncIntervalTicks()) == 0L) {
            if (secondsRemaining != lastHudSecond) {
                lastHudSecond = secondsRemaining;
            }
            ModNetwork.broadcastZoneState();
            // Countdown cues fire only in a hold, within the last countdownThreshold seconds, once
            // per distinct second. With a threshold of 10 and a 30 s hold, cues play at 10, 9, …
            // 1, and nothing plays at 0.
            if (zone.stageType == ZoneStageType.HOLD && countdownThreshold > 0 && secondsRemaining > 0 && secondsRemaining <= countdownThreshold && secondsRemaining != lastCountdownSecond) {
                lastCountdownSecond = secondsRemaining;
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                    player.m_5661_(Component.m_237113_("Zone moves in " + secondsRemaining + "s").m_130940_(ChatFormatting.YELLOW), true);
                    // Pitch rises as time runs out: 1.05 at 10 s or more, up to 1.05 + 9 × 0.02 =
                    // 1.23 at 1 s.
                    player.m_5496_(SoundEvents.f_12215_.m_203334_(), 0.06F, 1.05F + ((10 - Math.min(10, secondsRemaining)) * 0.02F));
                }
            }
        }

        // Damage is applied once per second to players outside the circle.
        if (now % 20L == 0L) {
            // During a move these values follow ZoneState's interpolation at this tick; during a
            // hold, start and target are equal, so they stay fixed.
            double radius = zone.radius(now);
            double centerX = zone.centerX(now);
            double centerZ = zone.centerZ(now);
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_7500_() || player.m_5833_()) {
                    continue;
                }
                // The comparison is strict, so a player exactly on the edge counts as inside.
                // Because this block runs only when game time is divisible by 20, each hit deals
                // the full damagePerSecond.
                if (isOutside(player.m_20185_(), player.m_20189_(), centerX, centerZ, radius)) {
                    player.m_6469_(player.m_269291_().m_269425_(), zone.damagePerSecond);
                    player.m_5661_(Component.m_237113_("Outside the zone!").m_130940_(ChatFormatting.RED), true);
                }
            }
        }
    }

    /**
     * The player is passed to the boss bar only while a zone exists. Zone state is always sent, so
     * a client also learns when there is no zone.
     */
    public static void syncPlayer(ServerPlayer player) {
        if (activeZone != null) {
            BOSS.m_6543_(player);
        }
        ModNetwork.sendZoneState(player);
    }

    /**
     * Reports to the executor and returns false if no arena is stored or the phase list is null or
     * empty. Otherwise it replaces any current run without calling stop, and the circle starts as
     * the full arena.
     */
    private static boolean beginRun(ServerPlayer executor, List<ZonePhaseDefinition> phases) {
        MinecraftServer server = executor.m_20194_();
        ArenaSavedData data = ArenaSavedData.get(server.m_129783_());
        if (!data.hasArena()) {
            executor.m_5661_(Component.m_237113_("Arena zone is not configured yet. Use /bradmin zone setarena <radius> <margin>."), false);
            return false;
        }
        if (phases == null || phases.isEmpty()) {
            executor.m_5661_(Component.m_237113_("No zone phases configured."), false);
            return false;
        }

        ResourceLocation parsed = ResourceLocation.m_135820_(data.arenaDimension());
        // A null parse result uses the location of the Level.f_46428_ key instead.
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, parsed == null ? Level.f_46428_.m_135782_() : parsed);
        ServerLevel level = server.m_129880_(dimension);
        // If the stored dimension has no loaded level, the run falls back to server.m_129783_()
        // with the Level.f_46428_ key.
        if (level == null) {
            level = server.m_129783_();
            dimension = Level.f_46428_;
        }

        ZoneConfigManager.ensureLoaded();
        activeRun = new ActiveRun(dimension, data.arenaCenterX(), data.arenaCenterZ(), data.arenaRadius(), data.zoneMargin(), ZoneConfigManager.getRenderHeight(), phases);
        activeRun.currentCenterX = data.arenaCenterX();
        activeRun.currentCenterZ = data.arenaCenterZ();
        activeRun.currentRadius = data.arenaRadius();
        BOSS.m_7706_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            BOSS.m_6543_(player);
        }
        // Resets the trackers so the first tick after start broadcasts and counts down from
        // scratch.
        lastHudSecond = Integer.MIN_VALUE;
        lastCountdownSecond = Integer.MIN_VALUE;
        // If advanceSegment finds no segment to run, stop discards the half-built run so no
        // inactive run is left behind.
        boolean started = advanceSegment(level, level.m_46467_());
        if (!started) {
            stop();
            return false;
        }
        return true;
    }

    // Steps the run through hold -> moving -> next phase until a segment with a duration is reached.
    private static boolean advanceSegment(ServerLevel level, long now) {
        // State machine driven by stageType. At null, a new circle is chosen and a hold starts; at
        // HOLD, a move starts; at MOVING, the target becomes current and the next phase begins.
        // Each pass either installs activeZone and returns true, or changes state and loops.
        // Zero-length segments are skipped within a single call.
        while (activeRun != null) {
            if (activeRun.phaseIndex >= activeRun.phases.size()) {
                return false;
            }

            ZonePhaseDefinition phase = activeRun.phases.get(activeRun.phaseIndex);
            boolean lastPhase = activeRun.phaseIndex >= activeRun.phases.size() - 1;

            // Once the final zone is locked, the next call, after its 86,400 s hold, returns false
            // and ends the run.
            if (activeRun.finalLocked) {
                return false;
            }

            if (activeRun.stageType == null) {
                // The next circle is picked at the start of the phase, but the hold keeps the
                // current circle; the new one is used only when moving starts.
                chooseNextCircle(level, phase);
                activeRun.currentCountdownSeconds = Math.max(0, phase.countdownSeconds);
                activeRun.stageType = ZoneStageType.HOLD;
                int durationSeconds = holdDurationSeconds(level, phase);
                // A zero-length hold is skipped. A last, noMove phase with holdForeverIfLast locks
                // the current circle instead. Otherwise `continue` re-enters the loop with
                // stageType HOLD and goes straight on to moving.
                if (durationSeconds <= 0) {
                    if (lastPhase && phase.holdForeverIfLast && phase.noMove) {
                        activeRun.finalLocked = true;
                        activeRun.currentCountdownSeconds = 0;
                        activeZone = new ZoneState(activeRun.dimension, activeRun.currentCenterX, activeRun.currentCenterZ, activeRun.currentCenterX, activeRun.currentCenterZ, activeRun.currentRadius, activeRun.currentRadius, now, now + (EFFECTIVE_FOREVER_SECONDS * 20L), phase.damagePerSecond, ZoneStageType.HOLD, activeRun.phaseIndex, activeRun.phases.size(), activeRun.renderHeight);
                        resetTickTracking();
                        return true;
                    }
                    continue;
                }
                // Start and target are the same circle, so only progress and time remaining change
                // during the hold.
                activeZone = new ZoneState(activeRun.dimension, activeRun.currentCenterX, activeRun.currentCenterZ, activeRun.currentCenterX, activeRun.currentCenterZ, activeRun.currentRadius, activeRun.currentRadius, now, now + (durationSeconds * 20L), phase.damagePerSecond, ZoneStageType.HOLD, activeRun.phaseIndex, activeRun.phases.size(), activeRun.renderHeight);
                notifyPlayers(level.m_7654_(), Component.m_237113_(String.format("Zone phase %d hold started.", activeRun.phaseIndex + 1)).m_130940_(ChatFormatting.AQUA), SoundEvents.f_11737_, 0.04F, 1.12F);
                resetTickTracking();
                return true;
            }

            if (activeRun.stageType == ZoneStageType.HOLD) {
                // A final noMove phase locks after its hold without moving, and the next circle
                // chosen for it is never used.
                if (lastPhase && phase.holdForeverIfLast && phase.noMove) {
                    activeRun.finalLocked = true;
                    activeRun.currentCountdownSeconds = 0;
                    activeZone = new ZoneState(activeRun.dimension, activeRun.currentCenterX, activeRun.currentCenterZ, activeRun.currentCenterX, activeRun.currentCenterZ, activeRun.currentRadius, activeRun.currentRadius, now, now + (EFFECTIVE_FOREVER_SECONDS * 20L), phase.damagePerSecond, ZoneStageType.HOLD, activeRun.phaseIndex, activeRun.phases.size(), activeRun.renderHeight);
                    resetTickTracking();
                    return true;
                }
                activeRun.stageType = ZoneStageType.MOVING;
                int durationSeconds = durationForMove(activeRun, phase);
                if (durationSeconds <= 0) {
                    activeRun.currentCenterX = activeRun.nextCenterX;
                    activeRun.currentCenterZ = activeRun.nextCenterZ;
                    activeRun.currentRadius = activeRun.nextRadius;
                    if (lastPhase && phase.holdForeverIfLast) {
                        activeRun.finalLocked = true;
                        activeRun.stageType = ZoneStageType.HOLD;
                        activeRun.currentCountdownSeconds = 0;
                        activeZone = new ZoneState(activeRun.dimension, activeRun.currentCenterX, activeRun.currentCenterZ, activeRun.currentCenterX, activeRun.currentCenterZ, activeRun.currentRadius, activeRun.currentRadius, now, now + (EFFECTIVE_FOREVER_SECONDS * 20L), phase.damagePerSecond, ZoneStageType.HOLD, activeRun.phaseIndex, activeRun.phases.size(), activeRun.renderHeight);
                        notifyPlayers(level.m_7654_(), Component.m_237113_("Final zone locked.").m_130940_(ChatFormatting.GREEN), SoundEvents.f_11871_, 0.04F, 0.78F);
                        resetTickTracking();
                        return true;
                    }
                    activeRun.phaseIndex++;
                    activeRun.stageType = null;
                    continue;
                }
                // The move interpolates center and radius from the committed current circle to the
                // chosen next circle over durationSeconds × 20 ticks.
                activeZone = new ZoneState(activeRun.dimension, activeRun.currentCenterX, activeRun.currentCenterZ, activeRun.nextCenterX, activeRun.nextCenterZ, activeRun.currentRadius, activeRun.nextRadius, now, now + (durationSeconds * 20L), phase.damagePerSecond, ZoneStageType.MOVING, activeRun.phaseIndex, activeRun.phases.size(), activeRun.renderHeight);
                notifyPlayers(level.m_7654_(), Component.m_237113_(String.format("Zone phase %d started moving.", activeRun.phaseIndex + 1)).m_130940_(ChatFormatting.RED), SoundEvents.f_11736_, 0.05F, 1.02F);
                resetTickTracking();
                return true;
            }

            if (activeRun.stageType == ZoneStageType.MOVING) {
                // The finished move's target becomes the current circle that the next phase
                // shrinks from. On a last phase without holdForeverIfLast, phaseIndex moves past
                // the end, and the next pass returns false, ending the run.
                activeRun.currentCenterX = activeRun.nextCenterX;
                activeRun.currentCenterZ = activeRun.nextCenterZ;
                activeRun.currentRadius = activeRun.nextRadius;
                if (lastPhase && phase.holdForeverIfLast) {
                    activeRun.finalLocked = true;
                    activeRun.stageType = ZoneStageType.HOLD;
                    activeRun.currentCountdownSeconds = 0;
                    activeZone = new ZoneState(activeRun.dimension, activeRun.currentCenterX, activeRun.currentCenterZ, activeRun.currentCenterX, activeRun.currentCenterZ, activeRun.currentRadius, activeRun.currentRadius, now, now + (EFFECTIVE_FOREVER_SECONDS * 20L), phase.damagePerSecond, ZoneStageType.HOLD, activeRun.phaseIndex, activeRun.phases.size(), activeRun.renderHeight);
                    notifyPlayers(level.m_7654_(), Component.m_237113_("Final zone locked.").m_130940_(ChatFormatting.GREEN), SoundEvents.f_11871_, 0.04F, 0.78F);
                    resetTickTracking();
                    return true;
                }
                activeRun.phaseIndex++;
                activeRun.stageType = null;
            }
        }
        return false;
    }

    /**
     * Resets the trackers so the new segment's first second is treated as fresh, and broadcasts
     * the new activeZone straight away.
     */
    private static void resetTickTracking() {
        lastHudSecond = Integer.MIN_VALUE;
        lastCountdownSecond = Integer.MIN_VALUE;
        ModNetwork.broadcastZoneState();
    }

    /**
     * Also sets currentMoveSpeed, which is based only on radius shrink, not on center travel. With
     * a fixed move time, 200→150 over 25 s gives 2.0 blocks/s. In auto mode at 4 blocks/s, 50
     * blocks takes ceil(12.5) = 13 s; no shrink still takes 1 s.
     */
    private static int durationForMove(ActiveRun run, ZonePhaseDefinition phase) {
        double shrinkDistance = Math.max(0.0D, run.currentRadius - run.nextRadius);
        if (phase.moveSeconds > 0) {
            run.currentMoveSpeed = phase.moveSeconds <= 0 ? 0.0D : shrinkDistance / Math.max(1, phase.moveSeconds);
            return phase.moveSeconds;
        }
        double speed = Math.max(0.1D, ZoneConfigManager.getAutoMoveBlocksPerSecond());
        run.currentMoveSpeed = speed;
        return Math.max(1, (int) Math.ceil(shrinkDistance / speed));
    }

    /**
     * Picks nextRadius, then offsets the center from an anchor in a random direction. The offset
     * is at most anchorRadius − nextRadius − margin, so the new circle plus margin stays inside
     * the anchor circle. Example: arena 500, next 300, margin 20 gives a limit of 180. If the
     * limit would go negative it becomes 0, and the center stays on the anchor.
     */
    private static void chooseNextCircle(ServerLevel level, ZonePhaseDefinition phase) {
        double margin = Math.max(0.0D, activeRun.margin);
        double nextRadius = computeNextRadius(level, phase);
        activeRun.nextRadius = nextRadius;

        double anchorX;
        double anchorZ;
        double legalMaxDistance;
        if (phase.shiftMode == ZoneShiftMode.ANYWHERE_IN_ARENA) {
            anchorX = activeRun.arenaCenterX;
            anchorZ = activeRun.arenaCenterZ;
            legalMaxDistance = Math.max(0.0D, activeRun.arenaRadius - nextRadius - margin);
        } else {
            anchorX = activeRun.currentCenterX;
            anchorZ = activeRun.currentCenterZ;
            legalMaxDistance = Math.max(0.0D, activeRun.currentRadius - nextRadius - margin);
        }

        // A negative maxCenterShiftBlocks means no extra cap beyond the legal limit. The minimum
        // is held at or below the maximum, so a min larger than the room left cannot push the
        // circle out.
        double maxRequested = phase.maxCenterShiftBlocks < 0.0D ? legalMaxDistance : Math.min(legalMaxDistance, Math.max(0.0D, phase.maxCenterShiftBlocks));
        double minRequested = Math.min(Math.max(0.0D, phase.minCenterShiftBlocks), maxRequested);

        RandomSource random = level.m_213780_();
        double angle = random.m_188500_() * Math.PI * 2.0D;
        // The random value, minRequested and maxRequested go through Mth.m_14139_; when
        // maxRequested is 0 or less the distance is 0.
        double distance = maxRequested <= 0.0D ? 0.0D : Mth.m_14139_(random.m_188500_(), minRequested, maxRequested);
        activeRun.nextCenterX = anchorX + Math.cos(angle) * distance;
        activeRun.nextCenterZ = anchorZ + Math.sin(angle) * distance;
    }

    /**
     * If maxShrinkBlocks or minShrinkBlocks gives a positive range, the radius is current minus a
     * shrink amount (e.g. 100 − 30 = 70). Otherwise phase.targetRadius is used. Both go through
     * Mth.m_14008_ with bounds 8 and max(8, currentRadius − 1).
     */
    private static double computeNextRadius(ServerLevel level, ZonePhaseDefinition phase) {
        double currentRadius = activeRun.currentRadius;
        double minShrink = Math.max(0.0D, phase.minShrinkBlocks);
        double maxShrink = Math.max(minShrink, phase.maxShrinkBlocks);
        if (maxShrink > 0.0D) {
            double shrink = minShrink;
            if (maxShrink > minShrink) {
                shrink = Mth.m_14139_(level.m_213780_().m_188500_(), minShrink, maxShrink);
            }
            double target = currentRadius - shrink;
            return Mth.m_14008_(target, 8.0D, Math.max(8.0D, currentRadius - 1.0D));
        }
        return Mth.m_14008_(phase.targetRadius, 8.0D, Math.max(8.0D, currentRadius - 1.0D));
    }

    /**
     * A positive holdMinSeconds overrides holdSeconds, and the max defaults to the min; an
     * inverted range collapses to the min. With min 20 and max 30, the result is 20 plus a random
     * offset from m_188503_(11). A result of 0 tells advanceSegment to skip the hold.
     */
    private static int holdDurationSeconds(ServerLevel level, ZonePhaseDefinition phase) {
        int min = phase.holdMinSeconds > 0 ? phase.holdMinSeconds : phase.holdSeconds;
        int max = phase.holdMaxSeconds > 0 ? phase.holdMaxSeconds : min;
        if (max < min) {
            max = min;
        }
        if (max <= 0) {
            return 0;
        }
        if (max == min) {
            return min;
        }
        return min + level.m_213780_().m_188503_(max - min + 1);
    }

    /**
     * The bar uses progress while moving and 1 − progress while holding, both limited to 0..1.
     */
    private static float progressForBoss(ZoneState zone, float progress) {
        if (zone.stageType == ZoneStageType.MOVING) {
            return Math.max(0.0F, Math.min(1.0F, progress));
        }
        return Math.max(0.0F, Math.min(1.0F, 1.0F - progress));
    }

    private static BossEvent.BossBarColor colorFor(ZoneStageType stageType) {
        return stageType == ZoneStageType.MOVING ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.BLUE;
    }

    /**
     * Compares squared distances to avoid a square root.
     */
    private static boolean isOutside(double x, double z, double centerX, double centerZ, double radius) {
        double dx = x - centerX;
        double dz = z - centerZ;
        return dx * dx + dz * dz > radius * radius;
    }

    /**
     * Uses the server-wide player list, so every online player is told, while damage in
     * onServerTick only checks players from the zone's level.
     */
    private static void notifyPlayers(MinecraftServer server, Component message, SoundEvent sound, float volume, float pitch) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.m_5661_(message, false);
            player.m_5496_(sound, volume, pitch);
        }
    }

    /**
     * Mutable cursor for one run. The arena fields and phases stay fixed, the current circle is
     * the last committed one, and the next circle is the target chosen at each phase start. A null
     * stageType means the next step begins phase phaseIndex.
     */
    private static final class ActiveRun {
        private final ResourceKey<Level> dimension;
        private final double arenaCenterX;
        private final double arenaCenterZ;
        private final double arenaRadius;
        private final double margin;
        private final double renderHeight;
        private final List<ZonePhaseDefinition> phases;
        private int phaseIndex = 0;
        private ZoneStageType stageType;
        private double currentCenterX;
        private double currentCenterZ;
        private double currentRadius;
        private double nextCenterX;
        private double nextCenterZ;
        private double nextRadius;
        private double currentMoveSpeed = 0.0D;
        /**
         * Each phase start overwrites this with that phase's countdownSeconds, clamped to 0 or
         * more; a locked final zone sets it to 0.
         */
        private int currentCountdownSeconds = 10;
        private boolean finalLocked = false;

        private ActiveRun(ResourceKey<Level> dimension, double arenaCenterX, double arenaCenterZ, double arenaRadius, double margin, double renderHeight, List<ZonePhaseDefinition> phases) {
            this.dimension = dimension;
            this.arenaCenterX = arenaCenterX;
            this.arenaCenterZ = arenaCenterZ;
            this.arenaRadius = arenaRadius;
            this.margin = margin;
            this.renderHeight = renderHeight;
            this.phases = phases;
        }
    }
}
