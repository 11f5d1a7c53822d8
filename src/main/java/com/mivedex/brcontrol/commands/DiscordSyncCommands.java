/*
 * Registers the commands that configure and drive the Discord role sync kept in
 * DiscordSyncManager. discordlink lets a player claim a link code. Everything else hangs under
 * discordsync, which is gated by m_6761_(2) and covers status, the enable switch, credentials and
 * ids, role ids for places 1 to 3, which leaderboard mode feeds the roles, and binding Minecraft
 * UUIDs to Discord user ids or removing those bindings. Handlers pass their arguments through and
 * return the manager's int, with parseUuid turning raw text into UUIDs for the UUID-based
 * branches.
 */
package com.mivedex.brcontrol.commands;

import com.mivedex.brcontrol.stats.DiscordSyncManager;
import com.mivedex.brcontrol.stats.MatchLeaderboardManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DiscordSyncCommands {
    private DiscordSyncCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the player-source check applies here, not m_6761_(2), so any player can submit a
        // code; the code is a single word token.
        dispatcher.register(Commands.m_82127_("discordlink")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .then(Commands.m_82129_("code", StringArgumentType.word())
                        .executes(ctx -> DiscordSyncManager.claimDiscordLink(
                                ctx.getSource(),
                                ctx.getSource().m_81375_(),
                                StringArgumentType.getString(ctx, "code")
                        ))));

        // The root is held in a variable and children are attached one at a time. It must be
        // registered only after the last then, because register builds the node tree from the
        // builder at that moment.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("discordsync")
                .requires(source -> source.m_6761_(2));
        // Running the bare root prints the same status text as the status subcommand and always
        // returns 1.
        root.executes(ctx -> {
            ctx.getSource().m_288197_(() -> Component.m_237113_(DiscordSyncManager.status()), false);
            return 1;
        });

        root.then(Commands.m_82127_("status")
                .executes(ctx -> {
                    ctx.getSource().m_288197_(() -> Component.m_237113_(DiscordSyncManager.status()), false);
                    return 1;
                }));
        root.then(Commands.m_82127_("enable").executes(ctx -> DiscordSyncManager.setEnabled(ctx.getSource(), true)));
        root.then(Commands.m_82127_("disable").executes(ctx -> DiscordSyncManager.setEnabled(ctx.getSource(), false)));
        root.then(Commands.m_82127_("refresh").executes(ctx -> DiscordSyncManager.refreshAll(ctx.getSource())));

        // Brigadier prefers a matching literal over an argument, so webhook clear takes the clear
        // branch and passes an empty string. Any other text, spaces included through greedyString,
        // becomes the url.
        root.then(Commands.m_82127_("webhook")
                .then(Commands.m_82127_("clear")
                        .executes(ctx -> DiscordSyncManager.setWebhook(ctx.getSource(), "")))
                .then(Commands.m_82129_("url", StringArgumentType.greedyString())
                        .executes(ctx -> DiscordSyncManager.setWebhook(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "url")
                        ))));

        // Same clear-or-value shape as webhook; greedyString takes the rest of the input, so a
        // value containing spaces stays whole.
        root.then(Commands.m_82127_("token")
                .then(Commands.m_82127_("clear")
                        .executes(ctx -> DiscordSyncManager.setBotToken(ctx.getSource(), "")))
                .then(Commands.m_82129_("value", StringArgumentType.greedyString())
                        .executes(ctx -> DiscordSyncManager.setBotToken(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "value")
                        ))));

        // The guild id is a single word, and clear again maps to an empty string.
        root.then(Commands.m_82127_("guild")
                .then(Commands.m_82127_("clear")
                        .executes(ctx -> DiscordSyncManager.setGuildId(ctx.getSource(), "")))
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> DiscordSyncManager.setGuildId(
                                ctx.getSource(),
                                StringArgumentType.getString(ctx, "id")
                        ))));

        // integer(1, 3) is checked at parse time, so role 4 clear is rejected before setRoleId
        // runs; place picks which slot is set or emptied.
        root.then(Commands.m_82127_("role")
                .then(Commands.m_82129_("place", IntegerArgumentType.integer(1, 3))
                        .then(Commands.m_82127_("clear")
                                .executes(ctx -> DiscordSyncManager.setRoleId(
                                        ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "place"),
                                        ""
                                )))
                        .then(Commands.m_82129_("roleId", StringArgumentType.word())
                                .executes(ctx -> DiscordSyncManager.setRoleId(
                                        ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "place"),
                                        StringArgumentType.getString(ctx, "roleId")
                                )))));

        // br and dm each pass a fixed Mode constant, so the mode is never parsed from free text.
        root.then(Commands.m_82127_("source")
                .then(Commands.m_82127_("br")
                        .executes(ctx -> DiscordSyncManager.setRoleSource(
                                ctx.getSource(),
                                MatchLeaderboardManager.Mode.BATTLE_ROYALE
                        )))
                .then(Commands.m_82127_("dm")
                        .executes(ctx -> DiscordSyncManager.setRoleSource(
                                ctx.getSource(),
                                MatchLeaderboardManager.Mode.DEATHMATCH
                        ))));

        // bind resolves its target through the player argument at run time, unlike binduuid, which
        // takes a raw UUID string.
        root.then(Commands.m_82127_("bind")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("discordUserId", StringArgumentType.word())
                                .executes(ctx -> DiscordSyncManager.bindPlayer(
                                        ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player"),
                                        StringArgumentType.getString(ctx, "discordUserId")
                                )))));

        // bindme needs both the root's m_6761_(2) check and its own player-source check to pass,
        // and it binds the caller.
        root.then(Commands.m_82127_("bindme")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .then(Commands.m_82129_("discordUserId", StringArgumentType.word())
                        .executes(ctx -> DiscordSyncManager.bindPlayer(
                                ctx.getSource(),
                                ctx.getSource().m_81375_(),
                                StringArgumentType.getString(ctx, "discordUserId")
                        ))));

        // If the uuid text is malformed, parseUuid has already reported it and bindUuid receives
        // null.
        root.then(Commands.m_82127_("binduuid")
                .then(Commands.m_82129_("uuid", StringArgumentType.word())
                        .then(Commands.m_82129_("discordUserId", StringArgumentType.word())
                                .executes(ctx -> DiscordSyncManager.bindUuid(
                                        ctx.getSource(),
                                        parseUuid(ctx.getSource(), StringArgumentType.getString(ctx, "uuid")),
                                        StringArgumentType.getString(ctx, "discordUserId")
                                )))));

        // Both unbind forms end in unbindUuid. The player form passes the resolved player's
        // m_20148_ value, and the uuid form goes through parseUuid.
        root.then(Commands.m_82127_("unbind")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> DiscordSyncManager.unbindUuid(
                                ctx.getSource(),
                                EntityArgument.m_91474_(ctx, "player").m_20148_()
                        )))
                .then(Commands.m_82129_("uuid", StringArgumentType.word())
                        .executes(ctx -> DiscordSyncManager.unbindUuid(
                                ctx.getSource(),
                                parseUuid(ctx.getSource(), StringArgumentType.getString(ctx, "uuid"))
                        ))));

        // Removes the caller's own binding and, like bindme, also needs the player-source check.
        root.then(Commands.m_82127_("unbindme")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> DiscordSyncManager.unbindUuid(
                        ctx.getSource(),
                        ctx.getSource().m_81375_().m_20148_()
                )));

        dispatcher.register(root);
    }

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text, which is turned into an
     * error message through m_81352_ and a null return. For example, abc yields the message
     * Invalid UUID: abc and null, while a hex string in the 8-4-4-4-12 form returns its UUID.
     */
    private static UUID parseUuid(CommandSourceStack source, String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            // With a null source the bad input still becomes null, just without a message.
            if (source != null) {
                source.m_81352_(Component.m_237113_("Invalid UUID: " + raw));
            }
            return null;
        }
    }
}
