/*
 * Builds the server's chat command tree on a Brigadier dispatcher. It registers player roots (hub,
 * spectate, map vote, kit, menu, help) and one admin root gated at permission level 2, whose
 * subtrees hand work to the round, deathmatch, zone, vehicle, reset and rules-display managers.
 * Most handlers only parse arguments and delegate, either returning the manager's integer or
 * turning its boolean into 1 or 0 as the command result. The doctor subcommand is the main logic
 * kept here: it gathers [OK]/[WARN]/[INFO] lines from saved arena data, config snapshots and files
 * under the game directory, including a two-way id check between an index folder and loot-table
 * JSON. All match state lives in the managers; this class holds only constant patterns and
 * directory lists.
 */
package com.mivedex.brcontrol.commands;

import com.mivedex.brcontrol.brconfig.BRRoundConfigManager;
import com.mivedex.brcontrol.brconfig.BRStartOrchestrator;
import com.mivedex.brcontrol.brruntime.BRRuntimeManager;
import com.mivedex.brcontrol.config.KitConfigManager;
import com.mivedex.brcontrol.data.ArenaSavedData;
import com.mivedex.brcontrol.dm.DMConfigManager;
import com.mivedex.brcontrol.dm.DMLobbyManager;
import com.mivedex.brcontrol.dm.DMQueueManager;
import com.mivedex.brcontrol.dm.DMRuntimeManager;
import com.mivedex.brcontrol.dm.DeathmatchMapManager;
import com.mivedex.brcontrol.dm.DeathmatchVoteManager;
import com.mivedex.brcontrol.net.ModNetwork;
import com.mivedex.brcontrol.reset.BRResetManager;
import com.mivedex.brcontrol.stats.DiscordSyncManager;
import com.mivedex.brcontrol.util.BRRulesDisplayManager;
import com.mivedex.brcontrol.util.DatapackBridge;
import com.mivedex.brcontrol.util.MatchMode;
import com.mivedex.brcontrol.util.PlayerStateUtil;
import com.mivedex.brcontrol.util.ServerRuntime;
import com.mivedex.brcontrol.vehicle.VehicleManager;
import com.mivedex.brcontrol.zone.ZoneManager;
import com.mivedex.brcontrol.zone.config.ZoneConfigManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Static-only holder; nothing here keeps per-player or per-round state, so every handler reads
 * current state from the managers at the moment the command runs.
 */
public final class BRCommands {
    // Match escaped TACZ ids inside the NBT strings of the loot table JSON files.
    private static final Pattern TACZ_GUN_ID_PATTERN = Pattern.compile("GunId:\\\\\"tacz:([^\\\\\"]+)\\\\\"");
    /**
     * Same shape as the gun pattern. In the Java literal each \\\\\" becomes the regex \\\", which
     * matches a backslash followed by a quote in the file text. So file text
     * AttachmentId:\"tacz:red_dot\" yields group 1 = red_dot, and the capture stops at the first
     * backslash or quote.
     */
    private static final Pattern TACZ_ATTACHMENT_ID_PATTERN = Pattern.compile("AttachmentId:\\\\\"tacz:([^\\\\\"]+)\\\\\"");
    /**
     * Pool subfolders scanned for gun ids, in this order; a folder that is absent is skipped, and
     * the order decides the iteration order of the collected id set and so of the ids quoted in
     * warnings.
     */
    private static final List<String> TACZ_GUN_POOL_DIRS = List.of("pistols", "snipers", "rifles", "shotguns", "smgs", "machineguns", "heavy_weapons");
    /**
     * Attachment counterpart of the gun folder list, scanned the same way with the attachment
     * pattern.
     */
    private static final List<String> TACZ_ATTACHMENT_POOL_DIRS = List.of("scopes", "muzzles", "stocks", "grips", "mag_upgrades", "ammo_upgrades", "lasers");

    /**
     * Private so the class is never instantiated; everything is reached through register and the
     * static helpers.
     */
    private BRCommands() {}

    /**
     * Brigadier's register builds the node tree from a builder when it is called, so each builder
     * must have all of its children attached before it is handed to the dispatcher. That is why
     * the large admin builder is registered only at the very end, after every subtree has been
     * hung on it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check hides and blocks the command for any source whose entity is not a
        // ServerPlayer, so the console cannot run it.
        dispatcher.register(Commands.m_82127_("hub")
                .requires(src -> src.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // Spectators go through leaveSpectator, and its result becomes the command
                    // result, instead of being teleported straight to the hub, so the spectator
                    // state is handled first; everyone else is sent to the hub and gets 1.
                    if (BRRuntimeManager.isSpectator(player)) {
                        return BRRuntimeManager.leaveSpectator(player);
                    }
                    PlayerStateUtil.sendPlayerToHub(player);
                    return 1;
                }));

        // A bare /brspectate joins and the leave child exits; both return the runtime manager's
        // own count, and both require a player source.
        dispatcher.register(Commands.m_82127_("brspectate")
                .requires(src -> src.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> BRRuntimeManager.joinSpectator(ctx.getSource().m_81375_()))
                .then(Commands.m_82127_("leave")
                        .executes(ctx -> BRRuntimeManager.leaveSpectator(ctx.getSource().m_81375_()))));

        // Kept in a local builder so the map, random and show children can be attached before
        // registration.
        LiteralArgumentBuilder<CommandSourceStack> vote = Commands.m_82127_("vote")
                .requires(src -> src.m_81373_() instanceof ServerPlayer);
        vote.then(Commands.m_82127_("map")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (String id : DeathmatchMapManager.mapIds()) builder.suggest(id);
                            builder.suggest("random");
                            return builder.buildFuture();
                        })
                        .executes(ctx -> DeathmatchVoteManager.voteMap(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "id")))));
        // Shorthand that sends the same "random" string that /vote map random would send.
        vote.then(Commands.m_82127_("random").executes(ctx -> DeathmatchVoteManager.voteMap(ctx.getSource().m_81375_(), "random")));
        vote.then(Commands.m_82127_("show").executes(ctx -> {
            // Read-only replies in this file pass false as the second argument, while commands
            // that change state pass true.
            ctx.getSource().m_288197_(() -> Component.m_237113_(DeathmatchVoteManager.summary()), false);
            return 1;
        }));
        dispatcher.register(vote);

        LiteralArgumentBuilder<CommandSourceStack> kit = Commands.m_82127_("kit")
                .requires(src -> src.m_81373_() instanceof ServerPlayer);
        // A bare /kit is refused in battle royale mode. It opens the kit list over the network
        // only when a deathmatch round is active and the caller is a participant in it; any other
        // case gets a message and returns 0.
        kit.executes(ctx -> {
            ServerPlayer player = ctx.getSource().m_81375_();
            if (ServerRuntime.getCurrentMode() == MatchMode.BATTLE_ROYALE) {
                player.m_5661_(Component.m_237113_("Kits are blocked while battle royale is running."), false);
                return 0;
            }
            // Both conditions are needed: an active round alone does not let a queued or
            // spectating player open the picker.
            if (DMRuntimeManager.isActive() && DMRuntimeManager.isParticipant(player)) {
                ModNetwork.sendKitList(player);
                return 1;
            }
            player.m_5661_(Component.m_237113_("Kits can only be changed during an active deathmatch round."), false);
            return 0;
        });
        kit.then(Commands.m_82127_("list").executes(ctx -> {
            // Joins kit ids with ", "; with no kits the reply is just "Kits: ".
            String ids = KitConfigManager.getKits().stream().map(k -> k.id).collect(Collectors.joining(", "));
            ctx.getSource().m_288197_(() -> Component.m_237113_("Kits: " + ids), false);
            return 1;
        }));
        // Save takes an optional display name; without one the three-argument saveKit reuses the
        // id as the name. The permission check lives inside saveKit rather than in requires, so
        // non-ops still see the node but get an error message and 0.
        kit.then(Commands.m_82127_("save")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> saveKit(ctx.getSource(), StringArgumentType.getString(ctx, "id"), false))
                        .then(Commands.m_82129_("displayName", StringArgumentType.greedyString())
                                .executes(ctx -> saveKit(ctx.getSource(), StringArgumentType.getString(ctx, "id"), false, StringArgumentType.getString(ctx, "displayName"))))));
        // Identical to save except that overwrite=true is passed, which also changes the failure
        // message to "Failed to overwrite kit".
        kit.then(Commands.m_82127_("overwrite")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> saveKit(ctx.getSource(), StringArgumentType.getString(ctx, "id"), true))
                        .then(Commands.m_82129_("displayName", StringArgumentType.greedyString())
                                .executes(ctx -> saveKit(ctx.getSource(), StringArgumentType.getString(ctx, "id"), true, StringArgumentType.getString(ctx, "displayName"))))));
        // The level 2 check runs at execution time, like save, so the node stays visible to
        // everyone; a false result from deleteKit is reported as an unknown kit.
        kit.then(Commands.m_82127_("delete")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> {
                            if (!ctx.getSource().m_6761_(2)) {
                                ctx.getSource().m_81352_(Component.m_237113_("You need permission level 2 to delete kits."));
                                return 0;
                            }
                            String id = StringArgumentType.getString(ctx, "id");
                            boolean ok = KitConfigManager.deleteKit(id);
                            if (ok) {
                                ctx.getSource().m_288197_(() -> Component.m_237113_("Deleted kit: " + id), true);
                                return 1;
                            }
                            ctx.getSource().m_81352_(Component.m_237113_("Unknown kit: " + id));
                            return 0;
                        })));
        // Unlike save and delete, give is gated with requires, so non-ops neither see nor can run
        // it.
        kit.then(Commands.m_82127_("give")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> giveKit(ctx.getSource(), StringArgumentType.getString(ctx, "id")))));
        // Brigadier tries a literal child before argument children when the input matches it, so a
        // kit whose id is list, save, overwrite, delete or give cannot be picked through /kit
        // <id>. This path checks only battle royale mode; whether a round is running and the
        // player may change kit is left to handleKitSelection.
        kit.then(Commands.m_82129_("id", StringArgumentType.word())
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    String id = StringArgumentType.getString(ctx, "id");
                    if (ServerRuntime.getCurrentMode() == MatchMode.BATTLE_ROYALE) {
                        player.m_5661_(Component.m_237113_("Kits are blocked while battle royale is running."), false);
                        return 0;
                    }
                    return DMRuntimeManager.handleKitSelection(player, id) ? 1 : 0;
                }));
        dispatcher.register(kit);


        // Opens the main menu screen on the player's client through ModNetwork; it has no
        // server-side effect of its own and always returns 1.
        dispatcher.register(Commands.m_82127_("brmenu")
                .requires(src -> src.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> {
                    ModNetwork.openMainMenu(ctx.getSource().m_81375_());
                    return 1;
                }));

        // The admin child requires level 2, while the bare command is open to all; sendBRHelp
        // separately adds one admin hint line for level 2 callers.
        dispatcher.register(Commands.m_82127_("brhelp")
                .executes(ctx -> sendBRHelp(ctx.getSource()))
                .then(Commands.m_82127_("admin")
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> sendBRAdminHelp(ctx.getSource()))));
        // Alias that runs the same handler as a bare /brhelp, but it has no admin child.
        dispatcher.register(Commands.m_82127_("cobhelp")
                .executes(ctx -> sendBRHelp(ctx.getSource())));

        // Everything hung under this root inherits the level 2 requirement, because Brigadier will
        // not reach a child whose parent fails its requires check.
        LiteralArgumentBuilder<CommandSourceStack> admin = Commands.m_82127_("bradmin")
                .requires(src -> src.m_6761_(2));
        // Stores the hub from the executing player's current state and dimension id text in
        // ArenaSavedData, the same store the doctor reads through hasHub, so it only makes sense
        // when run by a player.
        admin.then(Commands.m_82127_("sethub").executes(ctx -> {
            ServerPlayer player = ctx.getSource().m_81375_();
            ArenaSavedData data = ArenaSavedData.get(player.m_20194_().m_129783_());
            data.setHub(player.m_20183_(), player.m_9236_().m_46472_().m_135782_().toString(), player.m_146908_(), player.m_146909_());
            ctx.getSource().m_288197_(() -> Component.m_237113_("Hub position saved."), true);
            return 1;
        }));

        // Only sets the runtime mode value through setMode; nothing is started or stopped here. It
        // is the value the kit commands compare against BATTLE_ROYALE.
        LiteralArgumentBuilder<CommandSourceStack> mode = Commands.m_82127_("mode");
        mode.then(Commands.m_82127_("hub").executes(ctx -> setMode(ctx.getSource(), MatchMode.HUB)));
        mode.then(Commands.m_82127_("battle_royale").executes(ctx -> setMode(ctx.getSource(), MatchMode.BATTLE_ROYALE)));
        mode.then(Commands.m_82127_("deathmatch").executes(ctx -> setMode(ctx.getSource(), MatchMode.DEATHMATCH)));
        admin.then(mode);

        admin.then(Commands.m_82127_("doctor").executes(ctx -> runDoctor(ctx.getSource())));

        // Reloads kit definitions through KitConfigManager and confirms without notifying other
        // ops.
        admin.then(Commands.m_82127_("reloadkits").executes(ctx -> {
            KitConfigManager.reload();
            ctx.getSource().m_288197_(() -> Component.m_237113_("Kit config reloaded."), false);
            return 1;
        }));

        // The same BRRoundConfigManager setters are also reachable under br config. The two trees
        // are built separately, so an edit to one is not reflected in the other: this tree has
        // zonewallheight and wallheight but no zonepreset, and only this one suggests preset
        // names.
        LiteralArgumentBuilder<CommandSourceStack> brconfig = Commands.m_82127_("brconfig");
        brconfig.then(Commands.m_82127_("show").executes(ctx -> {
            // Called before summary so the first read loads the config rather than summarising
            // nothing.
            BRRoundConfigManager.ensureLoaded();
            ctx.getSource().m_288197_(() -> Component.m_237113_(BRRoundConfigManager.summary()), false);
            return 1;
        }));
        brconfig.then(Commands.m_82127_("reload").executes(ctx -> {
            BRRoundConfigManager.reload();
            ctx.getSource().m_288197_(() -> Component.m_237113_("BR setup config reloaded."), false);
            return 1;
        }));
        // Each bound is checked only against 0 to 100000 here; whether min may exceed max is
        // decided inside setChestRange.
        brconfig.then(Commands.m_82127_("chests")
                .then(Commands.m_82129_("min", IntegerArgumentType.integer(0, 100000))
                        .then(Commands.m_82129_("max", IntegerArgumentType.integer(0, 100000))
                                .executes(ctx -> BRRoundConfigManager.setChestRange(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "min"), IntegerArgumentType.getInteger(ctx, "max"))))));
        // The vehicle type is any single word; which types are valid is decided by
        // setVehicleRange.
        brconfig.then(Commands.m_82127_("vehicles")
                .then(Commands.m_82129_("type", StringArgumentType.word())
                        .then(Commands.m_82129_("min", IntegerArgumentType.integer(0, 500))
                                .then(Commands.m_82129_("max", IntegerArgumentType.integer(0, 500))
                                        .executes(ctx -> BRRoundConfigManager.setVehicleRange(ctx.getSource(), StringArgumentType.getString(ctx, "type"), IntegerArgumentType.getInteger(ctx, "min"), IntegerArgumentType.getInteger(ctx, "max")))))));
        // Suggestions come from presets() at the time of typing, but any word is passed on to
        // setPreset.
        brconfig.then(Commands.m_82127_("preset")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (String name : BRRoundConfigManager.presets()) {
                                builder.suggest(name);
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> BRRoundConfigManager.setPreset(ctx.getSource(), StringArgumentType.getString(ctx, "name")))));
        brconfig.then(Commands.m_82127_("usezone")
                .then(Commands.m_82127_("on").executes(ctx -> BRRoundConfigManager.setUseZone(ctx.getSource(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> BRRoundConfigManager.setUseZone(ctx.getSource(), false))));
        brconfig.then(Commands.m_82127_("respawn")
                .then(Commands.m_82127_("on").executes(ctx -> BRRoundConfigManager.setRespawnEnabled(ctx.getSource(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> BRRoundConfigManager.setRespawnEnabled(ctx.getSource(), false))));
        // zonewallheight and wallheight are two spellings of one setting; both accept 1 to 1024
        // and call setZoneWallHeight.
        brconfig.then(Commands.m_82127_("zonewallheight")
                .then(Commands.m_82129_("height", IntegerArgumentType.integer(1, 1024))
                        .executes(ctx -> BRRoundConfigManager.setZoneWallHeight(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "height")))));
        brconfig.then(Commands.m_82127_("wallheight")
                .then(Commands.m_82129_("height", IntegerArgumentType.integer(1, 1024))
                        .executes(ctx -> BRRoundConfigManager.setZoneWallHeight(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "height")))));
        // Both prep values must be at least 1, and the prep ticks node below takes the same range.
        brconfig.then(Commands.m_82127_("prepchunks")
                .then(Commands.m_82129_("value", IntegerArgumentType.integer(1, 100000))
                        .executes(ctx -> BRRoundConfigManager.setPrepChunksPerStep(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "value")))));
        brconfig.then(Commands.m_82127_("prepticks")
                .then(Commands.m_82129_("value", IntegerArgumentType.integer(1, 100000))
                        .executes(ctx -> BRRoundConfigManager.setPrepTicksBetweenSteps(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "value")))));
        // buildBusConfigNode returns a fresh builder on each call, so this tree and br config each
        // get their own copy of the bus subtree and no builder is shared.
        brconfig.then(buildBusConfigNode());
        // greedyString takes the rest of the input, spaces included, and lets ids contain
        // characters such as ':' or '/' that word() refuses; that is why it can only sit at the
        // end of the command.
        brconfig.then(Commands.m_82127_("pool")
                .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> {
                            for (String pool : BRRoundConfigManager.availablePools()) {
                                builder.suggest(pool);
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> BRRoundConfigManager.setPool(ctx.getSource(), StringArgumentType.getString(ctx, "id")))));
        admin.then(brconfig);

        LiteralArgumentBuilder<CommandSourceStack> dmconfig = Commands.m_82127_("dmconfig");
        // Same pattern as brconfig show: ensureLoaded first, then the summary.
        dmconfig.then(Commands.m_82127_("show").executes(ctx -> {
            DMConfigManager.ensureLoaded();
            ctx.getSource().m_288197_(() -> Component.m_237113_(DMConfigManager.summary()), false);
            return 1;
        }));
        dmconfig.then(Commands.m_82127_("reload").executes(ctx -> {
            DMConfigManager.reload();
            ctx.getSource().m_288197_(() -> Component.m_237113_("Deathmatch config reloaded."), false);
            return 1;
        }));
        // Round length 60 to 7200 seconds; kills 1 to 10000, celebration 1 to 120 and vote 10 to
        // 600 follow below, with the setters receiving values already inside these ranges.
        dmconfig.then(Commands.m_82127_("time")
                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(60, 7200))
                        .executes(ctx -> DMConfigManager.setTimeLimit(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds")))));
        dmconfig.then(Commands.m_82127_("kills")
                .then(Commands.m_82129_("kills", IntegerArgumentType.integer(1, 10000))
                        .executes(ctx -> DMConfigManager.setKillLimit(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "kills")))));
        dmconfig.then(Commands.m_82127_("celebration")
                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 120))
                        .executes(ctx -> DMConfigManager.setCelebration(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds")))));
        dmconfig.then(Commands.m_82127_("vote")
                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(10, 600))
                        .executes(ctx -> DMConfigManager.setVoteDuration(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds")))));
        // The literal off passes true and on passes false, so the flag given to setBlockDamage is
        // the inverse of the word typed; dm config blockdamage keeps the same pairing, and both
        // must change together.
        dmconfig.then(Commands.m_82127_("blockdamage")
                .then(Commands.m_82127_("off").executes(ctx -> DMConfigManager.setBlockDamage(ctx.getSource(), true)))
                .then(Commands.m_82127_("on").executes(ctx -> DMConfigManager.setBlockDamage(ctx.getSource(), false))));
        admin.then(dmconfig);

        LiteralArgumentBuilder<CommandSourceStack> dmmap = Commands.m_82127_("dmmap");
        dmmap.then(Commands.m_82127_("list").executes(ctx -> DeathmatchMapManager.listMaps(ctx.getSource())));
        dmmap.then(Commands.m_82127_("show")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> DeathmatchMapManager.showMap(ctx.getSource(), StringArgumentType.getString(ctx, "id")))));
        // With no display name the id is passed twice, so it also becomes the name.
        dmmap.then(Commands.m_82127_("create")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> DeathmatchMapManager.createMap(ctx.getSource(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "id")))
                        .then(Commands.m_82129_("displayName", StringArgumentType.greedyString())
                                .executes(ctx -> DeathmatchMapManager.createMap(ctx.getSource(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "displayName"))))));
        dmmap.then(Commands.m_82127_("delete")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> DeathmatchMapManager.deleteMap(ctx.getSource(), StringArgumentType.getString(ctx, "id")))));
        // Lobby names are suggested from DMLobbyManager, but the value is not checked here;
        // clearlobby calls the same setLobby with null.
        dmmap.then(Commands.m_82127_("setlobby")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .then(Commands.m_82129_("lobby", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    for (String id : DMLobbyManager.ids()) builder.suggest(id);
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> DeathmatchMapManager.setLobby(ctx.getSource(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "lobby"))))));
        dmmap.then(Commands.m_82127_("clearlobby")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> DeathmatchMapManager.setLobby(ctx.getSource(), StringArgumentType.getString(ctx, "id"), null))));
        // Team numbers are limited to 1 or 2 by the argument range, so no other team value reaches
        // addSpawn, removeNearestSpawn or teleportRandomSpawn.
        dmmap.then(Commands.m_82127_("addspawn")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .then(Commands.m_82129_("team", IntegerArgumentType.integer(1, 2))
                                .executes(ctx -> DeathmatchMapManager.addSpawn(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "id"), IntegerArgumentType.getInteger(ctx, "team"))))));
        // Passes a fixed 8.0 along with the executing player, the map id and the team.
        dmmap.then(Commands.m_82127_("removenearestspawn")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .then(Commands.m_82129_("team", IntegerArgumentType.integer(1, 2))
                                .executes(ctx -> DeathmatchMapManager.removeNearestSpawn(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "id"), IntegerArgumentType.getInteger(ctx, "team"), 8.0D)))));
        dmmap.then(Commands.m_82127_("tprandom")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .then(Commands.m_82129_("team", IntegerArgumentType.integer(1, 2))
                                .executes(ctx -> DeathmatchMapManager.teleportRandomSpawn(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "id"), IntegerArgumentType.getInteger(ctx, "team"))))));
        admin.then(dmmap);

        // Lobby commands mirror the map commands: create reuses the id as the display name when
        // none is given, and setspawn, tp and setgeneral suggest the current lobby ids.
        LiteralArgumentBuilder<CommandSourceStack> dmlobby = Commands.m_82127_("dmlobby");
        dmlobby.then(Commands.m_82127_("list").executes(ctx -> DMLobbyManager.list(ctx.getSource())));
        dmlobby.then(Commands.m_82127_("show")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> DMLobbyManager.show(ctx.getSource(), StringArgumentType.getString(ctx, "id")))));
        dmlobby.then(Commands.m_82127_("create")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> DMLobbyManager.create(ctx.getSource(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "id")))
                        .then(Commands.m_82129_("displayName", StringArgumentType.greedyString())
                                .executes(ctx -> DMLobbyManager.create(ctx.getSource(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "displayName"))))));
        dmlobby.then(Commands.m_82127_("delete")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> DMLobbyManager.delete(ctx.getSource(), StringArgumentType.getString(ctx, "id")))));
        // Uses the executing player, so it only makes sense in game.
        dmlobby.then(Commands.m_82127_("setspawn")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (String id : DMLobbyManager.ids()) builder.suggest(id);
                            return builder.buildFuture();
                        })
                        .executes(ctx -> DMLobbyManager.setSpawn(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "id")))));
        dmlobby.then(Commands.m_82127_("tp")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (String id : DMLobbyManager.ids()) builder.suggest(id);
                            return builder.buildFuture();
                        })
                        .executes(ctx -> DMLobbyManager.teleport(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "id")))));
        // Any word is accepted: no existence check is made, so a typo is stored as given, and the
        // doctor later reports it as a missing general lobby through DMLobbyManager.exists. The
        // reply reads the id back from DMQueueManager, not from the typed text.
        dmlobby.then(Commands.m_82127_("setgeneral")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (String id : DMLobbyManager.ids()) builder.suggest(id);
                            return builder.buildFuture();
                        })
                        .executes(ctx -> {
                            DMQueueManager.setGeneralLobbyId(StringArgumentType.getString(ctx, "id"));
                            ctx.getSource().m_288197_(() -> Component.m_237113_("General DM lobby set to " + DMQueueManager.getGeneralLobbyId()), true);
                            return 1;
                        })));
        admin.then(dmlobby);

        // Status is sent as text; sethere, refresh and clear need the executing player and return
        // the manager's result.
        LiteralArgumentBuilder<CommandSourceStack> brrulesdisplay = Commands.m_82127_("brrulesdisplay");
        brrulesdisplay.then(Commands.m_82127_("status").executes(ctx -> {
            ctx.getSource().m_288197_(() -> Component.m_237113_(BRRulesDisplayManager.status()), false);
            return 1;
        }));
        brrulesdisplay.then(Commands.m_82127_("sethere")
                .executes(ctx -> BRRulesDisplayManager.setHere(ctx.getSource().m_81375_())));
        brrulesdisplay.then(Commands.m_82127_("refresh")
                .executes(ctx -> BRRulesDisplayManager.refreshCommand(ctx.getSource().m_81375_())));
        brrulesdisplay.then(Commands.m_82127_("clear")
                .executes(ctx -> BRRulesDisplayManager.clear(ctx.getSource().m_81375_())));
        admin.then(brrulesdisplay);

        // set1 and set2 record the two corners through the executing player, show prints the
        // selection, save stores a snapshot, and start restores it.
        LiteralArgumentBuilder<CommandSourceStack> reset = Commands.m_82127_("resetregion");
        reset.then(Commands.m_82127_("set1").executes(ctx -> BRResetManager.setPos1(ctx.getSource().m_81375_())));
        reset.then(Commands.m_82127_("set2").executes(ctx -> BRResetManager.setPos2(ctx.getSource().m_81375_())));
        reset.then(Commands.m_82127_("show").executes(ctx -> BRResetManager.showSelection(ctx.getSource().m_81375_())));
        // Save has three arities, from no arguments up to chunks per step (1 to 128) plus ticks
        // between steps (1 to 200); the no-argument and one-argument forms leave the missing
        // values to the BRResetManager overloads.
        reset.then(Commands.m_82127_("save")
                .executes(ctx -> BRResetManager.saveSnapshot(ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("chunksPerStep", IntegerArgumentType.integer(1, 128))
                        .executes(ctx -> BRResetManager.saveSnapshot(ctx.getSource().m_81375_(), IntegerArgumentType.getInteger(ctx, "chunksPerStep")))
                        .then(Commands.m_82129_("ticksBetweenSteps", IntegerArgumentType.integer(1, 200))
                                .executes(ctx -> BRResetManager.saveSnapshot(ctx.getSource().m_81375_(), IntegerArgumentType.getInteger(ctx, "chunksPerStep"), IntegerArgumentType.getInteger(ctx, "ticksBetweenSteps"))))));
        // Unlike save, start fills the gaps here: 1 chunk per step and 10 ticks when both are
        // omitted, 10 ticks when only the chunk count is given.
        reset.then(Commands.m_82127_("start")
                .executes(ctx -> BRResetManager.startRestore(ctx.getSource().m_81377_(), 1, 10))
                .then(Commands.m_82129_("chunksPerStep", IntegerArgumentType.integer(1, 128))
                        .executes(ctx -> BRResetManager.startRestore(ctx.getSource().m_81377_(), IntegerArgumentType.getInteger(ctx, "chunksPerStep"), 10))
                        .then(Commands.m_82129_("ticksBetweenSteps", IntegerArgumentType.integer(1, 200))
                                .executes(ctx -> BRResetManager.startRestore(ctx.getSource().m_81377_(), IntegerArgumentType.getInteger(ctx, "chunksPerStep"), IntegerArgumentType.getInteger(ctx, "ticksBetweenSteps"))))));
        reset.then(Commands.m_82127_("cancel").executes(ctx -> BRResetManager.cancel(ctx.getSource().m_81377_())));
        reset.then(Commands.m_82127_("status").executes(ctx -> BRResetManager.status(ctx.getSource())));
        admin.then(reset);

        // Admin vote controls; dm vote below offers start, show and endnow but not clear or
        // status.
        LiteralArgumentBuilder<CommandSourceStack> dmvote = Commands.m_82127_("dmvote");
        dmvote.then(Commands.m_82127_("show").executes(ctx -> DeathmatchVoteManager.showVotes(ctx.getSource())));
        dmvote.then(Commands.m_82127_("clear").executes(ctx -> DeathmatchVoteManager.clearVotes(ctx.getSource())));
        dmvote.then(Commands.m_82127_("status").executes(ctx -> DeathmatchVoteManager.status(ctx.getSource())));
        dmvote.then(Commands.m_82127_("start").executes(ctx -> DeathmatchVoteManager.startVoteSession(ctx.getSource())));
        dmvote.then(Commands.m_82127_("endnow").executes(ctx -> DeathmatchVoteManager.endVoteNow(ctx.getSource())));
        admin.then(dmvote);

        LiteralArgumentBuilder<CommandSourceStack> dmruntime = Commands.m_82127_("dmruntime");
        dmruntime.then(Commands.m_82127_("status").executes(ctx -> {
            ctx.getSource().m_288197_(() -> Component.m_237113_(DMRuntimeManager.statusText()), false);
            return 1;
        }));
        // Goes through the lobby warmup path. With no map the current vote winner from
        // resolveWinner is used; dm runtime start instead calls DMRuntimeManager.start directly
        // and skips the warmup.
        dmruntime.then(Commands.m_82127_("start")
                .executes(ctx -> DMLobbyManager.beginWarmupOrStart(ctx.getSource().m_81377_(), DeathmatchVoteManager.resolveWinner(), "Admin start") ? 1 : 0)
                .then(Commands.m_82129_("map", StringArgumentType.word())
                        .executes(ctx -> DMLobbyManager.beginWarmupOrStart(ctx.getSource().m_81377_(), StringArgumentType.getString(ctx, "map"), "Admin start") ? 1 : 0)));
        // If a warmup is running, only the warmup is cancelled and the runtime is not stopped; a
        // second end is needed to stop a round already in progress.
        dmruntime.then(Commands.m_82127_("end").executes(ctx -> {
            if (DMLobbyManager.isWarmupActive()) {
                DMLobbyManager.endWarmupSilently();
                ctx.getSource().m_288197_(() -> Component.m_237113_("DM lobby warmup cancelled."), true);
                return 1;
            }
            return DMRuntimeManager.stop(ctx.getSource().m_81377_(), true);
        }));
        admin.then(dmruntime);

        LiteralArgumentBuilder<CommandSourceStack> zone = Commands.m_82127_("zone");
        // Radius must be at least 16 and margin at least 0. The arena centre is taken from the
        // executing player, together with the dimension id text.
        zone.then(Commands.m_82127_("setarena")
                .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(16.0D))
                        .then(Commands.m_82129_("margin", DoubleArgumentType.doubleArg(0.0D))
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    double radius = DoubleArgumentType.getDouble(ctx, "radius");
                                    double margin = DoubleArgumentType.getDouble(ctx, "margin");
                                    ArenaSavedData data = ArenaSavedData.get(player.m_20194_().m_129783_());
                                    data.setArena(player.m_20185_(), player.m_20189_(), radius, margin, player.m_9236_().m_46472_().m_135782_().toString());
                                    // String.format uses the default locale here, so the decimal
                                    // separator can differ from the Locale.ROOT text in
                                    // formatBusValue.
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(String.format("Arena saved: center %.1f %.1f, radius %.1f, margin %.1f", player.m_20185_(), player.m_20189_(), radius, margin)), true);
                                    return 1;
                                }))));
        zone.then(Commands.m_82127_("reload").executes(ctx -> {
            ZoneConfigManager.reload();
            ctx.getSource().m_288197_(() -> Component.m_237113_("Zone phase config reloaded."), false);
            return 1;
        }));
        // Starts the configured zone run for the executing player and maps the boolean result to 1
        // or 0.
        zone.then(Commands.m_82127_("configstart").executes(ctx -> ZoneManager.beginConfiguredRun(ctx.getSource().m_81375_()) ? 1 : 0));
        // Seconds 5 to 3600, target radius at least 8, and damage 0.1 to 100; all three are
        // required before beginRandomShift runs.
        zone.then(Commands.m_82127_("begin")
                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(5, 3600))
                        .then(Commands.m_82129_("targetRadius", DoubleArgumentType.doubleArg(8.0D))
                                .then(Commands.m_82129_("damage", FloatArgumentType.floatArg(0.1F, 100.0F))
                                        .executes(ctx -> {
                                            ServerPlayer player = ctx.getSource().m_81375_();
                                            int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                                            double targetRadius = DoubleArgumentType.getDouble(ctx, "targetRadius");
                                            float damage = FloatArgumentType.getFloat(ctx, "damage");
                                            return ZoneManager.beginRandomShift(player, seconds, targetRadius, damage) ? 1 : 0;
                                        })))));
        // Stops the zone and always reports success, whether or not a zone was running.
        zone.then(Commands.m_82127_("stop").executes(ctx -> {
            ZoneManager.stop();
            ctx.getSource().m_288197_(() -> Component.m_237113_("Zone stopped."), true);
            return 1;
        }));
        admin.then(zone);

        // Vehicle commands group config reload, templates, pads and round spawning under one node.
        LiteralArgumentBuilder<CommandSourceStack> vehicles = Commands.m_82127_("vehicles");
        vehicles.then(Commands.m_82127_("reload").executes(ctx -> {
            VehicleManager.reload();
            ctx.getSource().m_288197_(() -> Component.m_237113_("Vehicle configs reloaded."), false);
            return 1;
        }));

        LiteralArgumentBuilder<CommandSourceStack> template = Commands.m_82127_("template");
        // Without a weight the template is saved with weight 1; an explicit weight must be 1 to
        // 1000.
        template.then(Commands.m_82127_("saveheld")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .executes(ctx -> VehicleManager.saveHeldTemplate(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "type"), 1) ? 1 : 0)
                                .then(Commands.m_82129_("weight", IntegerArgumentType.integer(1, 1000))
                                        .executes(ctx -> VehicleManager.saveHeldTemplate(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "type"), IntegerArgumentType.getInteger(ctx, "weight")) ? 1 : 0)))));
        // Takes only the id, so it works from any source; the boolean result becomes 1 or 0.
        template.then(Commands.m_82127_("delete")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> VehicleManager.deleteTemplate(StringArgumentType.getString(ctx, "id")) ? 1 : 0)));
        template.then(Commands.m_82127_("list").executes(ctx -> {
            ctx.getSource().m_288197_(() -> Component.m_237113_(VehicleManager.templateListText()), false);
            return 1;
        }));
        vehicles.then(template);

        LiteralArgumentBuilder<CommandSourceStack> pad = Commands.m_82127_("pad");
        pad.then(Commands.m_82127_("add")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .executes(ctx -> VehicleManager.addPad(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "id"), StringArgumentType.getString(ctx, "type")) ? 1 : 0))));
        // removeNearest passes a fixed 8.0 and nearest passes 64.0 along with the executing
        // player.
        pad.then(Commands.m_82127_("removeNearest")
                .executes(ctx -> VehicleManager.removeNearestPad(ctx.getSource().m_81375_(), 8.0D) ? 1 : 0));
        pad.then(Commands.m_82127_("nearest")
                .executes(ctx -> VehicleManager.printNearestPad(ctx.getSource().m_81375_(), 64.0D)));
        pad.then(Commands.m_82127_("tp")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> VehicleManager.teleportToPad(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "id")) ? 1 : 0)));
        // show and hide call the same setter with true or false.
        pad.then(Commands.m_82127_("show").executes(ctx -> VehicleManager.setShowPadMarkers(ctx.getSource(), true)));
        pad.then(Commands.m_82127_("hide").executes(ctx -> VehicleManager.setShowPadMarkers(ctx.getSource(), false)));
        // Removes by id and needs no player, unlike removeNearest.
        pad.then(Commands.m_82127_("remove")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> VehicleManager.removePad(StringArgumentType.getString(ctx, "id")) ? 1 : 0)));
        pad.then(Commands.m_82127_("list").executes(ctx -> {
            ctx.getSource().m_288197_(() -> Component.m_237113_(VehicleManager.padListText()), false);
            return 1;
        }));
        vehicles.then(pad);

        // With no counts the four are rolled from the round set ranges. Otherwise all four are
        // required and each is 0 to 500, so a round with only one vehicle kind still needs zeros.
        vehicles.then(Commands.m_82127_("spawnround")
                .executes(ctx -> VehicleManager.spawnConfiguredRound(ctx.getSource()) ? 1 : 0)
                .then(Commands.m_82129_("groundCount", IntegerArgumentType.integer(0, 500))
                        .then(Commands.m_82129_("heliCount", IntegerArgumentType.integer(0, 500))
                                .then(Commands.m_82129_("planeCount", IntegerArgumentType.integer(0, 500))
                                        .then(Commands.m_82129_("mixedCount", IntegerArgumentType.integer(0, 500))
                                                .executes(ctx -> VehicleManager.spawnRound(
                                                        ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "groundCount"),
                                                        IntegerArgumentType.getInteger(ctx, "heliCount"),
                                                        IntegerArgumentType.getInteger(ctx, "planeCount"),
                                                        IntegerArgumentType.getInteger(ctx, "mixedCount")
                                                ) ? 1 : 0))))));
        // Round ranges are set per type with min and max from 0 to 500; as with brconfig vehicles,
        // the valid type words are checked by the setter.
        vehicles.then(Commands.m_82127_("round")
                .then(Commands.m_82127_("show").executes(ctx -> {
                    ctx.getSource().m_288197_(() -> Component.m_237113_(VehicleManager.roundConfigText()), false);
                    return 1;
                }))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .then(Commands.m_82129_("min", IntegerArgumentType.integer(0, 500))
                                        .then(Commands.m_82129_("max", IntegerArgumentType.integer(0, 500))
                                                .executes(ctx -> VehicleManager.setRoundRange(ctx.getSource(), StringArgumentType.getString(ctx, "type"), IntegerArgumentType.getInteger(ctx, "min"), IntegerArgumentType.getInteger(ctx, "max"))))))));
        // Clears all pads through VehicleManager; the boolean result becomes 1 or 0.
        vehicles.then(Commands.m_82127_("clearpads").executes(ctx -> VehicleManager.clearPads(ctx.getSource()) ? 1 : 0));
        admin.then(vehicles);

        // Four entry points that share the helper methods used by br start and br end; dm_end also
        // clears votes before stopping, which dm runtime end does not do.
        LiteralArgumentBuilder<CommandSourceStack> bridge = Commands.m_82127_("bridge");
        bridge.then(Commands.m_82127_("br_start").executes(ctx -> runBattleRoyaleStart(ctx.getSource())));
        bridge.then(Commands.m_82127_("br_end").executes(ctx -> runBattleRoyaleEnd(ctx.getSource())));
        bridge.then(Commands.m_82127_("dm_start").executes(ctx -> runDeathmatchStart(ctx.getSource())));
        bridge.then(Commands.m_82127_("dm_end").executes(ctx -> runDeathmatchEnd(ctx.getSource())));
        admin.then(bridge);

        // cleanupoffline and cleandisconnected are two names for the same cleanup call.
        LiteralArgumentBuilder<CommandSourceStack> brGroup = Commands.m_82127_("br");
        brGroup.then(Commands.m_82127_("start").executes(ctx -> runBattleRoyaleStart(ctx.getSource())));
        brGroup.then(Commands.m_82127_("end").executes(ctx -> runBattleRoyaleEnd(ctx.getSource())));
        brGroup.then(Commands.m_82127_("cleanupoffline").executes(ctx -> BRRuntimeManager.cleanupOfflineParticipants(ctx.getSource())));
        brGroup.then(Commands.m_82127_("cleandisconnected").executes(ctx -> BRRuntimeManager.cleanupOfflineParticipants(ctx.getSource())));
        // Config subtree for br config; it parallels brconfig but adds zonepreset and omits the
        // wall height commands.
        LiteralArgumentBuilder<CommandSourceStack> brGroupConfig = Commands.m_82127_("config");
        brGroupConfig.then(Commands.m_82127_("show").executes(ctx -> {
            BRRoundConfigManager.ensureLoaded();
            ctx.getSource().m_288197_(() -> Component.m_237113_(BRRoundConfigManager.summary()), false);
            return 1;
        }));
        brGroupConfig.then(Commands.m_82127_("reload").executes(ctx -> {
            BRRoundConfigManager.reload();
            ctx.getSource().m_288197_(() -> Component.m_237113_("BR setup config reloaded."), false);
            return 1;
        }));
        brGroupConfig.then(Commands.m_82127_("chests")
                .then(Commands.m_82129_("min", IntegerArgumentType.integer(0, 100000))
                        .then(Commands.m_82129_("max", IntegerArgumentType.integer(0, 100000))
                                .executes(ctx -> BRRoundConfigManager.setChestRange(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "min"), IntegerArgumentType.getInteger(ctx, "max"))))));
        brGroupConfig.then(Commands.m_82127_("vehicles")
                .then(Commands.m_82129_("type", StringArgumentType.word())
                        .then(Commands.m_82129_("min", IntegerArgumentType.integer(0, 500))
                                .then(Commands.m_82129_("max", IntegerArgumentType.integer(0, 500))
                                        .executes(ctx -> BRRoundConfigManager.setVehicleRange(ctx.getSource(), StringArgumentType.getString(ctx, "type"), IntegerArgumentType.getInteger(ctx, "min"), IntegerArgumentType.getInteger(ctx, "max")))))));
        // Same setter as brconfig preset, but without name suggestions.
        brGroupConfig.then(Commands.m_82127_("preset")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(ctx -> BRRoundConfigManager.setPreset(ctx.getSource(), StringArgumentType.getString(ctx, "name")))));
        // Zone preset ids are suggested from availableZonePresets, the same list the doctor checks
        // the selected preset against.
        brGroupConfig.then(Commands.m_82127_("zonepreset")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (String id : BRRoundConfigManager.availableZonePresets()) {
                                builder.suggest(id);
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> BRRoundConfigManager.setZonePreset(ctx.getSource(), StringArgumentType.getString(ctx, "id")))));
        brGroupConfig.then(Commands.m_82127_("usezone")
                .then(Commands.m_82127_("on").executes(ctx -> BRRoundConfigManager.setUseZone(ctx.getSource(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> BRRoundConfigManager.setUseZone(ctx.getSource(), false))));
        brGroupConfig.then(Commands.m_82127_("respawn")
                .then(Commands.m_82127_("on").executes(ctx -> BRRoundConfigManager.setRespawnEnabled(ctx.getSource(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> BRRoundConfigManager.setRespawnEnabled(ctx.getSource(), false))));
        brGroupConfig.then(Commands.m_82127_("prepchunks")
                .then(Commands.m_82129_("value", IntegerArgumentType.integer(1, 100000))
                        .executes(ctx -> BRRoundConfigManager.setPrepChunksPerStep(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "value")))));
        brGroupConfig.then(Commands.m_82127_("prepticks")
                .then(Commands.m_82129_("value", IntegerArgumentType.integer(1, 100000))
                        .executes(ctx -> BRRoundConfigManager.setPrepTicksBetweenSteps(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "value")))));
        brGroupConfig.then(buildBusConfigNode());
        brGroupConfig.then(Commands.m_82127_("pool")
                .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> {
                            for (String pool : BRRoundConfigManager.availablePools()) {
                                builder.suggest(pool);
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> BRRoundConfigManager.setPool(ctx.getSource(), StringArgumentType.getString(ctx, "id")))));
        brGroup.then(brGroupConfig);
        admin.then(brGroup);

        // dm config below repeats the dmconfig tree node for node, including the inverted
        // blockdamage words.
        LiteralArgumentBuilder<CommandSourceStack> dmGroup = Commands.m_82127_("dm");
        LiteralArgumentBuilder<CommandSourceStack> dmGroupConfig = Commands.m_82127_("config");
        dmGroupConfig.then(Commands.m_82127_("show").executes(ctx -> {
            DMConfigManager.ensureLoaded();
            ctx.getSource().m_288197_(() -> Component.m_237113_(DMConfigManager.summary()), false);
            return 1;
        }));
        dmGroupConfig.then(Commands.m_82127_("reload").executes(ctx -> {
            DMConfigManager.reload();
            ctx.getSource().m_288197_(() -> Component.m_237113_("Deathmatch config reloaded."), false);
            return 1;
        }));
        dmGroupConfig.then(Commands.m_82127_("time")
                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(60, 7200))
                        .executes(ctx -> DMConfigManager.setTimeLimit(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds")))));
        dmGroupConfig.then(Commands.m_82127_("kills")
                .then(Commands.m_82129_("kills", IntegerArgumentType.integer(1, 10000))
                        .executes(ctx -> DMConfigManager.setKillLimit(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "kills")))));
        dmGroupConfig.then(Commands.m_82127_("celebration")
                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 120))
                        .executes(ctx -> DMConfigManager.setCelebration(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds")))));
        dmGroupConfig.then(Commands.m_82127_("vote")
                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(10, 600))
                        .executes(ctx -> DMConfigManager.setVoteDuration(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "seconds")))));
        dmGroupConfig.then(Commands.m_82127_("blockdamage")
                .then(Commands.m_82127_("off").executes(ctx -> DMConfigManager.setBlockDamage(ctx.getSource(), true)))
                .then(Commands.m_82127_("on").executes(ctx -> DMConfigManager.setBlockDamage(ctx.getSource(), false))));
        dmGroup.then(dmGroupConfig);

        LiteralArgumentBuilder<CommandSourceStack> dmGroupRuntime = Commands.m_82127_("runtime");
        dmGroupRuntime.then(Commands.m_82127_("status").executes(ctx -> {
            ctx.getSource().m_288197_(() -> Component.m_237113_(DMRuntimeManager.statusText()), false);
            return 1;
        }));
        // Calls DMRuntimeManager.start directly; null means no map was chosen, and the start
        // method decides what to do then.
        dmGroupRuntime.then(Commands.m_82127_("start").executes(ctx -> DMRuntimeManager.start(ctx.getSource().m_81377_(), null))
                .then(Commands.m_82129_("map", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (String id : DeathmatchMapManager.mapIds()) {
                                builder.suggest(id);
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> DMRuntimeManager.start(ctx.getSource().m_81377_(), StringArgumentType.getString(ctx, "map")))));
        // Stops without checking for a lobby warmup, unlike dmruntime end.
        dmGroupRuntime.then(Commands.m_82127_("end").executes(ctx -> DMRuntimeManager.stop(ctx.getSource().m_81377_(), true)));
        dmGroup.then(dmGroupRuntime);

        LiteralArgumentBuilder<CommandSourceStack> dmGroupVote = Commands.m_82127_("vote");
        dmGroupVote.then(Commands.m_82127_("start").executes(ctx -> DeathmatchVoteManager.startVoteSession(ctx.getSource())));
        dmGroupVote.then(Commands.m_82127_("show").executes(ctx -> DeathmatchVoteManager.showVotes(ctx.getSource())));
        dmGroupVote.then(Commands.m_82127_("endnow").executes(ctx -> DeathmatchVoteManager.endVoteNow(ctx.getSource())));
        dmGroup.then(dmGroupVote);
        admin.then(dmGroup);

        // Registered last so every subtree attached above is part of the built tree.
        dispatcher.register(admin);
    }

    /**
     * Overload for save and overwrite without a display name; the id doubles as the display name.
     */
    private static int saveKit(CommandSourceStack source, String id, boolean overwrite) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return saveKit(source, id, overwrite, id);
    }

    /**
     * Returns 0 with no output when the source has no server. Otherwise it collects every check
     * into a list first, because the header with the total warning count is sent before the lines.
     */
    private static int runDoctor(CommandSourceStack source) {
        if (source.m_81377_() == null) {
            return 0;
        }

        List<String> lines = new ArrayList<>();
        int warnings = 0;
        ArenaSavedData arena = ArenaSavedData.get(source.m_81377_().m_129783_());

        warnings += doctorLine(lines, arena.hasHub(), "Hub spawn configured.", "Hub spawn is not configured.");
        // The arena counts only when it exists and its radius is above zero; the BR zone bounds
        // check further down tests hasArena alone.
        warnings += doctorLine(lines, arena.hasArena() && arena.arenaRadius() > 0.0D, "Battle Royale arena configured.", "Battle Royale arena is not configured.");
        warnings += doctorLine(lines, arena.hasResetRegion(), "Reset region configured.", "Reset region is not configured; cleanup/reset may be incomplete.");

        BRRoundConfigManager.ensureLoaded();
        BRRoundConfigManager.Snapshot br = BRRoundConfigManager.snapshot();
        // The selected main pool must appear in availablePools; an id that is set but unlisted
        // still counts as a warning.
        boolean poolListed = br.availablePools().contains(br.mainPool());
        warnings += doctorLine(lines, poolListed,
                "BR loot pool selected: " + br.mainPool(),
                "BR loot pool is not in availablePools: " + br.mainPool());
        boolean zonePresetExists = BRRoundConfigManager.availableZonePresets().contains(br.zonePresetId());
        // When useZone is off, both zone checks pass, and the OK text is printed with the preset
        // id whether or not that preset exists.
        warnings += doctorLine(lines, !br.useZone() || zonePresetExists,
                "BR zone preset ready: " + br.zonePresetId(),
                "BR zone is enabled but the selected preset is missing: " + br.zonePresetId());
        warnings += doctorLine(lines, !br.useZone() || arena.hasArena(),
                "BR zone has arena bounds.",
                "BR zone is enabled but arena bounds are not configured.");

        // Both managers are loaded before their ids are read, so the counts reflect the files on
        // disk even if nothing has used them yet.
        DMLobbyManager.ensureLoaded();
        DeathmatchMapManager.ensureLoaded();
        List<String> lobbies = DMLobbyManager.ids();
        List<String> maps = DeathmatchMapManager.mapIds();
        // A map counts as usable only if hasUsableSpawns accepts it; the OK line shows usable over
        // total, for example 2/5.
        long usableMaps = maps.stream().filter(DeathmatchMapManager::hasUsableSpawns).count();
        warnings += doctorLine(lines, !lobbies.isEmpty(), "DM lobbies configured: " + lobbies.size(), "No DM lobbies are configured.");
        String generalLobbyId = DMQueueManager.getGeneralLobbyId();
        // The general lobby id set by setgeneral must name an existing lobby; the id is shown in
        // either outcome.
        warnings += doctorLine(lines, DMLobbyManager.exists(generalLobbyId),
                "General DM lobby ready: " + generalLobbyId,
                "General DM lobby is missing: " + generalLobbyId);
        warnings += doctorLine(lines, usableMaps > 0,
                "DM usable maps: " + usableMaps + "/" + maps.size(),
                "No DM maps have both team spawns configured.");

        // The path is fixed as world/datapacks under the game directory, so a server whose world
        // folder has another name reports both datapack checks against that path.
        Path datapacks = FMLPaths.GAMEDIR.get().resolve("world").resolve("datapacks");
        Path livePackMeta = datapacks.resolve("battle_royale").resolve("pack.mcmeta");
        Path staleZip = datapacks.resolve("battle_royale.zip");
        warnings += doctorLine(lines, Files.exists(livePackMeta),
                "Live battle_royale datapack has pack.mcmeta.",
                "Live battle_royale datapack is missing pack.mcmeta.");
        // Passes only when the zip is absent.
        warnings += doctorLine(lines, Files.notExists(staleZip),
                "No stale battle_royale.zip is being loaded.",
                "Stale battle_royale.zip is still present; disable or rebuild it.");
        // The pool check appends its own lines and returns how many of them were warnings.
        warnings += checkTaczPoolIntegrity(lines);
        // Discord sync status is informational and never adds to the warning total.
        lines.add("[INFO] " + DiscordSyncManager.status());

        // Copied into a final local for use in the lambda; for example 2 warnings gives "BRControl
        // doctor: 2 warning(s)", and 0 gives "all clear".
        int finalWarnings = warnings;
        source.m_288197_(() -> Component.m_237113_("BRControl doctor: " + (finalWarnings == 0 ? "all clear" : finalWarnings + " warning(s)")), false);
        for (String line : lines) {
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    /**
     * Adds one tagged line and returns 0 or 1, so callers can sum warnings with +=.
     */
    private static int doctorLine(List<String> lines, boolean ok, String okText, String warningText) {
        lines.add((ok ? "[OK] " : "[WARN] ") + (ok ? okText : warningText));
        return ok ? 0 : 1;
    }

    /**
     * Compares ids in two directions: index file names under the tacz default gun pack against ids
     * pulled by regex from loot-table JSON in the datapack pool folders. It is done once for guns
     * and once for attachments.
     */
    private static int checkTaczPoolIntegrity(List<String> lines) {
        Path gameDir = FMLPaths.GAMEDIR.get();
        Path taczIndex = gameDir.resolve("tacz").resolve("tacz_default_gun").resolve("data").resolve("tacz").resolve("index");
        Path poolRoot = gameDir.resolve("world").resolve("datapacks").resolve("battle_royale").resolve("data").resolve("battle_royale").resolve("loot_tables").resolve("pools");
        // Counted outside the try, so a failure keeps the warnings already shown.
        int warnings = 0;
        try {
            // Index ids come from file names, while pooled ids come from file contents, so a pool
            // file that uses a different key or escaping is invisible to this check.
            Set<String> taczGuns = idsFromIndexDir(taczIndex.resolve("guns"));
            Set<String> pooledGuns = idsFromPoolDirs(poolRoot, TACZ_GUN_POOL_DIRS, TACZ_GUN_ID_PATTERN);
            // missingGuns holds ids in the index but not in any pool, and staleGuns holds ids
            // pooled but absent from the index. With index {a,b,c} and pool {b,d}, missing is {a}
            // and stale is {d}.
            Set<String> missingGuns = difference(taczGuns, pooledGuns);
            Set<String> staleGuns = difference(pooledGuns, taczGuns);

            warnings += doctorLine(lines, !taczGuns.isEmpty(),
                    "TACZ gun index found: " + taczGuns.size() + " guns.",
                    "TACZ gun index was not found or is empty.");
            // With an empty index every pooled id would look stale, so the comparison is skipped
            // and only the index warning counts.
            if (!taczGuns.isEmpty()) {
                warnings += doctorLine(lines, missingGuns.isEmpty() && staleGuns.isEmpty(),
                        "TACZ guns in BR pool: " + pooledGuns.size() + "/" + taczGuns.size() + " and all still exist.",
                        "TACZ guns need pool attention: " + integrityDetails(missingGuns, staleGuns));
            }

            Set<String> taczAttachments = idsFromIndexDir(taczIndex.resolve("attachments"));
            Set<String> pooledAttachments = idsFromPoolDirs(poolRoot, TACZ_ATTACHMENT_POOL_DIRS, TACZ_ATTACHMENT_ID_PATTERN);
            Set<String> missingAttachments = difference(taczAttachments, pooledAttachments);
            Set<String> staleAttachments = difference(pooledAttachments, taczAttachments);
            warnings += doctorLine(lines, !taczAttachments.isEmpty(),
                    "TACZ attachment index found: " + taczAttachments.size() + " attachments.",
                    "TACZ attachment index was not found or is empty.");
            if (!taczAttachments.isEmpty()) {
                warnings += doctorLine(lines, missingAttachments.isEmpty() && staleAttachments.isEmpty(),
                        "TACZ attachments in BR pool: " + pooledAttachments.size() + "/" + taczAttachments.size() + " and all still exist.",
                        "TACZ attachments need pool attention: " + integrityDetails(missingAttachments, staleAttachments));
            }
            // At most four warnings come from this method when no exception occurs: index missing
            // and pool mismatch, each for guns and attachments.
            return warnings;
        } catch (IOException e) {
            // Any IOException from listing or reading adds one more warning, named only by its
            // exception class.
            lines.add("[WARN] TACZ pool integrity check failed: " + e.getClass().getSimpleName());
            return warnings + 1;
        }
    }

    /**
     * A missing path, or one that is not a directory, gives an empty set, which the caller reports
     * as an index not found. Only top-level regular .json files count. They are sorted by name and
     * stored without the suffix, so ak.json becomes ak.
     */
    private static Set<String> idsFromIndexDir(Path dir) throws IOException {
        if (Files.notExists(dir) || !Files.isDirectory(dir)) {
            return Set.of();
        }
        try (java.util.stream.Stream<Path> stream = Files.list(dir)) {
            return stream
                    .filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .map(path -> stripJsonSuffix(path.getFileName().toString()))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }

    /**
     * Reads each pool file whole and adds every match. The LinkedHashSet drops duplicate ids and
     * keeps first-seen order: folder list order, then file name order. Files.readString decodes as
     * UTF-8 and throws an IOException on bytes that are not valid UTF-8, which ends the whole
     * check through the caller's catch.
     */
    private static Set<String> idsFromPoolDirs(Path poolRoot, List<String> dirs, Pattern pattern) throws IOException {
        Set<String> ids = new LinkedHashSet<>();
        for (String dirName : dirs) {
            Path dir = poolRoot.resolve(dirName);
            if (Files.notExists(dir) || !Files.isDirectory(dir)) {
                continue;
            }
            try (java.util.stream.Stream<Path> stream = Files.list(dir)) {
                List<Path> files = stream
                        .filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json"))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                        .toList();
                for (Path file : files) {
                    Matcher matcher = pattern.matcher(Files.readString(file));
                    while (matcher.find()) {
                        ids.add(matcher.group(1));
                    }
                }
            }
        }
        return ids;
    }

    private static String stripJsonSuffix(String fileName) {
        // 5 is the length of ".json"; for example m4.json gives m4, and a name without the suffix
        // is returned unchanged.
        return fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - 5) : fileName;
    }

    /**
     * Returns the members of expected that are not in actual, keeping the order of expected so the
     * warning lists follow file order.
     */
    private static Set<String> difference(Set<String> expected, Set<String> actual) {
        Set<String> out = new LinkedHashSet<>();
        for (String value : expected) {
            if (!actual.contains(value)) {
                out.add(value);
            }
        }
        return out;
    }

    /**
     * Only called when at least one set is non-empty, so the joined text always has one or both
     * parts separated by "; ".
     */
    private static String integrityDetails(Set<String> missingFromPool, Set<String> missingFromTacz) {
        List<String> parts = new ArrayList<>();
        if (!missingFromPool.isEmpty()) {
            parts.add("missing from pool: " + shortList(missingFromPool));
        }
        if (!missingFromTacz.isEmpty()) {
            parts.add("pooled but missing from TACZ: " + shortList(missingFromTacz));
        }
        return String.join("; ", parts);
    }

    /**
     * Shows at most 8 ids; with 11 values the text is the first 8 followed by " +3 more", and with
     * 8 or fewer there is no suffix.
     */
    private static String shortList(Set<String> values) {
        int limit = 8;
        List<String> list = values.stream().limit(limit).toList();
        String suffix = values.size() > limit ? " +" + (values.size() - limit) + " more" : "";
        return String.join(", ", list) + suffix;
    }

    /**
     * Sends each line as its own message. The title line, the only one starting with the title
     * prefix, is gold and the rest are gray; the admin hint is appended only for level 2 sources.
     */
    private static int sendBRHelp(CommandSourceStack source) {
        List<String> lines = new ArrayList<>();
        lines.add("Call of Block help");
        lines.add("Website help: open the stats site and go to #help.");
        lines.add("Controls: bind 'Open Call of Block Menu' in Minecraft Controls, or use /brmenu.");
        lines.add("Core: /brmenu opens queues, BR teams, DM voting, kits, and mode panels.");
        lines.add("Hub: /hub returns to hub; if you are BR spectating it leaves spectator first.");
        lines.add("Battle Royale: use /brmenu to join/leave queue, pick solo/team, or create a team.");
        lines.add("Battle Royale spectator: /brspectate joins a running BR match; /brspectate leave exits.");
        lines.add("Deathmatch queue: /joindm, /leavedm, /dmteam 1|2|random.");
        lines.add("Deathmatch vote: /vote map <id>, /vote random, /vote show while queued.");
        lines.add("Kits: /kit opens the kit picker in an active DM; /kit list lists IDs; /kit <id> selects one.");
        lines.add("Discord: run /linkminecraft in Discord, then /discordlink <code> here to link your account.");
        if (source.m_6761_(2)) {
            lines.add("Admin: /kit give <id> applies a kit immediately for debugging; /brhelp admin lists setup and doctor commands.");
        }
        for (String line : lines) {
            source.m_288197_(() -> Component.m_237113_(line).m_130940_(line.startsWith("Call of Block") ? net.minecraft.ChatFormatting.GOLD : net.minecraft.ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Reached only through brhelp admin, which already requires level 2, so no permission check is
     * repeated here.
     */
    private static int sendBRAdminHelp(CommandSourceStack source) {
        List<String> lines = List.of(
                "Call of Block admin help",
                "Doctor: /bradmin doctor checks hub, arena, DM maps, datapack, TACZ pool integrity, and Discord sync.",
                "BR runtime: /bradmin br start, /bradmin br end, /bradmin br cleanupoffline.",
                "BR config: /bradmin br config show|reload|pool|preset|zonepreset|usezone|respawn|bus.",
                "DM runtime: /bradmin dm runtime status|start|end.",
                "DM config: /bradmin dm config show|reload|time|kills|celebration|vote|blockdamage.",
                "DM maps/lobbies: /bradmin dmmap, /bradmin dmlobby, /bradmin dm vote start|show|endnow.",
                "Kits: /kit save|overwrite|delete manage kits; /kit give <id> applies one immediately for admin debugging.",
                "World setup: /bradmin sethub, /bradmin zone, /bradmin resetregion, /bradmin vehicles.",
                "Stats/Discord: /matchleaderboard and /discordsync manage boards, web export, and Discord sync."
        );
        for (String line : lines) {
            source.m_288197_(() -> Component.m_237113_(line).m_130940_(line.startsWith("Call of Block") ? net.minecraft.ChatFormatting.GOLD : net.minecraft.ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Applies the kit to the executing player; a false result from applyKit is reported as an
     * unknown kit, and success is announced with the true flag like other changes.
     */
    private static int giveKit(CommandSourceStack source, String id) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!KitConfigManager.applyKit(player, id)) {
            source.m_81352_(Component.m_237113_("Unknown kit: " + id));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Gave kit: " + id), true);
        return 1;
    }

    /**
     * Permission is checked here rather than in requires, so save and overwrite still appear to
     * non-ops. A false result means an existing id when saving, or a failed overwrite, and the
     * message follows the overwrite flag.
     */
    private static int saveKit(CommandSourceStack source, String id, boolean overwrite, String displayName) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (!source.m_6761_(2)) {
            source.m_81352_(Component.m_237113_("You need permission level 2 to save kits."));
            return 0;
        }

        ServerPlayer player = source.m_81375_();
        boolean ok = KitConfigManager.saveCurrentKit(player, id, displayName, overwrite);
        if (ok) {
            source.m_288197_(() -> Component.m_237113_((overwrite ? "Saved over kit: " : "Saved kit: ") + id), true);
            return 1;
        }

        source.m_81352_(Component.m_237113_(overwrite ? "Failed to overwrite kit: " + id : "Kit already exists: " + id));
        return 0;
    }

    /**
     * BR start needs a player source for the orchestrator; from the console it sends an error and
     * returns 0.
     */
    private static int runBattleRoyaleStart(CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            return BRStartOrchestrator.start(player);
        }
        source.m_81352_(Component.m_237113_("Run BR start as a player or use the in-game menu."));
        return 0;
    }

    /**
     * Shared by br end and bridge br_end; the runtime manager's own count is returned.
     */
    private static int runBattleRoyaleEnd(CommandSourceStack source) {
        return BRRuntimeManager.forceEndNow(source);
    }

    /**
     * Starts with a null map and no vote or warmup, the same as dm runtime start without a map.
     */
    private static int runDeathmatchStart(CommandSourceStack source) {
        return DMRuntimeManager.start(source.m_81377_(), null);
    }

    private static int runDeathmatchEnd(CommandSourceStack source) {
        // Votes are cleared first, through the same handler as dmvote clear, so it also reports to
        // the source before the round is stopped.
        DeathmatchVoteManager.clearVotes(source);
        return DMRuntimeManager.stop(source.m_81377_(), true);
    }

    /**
     * Sets the mode value and announces it with the enum's name, for example "Mode set to
     * DEATHMATCH".
     */
    private static int setMode(CommandSourceStack source, MatchMode mode) {
        ServerRuntime.setCurrentMode(mode);
        source.m_288197_(() -> Component.m_237113_("Mode set to " + mode.name()), true);
        return 1;
    }


    /**
     * Built on each call so brconfig and br config each get an independent bus subtree. Both
     * setters accept 0 to 100000, and the get branches load the config before reading.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildBusConfigNode() {
        LiteralArgumentBuilder<CommandSourceStack> bus = Commands.m_82127_("bus");
        bus.then(Commands.m_82127_("dropallowed")
                .then(Commands.m_82127_("get").executes(ctx -> {
                    BRRoundConfigManager.ensureLoaded();
                    ctx.getSource().m_288197_(() -> Component.m_237113_("BR bus drop-allowed distance: " + formatBusValue(BRRoundConfigManager.busDropAllowedDistance()) + " blocks"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0D, 100000.0D))
                                .executes(ctx -> BRRoundConfigManager.setBusDropAllowed(ctx.getSource(), DoubleArgumentType.getDouble(ctx, "value")))))
        );
        bus.then(Commands.m_82127_("centeralign")
                .then(Commands.m_82127_("get").executes(ctx -> {
                    BRRoundConfigManager.ensureLoaded();
                    ctx.getSource().m_288197_(() -> Component.m_237113_("BR bus max center alignment: " + formatBusValue(BRRoundConfigManager.busMaxCenterAlignment()) + " blocks"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0D, 100000.0D))
                                .executes(ctx -> BRRoundConfigManager.setBusMaxCenterAlignment(ctx.getSource(), DoubleArgumentType.getDouble(ctx, "value")))))
        );
        return bus;
    }

    /**
     * Whole values print without decimals and others with one decimal in Locale.ROOT, so the
     * separator is always '.'; 250.0 gives "250" and 12.34 gives "12.3".
     */
    private static String formatBusValue(double value) {
        return value == Math.rint(value)
                ? Integer.toString((int) Math.rint(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * With a player source the function runs through DatapackBridge; otherwise the text "function
     * <id>" is dispatched through the server's command system from a source derived from this one
     * with argument 4. The mode is set afterwards in both cases, and the result is always 1.
     */
    private static int runFunction(CommandSourceStack source, String functionId, MatchMode mode) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            DatapackBridge.runFunction(player, functionId);
        } else {
            source.m_81377_().m_129892_().m_230957_(source.m_81325_(4).m_81324_(), "function " + functionId);
        }

        ServerRuntime.setCurrentMode(mode);
        return 1;
    }
}
