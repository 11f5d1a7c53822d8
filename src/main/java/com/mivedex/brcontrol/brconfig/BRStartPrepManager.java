/*
 * Runs a BR round's start preparation or its cleanup as a tick-driven state machine that spreads
 * the work over many server ticks. beginStart or beginCleanup records the settings and lists the
 * chunk keys of the reset region or arena. onServerTick then runs one stage step per tick once the
 * waitTicks delay has run out. Start scans chunks for markers, spawns barrels at a random subset
 * and spawns planned vehicles; cleanup scans, clears containers at every marker, sweeps dropped
 * items, restores placeholders and clears vehicles. Each step adds to completedWork, which
 * updateDisplays turns into a boss bar percentage and a periodic per-player message, with all
 * progress kept in static fields shared by every step.
 */
package com.mivedex.brcontrol.brconfig;

import com.mivedex.brcontrol.brruntime.BRRuntimeManager;
import com.mivedex.brcontrol.data.ArenaSavedData;
import com.mivedex.brcontrol.util.MatchMode;
import com.mivedex.brcontrol.util.ServerRuntime;
import com.mivedex.brcontrol.vehicle.VehicleManager;
import com.mivedex.brcontrol.zone.ZoneManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.Level;

/**
 * All state is static, so only one prep or cleanup run exists at a time, and either begin method
 * cancels the current run before starting its own.
 */
public final class BRStartPrepManager {
    /**
     * Chooses which branch finishScan builds its stage chain from, and how computeTotalWork weighs
     * chest chunks.
     */
    private enum Mode {
        START,
        CLEANUP
    }

    /**
     * START moves through SCAN_MARKERS, START_SPAWN_CHESTS, START_SPAWN_VEHICLES and
     * FINALIZE_START, skipping stages with no work. CLEANUP moves through SCAN_MARKERS, then the
     * CLEAN_ stages and FINALIZE_CLEANUP.
     */
    private enum Stage {
        SCAN_MARKERS,
        START_SPAWN_CHESTS,
        START_SPAWN_VEHICLES,
        CLEAN_BREAK_CHESTS,
        CLEAN_WAIT_DROPS,
        CLEAN_KILL_ITEMS,
        CLEAN_RESTORE_PLACEHOLDERS,
        CLEAN_CLEAR_VEHICLES,
        FINALIZE_START,
        FINALIZE_CLEANUP
    }

    /**
     * Ticks held between the last clearContainerAt call and the switch out of CLEAN_WAIT_DROPS;
     * during them onServerTick only counts down and may refresh the display.
     */
    private static final int CLEANUP_DROP_WAIT_TICKS = 2;

    /**
     * Created anew by each begin method and nulled by cancelSilently or finishBossBar;
     * updateDisplays does nothing while it is null.
     */
    private static ServerBossEvent bossBar;

    /**
     * True from a begin method until cancel or finishBossBar; onServerTick and onPlayerJoin return
     * early while it is false.
     */
    private static boolean running;
    private static Mode mode;
    private static Stage stage;
    private static ResourceKey<Level> dimensionKey;
    private static UUID triggerPlayerId;
    private static boolean useZone;
    private static int chestCountTarget;
    private static int groundCount;
    private static int heliCount;
    private static int planeCount;
    private static int mixedCount;
    private static ResourceLocation lootTable;
    /**
     * Ticks still to skip before the next stage step; set to ticksBetweenSteps after any step that
     * leaves the stage unchanged.
     */
    private static int waitTicks;
    private static int chunksPerStep;
    private static int ticksBetweenSteps;
    /**
     * Per-step budget of single-marker operations: barrel spawns, container clears or placeholder
     * restores.
     */
    private static int markerOpsPerStep;

    /**
     * startedAtTick is the base for chunksPerSecond; lastActionbarTick limits per-player messages
     * to one every 20 ticks.
     */
    private static long startedAtTick;
    private static long lastActionbarTick;

    /**
     * Chunk keys to scan, in the order regionChunkKeys produced them; scanCursor indexes the next
     * one.
     */
    private static final List<Long> scanChunkKeys = new ArrayList<>();
    /**
     * Deduplicated marker positions per scanned chunk; chunks without markers get no entry.
     */
    private static final Map<Long, List<BlockPos>> markersByChunk = new LinkedHashMap<>();

    /**
     * On start, the chunks holding selected markers; on cleanup, every chunk in markersByChunk.
     * Read by the chest, item sweep and restore passes.
     */
    private static final List<Long> chestChunkKeys = new ArrayList<>();
    /**
     * Start only: the randomly chosen markers grouped by chunk, each list in shuffled order.
     */
    private static final Map<Long, List<BlockPos>> selectedByChunk = new LinkedHashMap<>();

    /**
     * On start, the chunks that have vehicle plans; on cleanup, the chunks VehicleManager reports
     * for this dimension.
     */
    private static final List<Long> vehicleChunkKeys = new ArrayList<>();
    private static final Map<Long, List<VehicleManager.PlannedVehicle>> vehiclePlansByChunk = new LinkedHashMap<>();

    /**
     * Each cursor indexes the next chunk its stage has not yet finished in the matching key list.
     */
    private static int scanCursor;
    private static int chestCursor;
    private static int vehicleCursor;

    /**
     * completedWork counts finished units; totalWork starts as a non-zero placeholder and is
     * recomputed once the chest and vehicle lists exist.
     */
    private static int completedWork;
    private static int totalWork;

    /**
     * Position inside the current chunk's marker list, one for each marker-walking stage, so a
     * chunk with more markers than markerOpsPerStep resumes where the previous step stopped.
     */
    private static int chestMarkerCursor;
    private static int cleanupBreakMarkerCursor;
    private static int cleanupRestoreMarkerCursor;

    /**
     * Chunk cursors of the item sweep and restore passes over chestChunkKeys; the break pass
     * reuses chestCursor.
     */
    private static int cleanupItemCursor = 0;
    private static int cleanupRestoreCursor = 0;

    private BRStartPrepManager() {}

    public static boolean isRunning() {
        return running;
    }

    /**
     * Same as beginStart, with identical arguments.
     */
    public static void begin(
            MinecraftServer server,
            ServerLevel level,
            int chestCount,
            String lootTableId,
            int ground,
            int heli,
            int plane,
            int mixed,
            boolean enableZone,
            ServerPlayer triggerPlayer
    ) {
        beginStart(server, level, chestCount, lootTableId, ground, heli, plane, mixed, enableZone, triggerPlayer);
    }

    /**
     * Returns with no effect if server or level is null. Negative counts clamp to 0, pacing values
     * come from BRRoundConfigManager, and the marker scan is queued for onServerTick.
     */
    public static void beginStart(
            MinecraftServer server,
            ServerLevel level,
            int chestCount,
            String lootTableId,
            int ground,
            int heli,
            int plane,
            int mixed,
            boolean enableZone,
            ServerPlayer triggerPlayer
    ) {
        if (server == null || level == null) {
            return;
        }

        // Tears down any previous run, including its boss bar, so this run starts with empty
        // collections and zeroed cursors.
        cancelSilently();

        running = true;
        mode = Mode.START;
        stage = Stage.SCAN_MARKERS;
        dimensionKey = level.m_46472_();
        // Only the UUID is kept; processFinalizeStart looks the player up again and copes with a
        // null result.
        triggerPlayerId = triggerPlayer == null ? null : triggerPlayer.m_20148_();
        useZone = enableZone;
        chestCountTarget = Math.max(0, chestCount);
        groundCount = Math.max(0, ground);
        heliCount = Math.max(0, heli);
        planeCount = Math.max(0, plane);
        mixedCount = Math.max(0, mixed);
        lootTable = ChestSpawnManager.parseLootTable(lootTableId);
        waitTicks = 0;
        chunksPerStep = BRRoundConfigManager.prepChunksPerStep();
        ticksBetweenSteps = BRRoundConfigManager.prepTicksBetweenSteps();
        // Scales with chunksPerStep but never drops below 16; e.g. chunksPerStep 4 gives 32, and
        // chunksPerStep 1 gives 16.
        markerOpsPerStep = Math.max(16, chunksPerStep * 8);

        startedAtTick = server.m_129921_();
        lastActionbarTick = startedAtTick;

        scanCursor = 0;
        chestCursor = 0;
        vehicleCursor = 0;
        chestMarkerCursor = 0;
        cleanupBreakMarkerCursor = 0;
        cleanupRestoreMarkerCursor = 0;
        completedWork = 0;
        totalWork = 1;
        cleanupItemCursor = 0;
        cleanupRestoreCursor = 0;

        scanChunkKeys.clear();
        markersByChunk.clear();
        chestChunkKeys.clear();
        selectedByChunk.clear();
        vehicleChunkKeys.clear();
        vehiclePlansByChunk.clear();

        // With no reset region or arena in this level, a whole-level marker search fills
        // markersByChunk at once, the scan counts as done and finishScan runs now, so the first
        // tick already sees a later stage.
        scanChunkKeys.addAll(regionChunkKeys(level));
        if (scanChunkKeys.isEmpty()) {
            Map<Long, List<BlockPos>> fallback = groupByChunk(ChestSpawnManager.findMarkerPositions(level));
            markersByChunk.putAll(fallback);
            scanChunkKeys.addAll(fallback.keySet());
            scanCursor = scanChunkKeys.size();
            completedWork = scanChunkKeys.size();
            finishScan(server, level);
        }

        // When the scan is still pending the chest and vehicle lists are empty, so 120 scan keys
        // give 120 + 0 + 0 + 1 = 121.
        totalWork = computeTotalWork();
        // The bar starts at zero and is shown to the players online now; onPlayerJoin adds anyone
        // who joins later.
        bossBar = new ServerBossEvent(Component.m_237113_("BR start prep: 0.000%"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
        bossBar.m_142711_(0.0F);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            bossBar.m_6543_(player);
        }

        server.m_213846_(Component.m_237113_("BR instantiate started."));
        // Draws the first status right away instead of waiting for the first tick.
        updateDisplays(server);
    }

    /**
     * Mirrors beginStart, but the level comes from findOperationalLevel and every spawn setting is
     * zeroed, so finishScan takes its cleanup branch and targets every marker found rather than a
     * random subset.
     */
    public static void beginCleanup(MinecraftServer server) {
        if (server == null) {
            return;
        }

        ServerLevel level = findOperationalLevel(server);
        if (level == null) {
            server.m_213846_(Component.m_237113_("BR cleanup failed: no valid arena/reset level found.").m_130940_(ChatFormatting.RED));
            return;
        }

        cancelSilently();

        running = true;
        mode = Mode.CLEANUP;
        stage = Stage.SCAN_MARKERS;
        dimensionKey = level.m_46472_();
        triggerPlayerId = null;
        useZone = false;
        chestCountTarget = 0;
        groundCount = 0;
        heliCount = 0;
        planeCount = 0;
        mixedCount = 0;
        lootTable = null;
        waitTicks = 0;
        chunksPerStep = BRRoundConfigManager.prepChunksPerStep();
        ticksBetweenSteps = BRRoundConfigManager.prepTicksBetweenSteps();
        markerOpsPerStep = Math.max(16, chunksPerStep * 8);

        startedAtTick = server.m_129921_();
        lastActionbarTick = startedAtTick;

        scanCursor = 0;
        chestCursor = 0;
        vehicleCursor = 0;
        chestMarkerCursor = 0;
        cleanupBreakMarkerCursor = 0;
        cleanupRestoreMarkerCursor = 0;
        completedWork = 0;
        totalWork = 1;
        cleanupItemCursor = 0;
        cleanupRestoreCursor = 0;

        scanChunkKeys.clear();
        markersByChunk.clear();
        chestChunkKeys.clear();
        selectedByChunk.clear();
        vehicleChunkKeys.clear();
        vehiclePlansByChunk.clear();

        scanChunkKeys.addAll(regionChunkKeys(level));
        if (scanChunkKeys.isEmpty()) {
            Map<Long, List<BlockPos>> fallback = groupByChunk(ChestSpawnManager.findMarkerPositions(level));
            markersByChunk.putAll(fallback);
            scanChunkKeys.addAll(fallback.keySet());
            scanCursor = scanChunkKeys.size();
            completedWork = scanChunkKeys.size();
            finishScan(server, level);
        }

        totalWork = computeTotalWork();
        // Red distinguishes the cleanup bar from the blue start bar.
        bossBar = new ServerBossEvent(Component.m_237113_("BR cleanup: 0.000%"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
        bossBar.m_142711_(0.0F);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            bossBar.m_6543_(player);
        }

        server.m_213846_(Component.m_237113_("BR cleanup started."));
        updateDisplays(server);
    }

    /**
     * wasRunning also counts a leftover bossBar, so the message is sent whenever there was
     * anything to tear down.
     */
    public static void cancel(MinecraftServer server) {
        boolean wasRunning = running || bossBar != null;
        cancelSilently();
        if (server != null && wasRunning) {
            server.m_213846_(Component.m_237113_("BR prep/cleanup cancelled."));
        }
    }

    /**
     * Returns every field and collection to idle; called before each begin and by cancel. Unlike
     * resetStateAfterFinish it also zeroes the counts and totalWork and removes the boss bar.
     */
    private static void cancelSilently() {
        running = false;
        mode = null;
        stage = null;
        dimensionKey = null;
        triggerPlayerId = null;
        useZone = false;
        chestCountTarget = 0;
        groundCount = 0;
        heliCount = 0;
        planeCount = 0;
        mixedCount = 0;
        lootTable = null;
        waitTicks = 0;
        scanCursor = 0;
        chestCursor = 0;
        vehicleCursor = 0;
        cleanupItemCursor = 0;
        cleanupRestoreCursor = 0;
        chestMarkerCursor = 0;
        cleanupBreakMarkerCursor = 0;
        cleanupRestoreMarkerCursor = 0;
        completedWork = 0;
        totalWork = 0;
        cleanupItemCursor = 0;
        cleanupRestoreCursor = 0;

        scanChunkKeys.clear();
        markersByChunk.clear();
        chestChunkKeys.clear();
        selectedByChunk.clear();
        vehicleChunkKeys.clear();
        vehiclePlansByChunk.clear();

        if (bossBar != null) {
            bossBar.m_7706_();
            bossBar = null;
        }
    }

    /**
     * Gives players who join mid-run the same bar that the begin methods gave to players online at
     * the start.
     */
    public static void onPlayerJoin(ServerPlayer player) {
        if (!running || bossBar == null || player == null) {
            return;
        }
        bossBar.m_6543_(player);
    }

    /**
     * Runs one stage step per call once waitTicks has counted down to zero; while waiting, the
     * display may still refresh, at most once every 20 ticks.
     */
    public static void onServerTick(MinecraftServer server) {
        if (!running || server == null) {
            return;
        }

        if (waitTicks > 0) {
            waitTicks--;
            if (server.m_129921_() - lastActionbarTick >= 20L) {
                updateDisplays(server);
            }
            return;
        }

        // The level is looked up by key on each tick; if that dimension is no longer loaded, the
        // run is cancelled and a failure message follows the cancel message.
        ServerLevel level = dimensionKey == null ? null : server.m_129880_(dimensionKey);
        if (level == null) {
            cancel(server);
            server.m_213846_(Component.m_237113_("BR prep/cleanup failed: target dimension is not loaded.").m_130940_(ChatFormatting.RED));
            return;
        }

        // stage is non-null whenever running is true, because both begin methods set it and only
        // cancelSilently and resetStateAfterFinish clear it.
        switch (stage) {
            case SCAN_MARKERS -> processScanStep(server, level);
            case START_SPAWN_CHESTS -> processStartChestSpawnStep(server, level);
            case START_SPAWN_VEHICLES -> processStartVehicleSpawnStep(server);
            case CLEAN_BREAK_CHESTS -> processCleanupChestBreakStep(server, level);
            case CLEAN_WAIT_DROPS -> {
                // Runs once the wait set by processCleanupChestBreakStep has elapsed, then moves
                // to the item sweep, or past it when there were no chest chunks.
                stage = chestChunkKeys.isEmpty() ? (vehicleChunkKeys.isEmpty() ? Stage.FINALIZE_CLEANUP : Stage.CLEAN_CLEAR_VEHICLES) : Stage.CLEAN_KILL_ITEMS;
                updateDisplays(server);
            }
            case CLEAN_KILL_ITEMS -> processCleanupItemSweepStep(server, level);
            case CLEAN_RESTORE_PLACEHOLDERS -> processCleanupPlaceholderRestoreStep(server, level);
            case CLEAN_CLEAR_VEHICLES -> processCleanupVehicleClearStep(server);
            case FINALIZE_START -> processFinalizeStart(server);
            case FINALIZE_CLEANUP -> processFinalizeCleanup(server);
            default -> {
            }
        }
    }

    /**
     * Scans up to chunksPerStep chunks per call for markers and hands over to finishScan when the
     * last key is done.
     */
    private static void processScanStep(MinecraftServer server, ServerLevel level) {
        for (int done = 0; done < chunksPerStep && scanCursor < scanChunkKeys.size(); done++) {
            long key = scanChunkKeys.get(scanCursor++);
            int chunkX = chunkX(key);
            int chunkZ = chunkZ(key);

            List<BlockPos> markers = ChestSpawnManager.findMarkerPositionsInChunk(level, chunkX, chunkZ);
            if (!markers.isEmpty()) {
                List<BlockPos> uniqueMarkers = new ArrayList<>();
                for (BlockPos pos : markers) {
                    // Positions are compared after m_7949_, so a position returned twice by the
                    // chunk search is kept once, in first-seen order.
                    BlockPos immutable = pos.m_7949_();
                    if (!uniqueMarkers.contains(immutable)) {
                        uniqueMarkers.add(immutable);
                    }
                }
                markersByChunk.put(key, uniqueMarkers);
            }
            // Counted for every chunk, including chunks with no markers, matching the scan term in
            // computeTotalWork.
            completedWork++;
        }

        if (scanCursor >= scanChunkKeys.size()) {
            finishScan(server, level);
        }
        updateDisplays(server);

        // No wait is set after the final scan step, so the first spawn or clear step runs on the
        // next tick.
        if (running && stage == Stage.SCAN_MARKERS) {
            waitTicks = ticksBetweenSteps;
        }
    }

    /**
     * Turns scan results into the work lists for the later stages, resets their cursors and picks
     * the first stage with work. It runs once per run, from the last scan step or directly from a
     * begin method.
     */
    private static void finishScan(MinecraftServer server, ServerLevel level) {
        chestCursor = 0;
        vehicleCursor = 0;
        chestMarkerCursor = 0;
        cleanupBreakMarkerCursor = 0;
        cleanupRestoreMarkerCursor = 0;

        if (mode == Mode.START) {
            List<BlockPos> allMarkers = new ArrayList<>();
            for (List<BlockPos> list : markersByChunk.values()) {
                allMarkers.addAll(list);
            }

            // Shuffling and then cutting the list picks a random subset; target clamps to the
            // markers available, e.g. 40 markers with chestCountTarget 50 give 40 barrels, and 0
            // gives none.
            Collections.shuffle(allMarkers, ThreadLocalRandom.current());
            int target = Math.min(Math.max(0, chestCountTarget), allMarkers.size());
            List<BlockPos> chosen = target <= 0 ? List.of() : new ArrayList<>(allMarkers.subList(0, target));

            selectedByChunk.clear();
            selectedByChunk.putAll(groupByChunk(chosen));

            chestChunkKeys.clear();
            chestChunkKeys.addAll(selectedByChunk.keySet());

            vehiclePlansByChunk.clear();
            // Vehicle plans come from VehicleManager for this dimension and are spawned chunk by
            // chunk in a later stage.
            vehiclePlansByChunk.putAll(VehicleManager.planRoundSpawnsByChunk(level.m_46472_(), groundCount, heliCount, planeCount, mixedCount));

            vehicleChunkKeys.clear();
            vehicleChunkKeys.addAll(vehiclePlansByChunk.keySet());

            // Stages with no work are skipped: with no selected chests it goes straight to
            // vehicles, and with neither it goes to FINALIZE_START.
            stage = !chestChunkKeys.isEmpty() ? Stage.START_SPAWN_CHESTS : (!vehicleChunkKeys.isEmpty() ? Stage.START_SPAWN_VEHICLES : Stage.FINALIZE_START);
        } else {
            chestChunkKeys.clear();
            // Cleanup covers every marker chunk, not a selected subset, and takes vehicle chunks
            // from VehicleManager rather than from plans.
            chestChunkKeys.addAll(markersByChunk.keySet());

            vehicleChunkKeys.clear();
            vehicleChunkKeys.addAll(VehicleManager.vehicleChunkKeys(level.m_46472_()));

            stage = !chestChunkKeys.isEmpty() ? Stage.CLEAN_BREAK_CHESTS : (!vehicleChunkKeys.isEmpty() ? Stage.CLEAN_CLEAR_VEHICLES : Stage.FINALIZE_CLEANUP);
        }

        // With the lists known, totalWork covers every stage; e.g. start with 100 scan, 6 chest
        // and 3 vehicle chunks gives 100 + 6 + 3 + 1 = 110.
        totalWork = computeTotalWork();
    }

    /**
     * Spawns up to markerOpsPerStep barrels per call, crossing chunk boundaries, and counts a
     * chunk as done only when all its markers are spawned. E.g. with a budget of 16 and chunks of
     * 20 and 5 markers, step one spawns 16 in the first chunk; step two spawns its last 4, then
     * all 5 of the second.
     */
    private static void processStartChestSpawnStep(MinecraftServer server, ServerLevel level) {
        int ops = 0;
        while (ops < markerOpsPerStep && chestCursor < chestChunkKeys.size()) {
            long key = chestChunkKeys.get(chestCursor);
            List<BlockPos> positions = selectedByChunk.getOrDefault(key, List.of());
            while (ops < markerOpsPerStep && chestMarkerCursor < positions.size()) {
                BlockPos pos = positions.get(chestMarkerCursor++);
                ChestSpawnManager.spawnBarrel(level, pos, lootTable);
                ops++;
            }
            // The in-chunk cursor is reset before moving on, so the next chunk starts at its first
            // marker.
            if (chestMarkerCursor >= positions.size()) {
                chestMarkerCursor = 0;
                chestCursor++;
                completedWork++;
            }
        }

        if (chestCursor >= chestChunkKeys.size()) {
            stage = !vehicleChunkKeys.isEmpty() ? Stage.START_SPAWN_VEHICLES : Stage.FINALIZE_START;
        }
        updateDisplays(server);
        if (running && stage == Stage.START_SPAWN_CHESTS) {
            waitTicks = ticksBetweenSteps;
        }
    }

    /**
     * Spawns the plans of up to chunksPerStep chunks per call, passing VehicleManager a
     * CommandSourceStack built from the server once per step.
     */
    private static void processStartVehicleSpawnStep(MinecraftServer server) {
        CommandSourceStack source = server.m_129893_()
                .m_81325_(4)
                .m_81324_();
        for (int done = 0; done < chunksPerStep && vehicleCursor < vehicleChunkKeys.size(); done++) {
            long key = vehicleChunkKeys.get(vehicleCursor++);
            VehicleManager.spawnPlannedVehicles(source, vehiclePlansByChunk.getOrDefault(key, List.of()));
            completedWork++;
        }

        if (vehicleCursor >= vehicleChunkKeys.size()) {
            stage = Stage.FINALIZE_START;
        }
        updateDisplays(server);
        if (running && stage == Stage.START_SPAWN_VEHICLES) {
            waitTicks = ticksBetweenSteps;
        }
    }

    /**
     * The same budgeted walk as the chest spawn step, but over every marker, calling
     * clearContainerAt and using its own in-chunk cursor.
     */
    private static void processCleanupChestBreakStep(MinecraftServer server, ServerLevel level) {
        int ops = 0;
        while (ops < markerOpsPerStep && chestCursor < chestChunkKeys.size()) {
            long key = chestChunkKeys.get(chestCursor);
            List<BlockPos> positions = markersByChunk.getOrDefault(key, List.of());
            while (ops < markerOpsPerStep && cleanupBreakMarkerCursor < positions.size()) {
                BlockPos pos = positions.get(cleanupBreakMarkerCursor++);
                ChestSpawnManager.clearContainerAt(level, pos);
                ops++;
            }
            if (cleanupBreakMarkerCursor >= positions.size()) {
                cleanupBreakMarkerCursor = 0;
                chestCursor++;
                completedWork++;
            }
        }

        // After the last chunk it waits CLEANUP_DROP_WAIT_TICKS instead of the usual pause, and
        // then CLEAN_WAIT_DROPS picks the next stage.
        if (chestCursor >= chestChunkKeys.size()) {
            stage = Stage.CLEAN_WAIT_DROPS;
            waitTicks = CLEANUP_DROP_WAIT_TICKS;
        } else if (running) {
            waitTicks = ticksBetweenSteps;
        }
        updateDisplays(server);
    }

    /**
     * Kills dropped items in up to chunksPerStep chest chunks per call; this is the second of the
     * three passes over chestChunkKeys that computeTotalWork counts.
     */
    private static void processCleanupItemSweepStep(MinecraftServer server, ServerLevel level) {
        for (int done = 0; done < chunksPerStep && cleanupItemCursor < chestChunkKeys.size(); done++) {
            long key = chestChunkKeys.get(cleanupItemCursor++);
            ChestSpawnManager.killDroppedItemsInChunk(level, chunkX(key), chunkZ(key));
            completedWork++;
        }

        if (cleanupItemCursor >= chestChunkKeys.size()) {
            stage = Stage.CLEAN_RESTORE_PLACEHOLDERS;
        }
        updateDisplays(server);
        if (running && stage == Stage.CLEAN_KILL_ITEMS) {
            waitTicks = ticksBetweenSteps;
        }
    }

    /**
     * Third pass: walks the same markers again and restores each placeholder, with the same budget
     * as the break step.
     */
    private static void processCleanupPlaceholderRestoreStep(MinecraftServer server, ServerLevel level) {
        int ops = 0;
        while (ops < markerOpsPerStep && cleanupRestoreCursor < chestChunkKeys.size()) {
            long key = chestChunkKeys.get(cleanupRestoreCursor);
            List<BlockPos> positions = markersByChunk.getOrDefault(key, List.of());
            while (ops < markerOpsPerStep && cleanupRestoreMarkerCursor < positions.size()) {
                BlockPos pos = positions.get(cleanupRestoreMarkerCursor++);
                ChestSpawnManager.restorePlaceholderAt(level, pos);
                ops++;
            }
            if (cleanupRestoreMarkerCursor >= positions.size()) {
                cleanupRestoreMarkerCursor = 0;
                cleanupRestoreCursor++;
                completedWork++;
            }
        }

        if (cleanupRestoreCursor >= chestChunkKeys.size()) {
            stage = !vehicleChunkKeys.isEmpty() ? Stage.CLEAN_CLEAR_VEHICLES : Stage.FINALIZE_CLEANUP;
        }
        updateDisplays(server);
        if (running && stage == Stage.CLEAN_RESTORE_PLACEHOLDERS) {
            waitTicks = ticksBetweenSteps;
        }
    }

    /**
     * Clears vehicles in up to chunksPerStep chunks per call, passing the stored dimensionKey and
     * the chunk coordinates unpacked from each key.
     */
    private static void processCleanupVehicleClearStep(MinecraftServer server) {
        CommandSourceStack source = server.m_129893_()
                .m_81325_(4)
                .m_81324_();
        for (int done = 0; done < chunksPerStep && vehicleCursor < vehicleChunkKeys.size(); done++) {
            long key = vehicleChunkKeys.get(vehicleCursor++);
            VehicleManager.clearVehiclesInChunk(source, dimensionKey, chunkX(key), chunkZ(key));
            completedWork++;
        }

        if (vehicleCursor >= vehicleChunkKeys.size()) {
            stage = Stage.FINALIZE_CLEANUP;
        }
        updateDisplays(server);
        if (running && stage == Stage.CLEAN_CLEAR_VEHICLES) {
            waitTicks = ticksBetweenSteps;
        }
    }

    /**
     * Needs at least 2 queued players once prep ends; otherwise the bar closes as aborted, the
     * mode returns to HUB and no round begins.
     */
    private static void processFinalizeStart(MinecraftServer server) {
        if (BRLobbyManager.queuedPlayers(server).size() < 2) {
            updateDisplays(server);
            finishBossBar(Component.m_237113_("BR instantiate aborted"));
            resetStateAfterFinish();
            ServerRuntime.setCurrentMode(MatchMode.HUB);
            server.m_213846_(Component.m_237113_("BR start aborted: fewer than 2 queued players remained after prep.").m_130940_(ChatFormatting.RED));
            return;
        }

        // Round runtime and flow are prepared before the zone starts and before the countdown.
        BRRuntimeManager.beginRound(server);
        BRFlowManager.prepareRoundStart(server);

        // The zone runs only when enabled and the triggering player is still online; if it is
        // enabled but that player is gone, ZoneManager is neither started nor stopped here.
        if (useZone && triggerPlayerId != null) {
            ServerPlayer player = server.m_6846_().m_11259_(triggerPlayerId);
            if (player != null) {
                ZoneManager.beginConfiguredRun(player);
            }
        } else {
            ZoneManager.stop();
        }

        // The final unit, matching the +1 in computeTotalWork, so the count reaches its total.
        completedWork++;
        updateDisplays(server);
        finishBossBar(Component.m_237113_("BR instantiate complete"));
        // State is cleared before startCountdown, so this manager already reports not running when
        // the countdown begins.
        resetStateAfterFinish();
        BRFlowManager.startCountdown(server);
        server.m_213846_(Component.m_237113_("BR instantiate complete."));
    }

    /**
     * Stops the zone, counts the final unit and closes the bar, so cleanup ends within this tick.
     */
    private static void processFinalizeCleanup(MinecraftServer server) {
        ZoneManager.stop();
        completedWork++;
        updateDisplays(server);
        finishBossBar(Component.m_237113_("BR cleanup complete"));
        resetStateAfterFinish();
        server.m_213846_(Component.m_237113_("BR cleanup complete."));
    }

    /**
     * Marks the run stopped, shows the final text at full progress, then calls m_7706_ on the bar
     * and drops it.
     */
    private static void finishBossBar(Component text) {
        running = false;
        if (bossBar != null) {
            bossBar.m_142711_(1.0F);
            bossBar.m_6456_(text);
            bossBar.m_7706_();
            bossBar = null;
        }
    }

    /**
     * Clears stage data, cursors and collections but leaves running to finishBossBar; the counts,
     * completedWork and totalWork stay as they are until the next begin or cancel.
     */
    private static void resetStateAfterFinish() {
        mode = null;
        stage = null;
        dimensionKey = null;
        triggerPlayerId = null;
        useZone = false;
        lootTable = null;
        waitTicks = 0;
        scanCursor = 0;
        chestCursor = 0;
        vehicleCursor = 0;
        cleanupItemCursor = 0;
        cleanupRestoreCursor = 0;
        chestMarkerCursor = 0;
        cleanupBreakMarkerCursor = 0;
        cleanupRestoreMarkerCursor = 0;
        scanChunkKeys.clear();
        markersByChunk.clear();
        chestChunkKeys.clear();
        selectedByChunk.clear();
        vehicleChunkKeys.clear();
        vehiclePlansByChunk.clear();
    }

    /**
     * One unit per scanned chunk, one per chest chunk per pass (one pass on start; three on
     * cleanup: break, sweep, restore), one per vehicle chunk and one for finalize. E.g. cleanup
     * with 100 scan, 6 chest and 2 vehicle chunks gives 100 + 18 + 2 + 1 = 121.
     */
    private static int computeTotalWork() {
        int scan = scanChunkKeys.size();
        if (mode == Mode.START) {
            return Math.max(1, scan + chestChunkKeys.size() + vehicleChunkKeys.size() + 1);
        }
        return Math.max(1, scan + chestChunkKeys.size() * 3 + vehicleChunkKeys.size() + 1);
    }

    private static void updateDisplays(MinecraftServer server) {
        if (bossBar == null) {
            return;
        }

        // The bar fraction is clamped to 1 but the percent text is not; e.g. 55 of 110 gives 0.5
        // and "50.000%".
        float progress = totalWork <= 0 ? 1.0F : Math.min(1.0F, (float) completedWork / (float) totalWork);
        bossBar.m_142711_(progress);

        double percent = totalWork <= 0 ? 100.0 : (completedWork * 100.0) / totalWork;
        bossBar.m_6456_(Component.m_237113_(String.format(
                Locale.ROOT,
                "%s: %.3f%% | %s | %d/%d | %d chunk/s",
                mode == Mode.CLEANUP ? "BR cleanup" : "BR prep",
                percent,
                stageLabel(),
                completedWork,
                totalWork,
                chunksPerSecond(server)
        )));

        // The bar text changes on every call, while the per-player message is sent at most once
        // every 20 ticks, tracked by lastActionbarTick.
        if (server.m_129921_() - lastActionbarTick >= 20L) {
            lastActionbarTick = server.m_129921_();
            Component msg = Component.m_237113_(String.format(
                    Locale.ROOT,
                    "%s %.3f%% | %s | %d chunk/s",
                    mode == Mode.CLEANUP ? "BR cleanup" : "BR prep",
                    percent,
                    stageLabel(),
                    chunksPerSecond(server)
            )).m_130940_(mode == Mode.CLEANUP ? ChatFormatting.RED : ChatFormatting.AQUA);
            for (ServerPlayer online : server.m_6846_().m_11314_()) {
                online.m_5661_(msg, true);
            }
        }
    }

    /**
     * Pairs the current stage with its cursor and list size; the wait stage shows the remaining
     * waitTicks instead.
     */
    private static String stageLabel() {
        if (stage == null) {
            return "idle";
        }
        return switch (stage) {
            case SCAN_MARKERS -> String.format(Locale.ROOT, "scan %d/%d chunks", scanCursor, scanChunkKeys.size());
            case START_SPAWN_CHESTS -> String.format(Locale.ROOT, "spawn chests %d/%d", chestCursor, chestChunkKeys.size());
            case START_SPAWN_VEHICLES -> String.format(Locale.ROOT, "spawn vehicles %d/%d", vehicleCursor, vehicleChunkKeys.size());
            case CLEAN_BREAK_CHESTS -> String.format(Locale.ROOT, "break chests %d/%d", chestCursor, chestChunkKeys.size());
            case CLEAN_WAIT_DROPS -> String.format(Locale.ROOT, "wait drops %d tick(s)", waitTicks);
            case CLEAN_KILL_ITEMS -> String.format(Locale.ROOT, "kill loot %d/%d", cleanupItemCursor, chestChunkKeys.size());
            case CLEAN_RESTORE_PLACEHOLDERS -> String.format(Locale.ROOT, "restore placeholders %d/%d", cleanupRestoreCursor, chestChunkKeys.size());
            case CLEAN_CLEAR_VEHICLES -> String.format(Locale.ROOT, "clear vehicles %d/%d", vehicleCursor, vehicleChunkKeys.size());
            case FINALIZE_START -> "finalize start";
            case FINALIZE_CLEANUP -> "finalize cleanup";
        };
    }

    /**
     * Measures work units, not only chunks, and treats the m_129921_ difference as ticks at 20 per
     * second. Elapsed time is at least 1 tick, so it never divides by zero; e.g. 200 ticks with
     * completedWork 51 gives (51 - 1) / 10 = 5.
     */
    private static int chunksPerSecond(MinecraftServer server) {
        long elapsedTicks = Math.max(1L, server.m_129921_() - startedAtTick);
        double seconds = elapsedTicks / 20.0;
        int chunkUnitsDone = Math.max(0, completedWork - 1);
        return (int) Math.round(chunkUnitsDone / seconds);
    }

    /**
     * Reads each level's saved arena data in turn: within one level a loaded reset dimension wins
     * over a loaded arena dimension, and the first level yielding either wins. If none does, it
     * returns server.m_129783_().
     */
    private static ServerLevel findOperationalLevel(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            ArenaSavedData data = ArenaSavedData.get(level);
            if (data.hasResetRegion()) {
                // Skipped when m_135820_ yields null for the stored dimension string.
                ResourceLocation id = ResourceLocation.m_135820_(data.resetDimension());
                if (id != null) {
                    ServerLevel target = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
                    if (target != null) {
                        return target;
                    }
                }
            }
            if (data.hasArena()) {
                ResourceLocation id = ResourceLocation.m_135820_(data.arenaDimension());
                if (id != null) {
                    ServerLevel target = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
                    if (target != null) {
                        return target;
                    }
                }
            }
        }
        return server.m_129783_();
    }

    /**
     * Lists the chunk keys to scan: the reset box when its dimension is this level, else a square
     * around the arena, else an empty list, which makes the begin methods fall back to a
     * whole-level marker search.
     */
    private static List<Long> regionChunkKeys(ServerLevel level) {
        ArenaSavedData data = ArenaSavedData.get(level);
        String dimensionId = level.m_46472_().m_135782_().toString();

        if (data.hasResetRegion() && dimensionId.equals(data.resetDimension())) {
            return chunkKeysForBox(data.resetPos1(), data.resetPos2());
        }
        if (data.hasArena() && dimensionId.equals(data.arenaDimension())) {
            // The half-width is arena radius plus zone margin plus 16 blocks, rounded up; e.g.
            // radius 100, margin 10 and center x 0.5 give 126, so x spans -126 to 126, which is
            // chunks -8 to 7, 16 per axis.
            int radius = (int)Math.ceil(data.arenaRadius() + data.zoneMargin() + 16.0D);
            int minX = (int)Math.floor(data.arenaCenterX()) - radius;
            int maxX = (int)Math.floor(data.arenaCenterX()) + radius;
            int minZ = (int)Math.floor(data.arenaCenterZ()) - radius;
            int maxZ = (int)Math.floor(data.arenaCenterZ()) + radius;
            // Only X and Z feed chunkKeysForBox; the Y value does not affect the keys.
            return chunkKeysForBox(new BlockPos(minX, level.m_141937_(), minZ), new BlockPos(maxX, level.m_141937_(), maxZ));
        }
        return List.of();
    }

    /**
     * Lists every chunk column the box touches, X-major, with the corners in either order; >> 4
     * rounds toward negative infinity, so x from -5 to 20 covers chunks -1, 0 and 1.
     */
    private static List<Long> chunkKeysForBox(BlockPos a, BlockPos b) {
        int minChunkX = Math.min(a.m_123341_(), b.m_123341_()) >> 4;
        int maxChunkX = Math.max(a.m_123341_(), b.m_123341_()) >> 4;
        int minChunkZ = Math.min(a.m_123343_(), b.m_123343_()) >> 4;
        int maxChunkZ = Math.max(a.m_123343_(), b.m_123343_()) >> 4;

        List<Long> keys = new ArrayList<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                keys.add(chunkKey(chunkX, chunkZ));
            }
        }
        return keys;
    }

    /**
     * Groups positions by chunk key, keeping first-seen chunk order and each list in input order;
     * unlike processScanStep it keeps duplicates.
     */
    private static Map<Long, List<BlockPos>> groupByChunk(List<BlockPos> positions) {
        Map<Long, List<BlockPos>> grouped = new LinkedHashMap<>();
        for (BlockPos pos : positions) {
            long key = chunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(pos.m_7949_());
        }
        return grouped;
    }

    /**
     * Packs chunk X into the high 32 bits and chunk Z, masked to unsigned, into the low 32 bits;
     * the masked Z never touches the high half, so XOR acts like OR. E.g. (-1, 2) gives
     * 0xFFFFFFFF00000002.
     */
    private static long chunkKey(int chunkX, int chunkZ) {
        return (((long) chunkX) << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * The arithmetic shift restores a negative X, e.g. -1 from 0xFFFFFFFF00000002.
     */
    private static int chunkX(long key) {
        return (int) (key >> 32);
    }

    /**
     * Casting to int keeps the low 32 bits, so a Z of -3 stored as 0xFFFFFFFD comes back as -3.
     */
    private static int chunkZ(long key) {
        return (int) key;
    }
}
