/*
 * Keeps named deathmatch maps in deathmatch_maps.json. Each map has an id, a display name, an
 * optional lobby id, and two lists of spawn points captured from the position of the player
 * issuing the command. Every change made by a command is saved at once. The teleport methods pick
 * a random spawn for the requested team and resolve its stored dimension string to a loaded level.
 * Loading is lazy, maps are kept sorted by id, and the file-failure rules match the queue
 * manager's.
 */
package com.mivedex.brcontrol.dm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLPaths;

public final class DeathmatchMapManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("brcontrol");
    private static final Path FILE = ROOT.resolve("deathmatch_maps.json");

    /**
     * Null means not loaded yet. reload sets it back to null to force a re-read.
     */
    private static MapsRoot root;
    // Set when an existing file could not be read or parsed: the defaults then stay in memory and the file is left alone.
    private static boolean loadFailed;
    /**
     * One shared Random is used for every spawn pick.
     */
    private static final Random RANDOM = new Random();

    private DeathmatchMapManager() {
    }

    public static void ensureLoaded() {
        if (root != null) {
            return;
        }
        loadFailed = false;
        try {
            Files.createDirectories(ROOT);
            if (Files.notExists(FILE)) {
                root = new MapsRoot();
                save();
            } else {
                try (Reader r = Files.newBufferedReader(FILE)) {
                    root = GSON.fromJson(r, MapsRoot.class);
                }
            }
        } catch (IOException | JsonParseException ex) {
            root = new MapsRoot();
            loadFailed = true;
        }
        // A file containing an explicit null "maps" value, or a body Gson reads as null, ends up
        // as an empty root.
        if (root == null || root.maps == null) {
            root = new MapsRoot();
        }
        // Sorting here and after each create keeps listings and mapIds in id order.
        root.maps.sort(Comparator.comparing(m -> m.id));
    }

    public static void reload() {
        root = null;
        ensureLoaded();
    }

    public static List<String> mapIds() {
        ensureLoaded();
        return root.maps.stream().map(m -> m.id).toList();
    }

    public static boolean mapExists(String id) {
        ensureLoaded();
        // Objects.equals allows a null id without throwing. Matching is case-sensitive, so "Arena"
        // and "arena" are different maps.
        return root.maps.stream().anyMatch(m -> Objects.equals(m.id, id));
    }

    public static int createMap(CommandSourceStack source, String id, String displayName) {
        ensureLoaded();
        if (mapExists(id)) {
            source.m_81352_(Component.m_237113_("DM map already exists: " + id));
            return 0;
        }
        DeathmatchMap map = new DeathmatchMap();
        map.id = id;
        // A blank or missing display name falls back to the id.
        map.displayName = (displayName == null || displayName.isBlank()) ? id : displayName;
        root.maps.add(map);
        root.maps.sort(Comparator.comparing(m -> m.id));
        save();
        source.m_288197_(() -> Component.m_237113_("Created DM map: " + id), true);
        return 1;
    }

    public static int deleteMap(CommandSourceStack source, String id) {
        ensureLoaded();
        // removeIf drops every entry with this id, not just the first.
        boolean removed = root.maps.removeIf(m -> Objects.equals(m.id, id));
        if (!removed) {
            source.m_81352_(Component.m_237113_("Unknown DM map: " + id));
            return 0;
        }
        save();
        source.m_288197_(() -> Component.m_237113_("Deleted DM map: " + id), true);
        return 1;
    }

    public static int setLobby(CommandSourceStack source, String mapId, String lobbyId) {
        ensureLoaded();
        DeathmatchMap map = getMap(mapId);
        if (map == null) {
            source.m_81352_(Component.m_237113_("Unknown DM map: " + mapId));
            return 0;
        }
        // A blank or null lobby id unlinks the lobby. A non-blank id must already exist in
        // DMLobbyManager or nothing changes.
        if (lobbyId != null && !lobbyId.isBlank() && !DMLobbyManager.exists(lobbyId)) {
            source.m_81352_(Component.m_237113_("Unknown DM lobby: " + lobbyId));
            return 0;
        }
        map.lobbyId = (lobbyId == null || lobbyId.isBlank()) ? null : lobbyId;
        save();
        source.m_288197_(() -> Component.m_237113_("DM map " + mapId + " lobby set to " + (map.lobbyId == null ? "none" : map.lobbyId)), true);
        return 1;
    }

    public static String getLobbyId(String mapId) {
        ensureLoaded();
        DeathmatchMap map = getMap(mapId);
        return map == null ? null : map.lobbyId;
    }

    public static int addSpawn(ServerPlayer player, String mapId, int team) {
        ensureLoaded();
        DeathmatchMap map = getMap(mapId);
        if (map == null) {
            player.m_5661_(Component.m_237113_("Unknown DM map: " + mapId), false);
            return 0;
        }
        SpawnPoint sp = new SpawnPoint();
        sp.x = player.m_20185_();
        sp.y = player.m_20186_();
        sp.z = player.m_20189_();
        sp.yaw = player.m_146908_();
        sp.pitch = player.m_146909_();
        // The dimension is stored as a resource-location string and turned back into a key by
        // parseDimension when teleporting.
        sp.dimension = player.m_9236_().m_46472_().m_135782_().toString();
        // Any team number other than 2 goes to team 1. Team 3, for example, is stored as a team 1
        // spawn, while the reply still says "team 3".
        if (team == 2) {
            map.team2Spawns.add(sp);
        } else {
            map.team1Spawns.add(sp);
        }
        save();
        player.m_5661_(Component.m_237113_("Added team " + team + " spawn to map " + mapId), false);
        return 1;
    }

    public static int removeNearestSpawn(ServerPlayer player, String mapId, int team, double maxDistance) {
        ensureLoaded();
        DeathmatchMap map = getMap(mapId);
        if (map == null) {
            player.m_5661_(Component.m_237113_("Unknown DM map: " + mapId), false);
            return 0;
        }
        List<SpawnPoint> spawns = (team == 2) ? map.team2Spawns : map.team1Spawns;
        SpawnPoint nearest = null;
        // Distances are compared squared, with no square root. For maxDistance 5 the limit is 25,
        // and a spawn at dx=3, dy=0, dz=4 gives 9+0+16=25 and qualifies.
        double bestSq = maxDistance * maxDistance;
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        for (SpawnPoint sp : spawns) {
            // Spawns in other dimensions are ignored, whatever their coordinates.
            if (!Objects.equals(sp.dimension, dim)) {
                continue;
            }
            double dx = player.m_20185_() - sp.x;
            double dy = player.m_20186_() - sp.y;
            double dz = player.m_20189_() - sp.z;
            double distSq = (dx * dx) + (dy * dy) + (dz * dz);
            // Because the test is <=, a later spawn at the same distance replaces an earlier one.
            if (distSq <= bestSq) {
                bestSq = distSq;
                nearest = sp;
            }
        }
        if (nearest == null) {
            player.m_5661_(Component.m_237113_("No team " + team + " spawn found nearby on map " + mapId), false);
            return 0;
        }
        // SpawnPoint does not override equals, so this removes the exact instance found above.
        spawns.remove(nearest);
        save();
        player.m_5661_(Component.m_237113_("Removed nearest team " + team + " spawn from map " + mapId), false);
        return 1;
    }

    public static int listMaps(CommandSourceStack source) {
        ensureLoaded();
        String text = root.maps.isEmpty()
                ? "DM maps: none"
                : "DM maps: " + root.maps.stream()
                .map(DeathmatchMap::summaryLine)
                .collect(Collectors.joining(", "));
        source.m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }

    public static int showMap(CommandSourceStack source, String mapId) {
        ensureLoaded();
        DeathmatchMap map = getMap(mapId);
        if (map == null) {
            source.m_81352_(Component.m_237113_("Unknown DM map: " + mapId));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_(map.detailText()), false);
        return 1;
    }

    /**
     * This matches teleportTeamSpawn but returns 0 or 1. Every failure (unknown map, no spawns for
     * the team, level not loaded) returns 0 without messaging the player.
     */
    public static int teleportRandomSpawn(ServerPlayer player, String mapId, int team) {
        ensureLoaded();
        DeathmatchMap map = getMap(mapId);
        if (map == null) {
            return 0;
        }
        SpawnPoint sp = map.randomSpawn(team, RANDOM);
        if (sp == null) {
            return 0;
        }
        // m_129880_ returns null when no level is loaded for the stored dimension, and the
        // teleport is then skipped.
        ServerLevel level = player.m_20194_().m_129880_(parseDimension(sp.dimension));
        if (level == null) {
            return 0;
        }
        player.m_8999_(level, sp.x, sp.y, sp.z, sp.yaw, sp.pitch);
        return 1;
    }

    public static String voteTargetList() {
        ensureLoaded();
        if (root.maps.isEmpty()) {
            return "DM maps: none saved";
        }
        // "random" is added after the saved ids as an extra vote choice.
        return "DM vote targets: " + root.maps.stream().map(m -> m.id).collect(Collectors.joining(", ")) + ", random";
    }

    public static boolean hasUsableSpawns(String id) {
        ensureLoaded();
        DeathmatchMap map = getMap(id);
        // A map counts as usable only when both teams have at least one spawn, so an unknown map
        // or a one-sided map returns false.
        return map != null && !map.team1Spawns.isEmpty() && !map.team2Spawns.isEmpty();
    }

    public static String getDisplayName(String id) {
        ensureLoaded();
        DeathmatchMap map = getMap(id);
        if (map == null) {
            // An unknown id is echoed back as its own display name.
            return id;
        }
        return (map.displayName == null || map.displayName.isBlank()) ? map.id : map.displayName;
    }

    public static boolean teleportTeamSpawn(ServerPlayer player, String mapId, int team) {
        ensureLoaded();
        DeathmatchMap map = getMap(mapId);
        if (map == null) {
            return false;
        }
        SpawnPoint sp = map.randomSpawn(team, RANDOM);
        if (sp == null) {
            return false;
        }
        ServerLevel level = player.m_20194_().m_129880_(parseDimension(sp.dimension));
        if (level == null) {
            return false;
        }
        player.m_8999_(level, sp.x, sp.y, sp.z, sp.yaw, sp.pitch);
        return true;
    }

    private static DeathmatchMap getMap(String id) {
        ensureLoaded();
        return root.maps.stream().filter(m -> Objects.equals(m.id, id)).findFirst().orElse(null);
    }

    private static ResourceKey<Level> parseDimension(String dim) {
        return ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dim));
    }

    private static void save() {
        if (loadFailed) {
            return;
        }
        try {
            Files.createDirectories(ROOT);
            try (Writer w = Files.newBufferedWriter(FILE)) {
                GSON.toJson(root, w);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * This is the Gson file shape: {"maps": [ ... ]}.
     */
    private static class MapsRoot {
        List<DeathmatchMap> maps = new ArrayList<>();
    }

    private static class DeathmatchMap {
        String id;
        String displayName;
        String lobbyId;
        List<SpawnPoint> team1Spawns = new ArrayList<>();
        List<SpawnPoint> team2Spawns = new ArrayList<>();

        String summaryLine() {
            return id + "(T1=" + team1Spawns.size() + ",T2=" + team2Spawns.size() + (lobbyId == null || lobbyId.isBlank() ? "" : ",lobby=" + lobbyId) + ")";
        }

        String detailText() {
            return "DM map " + id + " [" + displayName + "] team1=" + team1Spawns.size() + " spawns, team2=" + team2Spawns.size() + " spawns, lobby=" + ((lobbyId == null || lobbyId.isBlank()) ? "none" : lobbyId);
        }

        /**
         * Team numbers other than 2 use the team 1 list. For a list of size 4, nextInt(4) picks an
         * index from 0 to 3. An empty list returns null, which both teleport methods treat as
         * failure.
         */
        SpawnPoint randomSpawn(int team, Random random) {
            List<SpawnPoint> list = team == 2 ? team2Spawns : team1Spawns;
            if (list.isEmpty()) {
                return null;
            }
            return list.get(random.nextInt(list.size()));
        }
    }

    private static class SpawnPoint {
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        /**
         * This is the resource-location string captured when the spawn was added.
         */
        String dimension;
    }
}
