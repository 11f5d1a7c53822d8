// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permissionLevel, String textName) {
        this(server, level, position, entity, permissionLevel, textName, false);
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permissionLevel, String textName, boolean silent) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.silent = silent;
    }

    /** getEntity */
    public Entity m_81373_() {
        return entity;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw CommandSyntaxException.of("A player is required to run this command here");
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess; the ops broadcast is not modelled. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        if (!silent) {
            deliver(message.get());
        }
    }

    /** sendFailure; suppressed output drops failures too. */
    public void m_81352_(Component message) {
        // Failures reach the receiver unstyled in this stub, whereas the game wraps them in red
        // before sending.
        if (!silent) {
            deliver(message);
        }
    }

    /** withPermission */
    public CommandSourceStack m_81325_(int permissionLevel) {
        return new CommandSourceStack(server, level, position, entity, permissionLevel, textName, silent);
    }

    /** withSuppressedOutput */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(server, level, position, entity, permissionLevel, textName, true);
    }

    /** Plain helper: the source's level. */
    public ServerLevel getLevel() {
        return level;
    }

    /** Plain helper: the source's position. */
    public Vec3 getPosition() {
        return position;
    }

    /** Plain helper: a copy in another level (same position). */
    public CommandSourceStack withLevel(ServerLevel newLevel) {
        return new CommandSourceStack(server, newLevel, position, entity, permissionLevel, textName, silent);
    }

    /**
     * Output here goes by the stored entity: a player gets it, and anything else goes to the
     * server. The game instead keeps a separate output receiver, which changing the entity does
     * not alter.
     */
    private void deliver(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(message);
        } else if (server != null) {
            server.m_213846_(message);
        }
    }
}
