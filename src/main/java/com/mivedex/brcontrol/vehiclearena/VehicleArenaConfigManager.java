/*
 * Keeps the vehicle arena setup in one JSON file under the config directory: game mode, score and
 * time limits, a base per team, named spawn points per team and the allowed vehicle templates per
 * team. Public methods that touch this setup first go through ensureLoaded, which lazily builds or
 * reads the file, fills null lists, normalizes the mode, clamps the limits and sorts the lists.
 * Command methods change the cached root in memory and then call save, which rewrites the whole
 * file unless the last load failed. reload drops the cache and also reloads VehicleManager, whose
 * templates addVehicle checks against.
 */
package com.mivedex.brcontrol.vehiclearena;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mivedex.brcontrol.vehicle.VehicleManager;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLPaths;

public final class VehicleArenaConfigManager {
    public static final String MODE_DOGFIGHT = "dogfight";
    public static final String MODE_TANK_WAR = "tankwar";
    public static final String MODE_COMBINED = "combined";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT_DIR = FMLPaths.CONFIGDIR.get().resolve("brcontrol");
    private static final Path FILE = ROOT_DIR.resolve("vehicle_arena.json");
    /**
     * Cached config; null means not yet loaded, and ensureLoaded fills it on first use.
     */
    private static Root root;
    // Set when an existing file could not be read or parsed: the defaults then stay in memory and the file is left alone.
    private static boolean loadFailed;
    /**
     * Shared generator used only to pick a spawn in randomSpawnForTeam.
     */
    private static final Random RANDOM = new Random();

    private VehicleArenaConfigManager() {}

    /**
     * Returns at once while root is cached, so the file is read at most once per load or reload.
     */
    public static void ensureLoaded() {
        if (root != null) return;
        // Cleared on each fresh load, so once the file becomes readable again a reload lets saves
        // resume.
        loadFailed = false;
        try {
            Files.createDirectories(ROOT_DIR);
            if (Files.notExists(FILE)) {
                root = new Root();
                // loadFailed is false here, so the defaults are written out straight away as a
                // starting file.
                save();
            } else {
                try (Reader reader = Files.newBufferedReader(FILE)) {
                    root = GSON.fromJson(reader, Root.class);
                }
            }
        } catch (IOException | JsonParseException e) {
            // A read or parse failure falls back to defaults, and no later save overwrites the
            // unreadable file.
            root = new Root();
            loadFailed = true;
        }
        // Covers parsing that yields no object at all, as with an empty file.
        if (root == null) root = new Root();
        // An explicit null in the file replaces the field defaults, so each list is restored here
        // and later code can use the lists without null checks.
        if (root.team1Vehicles == null) root.team1Vehicles = new ArrayList<>();
        if (root.team2Vehicles == null) root.team2Vehicles = new ArrayList<>();
        if (root.team1Spawns == null) root.team1Spawns = new ArrayList<>();
        if (root.team2Spawns == null) root.team2Spawns = new ArrayList<>();
        root.mode = normalizeMode(root.mode);
        // Same bounds as setLimits: a score limit of 0 becomes 1, and a time limit of 10 becomes
        // 30 seconds.
        root.scoreLimit = Math.max(1, root.scoreLimit);
        root.timeLimitSeconds = Math.max(30, root.timeLimitSeconds);
        // Case-insensitive order, which decides what defaultVehicleForTeam returns.
        root.team1Vehicles.sort(String::compareToIgnoreCase);
        root.team2Vehicles.sort(String::compareToIgnoreCase);
        // Spawns with a null id sort as an empty string, which puts them first.
        root.team1Spawns.sort(Comparator.comparing(p -> p.id == null ? "" : p.id));
        root.team2Spawns.sort(Comparator.comparing(p -> p.id == null ? "" : p.id));
    }

    public static void reload() {
        root = null;
        ensureLoaded();
        VehicleManager.reload();
    }

    public static String mode() { ensureLoaded(); return root.mode; }
    public static int scoreLimit() { ensureLoaded(); return root.scoreLimit; }
    public static int timeLimitSeconds() { ensureLoaded(); return root.timeLimitSeconds; }

    public static int setMode(CommandSourceStack source, String mode) {
        ensureLoaded();
        root.mode = normalizeMode(mode);
        save();
        source.m_288197_(() -> Component.m_237113_("Vehicle arena mode: " + root.mode), true);
        return 1;
    }

    public static int setLimits(CommandSourceStack source, int scoreLimit, int timeLimitSeconds) {
        ensureLoaded();
        root.scoreLimit = Math.max(1, scoreLimit);
        root.timeLimitSeconds = Math.max(30, timeLimitSeconds);
        save();
        source.m_288197_(() -> Component.m_237113_("Vehicle arena limits: " + root.scoreLimit + " kills / " + root.timeLimitSeconds + "s"), true);
        return 1;
    }

    public static int setBase(ServerPlayer player, int team) {
        ensureLoaded();
        // Any team number other than 1 is stored as Team 2, and the same split holds in vehicles
        // and spawns.
        Position pos = fromPlayer(player, "base" + team);
        if (team == 1) root.team1Base = pos;
        else root.team2Base = pos;
        save();
        player.m_5661_(Component.m_237113_("Saved vehicle arena Team " + team + " base."), false);
        return 1;
    }

    public static int addSpawn(ServerPlayer player, int team, String id) {
        ensureLoaded();
        List<Position> spawns = spawns(team);
        // A blank id becomes spawn plus the current count plus one, so with two spawns it is
        // spawn3. If that id already exists, the removeIf below replaces it, which keeps ids
        // unique within a team.
        String cleanId = id == null || id.isBlank() ? "spawn" + (spawns.size() + 1) : id.trim();
        spawns.removeIf(p -> Objects.equals(p.id, cleanId));
        spawns.add(fromPlayer(player, cleanId));
        spawns.sort(Comparator.comparing(p -> p.id == null ? "" : p.id));
        save();
        player.m_5661_(Component.m_237113_("Saved vehicle arena Team " + team + " spawn: " + cleanId), false);
        return 1;
    }

    public static int clearSpawns(CommandSourceStack source, int team) {
        ensureLoaded();
        spawns(team).clear();
        save();
        source.m_288197_(() -> Component.m_237113_("Cleared Team " + team + " vehicle arena spawns."), true);
        return 1;
    }

    public static int addVehicle(CommandSourceStack source, int team, String templateId) {
        ensureLoaded();
        if (templateId == null || templateId.isBlank()) {
            source.m_81352_(Component.m_237113_("Template id is required."));
            return 0;
        }
        VehicleManager.ensureLoaded();
        // Only templates VehicleManager knows can be added, and failures return 0 without saving.
        if (!VehicleManager.templateExists(templateId)) {
            source.m_81352_(Component.m_237113_("Unknown vehicle template: " + templateId));
            return 0;
        }
        List<String> vehicles = vehicles(team);
        // Duplicates are skipped, but the list is still re-sorted and saved.
        if (!vehicles.contains(templateId)) vehicles.add(templateId);
        vehicles.sort(String::compareToIgnoreCase);
        save();
        source.m_288197_(() -> Component.m_237113_("Added Team " + team + " vehicle: " + templateId), true);
        return 1;
    }

    public static int removeVehicle(CommandSourceStack source, int team, String templateId) {
        ensureLoaded();
        // Exact, case-sensitive match. The file is rewritten only if something was removed, and 0
        // is returned when nothing matched.
        boolean removed = vehicles(team).removeIf(id -> Objects.equals(id, templateId));
        if (removed) save();
        source.m_288197_(() -> Component.m_237113_((removed ? "Removed" : "No matching") + " Team " + team + " vehicle: " + templateId), true);
        return removed ? 1 : 0;
    }

    public static int clearVehicles(CommandSourceStack source, int team) {
        ensureLoaded();
        vehicles(team).clear();
        save();
        source.m_288197_(() -> Component.m_237113_("Cleared Team " + team + " vehicle list."), true);
        return 1;
    }

    public static List<String> vehiclesForTeam(int team) {
        ensureLoaded();
        // Returns an unmodifiable copy, so callers cannot change the stored list.
        return List.copyOf(vehicles(team));
    }

    public static boolean isVehicleAllowed(int team, String templateId) {
        ensureLoaded();
        return templateId != null && vehicles(team).contains(templateId);
    }

    public static String defaultVehicleForTeam(int team) {
        ensureLoaded();
        List<String> vehicles = vehicles(team);
        // Returns an empty string when the team has no vehicles, otherwise the first name in
        // case-insensitive order.
        return vehicles.isEmpty() ? "" : vehicles.get(0);
    }

    public static Position baseForTeam(int team) {
        ensureLoaded();
        return team == 1 ? root.team1Base : root.team2Base;
    }

    public static Position randomSpawnForTeam(int team) {
        ensureLoaded();
        List<Position> spawns = spawns(team);
        // With no spawns it falls back to the team base, which may still be null if no base was
        // set.
        if (spawns.isEmpty()) return baseForTeam(team);
        return spawns.get(RANDOM.nextInt(spawns.size()));
    }

    public static boolean canStart(CommandSourceStack source) {
        ensureLoaded();
        List<String> missing = new ArrayList<>();
        // Every missing piece is gathered first, so a single error message names them all.
        if (!validPosition(root.team1Base)) missing.add("Team 1 base");
        if (!validPosition(root.team2Base)) missing.add("Team 2 base");
        if (root.team1Spawns.isEmpty()) missing.add("Team 1 spawn");
        if (root.team2Spawns.isEmpty()) missing.add("Team 2 spawn");
        if (root.team1Vehicles.isEmpty()) missing.add("Team 1 vehicles");
        if (root.team2Vehicles.isEmpty()) missing.add("Team 2 vehicles");
        if (!missing.isEmpty()) {
            source.m_81352_(Component.m_237113_("Vehicle arena setup missing: " + String.join(", ", missing)));
            return false;
        }
        return true;
    }

    public static int teleportToBase(ServerPlayer player, int team) {
        Position pos = baseForTeam(team);
        // Returns 0 without moving the player if the base has no dimension or the player has no
        // server.
        if (!validPosition(pos) || player.m_20194_() == null) return 0;
        ServerLevel level = player.m_20194_().m_129880_(parseDimension(pos.dimension));
        // The saved dimension may name a level the server does not have, which also returns 0.
        if (level == null) return 0;
        player.m_8999_(level, pos.x, pos.y, pos.z, pos.yaw, pos.pitch);
        return 1;
    }

    public static String statusText() {
        ensureLoaded();
        return "Vehicle arena [" + root.mode + "] " + root.scoreLimit + " kills / " + root.timeLimitSeconds + "s"
                + " | T1 vehicles=" + listText(root.team1Vehicles) + " | T2 vehicles=" + listText(root.team2Vehicles)
                + " | T1 spawns=" + root.team1Spawns.size() + " | T2 spawns=" + root.team2Spawns.size();
    }

    public static int show(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_(statusText()), false);
        return 1;
    }

    public static int listTemplates(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_(VehicleManager.templateListText()), false);
        return 1;
    }

    public static ResourceKey<Level> parseDimension(String dimension) {
        // If the string does not give a location, the location of Level.f_46428_ is used in its
        // place.
        ResourceLocation id = ResourceLocation.m_135820_(dimension);
        if (id == null) id = Level.f_46428_.m_135782_();
        return ResourceKey.m_135785_(Registries.f_256858_, id);
    }

    private static List<String> vehicles(int team) { return team == 1 ? root.team1Vehicles : root.team2Vehicles; }
    private static List<Position> spawns(int team) { return team == 1 ? root.team1Spawns : root.team2Spawns; }

    private static Position fromPlayer(ServerPlayer player, String id) {
        BlockPos block = player.m_20183_();
        Position pos = new Position();
        pos.id = id;
        pos.dimension = player.m_9236_().m_46472_().m_135782_().toString();
        // x and z are centred on the block the player stands in, so block x 10 gives 10.5, while y
        // keeps the player's exact height.
        pos.x = block.m_123341_() + 0.5D;
        pos.y = player.m_20186_();
        pos.z = block.m_123343_() + 0.5D;
        pos.yaw = player.m_146908_();
        pos.pitch = player.m_146909_();
        return pos;
    }

    private static boolean validPosition(Position pos) {
        // Only the dimension is checked; any coordinates are accepted.
        return pos != null && pos.dimension != null && !pos.dimension.isBlank();
    }

    private static String normalizeMode(String mode) {
        if (mode == null) return MODE_DOGFIGHT;
        // Trims, lowercases and strips underscores and hyphens before matching. "Tank_War" becomes
        // "tankwar" and maps to tank war, "Combined-Arms" becomes "combinedarms" and maps to
        // combined, and any other value maps to dogfight.
        String v = mode.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        return switch (v) {
            case "tank", "tankwar", "tanks" -> MODE_TANK_WAR;
            case "combined", "mix", "mixed", "combinedarms" -> MODE_COMBINED;
            default -> MODE_DOGFIGHT;
        };
    }

    private static String listText(List<String> values) {
        return values == null || values.isEmpty() ? "none" : values.stream().collect(Collectors.joining(","));
    }

    private static void save() {
        // After a failed load nothing is written, so the unreadable file stays as it was.
        if (loadFailed) return;
        try {
            Files.createDirectories(ROOT_DIR);
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Defaults: dogfight mode, 100 kills and 900 seconds. Bases stay null until setBase stores
     * one.
     */
    private static final class Root {
        String mode = MODE_DOGFIGHT;
        int scoreLimit = 100;
        int timeLimitSeconds = 15 * 60;
        Position team1Base;
        Position team2Base;
        List<Position> team1Spawns = new ArrayList<>();
        List<Position> team2Spawns = new ArrayList<>();
        List<String> team1Vehicles = new ArrayList<>();
        List<String> team2Vehicles = new ArrayList<>();
    }

    /**
     * Stored point with an id, dimension string, coordinates and facing, serialized by Gson. The
     * dimension default applies when the field is absent from the file.
     */
    public static final class Position {
        public String id = "";
        public String dimension = "minecraft:overworld";
        public double x;
        public double y;
        public double z;
        public float yaw;
        public float pitch;
    }
}
