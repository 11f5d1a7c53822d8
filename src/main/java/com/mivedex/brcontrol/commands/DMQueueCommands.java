/*
 * Registers four chat commands that send players and operators into the deathmatch queue logic in
 * DMQueueManager. joindm, leavedm and dmteam are available only to sources whose m_81373_ result
 * is a ServerPlayer. dmqueue and its sendmain child are gated by m_6761_(2). Each handler forwards
 * to DMQueueManager and returns that int as the command result. leavedm also moves the player to
 * the hub, and dmteam broadcasts the queue state to clients afterwards.
 */
package com.mivedex.brcontrol.commands;

import com.mivedex.brcontrol.dm.DMQueueManager;
import com.mivedex.brcontrol.net.ModNetwork;
import com.mivedex.brcontrol.util.PlayerStateUtil;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class DMQueueCommands {
    private DMQueueCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("joindm")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> DMQueueManager.join(ctx.getSource().m_81375_())));

        dispatcher.register(Commands.m_82127_("leavedm")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // The hub transfer runs after the queue entry is handled, whatever leave
                    // returns, and leave's value is still the command result.
                    int out = DMQueueManager.leave(player);
                    PlayerStateUtil.sendPlayerToHub(player);
                    return out;
                }));

        dispatcher.register(Commands.m_82127_("dmteam")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .then(Commands.m_82129_("pref", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Suggestions are only hints: word() accepts any single token, so
                            // values other than 1, 2 or random reach setTeamPreference unchanged.
                            builder.suggest("1");
                            builder.suggest("2");
                            builder.suggest("random");
                            return builder.buildFuture();
                        })
                        .executes(ctx -> {
                            // Menus show team preferences, so clients get the new queue state.
                            ServerPlayer player = ctx.getSource().m_81375_();
                            int out = DMQueueManager.setTeamPreference(player, StringArgumentType.getString(ctx, "pref"));
                            ModNetwork.broadcastDMQueueState(player.m_20194_());
                            return out;
                        })));

        // The m_6761_(2) check on this node also gates sendmain, because Brigadier reaches a child
        // only through its parent.
        dispatcher.register(Commands.m_82127_("dmqueue")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> DMQueueManager.showQueue(ctx.getSource()))
                .then(Commands.m_82127_("sendmain")
                        .executes(ctx -> DMQueueManager.sendQueuedToGeneralLobby(ctx.getSource()))));
    }
}
