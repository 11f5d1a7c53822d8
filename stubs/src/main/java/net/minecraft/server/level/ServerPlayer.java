// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

// What the player would see on screen (chat, action bar, titles) is printed with the player's name.
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private Entity camera;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.camera = this;
        m_6034_(0.0D, 64.0D, 0.0D);
    }

    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    // serverLevel
    public ServerLevel m_284548_() {
        return (ServerLevel) level;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public int getPermissionLevel() {
        return server.m_6846_().getPermissionLevel(m_36316_().getName());
    }

    // sendSystemMessage
    public void m_213846_(Component message) {
        System.out.println("[to " + m_36316_().getName() + "] " + message.getString());
    }

    // displayClientMessage
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) {
            System.out.println("[actionbar " + m_36316_().getName() + "] " + message.getString());
        } else {
            m_213846_(message);
        }
    }

    // teleportTo: moves between levels when the level differs (riding ends without events).
    public void m_8999_(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        if (target != level) {
            detachSilently();
            target.m_7967_(this);
        }
        m_7678_(x, y, z, yRot, xRot);
    }

    // setRespawnPosition: a null position clears it.
    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos == null) {
            this.respawnDimension = Level.f_46428_;
            this.respawnPosition = null;
            this.respawnAngle = 0.0F;
            return;
        }
        this.respawnDimension = dimension;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
    }

    // Plain: where the player list puts this player after death (a null position means the world spawn).
    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public float getRespawnAngle() {
        return respawnAngle;
    }

    // setCamera
    public void m_9213_(Entity entity) {
        this.camera = entity == null ? this : entity;
    }

    public Entity getCamera() {
        return camera;
    }

    // A dead player respawns at once through the player list.
    @Override
    protected void die(DamageSource source) {
        if (server.m_6846_().m_11259_(m_20148_()) == this) {
            server.m_6846_().m_11236_(this, false);
        }
    }
}
