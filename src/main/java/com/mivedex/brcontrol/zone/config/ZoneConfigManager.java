/*
 * Loads the zone phase settings from zone_phases.json in the brcontrol config folder once, caches
 * them in a static field and serves them through getters that each call ensureLoaded first, so
 * callers need no set-up call. A missing file is created with defaults, and every loaded value
 * passes through sanitize before use. getPhases either returns the phase list from the file or,
 * when auto generation is on or that list is empty, builds three moving phases plus a final hold
 * that shrink evenly from the caller's starting radius to the configured final radius.
 */
package com.mivedex.brcontrol.zone.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

public final class ZoneConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("brcontrol");
    private static final Path FILE = ROOT.resolve("zone_phases.json");

    /**
     * Cached settings; null means not loaded yet, and reload sets it back to null to force a fresh
     * read from disk.
     */
    private static ZoneConfigRoot root;

    private ZoneConfigManager() {}

    public static void ensureLoaded() {
        if (root != null) return;

        try {
            Files.createDirectories(ROOT);
            if (Files.notExists(FILE)) {
                // The defaults are written out as the new file, so a first run leaves an editable
                // file with every key present.
                root = createDefault();
                try (Writer writer = Files.newBufferedWriter(FILE)) {
                    GSON.toJson(root, writer);
                }
            } else {
                try (Reader reader = Files.newBufferedReader(FILE)) {
                    // Gson returns null for an empty file, and sanitize then swaps in the
                    // defaults; keys absent from the JSON keep the initial values of
                    // ZoneConfigRoot.
                    root = GSON.fromJson(reader, ZoneConfigRoot.class);
                }
            }
        } catch (IOException | JsonParseException ignored) {
            // Any read, parse or write failure falls back to in-memory defaults instead of throwing.
            root = createDefault();
        }

        // Runs on every load path, including freshly written defaults, so no getter sees an
        // unrepaired value.
        sanitize();
    }

    public static void reload() {
        root = null;
        ensureLoaded();
    }

    public static List<ZonePhaseDefinition> getPhases(double startingRadius) {
        ensureLoaded();

        if (root.autoGenerateFourPhasePlan || root.phases == null || root.phases.isEmpty()) {
            return generateDefaultPlan(startingRadius);
        }

        // The stored list itself is returned, not a copy, so changes a caller makes to it alter
        // the cached settings until the next reload.
        return root.phases;
    }

    public static double getAutoMoveBlocksPerSecond() {
        ensureLoaded();
        return root.autoMoveBlocksPerSecond;
    }

    public static int getZoneSyncIntervalTicks() {
        ensureLoaded();
        return Math.max(1, root.zoneSyncIntervalTicks);
    }

    public static double getRenderHeight() {
        ensureLoaded();
        return root.renderHeight;
    }

    public static double getOverlayDistance() {
        ensureLoaded();
        return root.overlayDistance;
    }

    /**
     * Repairs out-of-range values in place with the defaults from createDefault; a maximum hold
     * below its minimum is reset to the default maximum, and a finalRadius of 8 or less counts as
     * unset.
     */
    private static void sanitize() {
        if (root == null) root = createDefault();

        if (root.autoMoveBlocksPerSecond <= 0.0) root.autoMoveBlocksPerSecond = 2.0;
        if (root.zoneSyncIntervalTicks <= 0) root.zoneSyncIntervalTicks = 1;
        if (root.renderHeight <= 0.0) root.renderHeight = 18.0;
        if (root.overlayDistance <= 0.0) root.overlayDistance = 12.0;
        if (root.finalRadius <= 8.0) root.finalRadius = 100.0;

        // Zero is allowed here, unlike the other settings, so a countdown of 0 seconds is kept.
        if (root.countdownSeconds < 0) root.countdownSeconds = 10;

        if (root.phase1HoldMinSeconds <= 0) root.phase1HoldMinSeconds = 240;
        if (root.phase1HoldMaxSeconds < root.phase1HoldMinSeconds) root.phase1HoldMaxSeconds = 360;

        if (root.phase2HoldMinSeconds <= 0) root.phase2HoldMinSeconds = 180;
        if (root.phase2HoldMaxSeconds < root.phase2HoldMinSeconds) root.phase2HoldMaxSeconds = 300;

        if (root.phase3HoldMinSeconds <= 0) root.phase3HoldMinSeconds = 120;
        if (root.phase3HoldMaxSeconds < root.phase3HoldMinSeconds) root.phase3HoldMaxSeconds = 240;

        if (root.phases == null) root.phases = new ArrayList<>();
    }

    private static ZoneConfigRoot createDefault() {
        ZoneConfigRoot cfg = new ZoneConfigRoot();
        cfg.autoGenerateFourPhasePlan = true;
        cfg.autoMoveBlocksPerSecond = 2.0;
        cfg.zoneSyncIntervalTicks = 1;
        cfg.renderHeight = 18.0;
        cfg.overlayDistance = 12.0;
        cfg.finalRadius = 100.0;
        cfg.countdownSeconds = 10;

        cfg.phase1HoldMinSeconds = 240;
        cfg.phase1HoldMaxSeconds = 360;
        cfg.phase2HoldMinSeconds = 180;
        cfg.phase2HoldMaxSeconds = 300;
        cfg.phase3HoldMinSeconds = 120;
        cfg.phase3HoldMaxSeconds = 240;

        cfg.phases = new ArrayList<>();
        return cfg;
    }

    /**
     * Takes the smaller of the configured final radius and startingRadius - 3, but never below 8,
     * then places the second and third targets 66% and 33% of the way from the final to the
     * starting radius. With startingRadius 500 and finalRadius 100: final 100, r2 = 100 + 400 *
     * 0.66 = 364, r3 = 232. With startingRadius 50 the final becomes 47. With startingRadius 5 the
     * final is 8 and r2 comes out near 6.02, which movePhase raises to 8.
     */
    private static List<ZonePhaseDefinition> generateDefaultPlan(double startingRadius) {
        double finalRadius = Math.max(8.0, Math.min(root.finalRadius, Math.max(8.0, startingRadius - 3.0)));
        double r2 = lerp(finalRadius, startingRadius, 0.66);
        double r3 = lerp(finalRadius, startingRadius, 0.33);
        double r4 = finalRadius;

        List<ZonePhaseDefinition> list = new ArrayList<>();

        list.add(movePhase(
                r2,
                root.phase1HoldMinSeconds,
                root.phase1HoldMaxSeconds,
                root.countdownSeconds,
                1.0f,
                ZoneShiftMode.INSIDE_CURRENT
        ));

        list.add(movePhase(
                r3,
                root.phase2HoldMinSeconds,
                root.phase2HoldMaxSeconds,
                root.countdownSeconds,
                1.5f,
                ZoneShiftMode.INSIDE_CURRENT
        ));

        list.add(movePhase(
                r4,
                root.phase3HoldMinSeconds,
                root.phase3HoldMaxSeconds,
                root.countdownSeconds,
                2.0f,
                ZoneShiftMode.ANYWHERE_IN_ARENA
        ));

        // The last entry stays at the smallest radius with no movement and zero timings, flagged
        // to hold forever, at 3 damage per second against 1, 1.5 and 2 for the three moving
        // phases.
        ZonePhaseDefinition finalHold = new ZonePhaseDefinition();
        finalHold.countdownSeconds = 0;
        finalHold.holdSeconds = 0;
        finalHold.holdMinSeconds = 0;
        finalHold.holdMaxSeconds = 0;
        finalHold.moveSeconds = 0;
        finalHold.noMove = true;
        finalHold.holdForeverIfLast = true;
        finalHold.damagePerSecond = 3.0f;
        finalHold.targetRadius = finalRadius;
        finalHold.shiftMode = ZoneShiftMode.ANYWHERE_IN_ARENA;
        list.add(finalHold);

        return list;
    }

    /**
     * Builds a moving phase whose hold starts at the minimum hold and whose moveSeconds is 0; the
     * radius is floored at 8 so a tiny starting radius cannot give a smaller target.
     */
    private static ZonePhaseDefinition movePhase(double targetRadius, int holdMin, int holdMax, int countdownSeconds, float damage, ZoneShiftMode mode) {
        ZonePhaseDefinition phase = new ZonePhaseDefinition();
        phase.targetRadius = Math.max(8.0, targetRadius);
        phase.countdownSeconds = countdownSeconds;
        phase.holdSeconds = holdMin;
        phase.holdMinSeconds = holdMin;
        phase.holdMaxSeconds = holdMax;
        phase.moveSeconds = 0;
        phase.noMove = false;
        phase.holdForeverIfLast = false;
        phase.damagePerSecond = damage;
        phase.shiftMode = mode;
        return phase;
    }

    /**
     * Linear interpolation: t = 0 gives a, t = 1 gives b.
     */
    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Gson builds this through its no-argument constructor, so these initializers act as defaults
     * for keys missing from the JSON; they match createDefault.
     */
    private static class ZoneConfigRoot {
        boolean autoGenerateFourPhasePlan = true;
        double autoMoveBlocksPerSecond = 2.0;

        double renderHeight = 18.0;

        int zoneSyncIntervalTicks = 1;
        double overlayDistance = 12.0;

        double finalRadius = 100.0;
        int countdownSeconds = 10;

        int phase1HoldMinSeconds = 240;
        int phase1HoldMaxSeconds = 360;
        int phase2HoldMinSeconds = 180;
        int phase2HoldMaxSeconds = 300;
        int phase3HoldMinSeconds = 120;
        int phase3HoldMaxSeconds = 240;

        List<ZonePhaseDefinition> phases = new ArrayList<>();
    }
}
