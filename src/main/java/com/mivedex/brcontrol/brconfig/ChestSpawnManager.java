/*
 * Clears the block at each marker matching "chest" and refills a random subset of those positions
 * with barrels that carry a loot table. respawnChests drives the flow. findMarkerPositions gathers
 * deduplicated positions, mostly through findMarkerPositionsInChunk, which fills the static
 * per-chunk cache shared by every caller. Each position is then cleared with clearContainerAt
 * before spawnBarrel places the new blocks. Cached chunks keep their positions until
 * clearMarkerCache runs, so markers moved or removed afterwards are not seen in those chunks.
 */
package com.mivedex.brcontrol.brconfig;

import com.mivedex.brcontrol.data.ArenaSavedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Rebuilds barrels at marker positions matching "chest". Marker lookups per chunk that found
 * markers are cached until clearMarkerCache is called.
 */
public final class ChestSpawnManager
{
    /**
     * Used when the given id is null, blank or does not parse in parseLootTable.
     */
    private static final String DEFAULT_LOOT_TABLE = "battle_royale:battle_royale_pool";
    /**
     * Keyed by markerCacheKey. Values are unmodifiable copies, and only non-empty scan results are
     * stored.
     */
    private static final Map<String, List<BlockPos>> MARKER_CACHE = new HashMap<>();

    private ChestSpawnManager()
    {
    }

    /**
     * Returns how many barrels were placed. This can be below chestCount when there are fewer
     * markers or a spawn fails. Every marker found is cleared first, including those not refilled,
     * so chestCount 0 empties all of them.
     */
    public static int respawnChests(ServerLevel level, int chestCount, String lootTableId)
    {
        if (level == null)
            return 0;

        List<BlockPos> markers = findMarkerPositions(level);

        if (markers.isEmpty())
            return 0;

        for (BlockPos pos : markers)
            clearContainerAt(level, pos);

        // Shuffling and then taking the first target entries picks a random subset.
        // findMarkerPositions returns a fresh ArrayList here, so the shuffle does not reorder any
        // cached list.
        Collections.shuffle(markers, ThreadLocalRandom.current());

        // Clamps to 0..markers.size(). With 5 markers, chestCount -3 gives 0, 3 gives 3 and 20
        // gives 5.
        int target = Math.min(Math.max(0, chestCount), markers.size());
        // Parsed once and shared by every barrel in this call.
        ResourceLocation lootTable = parseLootTable(lootTableId);
        int placed = 0;

        for (int i = 0; i < target; i++)
        {
            if (spawnBarrel(level, markers.get(i), lootTable))
                placed++;
        }

        return placed;
    }

    /**
     * Chooses the search area in priority order. First the saved reset region, if it lies in this
     * level's dimension. Else the arena, if it does. Else the whole world height across
     * ±30,000,000 blocks on x and z. The LinkedHashSet drops repeated positions while keeping scan
     * order.
     */
    public static List<BlockPos> findMarkerPositions(ServerLevel level)
    {
        if (level == null)
            return List.of();

        Set<BlockPos> positions = new LinkedHashSet<>();
        ArenaSavedData data = ArenaSavedData.get(level);
        String dimensionId = level.m_46472_().m_135782_().toString();

        if (data.hasResetRegion() && dimensionId.equals(data.resetDimension()))
        {
            BlockPos pos1 = data.resetPos1();
            BlockPos pos2 = data.resetPos2();

            // The shift floors to a chunk index for negatives too: x from -1 to 17 gives chunks -1
            // to 1.
            int minChunkX = Math.min(pos1.m_123341_(), pos2.m_123341_()) >> 4;
            int maxChunkX = Math.max(pos1.m_123341_(), pos2.m_123341_()) >> 4;
            int minChunkZ = Math.min(pos1.m_123343_(), pos2.m_123343_()) >> 4;
            int maxChunkZ = Math.max(pos1.m_123343_(), pos2.m_123343_()) >> 4;

            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++)
            {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++)
                    positions.addAll(findMarkerPositionsInChunk(level, chunkX, chunkZ));
            }

            return new ArrayList<>(positions);
        }

        if (data.hasArena() && dimensionId.equals(data.arenaDimension()))
        {
            // Pads the arena radius by the zone margin plus 16 blocks and rounds up. Radius 100.0
            // with margin 10.5 gives 127, so center x 0.0 spans chunks -8 (-127 >> 4) to 7 (127 >>
            // 4).
            int radius = (int) Math.ceil(data.arenaRadius() + data.zoneMargin() + 16.0);
            int minChunkX = ((int) Math.floor(data.arenaCenterX()) - radius) >> 4;
            int maxChunkX = ((int) Math.floor(data.arenaCenterX()) + radius) >> 4;
            int minChunkZ = ((int) Math.floor(data.arenaCenterZ()) - radius) >> 4;
            int maxChunkZ = ((int) Math.floor(data.arenaCenterZ()) + radius) >> 4;

            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++)
            {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++)
                    positions.addAll(findMarkerPositionsInChunk(level, chunkX, chunkZ));
            }

            return new ArrayList<>(positions);
        }

        // This fallback does not go through the per-chunk cache, so it queries again on every
        // call.
        AABB world = new AABB(-30_000_000, level.m_141937_(), -30_000_000, 30_000_000, level.m_151558_(), 30_000_000);
        for (Marker marker : level.m_6443_(Marker.class, world, m -> m.m_19880_().contains("chest")))
            positions.add(marker.m_20183_().m_7949_());

        return new ArrayList<>(positions);
    }

    /**
     * Returns a fresh mutable list each time, so callers can change it without touching the cached
     * copy.
     */
    public static List<BlockPos> findMarkerPositionsInChunk(ServerLevel level, int chunkX, int chunkZ)
    {
        if (level == null)
            return List.of();

        // Empty results are not cached: a chunk's entities can arrive after the chunk loads, so a
        // later scan looks again.
        String cacheKey = markerCacheKey(level, chunkX, chunkZ);
        List<BlockPos> cached = MARKER_CACHE.get(cacheKey);
        if (cached != null)
            return new ArrayList<>(cached);

        level.m_6325_(chunkX, chunkZ);
        // The box covers the chunk's full 16x16 column between level.m_141937_() and
        // level.m_151558_(). For example, chunk 2 spans x 32 to 48.
        AABB box = new AABB(
                chunkX << 4,
                level.m_141937_(),
                chunkZ << 4,
                (chunkX << 4) + 16,
                level.m_151558_(),
                (chunkZ << 4) + 16);

        List<BlockPos> positions = new ArrayList<>();
        for (Marker marker : level.m_6443_(Marker.class, box, m -> m.m_19880_().contains("chest")))
            positions.add(marker.m_20183_().m_7949_());

        List<BlockPos> frozen = List.copyOf(positions);
        if (!frozen.isEmpty())
            MARKER_CACHE.put(cacheKey, frozen);
        return new ArrayList<>(frozen);
    }

    public static void clearMarkerCache()
    {
        MARKER_CACHE.clear();
    }

    /**
     * Empties every slot of a Container block entity and marks it changed, then sets the position
     * to the Blocks.f_50016_ state with flag 3. Positions without a container are still replaced.
     * A null level or pos does nothing.
     */
    public static void clearContainerAt(ServerLevel level, BlockPos pos)
    {
        if (level == null || pos == null)
            return;

        BlockEntity be = level.m_7702_(pos);
        if (be instanceof Container container)
        {
            for (int slot = 0; slot < container.m_6643_(); slot++)
                container.m_6836_(slot, ItemStack.f_41583_);

            be.m_6596_();
        }

        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * Sets pos to the Blocks.f_50540_ default state with flag 3. A null level or pos does nothing.
     */
    public static void restorePlaceholderAt(ServerLevel level, BlockPos pos)
    {
        if (level == null || pos == null)
            return;

        level.m_7731_(pos, Blocks.f_50540_.m_49966_(), 3);
    }

    /**
     * Removes every ItemEntity inside the chunk's full-height column and returns how many there
     * were.
     */
    public static int killDroppedItemsInChunk(ServerLevel level, int chunkX, int chunkZ)
    {
        if (level == null)
            return 0;

        AABB box = new AABB(
                chunkX << 4,
                level.m_141937_(),
                chunkZ << 4,
                (chunkX << 4) + 16,
                level.m_151558_(),
                (chunkZ << 4) + 16);

        int killed = 0;
        // The query result is copied before looping, so removals run against a separate list.
        for (ItemEntity item : new ArrayList<>(level.m_45976_(ItemEntity.class, box)))
        {
            item.m_146870_();
            killed++;
        }

        return killed;
    }

    /**
     * Places the block, then reads back its block entity. Returns false if that is not a
     * RandomizableContainerBlockEntity, and the placed block is then left without a loot table. A
     * null lootTable falls back to the default through parseLootTable(null).
     */
    public static boolean spawnBarrel(ServerLevel level, BlockPos pos, ResourceLocation lootTable)
    {
        if (level == null || pos == null)
            return false;

        level.m_7731_(pos, Blocks.f_50618_.m_49966_(), 3);
        BlockEntity be = level.m_7702_(pos);
        if (!(be instanceof RandomizableContainerBlockEntity randomizable))
            return false;

        randomizable.m_59626_(lootTable == null ? parseLootTable(null) : lootTable, level.f_46441_.m_188505_());
        be.m_6596_();
        return true;
    }

    public static ResourceLocation parseLootTable(String lootTableId)
    {
        // Null or blank ids use DEFAULT_LOOT_TABLE. An id for which ResourceLocation.m_135820_
        // returns null also falls back to it on the next line.
        ResourceLocation lootTable = ResourceLocation.m_135820_(lootTableId == null || lootTableId.isBlank() ? DEFAULT_LOOT_TABLE : lootTableId);
        return lootTable == null ? ResourceLocation.m_135820_(DEFAULT_LOOT_TABLE) : lootTable;
    }

    /**
     * Joins the dimension id and chunk coordinates, e.g. <dimension>|3|-2. Equal chunk coordinates
     * in different dimensions therefore get separate entries.
     */
    private static String markerCacheKey(ServerLevel level, int chunkX, int chunkZ)
    {
        return level.m_46472_().m_135782_() + "|" + chunkX + "|" + chunkZ;
    }
}
