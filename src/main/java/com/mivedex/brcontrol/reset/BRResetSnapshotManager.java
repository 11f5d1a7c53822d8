/*
 * Writes and reads the on-disk snapshot of the reset region. The snapshot has one meta.nbt with
 * the region bounds and chunk range, plus one NBT file per chunk listing blocks by offset from the
 * region minimum. buildMeta derives the chunk range from the region, and chunkCoords expands that
 * range into restore order. The write and load pairs convert between these records and NBT, and
 * the loaders throw IOException on a missing file so callers can stop.
 */
package com.mivedex.brcontrol.reset;

import com.mivedex.brcontrol.data.ArenaSavedData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public final class BRResetSnapshotManager {
    private BRResetSnapshotManager() {
    }

    /**
     * One saved block: its offset from the region minimum, its serialized block state, and
     * block-entity data or null when none was saved.
     */
    public record SnapshotEntry(
            BlockPos relativePos,
            CompoundTag stateTag,
            CompoundTag blockEntityTag
    ) {}

    public record SnapshotChunk(
            int chunkX,
            int chunkZ,
            List<SnapshotEntry> entries
    ) {}

    /**
     * The chunk range is inclusive at both ends, and totalChunks is the product of the two spans.
     */
    public record SnapshotMeta(
            RegionSelection region,
            int minChunkX,
            int maxChunkX,
            int minChunkZ,
            int maxChunkZ,
            int totalChunks
    ) {}

    /**
     * Every snapshot path derives from this folder, so the server holds one snapshot at a time.
     */
    public static Path snapshotDir(net.minecraft.server.MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("brcontrol").resolve("br_map_snapshot");
    }

    public static Path metaPath(net.minecraft.server.MinecraftServer server) {
        return snapshotDir(server).resolve("meta.nbt");
    }

    public static Path chunksDir(net.minecraft.server.MinecraftServer server) {
        return snapshotDir(server).resolve("chunks");
    }

    /**
     * Example: chunk (-3, 7) maps to chunks/chunk_-3_7.nbt.
     */
    public static Path chunkPath(net.minecraft.server.MinecraftServer server, int chunkX, int chunkZ) {
        return chunksDir(server).resolve("chunk_" + chunkX + "_" + chunkZ + ".nbt");
    }

    /**
     * Sorting deepest paths first empties each directory before it is deleted; failures on single
     * paths are ignored. createDirectories then rebuilds the root along with the chunks folder.
     */
    public static void prepareSnapshotFolder(net.minecraft.server.MinecraftServer server) throws IOException {
        Path root = snapshotDir(server);
        if (Files.exists(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted((a, b) -> b.getNameCount() - a.getNameCount()).forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException ignored) {
                    }
                });
            }
        }
        Files.createDirectories(chunksDir(server));
    }

    /**
     * Returns null when no region has been stored yet.
     */
    public static RegionSelection currentSelection(ServerLevel level) {
        ArenaSavedData data = ArenaSavedData.get(level);
        if (!data.hasResetRegion()) {
            return null;
        }

        return RegionSelection.of(data.resetPos1(), data.resetPos2(), data.resetDimension());
    }

    /**
     * Shifting by 4 floors block coordinates to chunk coordinates, negatives included. Example: x
     * from -5 to 20 gives chunks -1 to 1 (three columns), and z from 0 to 15 gives one, so
     * totalChunks is 3.
     */
    public static SnapshotMeta buildMeta(RegionSelection region) {
        int minChunkX = region.min().m_123341_() >> 4;
        int maxChunkX = region.max().m_123341_() >> 4;
        int minChunkZ = region.min().m_123343_() >> 4;
        int maxChunkZ = region.max().m_123343_() >> 4;
        int totalChunks = (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        return new SnapshotMeta(region, minChunkX, maxChunkX, minChunkZ, maxChunkZ, totalChunks);
    }

    /**
     * Corners and chunk range are stored as separate ints so loadMeta can rebuild the record
     * without recomputing it.
     */
    public static void writeMeta(net.minecraft.server.MinecraftServer server, SnapshotMeta meta) throws IOException {
        CompoundTag root = new CompoundTag();
        RegionSelection region = meta.region();
        root.m_128359_("dimension", region.dimension());
        root.m_128405_("min_x", region.min().m_123341_());
        root.m_128405_("min_y", region.min().m_123342_());
        root.m_128405_("min_z", region.min().m_123343_());
        root.m_128405_("max_x", region.max().m_123341_());
        root.m_128405_("max_y", region.max().m_123342_());
        root.m_128405_("max_z", region.max().m_123343_());
        root.m_128405_("min_chunk_x", meta.minChunkX());
        root.m_128405_("max_chunk_x", meta.maxChunkX());
        root.m_128405_("min_chunk_z", meta.minChunkZ());
        root.m_128405_("max_chunk_z", meta.maxChunkZ());
        root.m_128405_("total_chunks", meta.totalChunks());
        NbtIo.m_128944_(root, metaPath(server).toFile());
    }

    /**
     * Rebuilds the region from the stored corners and takes the chunk range as written instead of
     * recomputing it.
     */
    public static SnapshotMeta loadMeta(net.minecraft.server.MinecraftServer server) throws IOException {
        CompoundTag root = NbtIo.m_128937_(metaPath(server).toFile());
        // A missing file reads as null
        if (root == null) {
            throw new IOException("snapshot meta file is missing");
        }
        RegionSelection region = RegionSelection.of(
                new BlockPos(root.m_128451_("min_x"), root.m_128451_("min_y"), root.m_128451_("min_z")),
                new BlockPos(root.m_128451_("max_x"), root.m_128451_("max_y"), root.m_128451_("max_z")),
                root.m_128461_("dimension")
        );
        return new SnapshotMeta(
                region,
                root.m_128451_("min_chunk_x"),
                root.m_128451_("max_chunk_x"),
                root.m_128451_("min_chunk_z"),
                root.m_128451_("max_chunk_z"),
                root.m_128451_("total_chunks")
        );
    }

    /**
     * Checks only the meta file; chunk files are checked when they are loaded.
     */
    public static boolean hasSnapshot(net.minecraft.server.MinecraftServer server) {
        return Files.exists(metaPath(server));
    }

    /**
     * X is the outer loop and Z the inner one, e.g. x 0..1 and z 5..6 give (0,5), (0,6), (1,5),
     * (1,6). The longs hold int values that BRResetManager casts back.
     */
    public static List<long[]> chunkCoords(SnapshotMeta meta) {
        List<long[]> coords = new ArrayList<>(meta.totalChunks());
        for (int cx = meta.minChunkX(); cx <= meta.maxChunkX(); cx++) {
            for (int cz = meta.minChunkZ(); cz <= meta.maxChunkZ(); cz++) {
                coords.add(new long[]{cx, cz});
            }
        }
        return coords;
    }

    /**
     * blocks holds the entry compounds that loadChunk reads back, and the chunk coordinates are
     * stored next to them.
     */
    public static void writeChunk(net.minecraft.server.MinecraftServer server, int chunkX, int chunkZ, ListTag blocks) throws IOException {
        CompoundTag root = new CompoundTag();
        root.m_128405_("chunk_x", chunkX);
        root.m_128405_("chunk_z", chunkZ);
        root.m_128365_("blocks", blocks);
        NbtIo.m_128944_(root, chunkPath(server, chunkX, chunkZ).toFile());
    }

    public static SnapshotChunk loadChunk(net.minecraft.server.MinecraftServer server, int chunkX, int chunkZ) throws IOException {
        File file = chunkPath(server, chunkX, chunkZ).toFile();
        CompoundTag root = NbtIo.m_128937_(file);
        // A missing file reads as null
        if (root == null) {
            throw new IOException("snapshot chunk file is missing: " + file.getName());
        }
        // 10 is the NBT compound tag id, so only compound elements are read.
        ListTag blocks = root.m_128437_("blocks", 10);
        List<SnapshotEntry> entries = new ArrayList<>(blocks.size());
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.m_128728_(i);
            // Block-entity data is optional and becomes null when absent, which tells restoreChunk
            // to skip it.
            CompoundTag beTag = entry.m_128425_("be", 10) ? entry.m_128469_("be") : null;
            CompoundTag stateTag = entry.m_128469_("state");
            entries.add(new SnapshotEntry(
                    new BlockPos(entry.m_128451_("rx"), entry.m_128451_("ry"), entry.m_128451_("rz")),
                    stateTag,
                    beTag
            ));
        }
        return new SnapshotChunk(root.m_128451_("chunk_x"), root.m_128451_("chunk_z"), entries);
    }
}
