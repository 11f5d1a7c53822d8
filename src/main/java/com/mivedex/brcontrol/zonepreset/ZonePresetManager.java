/*
 * Keeps an editable, sorted list of named zone presets, each with ordered phases, loaded lazily
 * from zone_presets.json and cached in a static field. Readers get deep copies; an editor changes
 * a copy and hands it back through updatePreset, which normalizes it, replaces the stored entry
 * and saves the whole list. createPreset and deletePreset also save after changing the list, the
 * four built-in ids are sorted to the front and cannot be deleted. When an existing file cannot be
 * read, defaults are used in memory and no save touches the file until a reload succeeds.
 */
package com.mivedex.brcontrol.zonepreset;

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

import net.minecraftforge.fml.loading.FMLPaths;

public final class ZonePresetManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("brcontrol");
    private static final Path FILE = ROOT.resolve("zone_presets.json");

    private static Root root;
    // Set when an existing file could not be read or parsed: the defaults then stay in memory and the file is left alone.
    private static boolean loadFailed;

    private ZonePresetManager() {}

    public static void ensureLoaded() {
        if (root != null) return;
        // Cleared on each load so a later successful reload lets saves write again.
        loadFailed = false;

        try {
            Files.createDirectories(ROOT);

            if (Files.notExists(FILE)) {
                root = defaults();
                // loadFailed is still false here, so the default presets are written out as the
                // new file.
                save();
            } else {
                try (Reader reader = Files.newBufferedReader(FILE)) {
                    root = GSON.fromJson(reader, Root.class);
                }
            }
        } catch (IOException | JsonParseException ignored) {
            root = defaults();
            loadFailed = true;
        }

        // Covers an empty file, where Gson returns null, and a file without a presets list; both
        // fall back to defaults in memory without saving here.
        if (root == null || root.presets == null || root.presets.isEmpty()) {
            root = defaults();
        }

        normalize();
    }

    public static void reload() {
        root = null;
        ensureLoaded();
    }

    public static List<String> ids() {
        ensureLoaded();
        List<String> ids = new ArrayList<>();
        for (PresetData preset : root.presets) {
            ids.add(preset.id);
        }
        return ids;
    }

    public static String firstId() {
        ensureLoaded();
        // normalize and deletePreset never leave the list empty, so index 0 exists once loaded.
        return root.presets.get(0).id;
    }

    public static boolean contains(String id) {
        ensureLoaded();
        return root.presets.stream().anyMatch(p -> p.id.equals(id));
    }

    /**
     * Steps one place forward for dir >= 0 and one back otherwise, wrapping around; an unknown
     * current id counts as index 0. With ids [a, b, c]: cycle(c, 1) gives floorMod(3, 3) = 0, so
     * a; cycle(a, -1) gives floorMod(-1, 3) = 2, so c; cycle(x, 1) gives b.
     */
    public static String cycle(String current, int dir) {
        ensureLoaded();
        List<String> ids = ids();
        int idx = ids.indexOf(current);
        if (idx < 0) idx = 0;
        idx = Math.floorMod(idx + (dir >= 0 ? 1 : -1), ids.size());
        return ids.get(idx);
    }

    public static String displayName(String id) {
        PresetData preset = getPresetCopy(id);
        // Unknown ids are shown as the raw id.
        return preset == null ? id : preset.displayName;
    }

    /**
     * Returns a deep copy, so edits to the result change nothing until passed to updatePreset;
     * null when no preset has this id.
     */
    public static PresetData getPresetCopy(String id) {
        ensureLoaded();
        for (PresetData preset : root.presets) {
            if (preset.id.equals(id)) {
                return deepCopy(preset);
            }
        }
        return null;
    }

    public static List<PresetData> presetsCopy() {
        ensureLoaded();
        List<PresetData> out = new ArrayList<>();
        for (PresetData preset : root.presets) out.add(deepCopy(preset));
        return out;
    }

    /**
     * Fails for a null, blank or already used id. With a known cloneFrom the new preset copies its
     * phases and description; otherwise it gets the default four phases. A blank display name
     * falls back to the id.
     */
    public static boolean createPreset(String id, String displayName, String cloneFrom) {
        ensureLoaded();
        if (id == null || id.isBlank() || contains(id)) return false;

        PresetData preset = cloneFrom != null && contains(cloneFrom)
                ? getPresetCopy(cloneFrom)
                : defaultEditablePreset(id, displayName);

        preset.id = id;
        preset.displayName = displayName == null || displayName.isBlank() ? id : displayName;

        root.presets.add(preset);
        // Sorting before saving keeps the file in the same order as the list callers see.
        sortPresets();
        save();
        return true;
    }

    public static boolean deletePreset(String id) {
        ensureLoaded();
        if (id == null || id.isBlank()) return false;
        // Built-in ids are refused even if the file no longer contains them.
        if (isBuiltin(id)) return false;

        boolean removed = root.presets.removeIf(p -> p.id.equals(id));
        // Deleting the last custom preset of a file without built-ins brings the built-ins back.
        if (removed && root.presets.isEmpty()) root.presets = defaults().presets;
        if (removed) save();
        return removed;
    }

    public static boolean updatePreset(PresetData edited) {
        ensureLoaded();
        if (edited == null || edited.id == null || edited.id.isBlank()) return false;

        // Normalizes the caller's object in place, so the caller's copy also shows the repaired
        // values.
        normalizePreset(edited);

        for (int i = 0; i < root.presets.size(); i++) {
            if (root.presets.get(i).id.equals(edited.id)) {
                // A further copy is stored so later changes to the caller's object do not reach
                // the cached list; an id not yet in the list is not added and the method returns
                // false.
                root.presets.set(i, deepCopy(edited));
                save();
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a default phase to a copy and writes it back through updatePreset, which saves.
     */
    public static boolean addPhase(String id) {
        PresetData preset = getPresetCopy(id);
        if (preset == null) return false;

        preset.phases.add(defaultPhase());
        return updatePreset(preset);
    }

    public static boolean removeLastPhase(String id) {
        PresetData preset = getPresetCopy(id);
        // Refuses to remove the only phase, so a preset edited here keeps at least one.
        if (preset == null || preset.phases.size() <= 1) return false;

        preset.phases.remove(preset.phases.size() - 1);
        return updatePreset(preset);
    }

    /**
     * These four ids are the ones defaults creates; sortPresets puts them first.
     */
    public static boolean isBuiltin(String id) {
        return "auto_4phase".equals(id)
                || "slow_large".equals(id)
                || "fast_midgame".equals(id)
                || "tight_final".equals(id);
    }

    /**
     * Drops null entries and entries with a null or blank id, repairs the rest, and restores the
     * defaults if nothing is left.
     */
    private static void normalize() {
        List<PresetData> cleaned = new ArrayList<>();
        for (PresetData preset : root.presets) {
            if (preset == null || preset.id == null || preset.id.isBlank()) continue;
            normalizePreset(preset);
            cleaned.add(preset);
        }

        if (cleaned.isEmpty()) cleaned = defaults().presets;
        root.presets = cleaned;

        sortPresets();
    }

    private static void normalizePreset(PresetData preset) {
        if (preset.displayName == null || preset.displayName.isBlank()) preset.displayName = preset.id;
        if (preset.description == null) preset.description = "";
        // A preset without phases gets the four default phases.
        if (preset.phases == null || preset.phases.isEmpty()) preset.phases = defaultEditablePreset(preset.id, preset.displayName).phases;

        for (PhaseData phase : preset.phases) normalizePhase(phase);
    }

    /**
     * Negative minimums become 0 before the maximum is compared, and a maximum below its minimum
     * is raised to it: min -5, max -10 ends as 0 and 0; min 200, max 150 ends as 200 and 200. A
     * move speed of 0.1 or less becomes 2.0 and a damage of 0.1 or less becomes 1.0.
     */
    private static void normalizePhase(PhaseData phase) {
        if (phase.name == null || phase.name.isBlank()) phase.name = "Phase";
        if (phase.holdSeconds < 0) phase.holdSeconds = 0;
        if (phase.minShrinkBlocks < 0) phase.minShrinkBlocks = 0;
        if (phase.maxShrinkBlocks < phase.minShrinkBlocks) phase.maxShrinkBlocks = phase.minShrinkBlocks;
        if (phase.minCenterShiftBlocks < 0) phase.minCenterShiftBlocks = 0;
        if (phase.maxCenterShiftBlocks < phase.minCenterShiftBlocks) phase.maxCenterShiftBlocks = phase.minCenterShiftBlocks;
        if (phase.moveSpeedBlocksPerSecond <= 0.1) phase.moveSpeedBlocksPerSecond = 2.0;
        if (phase.damagePerSecond <= 0.1f) phase.damagePerSecond = 1.0f;
    }

    private static void sortPresets() {
        // Built-ins sort first with key 0, custom presets after with key 1, each group by id in
        // String order: auto_4phase, fast_midgame, slow_large, tight_final, then the custom ids.
        root.presets.sort(Comparator
                .comparing((PresetData p) -> isBuiltin(p.id) ? 0 : 1)
                .thenComparing(p -> p.id));
    }

    /**
     * Four built-ins from the same four-phase template: slow_large moves at 1.5 blocks per second
     * in every phase, fast_midgame at 2.8 in every phase after the first, and tight_final shrinks
     * 150 to 260 blocks in its third phase.
     */
    private static Root defaults() {
        Root r = new Root();
        r.presets = new ArrayList<>();
        r.presets.add(defaultEditablePreset("auto_4phase", "Auto 4-Phase"));
        PresetData slow = defaultEditablePreset("slow_large", "Slow Large");
        for (PhaseData p : slow.phases) p.moveSpeedBlocksPerSecond = 1.5;
        r.presets.add(slow);
        PresetData fast = defaultEditablePreset("fast_midgame", "Fast Midgame");
        for (int i = 1; i < fast.phases.size(); i++) fast.phases.get(i).moveSpeedBlocksPerSecond = 2.8;
        r.presets.add(fast);
        PresetData tight = defaultEditablePreset("tight_final", "Tight Final");
        tight.phases.get(2).minShrinkBlocks = 150;
        tight.phases.get(2).maxShrinkBlocks = 260;
        r.presets.add(tight);
        return r;
    }

    private static PresetData defaultEditablePreset(String id, String displayName) {
        PresetData preset = new PresetData();
        preset.id = id;
        preset.displayName = displayName;
        preset.description = "Editable zone preset.";
        preset.phases = new ArrayList<>();

        PhaseData p1 = defaultPhase();
        p1.name = "Phase 1"; p1.holdSeconds = 300; p1.minShrinkBlocks = 140; p1.maxShrinkBlocks = 220;

        PhaseData p2 = defaultPhase();
        p2.name = "Phase 2"; p2.holdSeconds = 240; p2.minShrinkBlocks = 160; p2.maxShrinkBlocks = 260;

        PhaseData p3 = defaultPhase();
        p3.name = "Phase 3"; p3.holdSeconds = 180; p3.minShrinkBlocks = 180; p3.maxShrinkBlocks = 280;

        PhaseData p4 = defaultPhase();
        // The last phase does not shrink and is marked to hold forever.
        p4.name = "Final"; p4.holdSeconds = 0; p4.holdForeverIfLast = true; p4.minShrinkBlocks = 0; p4.maxShrinkBlocks = 0;

        preset.phases.add(p1); preset.phases.add(p2); preset.phases.add(p3); preset.phases.add(p4);
        return preset;
    }

    private static PhaseData defaultPhase() {
        PhaseData phase = new PhaseData();
        phase.name = "Phase";
        phase.holdSeconds = 180;
        phase.minShrinkBlocks = 100;
        phase.maxShrinkBlocks = 180;
        phase.minCenterShiftBlocks = 0;
        phase.maxCenterShiftBlocks = 120;
        phase.stayWithinCurrent = true;
        phase.holdForeverIfLast = false;
        phase.moveSpeedBlocksPerSecond = 2.0;
        phase.damagePerSecond = 1.0f;
        return phase;
    }

    private static PresetData deepCopy(PresetData preset) {
        // A JSON round trip through Gson, so the copy shares no lists or phase objects with the
        // stored preset.
        return GSON.fromJson(GSON.toJson(preset), PresetData.class);
    }

    private static void save() {
        // Leaves an unreadable file untouched; changes then live only in memory.
        if (loadFailed) return;
        // Write errors are ignored, so the in-memory list can differ from disk with no signal to
        // the caller.
        try {
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Filled by Gson; presets is null when the file lacks that key, which ensureLoaded replaces
     * with defaults.
     */
    private static class Root { List<PresetData> presets; }

    public static class PresetData {
        public String id;
        public String displayName;
        public String description;
        public List<PhaseData> phases = new ArrayList<>();
    }

    public static class PhaseData {
        public String name;
        public int holdSeconds;
        public int minShrinkBlocks;
        public int maxShrinkBlocks;
        public int minCenterShiftBlocks;
        public int maxCenterShiftBlocks;
        public boolean stayWithinCurrent;
        public boolean holdForeverIfLast;
        public double moveSpeedBlocksPerSecond;
        public float damagePerSecond;
    }
}
