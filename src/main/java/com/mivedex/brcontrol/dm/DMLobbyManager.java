/*
 * Keeps named deathmatch lobby spawn points in deathmatch_lobbies.json and runs a single pre-match
 * warmup in static fields. Command methods create, delete, position, list and teleport to lobbies;
 * each one calls ensureLoaded and saves after any change. beginWarmupOrStart looks up the map's
 * lobby through DeathmatchMapManager. When no usable lobby exists it starts the match at once
 * through DMRuntimeManager; otherwise it moves the queued players to the lobby and arms a 200-tick
 * warmup. onServerTick then counts that warmup down, cancels it if fewer than two players remain
 * queued, and starts the match when the end tick is reached.
 */
package com.mivedex.brcontrol.dm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mivedex.brcontrol.net.ModNetwork;
import com.mivedex.brcontrol.util.SuperbWarfareBridge;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLPaths;

public final class DMLobbyManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("brcontrol");
    private static final Path FILE = ROOT.resolve("deathmatch_lobbies.json");
    private static LobbiesRoot root;
    // Set when an existing file could not be read or parsed: the defaults then stay in memory and the file is left alone.
    private static boolean loadFailed;

    /**
     * The warmup fields together describe at most one warmup at a time; endWarmupSilently resets
     * all of them at once.
     */
    private static boolean warmupActive;
    private static String warmupMapId;
    private static String warmupLobbyId;
    private static long warmupEndTick;
    /**
     * Starting at -1 guarantees the first tick's whole-second count differs from it, so an
     * announcement goes out right away.
     */
    private static int lastWarmupAnnounced = -1;

    private DMLobbyManager() {
    }

    public static void ensureLoaded() {
        if (root != null) return;
        loadFailed = false;

        try {
            Files.createDirectories(ROOT);
            if (Files.notExists(FILE)) {
                root = new LobbiesRoot();
                save();
            } else {
                try (Reader reader = Files.newBufferedReader(FILE)) {
                    root = GSON.fromJson(reader, LobbiesRoot.class);
                }
            }
        } catch (IOException | JsonParseException e) {
            root = new LobbiesRoot();
            loadFailed = true;
        }

        // Replaces a null result from an empty file, or JSON with no lobbies array, with an empty
        // list so later calls can use root.lobbies.
        if (root == null || root.lobbies == null) {
            root = new LobbiesRoot();
        }

        // The list is kept sorted by id at load time and after each create, so list shows lobbies
        // in id order.
        root.lobbies.sort(Comparator.comparing(l -> l.id));
    }

    public static void reload() {
        root = null;
        ensureLoaded();
    }

    public static boolean exists(String id) {
        ensureLoaded();
        return root.lobbies.stream().anyMatch(l -> Objects.equals(l.id, id));
    }

    public static List<String> ids() {
        ensureLoaded();
        return root.lobbies.stream().map(l -> l.id).toList();
    }

    public static int create(CommandSourceStack source, String id, String displayName) {
        ensureLoaded();
        // A duplicate id is rejected and returns 0, leaving the file unchanged.
        if (exists(id)) {
            source.m_81352_(Component.m_237113_("DM lobby already exists: " + id));
            return 0;
        }

        LobbyData data = new LobbyData();
        data.id = id;
        // A null or blank display name falls back to the id.
        data.displayName = displayName == null || displayName.isBlank() ? id : displayName;
        root.lobbies.add(data);
        root.lobbies.sort(Comparator.comparing(l -> l.id));
        save();

        source.m_288197_(() -> Component.m_237113_("Created DM lobby: " + id), true);
        return 1;
    }

    public static int delete(CommandSourceStack source, String id) {
        ensureLoaded();
        // removeIf deletes every lobby with this id, and its return value alone decides between
        // the error and the save.
        boolean removed = root.lobbies.removeIf(l -> Objects.equals(l.id, id));
        if (!removed) {
            source.m_81352_(Component.m_237113_("Unknown DM lobby: " + id));
            return 0;
        }

        save();
        source.m_288197_(() -> Component.m_237113_("Deleted DM lobby: " + id), true);
        return 1;
    }

    public static int setSpawn(ServerPlayer player, String id) {
        ensureLoaded();
        LobbyData lobby = get(id);
        if (lobby == null) {
            player.m_5661_(Component.m_237113_("Unknown DM lobby: " + id), false);
            return 0;
        }

        // Saves the player's exact position and facing, plus the resource location of their
        // current level as the dimension.
        lobby.x = player.m_20185_();
        lobby.y = player.m_20186_();
        lobby.z = player.m_20189_();
        lobby.yaw = player.m_146908_();
        lobby.pitch = player.m_146909_();
        lobby.dimension = player.m_9236_().m_46472_().m_135782_().toString();
        save();

        player.m_5661_(Component.m_237113_("Saved DM lobby spawn: " + id), false);
        return 1;
    }

    public static int teleport(ServerPlayer player, String id) {
        ensureLoaded();
        LobbyData lobby = get(id);
        // create never sets a dimension, so a blank one means setSpawn has not yet been run for
        // this lobby.
        if (lobby == null || lobby.dimension == null || lobby.dimension.isBlank()) {
            player.m_5661_(Component.m_237113_("DM lobby has no spawn: " + id), false);
            return 0;
        }

        ServerLevel level = player.m_20194_().m_129880_(parseDimension(lobby.dimension));
        // A dimension string that names no loaded level makes this return 0 without telling the
        // player.
        if (level == null) {
            return 0;
        }

        // The game mode is switched to adventure before the teleport itself.
        player.f_8941_.m_143473_(GameType.ADVENTURE);
        player.m_8999_(level, lobby.x, lobby.y, lobby.z, lobby.yaw, lobby.pitch);
        return 1;
    }

    public static int list(CommandSourceStack source) {
        ensureLoaded();
        String text = root.lobbies.isEmpty()
                ? "DM lobbies: none"
                : "DM lobbies: " + root.lobbies.stream().map(LobbyData::summary).collect(Collectors.joining(", "));
        source.m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }

    public static int show(CommandSourceStack source, String id) {
        ensureLoaded();
        LobbyData lobby = get(id);
        if (lobby == null) {
            source.m_81352_(Component.m_237113_("Unknown DM lobby: " + id));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_(lobby.detail()), false);
        return 1;
    }

    public static boolean beginWarmupOrStart(MinecraftServer server, String mapId, String reason) {
        if (server == null || mapId == null || mapId.isBlank()) {
            return false;
        }

        // With no lobby linked to the map, or a linked id that no longer exists, the match starts
        // at once with no warmup.
        String lobbyId = DeathmatchMapManager.getLobbyId(mapId);
        if (lobbyId == null || lobbyId.isBlank() || !exists(lobbyId)) {
            return DMRuntimeManager.start(server, mapId) > 0;
        }

        ensureLoaded();
        LobbyData lobby = get(lobbyId);
        if (lobby == null || lobby.dimension == null || lobby.dimension.isBlank()) {
            return DMRuntimeManager.start(server, mapId) > 0;
        }

        // This call happens before the player count check, so it runs even when the start is then
        // refused.
        SuperbWarfareBridge.forceSafeDefaults(server);

        List<ServerPlayer> players = resolveParticipants(server);
        if (players.size() < 2) {
            Component needPlayers = Component.m_237113_("Need at least 2 players to start deathmatch.")
                    .m_130940_(ChatFormatting.RED);
            // With nobody queued, every online player for whom m_5833_ is false is told; otherwise
            // only the queued players are.
            if (players.isEmpty()) {
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                    if (!player.m_5833_()) player.m_5661_(needPlayers, false);
                }
            } else {
                for (ServerPlayer player : players) player.m_5661_(needPlayers, false);
            }
            server.m_213846_(needPlayers);
            return false;
        }

        for (ServerPlayer player : players) {
            // teleport's result is ignored here, so a player whose lobby dimension fails to
            // resolve is still switched to adventure and counted in the warmup.
            teleport(player, lobbyId);
            player.f_8941_.m_143473_(GameType.ADVENTURE);
        }

        warmupActive = true;
        warmupMapId = mapId;
        warmupLobbyId = lobbyId;
        // 200 ticks at the 20 ticks per second assumed by the countdown maths matches the "10s" in
        // the intro message.
        warmupEndTick = server.m_129783_().m_46467_() + 200;
        lastWarmupAnnounced = -1;

        Component intro = Component.m_237113_(
                (reason == null || reason.isBlank() ? "DM map selected" : reason)
                        + " • Lobby " + lobby.displayName + " • match starts in 10s").m_130940_(ChatFormatting.GOLD);
        for (ServerPlayer player : players) {
            player.m_5661_(intro, true);
        }
        return true;
    }

    public static void onServerTick(MinecraftServer server) {
        if (!warmupActive || server == null || server.m_129783_() == null) return;

        List<ServerPlayer> players = resolveParticipants(server);
        // Checked on every tick, so if the queue falls below two at any point in the warmup it is
        // cancelled and the queue state is broadcast again.
        if (players.size() < 2) {
            endWarmupSilently();
            server.m_213846_(Component.m_237113_("Deathmatch warmup cancelled: need at least 2 queued players.")
                    .m_130940_(ChatFormatting.RED));
            ModNetwork.broadcastDMQueueState(server);
            return;
        }

        // Rounds the ticks left up to whole seconds: 200 left gives (200+19)/20 = 10, 1 left gives
        // 1, 0 left gives 0, and negative values are held at 0.
        int seconds = (int) Math.max(0, (warmupEndTick - server.m_129783_().m_46467_() + 19) / 20);
        if (seconds != lastWarmupAnnounced) {
            // A count of 0 is recorded but never announced; the match start takes its place.
            if (seconds >= 1) {
                Component action = Component.m_237113_("Deathmatch starts in " + seconds + "s on " + DeathmatchMapManager.getDisplayName(warmupMapId))
                        .m_130940_(seconds <= 3 ? ChatFormatting.RED : ChatFormatting.YELLOW);
                for (ServerPlayer player : players) {
                    player.m_5661_(action, true);
                }
            }
            lastWarmupAnnounced = seconds;
        }

        if (server.m_129783_().m_46467_() >= warmupEndTick) {
            // The map id is copied first because endWarmupSilently sets warmupMapId to null before
            // start is called.
            String mapId = warmupMapId;
            endWarmupSilently();
            DMRuntimeManager.start(server, mapId);
        }
    }

    /**
     * Moves the queued players to the map's lobby without starting a warmup and returns how many
     * teleports succeeded; it returns 0 if no lobby resolves or nobody is queued.
     */
    public static int sendParticipantsToMapLobby(MinecraftServer server, String mapId) {
        if (server == null || mapId == null || mapId.isBlank()) return 0;

        String lobbyId = DeathmatchMapManager.getLobbyId(mapId);
        if (lobbyId == null || lobbyId.isBlank() || !exists(lobbyId)) return 0;

        ensureLoaded();
        LobbyData lobby = get(lobbyId);
        if (lobby == null || lobby.dimension == null || lobby.dimension.isBlank()) return 0;

        List<ServerPlayer> players = resolveParticipants(server);
        if (players.isEmpty()) return 0;

        int moved = 0;
        for (ServerPlayer player : players) {
            if (teleport(player, lobbyId) > 0) {
                player.f_8941_.m_143473_(GameType.ADVENTURE);
                moved++;
            }
        }

        Component movedMsg = Component.m_237113_("Moved " + moved + " player(s) to DM lobby " + lobby.displayName + " for " + DeathmatchMapManager.getDisplayName(mapId) + ".")
                .m_130940_(ChatFormatting.AQUA);
        // The message goes to every queued player, including any whose teleport failed, and
        // reports only the moved count.
        for (ServerPlayer player : players) {
            player.m_5661_(movedMsg, false);
        }
        server.m_213846_(movedMsg);
        return moved;
    }

    public static boolean isWarmupActive() {
        return warmupActive;
    }

    public static String warmupStatus() {
        if (!warmupActive) return "DM lobby warmup: inactive";
        return "DM lobby warmup: map=" + warmupMapId + ", lobby=" + warmupLobbyId;
    }

    /**
     * Clears all warmup state without sending any message; the callers send their own messages
     * when needed.
     */
    public static void endWarmupSilently() {
        warmupActive = false;
        warmupMapId = null;
        warmupLobbyId = null;
        warmupEndTick = 0L;
        lastWarmupAnnounced = -1;
    }

    private static List<ServerPlayer> resolveParticipants(MinecraftServer server) {
        // Copies the queue into a new list so later steps work on a snapshot taken at this moment.
        return new ArrayList<>(DMQueueManager.queuedPlayers(server));
    }

    private static LobbyData get(String id) {
        ensureLoaded();
        // Returns the first lobby with a matching id, or null if there is none.
        return root.lobbies.stream().filter(l -> Objects.equals(l.id, id)).findFirst().orElse(null);
    }

    private static ResourceKey<Level> parseDimension(String dim) {
        return ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dim));
    }

    private static void save() {
        // Same guard as the config file: after a failed load, the unreadable file is kept and any
        // change stays in memory only.
        if (loadFailed) return;
        try {
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException ignored) {
        }
    }

    private static class LobbiesRoot {
        List<LobbyData> lobbies = new ArrayList<>();
    }

    private static class LobbyData {
        String id;
        String displayName;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        String dimension;

        String summary() {
            // Shows the display name only once a spawn dimension is set; otherwise the lobby is
            // marked "(unset)".
            return id + (dimension == null || dimension.isBlank() ? "(unset)" : "(" + displayName + ")");
        }

        String detail() {
            return "DM lobby " + id + " [" + displayName + "] @ " + x + ", " + y + ", " + z + " in " + dimension;
        }
    }
}
