/*
 * Registers matchleaderboard, the command tree for viewing and managing per-mode match
 * leaderboards in MatchLeaderboardManager. The top level offers a combined view, a personal sort
 * fixed to deathmatch, placement of the shared sort toggle, and a stats reset across all modes.
 * modeBranch then builds an identical dm and br subtree that carries its Mode into every handler.
 * isPlayer gates the player actions, and m_6761_(2) gates the management actions.
 */
package com.mivedex.brcontrol.commands;

import com.mivedex.brcontrol.stats.MatchLeaderboardManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class LeaderboardCommands {
    private LeaderboardCommands() {
    }

    /**
     * modeBranch is called twice, giving dm and br separate node trees under the same root.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The bare command has no requires, so any source can run it. Non-players get 0, and only
        // players reach the m_81375_ call inside showCombined's argument.
        dispatcher.register(Commands.m_82127_("matchleaderboard")
                .executes(ctx -> isPlayer(ctx.getSource()) ? MatchLeaderboardManager.showCombined(ctx.getSource().m_81375_()) : 0)
                .then(Commands.m_82127_("view")
                        .requires(LeaderboardCommands::isPlayer)
                        .executes(ctx -> MatchLeaderboardManager.showCombined(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("sort")
                        .requires(LeaderboardCommands::isPlayer)
                        .then(Commands.m_82127_("wins")
                                .executes(ctx -> MatchLeaderboardManager.setPersonalSort(ctx.getSource().m_81375_(), MatchLeaderboardManager.Mode.DEATHMATCH, MatchLeaderboardManager.SortMode.WINS)))
                        .then(Commands.m_82127_("kills")
                                .executes(ctx -> MatchLeaderboardManager.setPersonalSort(ctx.getSource().m_81375_(), MatchLeaderboardManager.Mode.DEATHMATCH, MatchLeaderboardManager.SortMode.KILLS)))
                        .then(Commands.m_82127_("games")
                                .executes(ctx -> MatchLeaderboardManager.setPersonalSort(ctx.getSource().m_81375_(), MatchLeaderboardManager.Mode.DEATHMATCH, MatchLeaderboardManager.SortMode.GAMES))))
                .then(Commands.m_82127_("sortsethere")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> MatchLeaderboardManager.setSharedToggleHere(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("sortreset")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> MatchLeaderboardManager.resetSharedTogglePosition(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("resetstats")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> MatchLeaderboardManager.resetAllStats(ctx.getSource())))
                .then(modeBranch("dm", MatchLeaderboardManager.Mode.DEATHMATCH))
                .then(modeBranch("br", MatchLeaderboardManager.Mode.BATTLE_ROYALE)));
    }

    /**
     * Each lambda captures mode, so matchleaderboard dm sort kills and matchleaderboard br sort
     * kills differ only in the Mode passed. view and sort need a player source, and every other
     * child needs m_6761_(2). The top-level sort is fixed to DEATHMATCH, while here it follows
     * mode.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> modeBranch(String name, MatchLeaderboardManager.Mode mode) {
        return Commands.m_82127_(name)
                .then(Commands.m_82127_("view")
                        .requires(LeaderboardCommands::isPlayer)
                        .executes(ctx -> MatchLeaderboardManager.showPersonal(ctx.getSource().m_81375_(), mode)))
                .then(Commands.m_82127_("sort")
                        .requires(LeaderboardCommands::isPlayer)
                        .then(Commands.m_82127_("wins")
                                .executes(ctx -> MatchLeaderboardManager.setPersonalSort(ctx.getSource().m_81375_(), mode, MatchLeaderboardManager.SortMode.WINS)))
                        .then(Commands.m_82127_("kills")
                                .executes(ctx -> MatchLeaderboardManager.setPersonalSort(ctx.getSource().m_81375_(), mode, MatchLeaderboardManager.SortMode.KILLS)))
                        .then(Commands.m_82127_("games")
                                .executes(ctx -> MatchLeaderboardManager.setPersonalSort(ctx.getSource().m_81375_(), mode, MatchLeaderboardManager.SortMode.GAMES))))
                .then(Commands.m_82127_("sethere")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> MatchLeaderboardManager.setHere(ctx.getSource().m_81375_(), mode)))
                .then(Commands.m_82127_("clear")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> MatchLeaderboardManager.clear(ctx.getSource().m_81375_(), mode)))
                .then(Commands.m_82127_("refresh")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> MatchLeaderboardManager.refresh(ctx.getSource().m_81375_(), mode)))
                .then(Commands.m_82127_("resetstats")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> MatchLeaderboardManager.resetStats(ctx.getSource(), mode)))
                .then(Commands.m_82127_("status")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> {
                            // Sends the mode's summary text to the source and always reports
                            // success with 1.
                            ctx.getSource().m_288197_(() -> Component.m_237113_(MatchLeaderboardManager.summary(mode)), false);
                            return 1;
                        }));
    }

    /**
     * Shared by the requires clauses and by the bare command's own branch, so every player-only
     * path uses the same m_81373_ test.
     */
    private static boolean isPlayer(CommandSourceStack source) {
        return source.m_81373_() instanceof ServerPlayer;
    }
}
