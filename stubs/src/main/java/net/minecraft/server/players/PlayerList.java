// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

// Online players in join order. Every player has permission level 4 (like the host of a world with
// cheats on) unless given another level by name.
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<String, Integer> permissionLevels = new HashMap<>();
    // Plain: the tags each player had when it went offline, as its saved player data keeps them.
    private final Map<UUID, List<String>> savedTags = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    // Plain: a player comes online, into its level (no events; the start posts them).
    public void addPlayer(ServerPlayer player) {
        player.m_19880_().addAll(savedTags.getOrDefault(player.m_20148_(), List.of()));
        players.add(player);
        player.m_284548_().m_7967_(player);
    }

    // Plain: a player goes offline and leaves its level (no events).
    public void removePlayer(ServerPlayer player) {
        savedTags.put(player.m_20148_(), new ArrayList<>(player.m_19880_()));
        players.remove(player);
        player.m_146870_();
    }

    // getPlayers
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    // getPlayerCount
    public int m_11309_() {
        return players.size();
    }

    // getPlayer by UUID
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    // getPlayerByName (case-insensitive)
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    // Plain: a player's permission level by name (0 = not an op, 4 = full op).
    public void setPermissionLevel(String name, int level) {
        permissionLevels.put(name.toLowerCase(Locale.ROOT), level);
    }

    public int getPermissionLevel(String name) {
        return permissionLevels.getOrDefault(name.toLowerCase(Locale.ROOT), 4);
    }

    // respawn: a new player object (same profile) replaces the old one, with Clone and PlayerRespawnEvent.
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        BlockPos pos = old.getRespawnPosition();
        ServerLevel level = pos == null ? null : server.m_129880_(old.getRespawnDimension());
        if (level == null) {
            level = server.m_129783_();
            pos = null;
        }
        old.m_146870_();
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        fresh.f_8941_.m_143473_(old.f_8941_.getGameModeForPlayer());
        fresh.m_9158_(old.getRespawnDimension(), old.getRespawnPosition(), old.getRespawnAngle(), false, false);
        fresh.m_19880_().addAll(old.m_19880_());
        if (keepEverything || server.m_129900_().m_46207_(GameRules.f_46133_)) {
            Inventory from = old.m_150109_();
            Inventory to = fresh.m_150109_();
            for (int i = 0; i < from.m_6643_(); i++) {
                to.m_6836_(i, from.getItem(i));
            }
            to.f_35977_ = from.f_35977_;
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepEverything));
        int index = players.indexOf(old);
        if (index >= 0) {
            players.set(index, fresh);
        } else {
            players.add(fresh);
        }
        level.m_7967_(fresh);
        if (pos != null) {
            fresh.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, old.getRespawnAngle(), 0.0F);
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
    }
}
