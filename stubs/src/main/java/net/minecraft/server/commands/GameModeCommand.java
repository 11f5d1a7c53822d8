// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** gamemode &lt;mode&gt; [targets] */
public final class GameModeCommand {
    private GameModeCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("gamemode").requires(s -> s.m_6761_(2));
        for (GameType type : GameType.values()) {
            root.then(Commands.m_82127_(type.name().toLowerCase(Locale.ROOT))
                    .executes(ctx -> set(ctx.getSource(), List.of(ctx.getSource().m_81375_()), type))
                    .then(Commands.m_82129_("target", EntityArgument.players())
                            .executes(ctx -> set(ctx.getSource(), EntityArgument.getPlayers(ctx, "target"), type))));
        }
        dispatcher.register(root);
    }

    /** "Survival Mode" etc. */
    static String displayName(GameType type) {
        String name = type.name().toLowerCase(Locale.ROOT);
        return Character.toUpperCase(name.charAt(0)) + name.substring(1) + " Mode";
    }

    private static int set(CommandSourceStack source, Collection<ServerPlayer> players, GameType type) throws CommandSyntaxException {
        int changed = 0;
        for (ServerPlayer player : players) {
            if (!player.f_8941_.m_143473_(type)) {
                continue;
            }
            changed++;
            String mode = displayName(type);
            if (source.m_81373_() == player) {
                source.m_288197_(() -> Component.m_237113_("Set own game mode to " + mode), true);
            } else {
                player.m_213846_(Component.m_237113_("Your game mode has been updated to " + mode));
                source.m_288197_(() -> Component.m_237113_("Set " + player.m_7755_().getString() + "'s game mode to " + mode), true);
            }
        }
        return changed;
    }
}
