/*
 * Resets players to a neutral hub state and moves them to the hub saved in ArenaSavedData.
 * sendPlayerToHub normalizes the player, teleports them when a hub is set, and forces adventure
 * mode both at once and again a few ticks later. Delayed mode changes wait in a static map keyed
 * by player UUID, and are applied only when onServerTick is called on each server tick.
 * forceGameMode sets the mode directly and also issues a gamemode command.
 */
package com.mivedex.brcontrol.util;

import com.mivedex.brcontrol.brconfig.BRLoadoutManager;
import com.mivedex.brcontrol.data.ArenaSavedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;

public final class PlayerStateUtil {
    /**
     * Tags removed from the player on every normalizeHubState call.
     */
    public static final String[] RESET_TAGS = {
            "teamred",
            "teamblue",
            "teamgreen",
            "teamyellow",
            "teampink",
            "deathmatch",
            "parkour",
            "completed"
    };

    /**
     * Filled by queueGameModeResync and drained by onServerTick. Entries for players who are no
     * longer online are dropped unapplied.
     */
    private static final Map<UUID, List<PendingGameModeSync>> PENDING_GAME_MODE_SYNCS = new HashMap<>();

    private PlayerStateUtil() {
    }

    public static void sendPlayerToHub(ServerPlayer player) {
        // Defaults to also resetting the SuperbWarfare destruction settings server-wide.
        sendPlayerToHub(player, true);
    }

    public static void sendPlayerToHub(ServerPlayer player, boolean forceSafeDefaults) {
        if (player == null || player.m_20194_() == null) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        ArenaSavedData data = ArenaSavedData.get(server.m_129783_());

        // Normalizing always clears the inventory and closes any open container before the move.
        normalizeHubState(player, true, true);

        ServerLevel target = server.m_129783_();

        if (data.hasHub()) {
            // A stored dimension string that does not parse gives null, which falls back to the
            // location of Level.f_46428_.
            ResourceLocation rl = ResourceLocation.m_135820_(data.hubDimension());
            ResourceKey<Level> key = ResourceKey.m_135785_(
                    Registries.f_256858_,
                    rl == null ? Level.f_46428_.m_135782_() : rl
            );

            // If the configured level is not loaded, the player still goes to the hub coordinates,
            // but in the fallback level.
            ServerLevel configured = server.m_129880_(key);
            if (configured != null) {
                target = configured;
            }

            BlockPos pos = data.hubPos();
            // Adds 0.5 on x and z to centre the player on the block. A hub at (10, 64, -3) lands
            // at 10.5, 64, -2.5.
            player.m_8999_(
                    target,
                    pos.m_123341_() + 0.5D,
                    pos.m_123342_(),
                    pos.m_123343_() + 0.5D,
                    data.hubYaw(),
                    data.hubPitch()
            );
            player.m_9158_(target.m_46472_(), pos, data.hubYaw(), true, false);
        }

        ensureAdventure(player);
        // Adventure is applied now and reapplied 2 and 10 ticks later, which only happens if
        // onServerTick keeps running.
        queueGameModeResync(player, GameType.ADVENTURE, 2);
        queueGameModeResync(player, GameType.ADVENTURE, 10);
        BRLoadoutManager.clearTemporaryEquipment(player);
        player.f_36095_.m_38946_();
        player.m_5661_(Component.m_237113_("Sent to hub.").m_130940_(ChatFormatting.AQUA), false);

        // Passing false skips resetting the server-wide destruction settings, for callers that
        // manage them themselves.
        if (forceSafeDefaults) {
            SuperbWarfareBridge.forceSafeDefaults(server);
        }
    }

    /**
     * This overload always closes any open container.
     */
    public static void normalizeHubState(ServerPlayer player, boolean clearInventory) {
        normalizeHubState(player, clearInventory, true);
    }

    public static void normalizeHubState(ServerPlayer player, boolean clearInventory, boolean closeContainer) {
        if (player == null || player.m_20194_() == null) {
            return;
        }

        MinecraftServer server = player.m_20194_();

        // Order matters here: mode, health, effects and equipment are reset first, the inventory
        // is cleared only when asked, then tags and team are reset last.
        player.m_8127_();
        player.m_20153_();

        if (closeContainer) {
            player.m_6915_();
        }

        ensureAdventure(player);

        player.m_21219_();
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38707_(20, 20.0F);
        player.f_19789_ = 0.0F;

        BRLoadoutManager.clearTemporaryEquipment(player);

        if (clearInventory) {
            player.m_150109_().m_6211_();
        }

        for (String tag : RESET_TAGS) {
            player.m_20137_(tag);
        }

        // The player leaves any current team and joins "Member", which is created on first use.
        ServerScoreboard scoreboard = server.m_129896_();
        PlayerTeam current = scoreboard.m_83500_(player.m_6302_());
        if (current != null) {
            scoreboard.m_6519_(player.m_6302_(), current);
        }

        PlayerTeam memberTeam = scoreboard.m_83489_("Member");
        if (memberTeam == null) {
            memberTeam = scoreboard.m_83492_("Member");
        }
        scoreboard.m_6546_(player.m_6302_(), memberTeam);

        player.f_36095_.m_38946_();
    }

    public static void ensureAdventure(ServerPlayer player) {
        forceGameMode(player, GameType.ADVENTURE);
    }

    public static void ensureSurvival(ServerPlayer player) {
        forceGameMode(player, GameType.SURVIVAL);
    }

    public static void queueGameModeResync(ServerPlayer player, GameType gameType, int delayTicks) {
        if (player == null || player.m_20194_() == null) {
            return;
        }

        // Due time is the level's game time plus at least one tick. At time 1000, a delay of 0
        // becomes 1001 and a delay of 10 becomes 1010.
        long dueTick = player.m_20194_().m_129783_().m_46467_() + Math.max(1, delayTicks);
        PENDING_GAME_MODE_SYNCS
                .computeIfAbsent(player.m_20148_(), ignored -> new ArrayList<>())
                .add(new PendingGameModeSync(gameType, dueTick));
    }

    /**
     * A player's entry is dropped when they are not online, so resyncs queued for a player who
     * leaves are lost.
     */
    public static void onServerTick(MinecraftServer server) {
        if (server == null || PENDING_GAME_MODE_SYNCS.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        var iterator = PENDING_GAME_MODE_SYNCS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                iterator.remove();
                continue;
            }

            // Every due entry is applied in queue order, so with several due at once the last one
            // wins. Later ones are kept for future ticks.
            List<PendingGameModeSync> remaining = new ArrayList<>();
            boolean applied = false;
            for (PendingGameModeSync sync : entry.getValue()) {
                if (sync.dueTick <= now) {
                    forceGameMode(player, sync.gameType);
                    applied = true;
                } else {
                    remaining.add(sync);
                }
            }

            if (applied) {
                // Runs once per player per tick, however many syncs were applied.
                player.f_36095_.m_38946_();
            }

            if (remaining.isEmpty()) {
                iterator.remove();
            } else {
                entry.setValue(remaining);
            }
        }
    }

    /**
     * Sets the mode directly, adjusts the ability flags (f_35936_ only for creative or spectator,
     * f_35937_ only for creative), and then also runs "gamemode <mode> <name>" at permission level
     * 4.
     */
    private static void forceGameMode(ServerPlayer player, GameType gameType) {
        if (player == null || player.m_20194_() == null || gameType == null) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        player.f_8941_.m_143473_(gameType);
        player.m_9213_(player);
        player.m_150110_().f_35935_ = false;
        player.m_150110_().f_35936_ = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        player.m_150110_().f_35937_ = gameType == GameType.CREATIVE;
        player.m_6885_();
        server.m_129892_().m_230957_(
                server.m_129893_().m_81325_(4).m_81324_(),
                "gamemode " + gameModeName(gameType) + " " + player.m_6302_()
        );
    }

    /**
     * ADVENTURE and any other value not listed map to "adventure".
     */
    private static String gameModeName(GameType gameType) {
        return switch (gameType) {
            case SURVIVAL -> "survival";
            case CREATIVE -> "creative";
            case SPECTATOR -> "spectator";
            default -> "adventure";
        };
    }

    /**
     * One queued mode change, applied on the first tick whose game time reaches dueTick.
     */
    private record PendingGameModeSync(GameType gameType, long dueTick) {
    }
}
