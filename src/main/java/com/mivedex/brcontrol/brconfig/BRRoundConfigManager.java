/*
 * Keeps the battle royale round settings in one cached Root, which is read lazily from a
 * pretty-printed JSON file under the Forge config directory and written back after each change.
 * Every public accessor and setter calls ensureLoaded first, so the first use of any of them reads
 * the file, and reload drops the cache and reads it again. The command setters take a command
 * source. They order or check their input, save, push the change to the rules display and to each
 * player of the source's server, then report summary() back. adjust, setValue and the cycle
 * methods only save. clamp is the shared repair step: it restores min/max order and fills in
 * missing or invalid values.
 */
package com.mivedex.brcontrol.brconfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mivedex.brcontrol.net.ModNetwork;
import com.mivedex.brcontrol.util.BRRulesDisplayManager;
import com.mivedex.brcontrol.zonepreset.ZonePresetManager;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

public final class BRRoundConfigManager {
    /**
     * Indented output keeps the saved JSON readable. The same instance both reads and writes Root.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("brcontrol");
    private static final Path FILE = ROOT.resolve("battle_royale_config.json");
    /**
     * Fixed cycle order for cyclePreset and the only values setPreset accepts. clamp lowercases
     * presetMode but does not check it against this list, so a hand-edited file can hold a preset
     * outside it.
     */
    private static final List<String> PRESETS = List.of("default", "pistols_only", "explosives_only", "sniper_only");

    /**
     * Read-only view handed to callers, with the pool list copied through List.copyOf so the
     * cached Root cannot be changed through it. The prep and bus settings are not part of it and
     * are read through their own getters.
     */
    public record Snapshot(
            int chestsMin,
            int chestsMax,
            int groundMin,
            int groundMax,
            int heliMin,
            int heliMax,
            int planeMin,
            int planeMax,
            int mixedMin,
            int mixedMax,
            String presetMode,
            String mainPool,
            String zonePresetId,
            List<String> availablePools,
            boolean useZone,
            boolean respawnEnabled,
            int zoneWallHeight
    ) {
        public String beforeStartFunction() { return ""; }
        public String chestSpawnFunction() { return ""; }
    }

    /**
     * Null means not yet loaded, which is how reload forces a fresh read. The private helpers
     * touch it only after a public method has called ensureLoaded.
     */
    private static Root root;
    // Set when an existing file could not be read or parsed: the defaults then stay in memory and the file is left alone.
    private static boolean loadFailed;

    private BRRoundConfigManager() {}

    /**
     * A missing file gets defaults written to disk. A read or parse error gets defaults in memory
     * only, and save() then leaves the file alone until a reload reads it. clamp then repairs whatever was loaded, but the repaired values reach
     * disk only on the next save.
     */
    public static void ensureLoaded() {
        if (root != null) return;
        // Cleared before each fresh read, so once the file on disk is fixed, a reload lets save()
        // write again.
        loadFailed = false;
        try {
            Files.createDirectories(ROOT);
            if (Files.notExists(FILE)) {
                root = defaults();
                // loadFailed is false at this point, so the defaults really are written to the new
                // file.
                save();
            } else {
                try (Reader reader = Files.newBufferedReader(FILE)) {
                    // Keys missing from the JSON keep Java defaults: 0 for the ints, false for the
                    // booleans, and null for the strings, the list and the Double fields. clamp
                    // then replaces those it has a rule for.
                    root = GSON.fromJson(reader, Root.class);
                }
            }
        } catch (IOException | JsonParseException ignored) {
            root = defaults();
            loadFailed = true;
        }
        // Gson returns null for an empty file rather than throwing, so defaults are used without
        // setting loadFailed, and the next save overwrites the empty file.
        if (root == null) root = defaults();
        clamp();
    }

    public static void reload() {
        root = null;
        ensureLoaded();
    }

    public static Snapshot snapshot() {
        ensureLoaded();
        return new Snapshot(root.chestsMin, root.chestsMax, root.groundMin, root.groundMax, root.heliMin, root.heliMax,
                root.planeMin, root.planeMax, root.mixedMin, root.mixedMax, root.presetMode, root.mainPool,
                root.zonePresetId, List.copyOf(root.availablePools), root.useZone, root.respawnEnabled,
                root.zoneWallHeight);
    }

    /**
     * Prep and bus values come from their getters, which apply their own floors. With defaults
     * this prints, for example, chests=1400-2200, ground=8-14, busDropAllowed=50,
     * busCenterAlign=96.
     */
    public static String summary() {
        Snapshot s = snapshot();
        return "BR setup: preset=" + s.presetMode()
                + ", pool=" + s.mainPool()
                + ", zonePreset=" + s.zonePresetId()
                + ", useZone=" + (s.useZone() ? "on" : "off")
                + ", respawn=" + (s.respawnEnabled() ? "on" : "off")
                + ", zoneWallHeight=" + s.zoneWallHeight()
                + ", prep=" + prepChunksPerStep() + " chunk(s) / " + prepTicksBetweenSteps() + " tick(s)"
                + ", busDropAllowed=" + formatDouble(busDropAllowedDistance())
                + ", busCenterAlign=" + formatDouble(busMaxCenterAlignment())
                + ", chests=" + range(s.chestsMin(), s.chestsMax())
                + ", ground=" + range(s.groundMin(), s.groundMax())
                + ", heli=" + range(s.heliMin(), s.heliMax())
                + ", plane=" + range(s.planeMin(), s.planeMax())
                + ", random=" + range(s.mixedMin(), s.mixedMax());
    }

    public static int setChestRange(CommandSourceStack source, int min, int max) {
        ensureLoaded();
        // Arguments may come in either order and are floored at zero: min 50, max 10 stores
        // 10..50, and min -5, max 3 stores 0..3. They are already ordered here, so clamp is not
        // needed.
        root.chestsMin = Math.max(0, Math.min(min, max));
        root.chestsMax = Math.max(0, Math.max(min, max));
        saveAndRefresh(source);
        source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    public static int setVehicleRange(CommandSourceStack source, String type, int min, int max) {
        ensureLoaded();
        // Same ordering and zero floor as setChestRange, applied before the pair is routed by
        // vehicle type.
        int clampedMin = Math.max(0, Math.min(min, max));
        int clampedMax = Math.max(0, Math.max(min, max));
        setVehicleRangeDirect(type, clampedMin, clampedMax);
        saveAndRefresh(source);
        source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    public static int setPreset(CommandSourceStack source, String preset) {
        ensureLoaded();
        // The check is case-insensitive because the name is lowercased first. A null or blank name
        // becomes default and is accepted.
        if (!PRESETS.contains(normalizePreset(preset))) {
            source.m_81352_(Component.m_237113_("Unknown preset. Valid: " + String.join(", ", PRESETS)));
            // Returning 0 leaves the config untouched and writes nothing.
            return 0;
        }
        root.presetMode = normalizePreset(preset);
        saveAndRefresh(source);
        source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    public static int setPool(CommandSourceStack source, String pool) {
        ensureLoaded();
        if (pool == null || pool.isBlank()) {
            source.m_81352_(Component.m_237113_("Pool id cannot be empty."));
            return 0;
        }
        // Any non-blank id is accepted and, if new, appended so cyclePool can reach it later.
        // Matching is case-sensitive, so ids differing only in case are kept as separate entries.
        if (!root.availablePools.contains(pool)) root.availablePools.add(pool);
        root.mainPool = pool;
        saveAndRefresh(source);
        source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    public static int setZonePreset(CommandSourceStack source, String id) {
        ensureLoaded();
        // Only ids that ZonePresetManager knows are stored, the same rule clamp applies on load.
        if (!ZonePresetManager.contains(id)) {
            source.m_81352_(Component.m_237113_("Unknown zone preset: " + id));
            return 0;
        }
        root.zonePresetId = id;
        saveAndRefresh(source);
        source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    public static int setUseZone(CommandSourceStack source, boolean useZone) {
        ensureLoaded();
        root.useZone = useZone;
        saveAndRefresh(source);
        source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    public static int setRespawnEnabled(CommandSourceStack source, boolean enabled) {
        ensureLoaded();
        root.respawnEnabled = enabled;
        saveAndRefresh(source);
        source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    public static int setZoneWallHeight(CommandSourceStack source, int height) {
        ensureLoaded();
        // Floored at 1 here, while clamp only replaces values at or below zero, setting them to
        // 100.
        root.zoneWallHeight = Math.max(1, height);
        saveAndRefresh(source);
        source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    public static int setPrepChunksPerStep(CommandSourceStack source, int value) {
        ensureLoaded();
        root.prepChunksPerStep = Math.max(1, value);
        saveAndRefresh(source);
        // These four setters accept a null source, in which case they only save.
        if (source != null) source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    public static int setPrepTicksBetweenSteps(CommandSourceStack source, int value) {
        ensureLoaded();
        root.prepTicksBetweenSteps = Math.max(1, value);
        saveAndRefresh(source);
        if (source != null) source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    public static int setBusDropAllowed(CommandSourceStack source, double value) {
        ensureLoaded();
        root.busDropAllowedDistance = Math.max(0D, value);
        saveAndRefresh(source);
        if (source != null) source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    public static int setBusMaxCenterAlignment(CommandSourceStack source, double value) {
        ensureLoaded();
        root.busMaxCenterAlignment = Math.max(0D, value);
        saveAndRefresh(source);
        if (source != null) source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    /**
     * The getters apply the same floors as the setters, so prep steps are at least 1 and bus
     * distances at least 0.
     */
    public static int prepChunksPerStep() {
        ensureLoaded();
        return Math.max(1, root.prepChunksPerStep);
    }

    public static int prepTicksBetweenSteps() {
        ensureLoaded();
        return Math.max(1, root.prepTicksBetweenSteps);
    }

    public static double busDropAllowedDistance() {
        ensureLoaded();
        return Math.max(0D, root.busDropAllowedDistance);
    }

    public static double busMaxCenterAlignment() {
        ensureLoaded();
        return Math.max(0D, root.busMaxCenterAlignment);
    }

    /**
     * Field names are case-insensitive, and mixed_* and random_* name the same pair. Each result
     * is floored at zero, then clamp keeps max at least min. With chests 1400-1500, chests_max
     * -200 gives 1300, which clamp raises back to 1400, while chests_min +200 gives 1600 and lifts
     * max to 1600. The toggles ignore delta, and an unknown or null field returns without saving.
     */
    public static void adjust(String field, int delta) {
        ensureLoaded();
        switch ((field == null ? "" : field).toLowerCase()) {
            case "chests_min" -> root.chestsMin = Math.max(0, root.chestsMin + delta);
            case "chests_max" -> root.chestsMax = Math.max(0, root.chestsMax + delta);
            case "ground_min" -> root.groundMin = Math.max(0, root.groundMin + delta);
            case "ground_max" -> root.groundMax = Math.max(0, root.groundMax + delta);
            case "heli_min" -> root.heliMin = Math.max(0, root.heliMin + delta);
            case "heli_max" -> root.heliMax = Math.max(0, root.heliMax + delta);
            case "plane_min" -> root.planeMin = Math.max(0, root.planeMin + delta);
            case "plane_max" -> root.planeMax = Math.max(0, root.planeMax + delta);
            case "mixed_min", "random_min" -> root.mixedMin = Math.max(0, root.mixedMin + delta);
            case "mixed_max", "random_max" -> root.mixedMax = Math.max(0, root.mixedMax + delta);
            case "toggle_zone" -> root.useZone = !root.useZone;
            case "toggle_respawn" -> root.respawnEnabled = !root.respawnEnabled;
            case "bus_drop_allowed" -> root.busDropAllowedDistance = Math.max(0D, root.busDropAllowedDistance + delta);
            case "bus_center_align" -> root.busMaxCenterAlignment = Math.max(0D, root.busMaxCenterAlignment + delta);
            default -> { return; }
        }
        clamp();
        // A null source means only the file is written; the rules display and the players are not
        // refreshed.
        saveAndRefresh(null);
    }

    /**
     * Negative values become 0, and the bus fields take the int as a whole-number distance. There
     * are no toggle cases, so toggle_zone and toggle_respawn fall to the default and change
     * nothing.
     */
    public static void setValue(String field, int value) {
        ensureLoaded();
        int v = Math.max(0, value);
        switch ((field == null ? "" : field).toLowerCase()) {
            case "chests_min" -> root.chestsMin = v;
            case "chests_max" -> root.chestsMax = v;
            case "ground_min" -> root.groundMin = v;
            case "ground_max" -> root.groundMax = v;
            case "heli_min" -> root.heliMin = v;
            case "heli_max" -> root.heliMax = v;
            case "plane_min" -> root.planeMin = v;
            case "plane_max" -> root.planeMax = v;
            case "mixed_min", "random_min" -> root.mixedMin = v;
            case "mixed_max", "random_max" -> root.mixedMax = v;
            case "bus_drop_allowed" -> root.busDropAllowedDistance = (double) v;
            case "bus_center_align" -> root.busMaxCenterAlignment = (double) v;
            default -> { return; }
        }
        clamp();
        saveAndRefresh(null);
    }

    /**
     * A stored preset outside the list counts as index 0, so stepping forward gives pistols_only.
     * floorMod wraps in both directions: from sniper_only (3), forward gives (3+1) mod 4 = 0,
     * default, and from default, backward gives -1 mod 4 = 3, sniper_only. Any non-negative dir
     * steps forward, always by one.
     */
    public static void cyclePreset(int dir) {
        ensureLoaded();
        int idx = PRESETS.indexOf(normalizePreset(root.presetMode));
        if (idx < 0) idx = 0;
        idx = Math.floorMod(idx + (dir >= 0 ? 1 : -1), PRESETS.size());
        root.presetMode = PRESETS.get(idx);
        saveAndRefresh(null);
    }

    public static void cyclePool(int dir) {
        ensureLoaded();
        // Refills the default pools if the list is missing or empty, so the floorMod below never
        // gets a size of zero.
        if (root.availablePools == null || root.availablePools.isEmpty()) root.availablePools = new ArrayList<>(defaults().availablePools);
        // A main pool that is not in the list counts as index 0, so the step lands on the entry
        // after or before the first one.
        int idx = root.availablePools.indexOf(root.mainPool);
        if (idx < 0) idx = 0;
        idx = Math.floorMod(idx + (dir >= 0 ? 1 : -1), root.availablePools.size());
        root.mainPool = root.availablePools.get(idx);
        saveAndRefresh(null);
    }

    public static void cycleZonePreset(int dir) {
        ensureLoaded();
        // Wrapping and direction are left to ZonePresetManager.cycle, and its result is stored
        // without the contains check that setZonePreset applies.
        root.zonePresetId = ZonePresetManager.cycle(root.zonePresetId, dir);
        saveAndRefresh(null);
    }

    /**
     * Returns the unmodifiable PRESETS list itself, while availablePools returns a copy so the
     * stored list cannot be changed through it.
     */
    public static List<String> presets() { return PRESETS; }
    public static List<String> availablePools() {
        ensureLoaded();
        return List.copyOf(root.availablePools);
    }
    public static List<String> availableZonePresets() {
        ensureLoaded();
        return ZonePresetManager.ids();
    }

    private static void setVehicleRangeDirect(String type, int min, int max) {
        // A null type and any unrecognised name set the ground range. heli and air are aliases, as
        // are mixed and random.
        switch (type == null ? "ground" : type.toLowerCase()) {
            case "heli", "air" -> { root.heliMin = min; root.heliMax = max; }
            case "plane" -> { root.planeMin = min; root.planeMax = max; }
            case "mixed", "random" -> { root.mixedMin = min; root.mixedMax = max; }
            default -> { root.groundMin = min; root.groundMax = max; }
        }
    }

    /**
     * Repairs Root in place. Each max below its min is raised to the min; the min is never
     * lowered. presetMode is lowercased or set to default. An empty pool list gets the defaults, a
     * blank main pool becomes the first entry, and an unlisted main pool is appended. An unknown
     * zone preset becomes ZonePresetManager.firstId(). A non-positive wall height or prep value,
     * and a null or negative bus distance, get the same values defaults() uses.
     */
    private static void clamp() {
        if (root.chestsMax < root.chestsMin) root.chestsMax = root.chestsMin;
        if (root.groundMax < root.groundMin) root.groundMax = root.groundMin;
        if (root.heliMax < root.heliMin) root.heliMax = root.heliMin;
        if (root.planeMax < root.planeMin) root.planeMax = root.planeMin;
        if (root.mixedMax < root.mixedMin) root.mixedMax = root.mixedMin;
        root.presetMode = normalizePreset(root.presetMode);
        if (root.availablePools == null || root.availablePools.isEmpty()) root.availablePools = new ArrayList<>(defaults().availablePools);
        if (root.mainPool == null || root.mainPool.isBlank()) root.mainPool = root.availablePools.get(0);
        if (!root.availablePools.contains(root.mainPool)) root.availablePools.add(root.mainPool);
        if (root.zonePresetId == null || root.zonePresetId.isBlank() || !ZonePresetManager.contains(root.zonePresetId)) root.zonePresetId = ZonePresetManager.firstId();
        if (root.zoneWallHeight <= 0) root.zoneWallHeight = 100;
        if (root.prepChunksPerStep <= 0) root.prepChunksPerStep = 8;
        if (root.prepTicksBetweenSteps <= 0) root.prepTicksBetweenSteps = 1;
        if (root.busDropAllowedDistance == null || root.busDropAllowedDistance < 0D) root.busDropAllowedDistance = 50.0D;
        if (root.busMaxCenterAlignment == null || root.busMaxCenterAlignment < 0D) root.busMaxCenterAlignment = 96.0D;
    }

    /**
     * Builds a new Root and a new mutable ArrayList on each call, so the pool list is never shared
     * with another Root.
     */
    private static Root defaults() {
        Root root = new Root();
        root.chestsMin = 1400;
        root.chestsMax = 2200;
        root.groundMin = 8;
        root.groundMax = 14;
        root.heliMin = 1;
        root.heliMax = 3;
        root.planeMin = 0;
        root.planeMax = 2;
        root.mixedMin = 0;
        root.mixedMax = 2;
        root.presetMode = "default";
        root.availablePools = new ArrayList<>(List.of(
                "battle_royale:battle_royale_pool",
                "battle_royale:explosive_only_pool",
                "battle_royale:pistol_only_pool",
                "battle_royale:sniper_only_pool"
        ));
        root.mainPool = root.availablePools.get(0);
        root.zonePresetId = "auto_4phase";
        root.useZone = false;
        root.respawnEnabled = false;
        root.zoneWallHeight = 100;
        root.prepChunksPerStep = 8;
        root.prepTicksBetweenSteps = 1;
        root.busDropAllowedDistance = 50.0D;
        root.busMaxCenterAlignment = 96.0D;
        return root;
    }

    private static void save() {
        // Every save is skipped while loadFailed holds, including those from setters, so in-game
        // changes after a failed load live only in memory.
        if (loadFailed) return;
        try {
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Saves first. Then, only when the source has a server, it rebuilds the rules display and
     * sends the config to each player the server lists, so clients see the new values.
     */
    private static void saveAndRefresh(CommandSourceStack source) {
        save();
        if (source != null && source.m_81377_() != null) {
            BRRulesDisplayManager.refresh(source.m_81377_());
            for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) {
                ModNetwork.sendBRConfig(player);
            }
        }
    }

    private static String range(int min, int max) {
        // Equal bounds print as one number: 8,8 gives 8, while 8,14 gives 8-14.
        return min == max ? Integer.toString(min) : min + "-" + max;
    }

    private static String normalizePreset(String preset) {
        // Null or blank map to default; anything else is only lowercased, not checked against
        // PRESETS.
        return preset == null || preset.isBlank() ? "default" : preset.toLowerCase();
    }

    private static String formatDouble(double value) {
        // Whole values drop the decimal, so 50.0 prints 50. Other values get one decimal with a
        // dot under Locale.ROOT, so 12.34 prints 12.3.
        if (value == Math.rint(value)) return Integer.toString((int) Math.rint(value));
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Gson maps this class to the JSON file, with the field names as keys. The bus fields are
     * boxed Double, so a missing key reads as null, which clamp detects and replaces.
     */
    private static class Root {
        int chestsMin;
        int chestsMax;
        int groundMin;
        int groundMax;
        int heliMin;
        int heliMax;
        int planeMin;
        int planeMax;
        int mixedMin;
        int mixedMax;
        String presetMode;
        String mainPool;
        String zonePresetId;
        List<String> availablePools;
        boolean useZone;
        boolean respawnEnabled;
        int zoneWallHeight;
        int prepChunksPerStep;
        int prepTicksBetweenSteps;
        Double busDropAllowedDistance;
        Double busMaxCenterAlignment;
    }
}
