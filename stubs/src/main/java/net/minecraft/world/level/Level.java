// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

// Blocks are a map from position to state (unset positions are air); entities a list in the order they came.
public class Level {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_end"));

    public final RandomSource f_46441_;
    private final ResourceKey<Level> dimension;
    private final int minBuildHeight;
    private final int maxBuildHeight;
    private long gameTime;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public Level(ResourceKey<Level> dimension, int minBuildHeight, int maxBuildHeight) {
        this.dimension = dimension;
        this.minBuildHeight = minBuildHeight;
        this.maxBuildHeight = maxBuildHeight;
        this.f_46441_ = RandomSource.m_216335_(dimension.m_135782_().toString().hashCode());
    }

    // dimension
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    // getGameTime
    public long m_46467_() {
        return gameTime;
    }

    // Plain: one tick of game time passes.
    public void advanceGameTime() {
        gameTime++;
    }

    // getRandom
    public RandomSource m_213780_() {
        return f_46441_;
    }

    // getMinBuildHeight / getMaxBuildHeight
    public int m_141937_() {
        return minBuildHeight;
    }

    public int m_151558_() {
        return maxBuildHeight;
    }

    // getChunk: all chunks are always there.
    public void m_6325_(int chunkX, int chunkZ) {
    }

    // getBlockState
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    // setBlock: stores the state; a changed block drops its block entity and gets the new block's one.
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        if (state.m_60795_()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        if (old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(key);
        }
        if (!blockEntities.containsKey(key)) {
            BlockEntity blockEntity = state.m_60734_().newBlockEntity(key, state);
            if (blockEntity != null) {
                blockEntities.put(key, blockEntity);
            }
        }
        return old != state;
    }

    // removeBlock
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    // isEmptyBlock
    public boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    // getBlockEntity
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    // addFreshEntity: false when an entity with that UUID is already here.
    public boolean m_7967_(Entity entity) {
        if (entities.containsKey(entity.m_20148_())) {
            return false;
        }
        Level old = entity.m_9236_();
        if (old != null && old != this) {
            old.removeEntity(entity);
        }
        entity.setLevelAndRevive(this);
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    // Plain: takes an entity out of this level (discard, travel, logout).
    public void removeEntity(Entity entity) {
        entities.remove(entity.m_20148_(), entity);
    }

    // Plain: all entities in the level, players included, in the order they came.
    public List<Entity> allEntities() {
        return new ArrayList<>(entities.values());
    }

    // Plain: the entity with that UUID, or null.
    public Entity entityByUuid(UUID uuid) {
        return entities.get(uuid);
    }

    // getEntitiesOfClass
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.isInside(box)) {
                T cast = type.cast(entity);
                if (filter == null || filter.test(cast)) {
                    out.add(cast);
                }
            }
        }
        return out;
    }

    // getEntitiesOfClass without a filter: spectators are left out.
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> !entity.m_5833_());
    }

    // getEntities
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = m_6443_(Entity.class, box, filter);
        out.remove(except);
        return out;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }
}
