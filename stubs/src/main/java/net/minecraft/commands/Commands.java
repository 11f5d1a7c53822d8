// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.ClearInventoryCommands;
import net.minecraft.server.commands.DamageCommand;
import net.minecraft.server.commands.ExecuteCommand;
import net.minecraft.server.commands.FunctionCommand;
import net.minecraft.server.commands.GameModeCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.server.commands.OpCommand;
import net.minecraft.server.commands.PlaySoundCommand;
import net.minecraft.server.commands.ScoreboardCommand;
import net.minecraft.server.commands.SetBlockCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.SuperbWarfareConfigCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.commands.TitleCommand;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * This stub registers only these vanilla commands plus two other mods' commands by hand. The
     * game registers its full vanilla set here, and mods add theirs through a registration event.
     */
    public Commands() {
        ClearInventoryCommands.register(dispatcher);
        DamageCommand.register(dispatcher);
        ExecuteCommand.register(dispatcher);
        FunctionCommand.register(dispatcher);
        GameModeCommand.register(dispatcher);
        GiveCommand.register(dispatcher);
        KillCommand.register(dispatcher);
        OpCommand.register(dispatcher);
        PlaySoundCommand.register(dispatcher);
        ScoreboardCommand.register(dispatcher);
        SetBlockCommand.register(dispatcher);
        SummonCommand.register(dispatcher);
        TeleportCommand.register(dispatcher);
        TitleCommand.register(dispatcher);
        // Other mods' commands the mod runs.
        SuperbWarfareConfigCommand.register(dispatcher);
        top.theillusivec4.curios.server.command.CuriosCommand.register(dispatcher);
    }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /** performPrefixedCommand: strips one leading '/', runs the command; errors go to the source and give 0. */
    public int m_230957_(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                // This builds the same ten-character context as the game, but as plain text. The
                // game shows it red, with the text after the cursor underlined.
                String context = (at > 10 ? "..." : "") + e.getInput().substring(Math.max(0, at - 10), at)
                        + e.getInput().substring(at) + "<--[HERE]";
                source.m_81352_(Component.m_237113_(context));
            }
            return 0;
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }
}
