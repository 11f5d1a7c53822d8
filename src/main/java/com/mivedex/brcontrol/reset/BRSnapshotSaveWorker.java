/*
 * Copies every block of the player's selected reset region to disk, a few chunks at a time across
 * server ticks, and shows progress on a boss bar and the action bar. start checks the selection
 * and dimension, prepares the snapshot folder, writes the metadata and fills the shared static
 * state: level, meta, chunk list and cursor. onServerTick must be called each tick: it counts down
 * waitTicks, then saves up to chunksPerStep chunks, moves the cursor, refreshes the displays, and
 * either waits again or finishes. Only one save can run at a time, guarded by running, and cancel
 * and finish both clear the state.
 */
package com.mivedex.brcontrol.reset;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class BRSnapshotSaveWorker {
    private static ServerBossEvent bossBar;
    private static BRResetSnapshotManager.SnapshotMeta meta;
    private static ServerLevel level;
    /**
     * Each entry holds the chunk X at index 0 and the chunk Z at index 1, as read in onServerTick;
     * cursor is the index of the next chunk to save and also the count saved so far.
     */
    private static List<long[]> chunkCoords;
    private static int cursor;
    private static int chunksPerStep = 1;
    private static int ticksBetweenSteps = 10;
    /**
     * Ticks left before the next batch; zero means the next onServerTick call saves a batch.
     */
    private static int waitTicks = 0;
    /**
     * startedAtTick is the base for the chunk/s rate, and lastActionbarTick limits action bar
     * messages to one per 20 ticks.
     */
    private static long startedAtTick;
    private static long lastActionbarTick;
    private static boolean running;

    private BRSnapshotSaveWorker() {
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Returns 1 on success and 0 on any refusal or failure. Step and interval are raised to at
     * least 1, so a chunksStep of 0 still saves one chunk per step.
     */
    public static int start(ServerPlayer player, int chunksStep, int interval) {
        if (player == null) {
            return 0;
        }
        if (running) {
            player.m_5661_(Component.m_237113_("BR snapshot save already running.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }

        RegionSelection selection = BRResetSnapshotManager.currentSelection(player.m_284548_());
        if (selection == null) {
            player.m_5661_(Component.m_237113_("No reset region selected.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }
        // Compares the player's dimension id, as a string, with the dimension stored in the
        // selection.
        if (!player.m_284548_().m_46472_().m_135782_().toString().equals(selection.dimension())) {
            player.m_5661_(Component.m_237113_("Reset region is not in this dimension.").m_130940_(ChatFormatting.RED), false);
            return 0;
        }

        try {
            BRResetSnapshotManager.prepareSnapshotFolder(player.m_20194_());
        } catch (IOException e) {
            player.m_5661_(Component.m_237113_("Failed to prepare snapshot folder: " + e.getMessage()).m_130940_(ChatFormatting.RED), false);
            return 0;
        }

        level = player.m_284548_();
        meta = BRResetSnapshotManager.buildMeta(selection);
        chunkCoords = BRResetSnapshotManager.chunkCoords(meta);
        cursor = 0;
        chunksPerStep = Math.max(1, chunksStep);
        ticksBetweenSteps = Math.max(1, interval);
        waitTicks = 0;
        startedAtTick = player.m_20194_().m_129921_();
        lastActionbarTick = startedAtTick;
        // running is set before the metadata write and reset if that write throws. The other
        // fields stay filled, but onServerTick ignores them while running is false.
        running = true;
        try {
            BRResetSnapshotManager.writeMeta(player.m_20194_(), meta);
        } catch (IOException e) {
            running = false;
            player.m_5661_(Component.m_237113_("Failed to write snapshot metadata: " + e.getMessage()).m_130940_(ChatFormatting.RED), false);
            return 0;
        }

        // Only players online now are added to the bar; players who join later are added through
        // onPlayerJoin.
        bossBar = new ServerBossEvent(Component.m_237113_("BR snapshot save: 0.000%"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
        bossBar.m_142711_(0f);
        for (ServerPlayer online : player.m_20194_().m_6846_().m_11314_()) {
            bossBar.m_6543_(online);
        }
        player.m_20194_().m_213846_(Component.m_237113_("BR snapshot save started.").m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    public static int start(ServerPlayer player, int chunksStep) {
        return start(player, chunksStep, 10);
    }

    public static int start(ServerPlayer player) {
        return start(player, 1, 10);
    }

    /**
     * Returns 0 when no save is running. A null server skips the broadcast, which finish relies
     * on.
     */
    public static int cancel(MinecraftServer server) {
        if (!running) {
            return 0;
        }
        running = false;
        level = null;
        meta = null;
        chunkCoords = null;
        cursor = 0;
        if (bossBar != null) {
            bossBar.m_7706_();
            bossBar = null;
        }
        if (server != null) {
            server.m_213846_(Component.m_237113_("BR snapshot save cancelled.").m_130940_(ChatFormatting.RED));
        }
        return 1;
    }

    public static int status(CommandSourceStack source) {
        if (!running || meta == null || chunkCoords == null) {
            source.m_288197_(() -> Component.m_237113_("BR snapshot save: idle"), false);
            return 1;
        }
        int total = chunkCoords.size();
        int cps = chunksPerSecond(source.m_81377_());
        // An empty chunk list is shown as 100% so the division by total never runs with zero.
        source.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT, "BR snapshot save: %.3f%% | %d/%d chunks | %d chunk/s | %d chunks/step every %d ticks",
                total <= 0 ? 100.0 : (cursor * 100.0) / total, cursor, total, cps, chunksPerStep, ticksBetweenSteps)), false);
        return 1;
    }

    public static void onPlayerJoin(ServerPlayer player) {
        if (running && bossBar != null) {
            bossBar.m_6543_(player);
        }
    }

    public static void onServerTick(MinecraftServer server) {
        if (!running || server == null || level == null || meta == null || chunkCoords == null) {
            return;
        }

        // While waiting, the displays refresh only on ticks whose count is a multiple of 20.
        if (waitTicks > 0) {
            waitTicks--;
            if (server.m_129921_() % 20 == 0) {
                updateDisplays(server);
            }
            return;
        }

        int done = 0;
        // Saves a batch but stops early at the end of the list. For example, 50 chunks at 4 per
        // step take 13 steps, and the last step saves 2.
        while (done < chunksPerStep && cursor < chunkCoords.size()) {
            long[] coord = chunkCoords.get(cursor);
            try {
                saveChunk(server, level, meta.region(), (int) coord[0], (int) coord[1]);
            } catch (IOException e) {
                // One failed chunk write stops the whole save; cancel does not touch chunk files
                // already written.
                server.m_213846_(Component.m_237113_("BR snapshot save failed: " + e.getMessage()).m_130940_(ChatFormatting.RED));
                cancel(server);
                return;
            }
            cursor++;
            done++;
        }

        updateDisplays(server);
        if (cursor >= chunkCoords.size()) {
            finish(server);
        } else {
            // The tick that brings the countdown to zero also returns, so batches run every
            // ticksBetweenSteps + 1 ticks: with 10, a batch at tick t is followed by the next at t
            // + 11.
            waitTicks = ticksBetweenSteps;
        }
    }

    private static void saveChunk(MinecraftServer server, ServerLevel level, RegionSelection region, int chunkX, int chunkZ) throws IOException {
        ListTag blocks = new ListTag();
        // Clips the chunk's 16-block column to the region bounds. For example, chunkX 2 covers x
        // 32 to 47, and a region with min x 40 and max x 100 gives x 40 to 47.
        int startX = Math.max(region.min().m_123341_(), chunkX << 4);
        int endX = Math.min(region.max().m_123341_(), (chunkX << 4) + 15);
        int startZ = Math.max(region.min().m_123343_(), chunkZ << 4);
        int endZ = Math.min(region.max().m_123343_(), (chunkZ << 4) + 15);

        for (int x = startX; x <= endX; x++) {
            for (int z = startZ; z <= endZ; z++) {
                // Y runs innermost, so the entries for one x,z column are contiguous and run from
                // the region's min Y to its max Y.
                for (int y = region.min().m_123342_(); y <= region.max().m_123342_(); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    CompoundTag entry = new CompoundTag();
                    // Positions are stored relative to the region's min corner, so that corner is
                    // (0,0,0).
                    entry.m_128405_("rx", x - region.min().m_123341_());
                    entry.m_128405_("ry", y - region.min().m_123342_());
                    entry.m_128405_("rz", z - region.min().m_123343_());
                    entry.m_128365_("state", NbtUtils.m_129202_(level.m_8055_(pos)));

                    BlockEntity be = level.m_7702_(pos);
                    // Block entity data is added under "be" only when a block entity exists at
                    // that position.
                    if (be != null) {
                        entry.m_128365_("be", be.m_187480_());
                    }
                    blocks.add(entry);
                }
            }
        }
        BRResetSnapshotManager.writeChunk(server, chunkX, chunkZ, blocks);
    }

    private static void updateDisplays(MinecraftServer server) {
        if (bossBar == null || chunkCoords == null) {
            return;
        }
        int total = chunkCoords.size();
        // Progress is capped at 1, and an empty chunk list counts as complete.
        float progress = total <= 0 ? 1.0f : Math.min(1.0f, (float) cursor / (float) total);
        bossBar.m_142711_(progress);
        double percent = total <= 0 ? 100.0 : ((double) cursor / (double) total) * 100.0;
        int cps = chunksPerSecond(server);
        bossBar.m_6456_(Component.m_237113_(String.format(Locale.ROOT, "BR snapshot save: %.3f%% | %d/%d chunks | %d chunk/s", percent, cursor, total, cps)));

        // Sends the action bar text at most once per 20 ticks, however often the displays refresh.
        if (server.m_129921_() - lastActionbarTick >= 20L) {
            lastActionbarTick = server.m_129921_();
            Component msg = Component.m_237113_(String.format(Locale.ROOT, "Saving BR snapshot %.3f%% (%d/%d chunks, %d chunk/s)", percent, cursor, total, cps))
                    .m_130940_(ChatFormatting.YELLOW);
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                player.m_5661_(msg, true);
            }
        }
    }

    /**
     * Rate is chunks saved divided by elapsed seconds, at 20 ticks per second. For example, 30
     * chunks after 200 ticks (10 s) gives 3. Elapsed time is floored at 1 tick so the first call
     * never divides by zero.
     */
    private static int chunksPerSecond(MinecraftServer server) {
        long elapsedTicks = Math.max(1L, server.m_129921_() - startedAtTick);
        double seconds = elapsedTicks / 20.0;
        return (int) Math.round(cursor / seconds);
    }

    private static void finish(MinecraftServer server) {
        server.m_213846_(Component.m_237113_("BR snapshot save finished.").m_130940_(ChatFormatting.GREEN));
        if (bossBar != null) {
            // Sets the bar to full with the complete text, but the cancel call below removes it at
            // once.
            bossBar.m_142711_(1.0f);
            bossBar.m_6456_(Component.m_237113_("BR snapshot save complete"));
        }
        // Reuses cancel to clear all state and the boss bar; without a server it sends no cancel message.
        cancel(null);
    }
}
