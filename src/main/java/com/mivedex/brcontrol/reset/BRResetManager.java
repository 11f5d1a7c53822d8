/*
 * Stores the reset-region corners that players pick and runs a tick-driven restore of the saved
 * region snapshot. setPos1 and setPos2 write the corners to ArenaSavedData. startRestore loads the
 * snapshot meta and chunk list from BRResetSnapshotManager and arms the shared static state.
 * onServerTick then restores a batch of chunks every few ticks until the cursor reaches the end or
 * an error cancels the restore. Progress shows on a boss bar for online players and late joiners,
 * plus an action bar line at most once per 20 ticks.
 */
package com.mivedex.brcontrol.reset;

import com.mivedex.brcontrol.data.ArenaSavedData;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BRResetManager {
    /**
     * Set only while a restore is running; it is cleared on completion and on cancel.
     */
    private static ServerBossEvent bossBar;

    private static BRResetSnapshotManager.SnapshotMeta activeMeta;
    /**
     * Chunk coordinates in restore order, with cursor indexing the next one to restore; both this
     * list and activeMeta are null when idle.
     */
    private static List<long[]> activeChunkCoords;

    private static int cursor = 0;
    /**
     * Chunks per batch and ticks between batches; startRestore clamps both to at least 1.
     */
    private static int chunksPerStep = 1;
    private static int ticksBetweenSteps = 10;
    /**
     * Ticks left before the next batch; onServerTick lowers it by one per call.
     */
    private static int waitTicks = 0;
    /**
     * Server tick count at start, used by chunksPerSecond and as the first action bar reference.
     */
    private static long startedAtTick = 0L;
    private static long lastActionbarTick = 0L;

    /**
     * Only startRestore sets this flag, and it returns early while the flag is set, which prevents
     * overlapping restores.
     */
    private static boolean running = false;

    private BRResetManager() {
    }

    /**
     * Keeps the stored pos2 when a region exists, otherwise uses the player's position for both
     * corners. The stored dimension is always replaced by the player's current one.
     */
    public static int setPos1(ServerPlayer player) {
        ArenaSavedData data = ArenaSavedData.get(player.m_284548_());
        BlockPos pos2 = data.hasResetRegion() ? data.resetPos2() : player.m_20183_();

        data.setResetRegion(
                player.m_20183_(),
                pos2,
                player.m_9236_().m_46472_().m_135782_().toString()
        );

        player.m_5661_(Component.m_237113_("Reset region pos1 set: " + shortPos(player.m_20183_())), false);
        return 1;
    }

    /**
     * Mirrors setPos1: the stored pos1 is kept if present, otherwise the player's position fills
     * both corners.
     */
    public static int setPos2(ServerPlayer player) {
        ArenaSavedData data = ArenaSavedData.get(player.m_284548_());
        BlockPos pos1 = data.hasResetRegion() ? data.resetPos1() : player.m_20183_();

        data.setResetRegion(
                pos1,
                player.m_20183_(),
                player.m_9236_().m_46472_().m_135782_().toString()
        );

        player.m_5661_(Component.m_237113_("Reset region pos2 set: " + shortPos(player.m_20183_())), false);
        return 1;
    }

    /**
     * Returns 0 so the command reports failure when no region is stored.
     */
    public static int showSelection(ServerPlayer player) {
        RegionSelection region = BRResetSnapshotManager.currentSelection(player.m_284548_());
        if (region == null) {
            player.m_5661_(Component.m_237113_("No reset region selected yet."), false);
            return 0;
        }

        player.m_5661_(Component.m_237113_(
                "Reset region: " + shortPos(region.min()) + " -> " + shortPos(region.max())
                        + " | volume " + region.volume()
        ), false);
        return 1;
    }

    /**
     * The defaults of one chunk per step and ten ticks between steps match startRestore.
     */
    public static int saveSnapshot(ServerPlayer player) {
        return BRSnapshotSaveWorker.start(player, 1, 10);
    }

    public static int saveSnapshot(ServerPlayer player, int chunksPerStep) {
        return BRSnapshotSaveWorker.start(player, chunksPerStep, 10);
    }

    public static int saveSnapshot(ServerPlayer player, int chunksPerStep, int ticksBetweenSteps) {
        return BRSnapshotSaveWorker.start(player, chunksPerStep, ticksBetweenSteps);
    }

    public static int startRestore(MinecraftServer server, int chunksPerStepArg) {
        return startRestore(server, chunksPerStepArg, 10);
    }

    /**
     * Returns 0 with nothing armed when a restore is already running or the meta file cannot be
     * read.
     */
    public static int startRestore(MinecraftServer server, int chunksPerStepArg, int ticksBetweenStepsArg) {
        if (running) {
            return 0;
        }

        try {
            activeMeta = BRResetSnapshotManager.loadMeta(server);
            activeChunkCoords = BRResetSnapshotManager.chunkCoords(activeMeta);
        } catch (IOException e) {
            server.m_213846_(Component.m_237113_("Failed to load BR reset snapshot: " + e.getMessage())
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }

        // All progress state is reset before arming, and waitTicks 0 makes the first batch run on
        // the next tick. Example: arguments 0 and -5 become 1 chunk per step every 1 tick.
        cursor = 0;
        chunksPerStep = Math.max(1, chunksPerStepArg);
        ticksBetweenSteps = Math.max(1, ticksBetweenStepsArg);
        waitTicks = 0;
        startedAtTick = server.m_129921_();
        lastActionbarTick = startedAtTick;
        running = true;

        // Players online now get the bar here; onPlayerJoin adds those who join later.
        bossBar = new ServerBossEvent(Component.m_237113_("BR map reset: 0.000%"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
        bossBar.m_142711_(0.0f);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            bossBar.m_6543_(player);
        }

        server.m_213846_(Component.m_237113_("BR map reset started."));
        return 1;
    }

    /**
     * Stops between batches and leaves already restored chunks in place; returns 0 when nothing is
     * running.
     */
    public static int cancel(MinecraftServer server) {
        if (!running) {
            return 0;
        }

        running = false;
        activeMeta = null;
        activeChunkCoords = null;
        cursor = 0;
        waitTicks = 0;
        if (bossBar != null) {
            bossBar.m_7706_();
            bossBar = null;
        }

        server.m_213846_(Component.m_237113_("BR map reset cancelled."));
        return 1;
    }

    /**
     * When idle, reports whether a snapshot exists; otherwise prints progress, e.g. cursor 50 of
     * 200 gives 25.000%.
     */
    public static int status(CommandSourceStack source) {
        if (!running || activeMeta == null || activeChunkCoords == null) {
            boolean has = BRResetSnapshotManager.hasSnapshot(source.m_81377_());
            source.m_288197_(() -> Component.m_237113_("BR reset idle | snapshot " + (has ? "present" : "missing")), false);
            return 1;
        }

        int total = activeChunkCoords.size();
        int cps = chunksPerSecond(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_(
                String.format(Locale.ROOT,
                        "BR reset running: %.3f%% | %d/%d chunks | %d chunk/s | %d chunks/step every %d ticks",
                        total <= 0 ? 100.0 : (cursor * 100.0 / total),
                        cursor,
                        total,
                        cps,
                        chunksPerStep,
                        ticksBetweenSteps)
        ), false);
        return 1;
    }

    public static void onPlayerJoin(ServerPlayer player) {
        if (running && bossBar != null) {
            bossBar.m_6543_(player);
        }
    }

    /**
     * Runs once per server tick. While waitTicks counts down, it only refreshes the displays.
     * Otherwise it resolves the snapshot dimension, restores up to chunksPerStep chunks, and then
     * either finishes or rearms the wait. Example: 3 chunks per step, 10 ticks between steps and
     * 30 chunks take 10 batches, each 11 ticks apart.
     */
    public static void onServerTick(MinecraftServer server) {
        if (!running || server == null || activeMeta == null || activeChunkCoords == null) {
            return;
        }

        if (waitTicks > 0) {
            waitTicks--;
            // During a wait, the boss bar is refreshed only when an action bar update is also due.
            if (server.m_129921_() - lastActionbarTick >= 20L) {
                updateDisplays(server);
            }
            return;
        }

        // The dimension is looked up again for every batch, and if the level is not loaded the
        // restore is cancelled.
        ServerLevel level = server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                net.minecraft.resources.ResourceLocation.parse(activeMeta.region().dimension())));
        if (level == null) {
            cancel(server);
            server.m_213846_(Component.m_237113_("BR reset failed: target dimension is not loaded.").m_130940_(ChatFormatting.RED));
            return;
        }

        // cursor advances only after a chunk restores, so a chunk whose restore throws is not
        // counted before cancel clears the state.
        for (int done = 0; done < chunksPerStep && cursor < activeChunkCoords.size(); done++) {
            long[] coord = activeChunkCoords.get(cursor);
            try {
                restoreChunk(server, level, activeMeta.region(), (int) coord[0], (int) coord[1]);
            } catch (IOException e) {
                cancel(server);
                server.m_213846_(Component.m_237113_("BR map reset failed: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                return;
            }
            cursor++;
        }

        updateDisplays(server);

        // On completion the bar is filled and removed and the state is cleared, so a new restore
        // can start.
        if (cursor >= activeChunkCoords.size()) {
            running = false;
            if (bossBar != null) {
                bossBar.m_142711_(1.0f);
                bossBar.m_6456_(Component.m_237113_("BR map reset complete"));
                bossBar.m_7706_();
                bossBar = null;
            }
            activeMeta = null;
            activeChunkCoords = null;
            cursor = 0;
            server.m_213846_(Component.m_237113_("BR map reset complete."));
        } else {
            waitTicks = ticksBetweenSteps;
        }
    }

    /**
     * Places each saved block at the region minimum plus its offset, e.g. min (100, 60, -20) plus
     * (3, 0, 5) gives (103, 60, -15). Saved block-entity data is then loaded into the block entity
     * at that spot and marked changed.
     */
    private static void restoreChunk(MinecraftServer server, ServerLevel level, RegionSelection region, int chunkX, int chunkZ) throws IOException {
        BRResetSnapshotManager.SnapshotChunk chunk = BRResetSnapshotManager.loadChunk(server, chunkX, chunkZ);
        BlockPos min = region.min();

        for (BRResetSnapshotManager.SnapshotEntry entry : chunk.entries()) {
            BlockPos pos = min.m_121955_(entry.relativePos());

            BlockState state = NbtUtils.m_247651_(
                    BuiltInRegistries.f_256975_.m_255303_(),
                    entry.stateTag()
            );

            level.m_7731_(pos, state, 3);

            // The data is skipped when the placed state has no block entity.
            if (entry.blockEntityTag() != null) {
                BlockEntity be = level.m_7702_(pos);
                if (be != null) {
                    be.m_142466_(entry.blockEntityTag());
                    be.m_6596_();
                }
            }
        }
    }

    /**
     * An empty chunk list counts as complete and the bar fill is capped at 1. lastActionbarTick
     * limits the action bar to one message per 20 ticks.
     */
    private static void updateDisplays(MinecraftServer server) {
        if (bossBar == null || activeChunkCoords == null) {
            return;
        }

        int total = activeChunkCoords.size();
        float progress = total <= 0 ? 1.0f : Math.min(1.0f, cursor / (float) total);
        bossBar.m_142711_(progress);

        double percent = total <= 0 ? 100.0 : ((double) cursor / total * 100.0);
        int cps = chunksPerSecond(server);

        bossBar.m_6456_(Component.m_237113_(String.format(
                Locale.ROOT,
                "BR map reset: %.3f%% | %d/%d chunks | %d chunk/s",
                percent,
                cursor,
                total,
                cps
        )));

        if (server.m_129921_() - lastActionbarTick >= 20L) {
            lastActionbarTick = server.m_129921_();
            Component msg = Component.m_237113_(String.format(
                    Locale.ROOT,
                    "Resetting BR map %.3f%% (%d/%d chunks, %d chunk/s)",
                    percent,
                    cursor,
                    total,
                    cps
            )).m_130940_(ChatFormatting.YELLOW);

            for (ServerPlayer online : server.m_6846_().m_11314_()) {
                online.m_5661_(msg, true);
            }
        }
    }

    /**
     * Gives the average rate since start at 20 ticks per second, with elapsed time held at one
     * tick or more to avoid dividing by zero. Example: 150 chunks after 600 ticks (30 s) gives 5.
     */
    private static int chunksPerSecond(MinecraftServer server) {
        long elapsedTicks = Math.max(1L, server.m_129921_() - startedAtTick);
        double seconds = elapsedTicks / 20.0;
        return (int) Math.round(cursor / seconds);
    }

    private static String shortPos(BlockPos pos) {
        return pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_();
    }
}
