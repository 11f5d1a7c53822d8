// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minBuildHeight, int maxBuildHeight, Path dataDir) {
        super(dimension, minBuildHeight, maxBuildHeight);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataDir);
    }

    // getServer
    public MinecraftServer m_7654_() {
        return server;
    }

    // getDataStorage
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    // players
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity instanceof ServerPlayer player) {
                out.add(player);
            }
        }
        return out;
    }

    // getEntity
    public Entity m_8791_(UUID uuid) {
        return entityByUuid(uuid);
    }

    // sendParticles: nothing is drawn; answers how many players it would have gone to.
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return m_6907_().size();
    }

    // Plain: one server tick: game time, then each entity.
    public void tick() {
        advanceGameTime();
        for (Entity entity : allEntities()) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
    }
}
