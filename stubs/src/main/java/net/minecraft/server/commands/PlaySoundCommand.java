// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import java.util.Collection;
import java.util.List;

/** playsound &lt;sound&gt; &lt;source&gt; &lt;targets&gt; [pos] [volume] [pitch] [minVolume]: each hearing is printed. */
public final class PlaySoundCommand {
    private static final List<String> SOURCES = List.of("master", "music", "record", "weather", "block", "hostile", "neutral", "player", "ambient", "voice");

    private PlaySoundCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> sound = Commands.m_82129_("sound", ResourceLocationArgument.id());
        for (String category : SOURCES) {
            sound.then(Commands.m_82127_(category)
                    .then(Commands.m_82129_("targets", EntityArgument.players())
                            .executes(PlaySoundCommand::play)
                            .then(Commands.m_82129_("pos", Vec3Argument.vec3())
                                    .executes(PlaySoundCommand::play)
                                    .then(Commands.m_82129_("volume", FloatArgumentType.floatArg(0.0F))
                                            .executes(PlaySoundCommand::play)
                                            .then(Commands.m_82129_("pitch", FloatArgumentType.floatArg(0.0F, 2.0F))
                                                    .executes(PlaySoundCommand::play)
                                                    .then(Commands.m_82129_("minVolume", FloatArgumentType.floatArg(0.0F, 1.0F))
                                                            .executes(PlaySoundCommand::play)))))));
        }
        dispatcher.register(Commands.m_82127_("playsound").requires(s -> s.m_6761_(2)).then(sound));
    }

    private static int play(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation sound = ResourceLocationArgument.getId(ctx, "sound");
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
        for (ServerPlayer player : targets) {
            System.out.println("[playsound " + player.m_7755_().getString() + "] " + sound);
        }
        String who = targets.size() == 1 ? targets.iterator().next().m_7755_().getString() : targets.size() + " players";
        ctx.getSource().m_288197_(() -> Component.m_237113_("Played sound " + sound + " to " + who), true);
        return targets.size();
    }
}
