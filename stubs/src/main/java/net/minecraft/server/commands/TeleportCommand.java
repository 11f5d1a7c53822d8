// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** tp / teleport [targets] &lt;x y z&gt; | [targets] &lt;destination&gt; */
public final class TeleportCommand {
    private TeleportCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : List.of("teleport", "tp")) {
            dispatcher.register(Commands.m_82127_(name).requires(s -> s.m_6761_(2))
                    .then(Commands.m_82129_("location", Vec3Argument.vec3())
                            .executes(ctx -> toPosition(ctx.getSource(), List.of(KillCommand.sourceEntity(ctx.getSource())),
                                    ctx.getSource().getLevel(), Vec3Argument.getVec3(ctx, "location"))))
                    .then(Commands.m_82129_("destination", EntityArgument.entity())
                            .executes(ctx -> toEntity(ctx.getSource(), List.of(KillCommand.sourceEntity(ctx.getSource())),
                                    EntityArgument.getEntity(ctx, "destination"))))
                    .then(Commands.m_82129_("targets", EntityArgument.entities())
                            .then(Commands.m_82129_("location", Vec3Argument.vec3())
                                    .executes(ctx -> toPosition(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"),
                                            ctx.getSource().getLevel(), Vec3Argument.getVec3(ctx, "location"))))
                            .then(Commands.m_82129_("destination", EntityArgument.entity())
                                    .executes(ctx -> toEntity(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"),
                                            EntityArgument.getEntity(ctx, "destination"))))));
        }
    }

    private static void move(Entity entity, ServerLevel level, double x, double y, double z) {
        if (entity instanceof ServerPlayer player) {
            player.m_8999_(level, x, y, z, player.m_146908_(), player.m_146909_());
        } else {
            entity.m_7678_(x, y, z, entity.m_146908_(), entity.m_146909_());
        }
    }

    private static int toPosition(CommandSourceStack source, Collection<? extends Entity> targets, ServerLevel level, Vec3 pos) {
        for (Entity entity : targets) {
            move(entity, level, pos.f_82479_, pos.f_82480_, pos.f_82481_);
        }
        String where = String.format(Locale.ROOT, "%f, %f, %f", pos.f_82479_, pos.f_82480_, pos.f_82481_);
        String who = targets.size() == 1 ? targets.iterator().next().m_7755_().getString() : targets.size() + " entities";
        source.m_288197_(() -> Component.m_237113_("Teleported " + who + " to " + where), true);
        return targets.size();
    }

    private static int toEntity(CommandSourceStack source, Collection<? extends Entity> targets, Entity destination) {
        ServerLevel level = (ServerLevel) destination.m_9236_();
        for (Entity entity : targets) {
            move(entity, level, destination.m_20185_(), destination.m_20186_(), destination.m_20189_());
        }
        String who = targets.size() == 1 ? targets.iterator().next().m_7755_().getString() : targets.size() + " entities";
        source.m_288197_(() -> Component.m_237113_("Teleported " + who + " to " + destination.m_7755_().getString()), true);
        return targets.size();
    }
}
