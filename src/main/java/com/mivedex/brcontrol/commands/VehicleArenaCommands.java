/*
 * Builds the Brigadier trees for the vehicle arena and hands each root to the dispatcher. Every
 * executes lambda only pulls arguments out of the context and forwards them to
 * VehicleArenaQueueManager, VehicleArenaRuntimeManager or VehicleArenaConfigManager, and the
 * manager's int result becomes the command result. Brigadier range-checks integer arguments before
 * any manager runs: team 1 to 2, score limit 1 to 10000 and time limit 30 to 7200 seconds. Input
 * out of range, such as team 3 or a time limit of 20, fails parsing and never reaches a manager.
 * Word arguments are passed through exactly as typed, so the managers see any word, not just the
 * suggested ones.
 */
package com.mivedex.brcontrol.commands;

import com.mivedex.brcontrol.util.PlayerStateUtil;
import com.mivedex.brcontrol.vehicle.VehicleManager;
import com.mivedex.brcontrol.vehiclearena.VehicleArenaConfigManager;
import com.mivedex.brcontrol.vehiclearena.VehicleArenaQueueManager;
import com.mivedex.brcontrol.vehiclearena.VehicleArenaRuntimeManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers the vehicle arena commands: player roots for the queue and vehicle choice, plus
 * /vaqueue and the /vaadmin setup and match control, both gated by m_6761_(2).
 */
public final class VehicleArenaCommands {
    /**
     * The private constructor keeps the class static-only; register is its whole use.
     */
    private VehicleArenaCommands() {
    }

    /**
     * Registers eight roots: six player roots whose requires() accepts a source only when
     * m_81373_() is a ServerPlayer, so their m_81375_() calls have a player to return, and the two
     * admin roots.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /vajoin takes no arguments; whatever join returns is the command result.
        dispatcher.register(Commands.m_82127_("vajoin")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> VehicleArenaQueueManager.join(ctx.getSource().m_81375_())));

        // leave does not move the player, so the hub transfer follows as in /leavedm.
        dispatcher.register(Commands.m_82127_("valeave")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // The leave result is kept and returned after the hub transfer, so the
                    // transfer runs whatever leave reports.
                    int out = VehicleArenaQueueManager.leave(player);
                    PlayerStateUtil.sendPlayerToHub(player);
                    return out;
                }));

        // The pref word is not restricted to the three suggestions; any single word reaches
        // setTeamPreference unchanged.
        dispatcher.register(Commands.m_82127_("vateam")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .then(Commands.m_82129_("pref", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            builder.suggest("1");
                            builder.suggest("2");
                            builder.suggest("random");
                            return builder.buildFuture();
                        })
                        .executes(ctx -> VehicleArenaQueueManager.setTeamPreference(
                                ctx.getSource().m_81375_(),
                                StringArgumentType.getString(ctx, "pref")
                        ))));

        // Suggestions follow the assigned match team; anything else is checked by selectVehicle.
        dispatcher.register(Commands.m_82127_("vavehicle")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // The pattern binds the player that teamFor needs; for any other
                            // source nothing is suggested and the future completes empty.
                            if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
                                // teamFor gives the player's match team and vehiclesForTeam lists
                                // that team's configured ids, so a player on team 2 is offered
                                // only team 2's vehicles.
                                VehicleArenaConfigManager.vehiclesForTeam(VehicleArenaRuntimeManager.teamFor(player)).forEach(builder::suggest);
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> VehicleArenaQueueManager.selectVehicle(
                                ctx.getSource().m_81375_(),
                                StringArgumentType.getString(ctx, "id")
                        ))));

        // /vaready and /vaunready share setReady and differ only in the boolean, true here.
        dispatcher.register(Commands.m_82127_("vaready")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> VehicleArenaQueueManager.setReady(ctx.getSource().m_81375_(), true)));

        dispatcher.register(Commands.m_82127_("vaunready")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> VehicleArenaQueueManager.setReady(ctx.getSource().m_81375_(), false)));

        // Needs only m_6761_(2) and uses the source, not a player, to show the queue.
        dispatcher.register(Commands.m_82127_("vaqueue")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> VehicleArenaQueueManager.showQueue(ctx.getSource())));

        // Bare /vaadmin and /vaadmin status both call showStatus, so the root alone shows status.
        // Subcommands that take a team read it as an int already limited to 1 or 2. addspawn
        // without an id passes null as the id, and with one passes the word.
        dispatcher.register(Commands.m_82127_("vaadmin")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> VehicleArenaRuntimeManager.showStatus(ctx.getSource()))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> VehicleArenaRuntimeManager.showStatus(ctx.getSource())))
                .then(Commands.m_82127_("start")
                        .executes(ctx -> VehicleArenaRuntimeManager.startSelection(ctx.getSource())))
                .then(Commands.m_82127_("forcestart")
                        .executes(ctx -> VehicleArenaRuntimeManager.forceStart(ctx.getSource())))
                .then(Commands.m_82127_("stop")
                        .executes(ctx -> VehicleArenaRuntimeManager.stop(ctx.getSource())))
                .then(Commands.m_82127_("config")
                        .then(Commands.m_82127_("show")
                                .executes(ctx -> VehicleArenaConfigManager.show(ctx.getSource())))
                        .then(Commands.m_82127_("reload")
                                .executes(ctx -> {
                                    // Reload runs before the reply, so the confirmation is sent
                                    // only after reload returns; an exception from reload skips
                                    // the message.
                                    VehicleArenaConfigManager.reload();
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Vehicle arena config reloaded."), false);
                                    // Returns 1 as the success count, since reload itself gives no
                                    // result to pass on.
                                    return 1;
                                }))
                        .then(Commands.m_82127_("mode")
                                .then(Commands.m_82129_("mode", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // The three mode constants are only suggestions;
                                            // setMode receives whatever word was typed.
                                            builder.suggest(VehicleArenaConfigManager.MODE_DOGFIGHT);
                                            builder.suggest(VehicleArenaConfigManager.MODE_TANK_WAR);
                                            builder.suggest(VehicleArenaConfigManager.MODE_COMBINED);
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> VehicleArenaConfigManager.setMode(
                                                ctx.getSource(), StringArgumentType.getString(ctx, "mode")))))
                        .then(Commands.m_82127_("limits")
                                .then(Commands.m_82129_("scoreLimit", IntegerArgumentType.integer(1, 10000))
                                        .then(Commands.m_82129_("timeLimitSeconds", IntegerArgumentType.integer(30, 7200))
                                                .executes(ctx -> VehicleArenaConfigManager.setLimits(
                                                        ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "scoreLimit"),
                                                        IntegerArgumentType.getInteger(ctx, "timeLimitSeconds")))))))
                .then(Commands.m_82127_("setbase")
                        .then(Commands.m_82129_("team", IntegerArgumentType.integer(1, 2))
                                .executes(ctx -> VehicleArenaConfigManager.setBase(
                                        ctx.getSource().m_81375_(), IntegerArgumentType.getInteger(ctx, "team")))))
                .then(Commands.m_82127_("tpbase")
                        .then(Commands.m_82129_("team", IntegerArgumentType.integer(1, 2))
                                .executes(ctx -> VehicleArenaConfigManager.teleportToBase(
                                        ctx.getSource().m_81375_(), IntegerArgumentType.getInteger(ctx, "team")))))
                .then(Commands.m_82127_("addspawn")
                        .then(Commands.m_82129_("team", IntegerArgumentType.integer(1, 2))
                                .executes(ctx -> VehicleArenaConfigManager.addSpawn(
                                        ctx.getSource().m_81375_(), IntegerArgumentType.getInteger(ctx, "team"), null))
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(ctx -> VehicleArenaConfigManager.addSpawn(
                                                ctx.getSource().m_81375_(),
                                                IntegerArgumentType.getInteger(ctx, "team"),
                                                StringArgumentType.getString(ctx, "id"))))))
                .then(Commands.m_82127_("clearspawns")
                        .then(Commands.m_82129_("team", IntegerArgumentType.integer(1, 2))
                                .executes(ctx -> VehicleArenaConfigManager.clearSpawns(
                                        ctx.getSource(), IntegerArgumentType.getInteger(ctx, "team")))))
                .then(Commands.m_82127_("vehicle")
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("team", IntegerArgumentType.integer(1, 2))
                                        .then(Commands.m_82129_("templateId", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    // Offers every template id VehicleManager knows, not
                                                    // just ones already on the team, because add chooses
                                                    // from all templates.
                                                    VehicleManager.templateIds().forEach(builder::suggest);
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> VehicleArenaConfigManager.addVehicle(
                                                        ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "team"),
                                                        StringArgumentType.getString(ctx, "templateId"))))))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("team", IntegerArgumentType.integer(1, 2))
                                        .then(Commands.m_82129_("templateId", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    // team is parsed before templateId, so it can be
                                                    // read here; typing "vehicle remove 2 " lists only
                                                    // the ids configured for team 2.
                                                    VehicleArenaConfigManager.vehiclesForTeam(
                                                            IntegerArgumentType.getInteger(ctx, "team")).forEach(builder::suggest);
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> VehicleArenaConfigManager.removeVehicle(
                                                        ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "team"),
                                                        StringArgumentType.getString(ctx, "templateId"))))))
                        .then(Commands.m_82127_("clear")
                                .then(Commands.m_82129_("team", IntegerArgumentType.integer(1, 2))
                                        .executes(ctx -> VehicleArenaConfigManager.clearVehicles(
                                                ctx.getSource(), IntegerArgumentType.getInteger(ctx, "team")))))
                        .then(Commands.m_82127_("templates")
                                .executes(ctx -> VehicleArenaConfigManager.listTemplates(ctx.getSource())))));
    }
}
