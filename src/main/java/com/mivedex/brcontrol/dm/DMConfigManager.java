/*
 * Holds the deathmatch settings (time limit, kill limit, celebration length, vote length,
 * block-damage switch) in a JSON file under the brcontrol config folder. The settings live in one
 * static Root that is loaded lazily, and every getter and setter calls ensureLoaded first. Each
 * setter applies that field's minimum, saves the whole Root and reports the new summary to the
 * command source. If an existing file fails to read or parse, the defaults are used in memory and
 * saving is turned off until a reload succeeds.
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

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

public final class DMConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("brcontrol");
    private static final Path FILE = ROOT.resolve("deathmatch_config.json");
    /**
     * Null until the first ensureLoaded call, and reload sets it back to null to force a fresh
     * read.
     */
    private static Root root;
    // Set when an existing file could not be read or parsed: the defaults then stay in memory and the file is left alone.
    private static boolean loadFailed;

    private DMConfigManager() {
    }

    public static void ensureLoaded() {
        if (root != null) return;
        // Cleared before each load attempt so that a successful reload turns saving back on.
        loadFailed = false;

        try {
            Files.createDirectories(ROOT);
            // If no file exists yet, the defaults are written out at once so there is a file to
            // edit.
            if (Files.notExists(FILE)) {
                root = defaults();
                save();
            } else {
                try (Reader reader = Files.newBufferedReader(FILE)) {
                    // Gson leaves any missing JSON field at Java's zero value, so a file without
                    // killLimit loads 0 and clamp raises it to 1; a missing disableBlockDamage
                    // loads false, which means block damage is on.
                    root = GSON.fromJson(reader, Root.class);
                }
            }
        } catch (IOException | JsonParseException e) {
            root = defaults();
            loadFailed = true;
        }

        // Covers Gson returning null for an empty file; loadFailed stays false here, so the next
        // save overwrites that empty file with real values.
        if (root == null) {
            root = defaults();
        }

        // Runs on every load path, including hand-edited files, so values below a minimum never
        // reach the getters.
        clamp();
    }

    public static void reload() {
        root = null;
        ensureLoaded();
    }

    public static int getTimeLimitSeconds() {
        ensureLoaded();
        return root.timeLimitSeconds;
    }

    public static int getKillLimit() {
        ensureLoaded();
        return root.killLimit;
    }

    public static int getCelebrationSeconds() {
        ensureLoaded();
        return root.celebrationSeconds;
    }

    public static boolean isBlockDamageDisabled() {
        ensureLoaded();
        return root.disableBlockDamage;
    }

    public static int getVoteDurationSeconds() {
        ensureLoaded();
        return root.voteDurationSeconds;
    }

    public static String summary() {
        ensureLoaded();
        return "DM config: time=" + root.timeLimitSeconds
                + "s, kills=" + root.killLimit
                + ", celebration=" + root.celebrationSeconds
                + "s, vote=" + root.voteDurationSeconds
                + "s, blockDamage=" + (root.disableBlockDamage ? "off" : "on");
    }

    public static int setTimeLimit(CommandSourceStack source, int seconds) {
        ensureLoaded();
        // Uses the same minimum as clamp: a request of 30 seconds is stored as 60. Returns 1 to
        // report success to the command.
        root.timeLimitSeconds = Math.max(60, seconds);
        save();
        source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    public static int setKillLimit(CommandSourceStack source, int kills) {
        ensureLoaded();
        root.killLimit = Math.max(1, kills);
        save();
        source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    public static int setCelebration(CommandSourceStack source, int seconds) {
        ensureLoaded();
        root.celebrationSeconds = Math.max(1, seconds);
        save();
        source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    /**
     * A boolean has no range, so it is stored as given without clamping.
     */
    public static int setBlockDamage(CommandSourceStack source, boolean disabled) {
        ensureLoaded();
        root.disableBlockDamage = disabled;
        save();
        source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    public static int setVoteDuration(CommandSourceStack source, int seconds) {
        ensureLoaded();
        root.voteDurationSeconds = Math.max(10, seconds);
        save();
        source.m_288197_(() -> Component.m_237113_(summary()), true);
        return 1;
    }

    /**
     * Only lower bounds are applied: 60 s, 1 kill, 1 s and 10 s. Large values pass through
     * unchanged.
     */
    private static void clamp() {
        root.timeLimitSeconds = Math.max(60, root.timeLimitSeconds);
        root.killLimit = Math.max(1, root.killLimit);
        root.celebrationSeconds = Math.max(1, root.celebrationSeconds);
        root.voteDurationSeconds = Math.max(10, root.voteDurationSeconds);
    }

    /**
     * Every default is already at or above its clamp minimum, so clamp leaves a fresh config
     * unchanged.
     */
    private static Root defaults() {
        Root r = new Root();
        r.timeLimitSeconds = 900;
        r.killLimit = 100;
        r.celebrationSeconds = 8;
        r.voteDurationSeconds = 60;
        r.disableBlockDamage = true;
        return r;
    }

    private static void save() {
        // After a failed load this skips the write, so a file that could not be read is never
        // replaced by defaults. Write errors are ignored: the value changes in memory but is not
        // saved.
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
     * Gson maps these field names directly to JSON keys, so renaming a field stops existing files
     * from setting it.
     */
    private static class Root {
        int timeLimitSeconds;
        int killLimit;
        int celebrationSeconds;
        int voteDurationSeconds;
        boolean disableBlockDamage;
    }
}
