// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

import java.util.List;

/** op &lt;name&gt; (permission 4) and deop &lt;name&gt; (permission 0). */
public final class OpCommand {
    private OpCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : List.of("op", "deop")) {
            int level = name.equals("op") ? 4 : 0;
            dispatcher.register(Commands.m_82127_(name).requires(s -> s.m_6761_(3))
                    .then(Commands.m_82129_("targets", StringArgumentType.word())
                            .executes(ctx -> set(ctx.getSource(), StringArgumentType.getString(ctx, "targets"), level))));
        }
    }

    private static int set(CommandSourceStack source, String name, int level) throws CommandSyntaxException {
        PlayerList players = source.m_81377_().m_6846_();
        if (players.getPermissionLevel(name) == level) {
            throw CommandSyntaxException.of(level > 0 ? "Nothing changed. The player already is an operator" : "Nothing changed. The player is not an operator");
        }
        players.setPermissionLevel(name, level);
        source.m_288197_(() -> Component.m_237113_(level > 0 ? "Made " + name + " a server operator" : "Made " + name + " no longer a server operator"), true);
        return 1;
    }
}
