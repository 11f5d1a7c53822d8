/*
 * Keeps a floating stack of text lines at a saved spot, summarizing the battle royale round
 * settings. The spot, the dimension and an on/off flag live in one static Root. ensureLoaded fills
 * Root once from a JSON file in the config folder, and save writes it back. setHere and clear
 * change that state, then rebuild or remove the display. refresh removes every armor stand tagged
 * with TAG in all levels and spawns one new stand per line from buildLines, so calling it again
 * replaces the display rather than duplicating it.
 */
package com.mivedex.brcontrol.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mivedex.brcontrol.brconfig.BRRoundConfigManager;
import com.mivedex.brcontrol.zonepreset.ZonePresetManager;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.FMLPaths;

public final class BRRulesDisplayManager {
    /**
     * Pretty printing writes the saved JSON as indented, multi-line text.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("brcontrol");
    private static final Path FILE = ROOT.resolve("battle_royale_rules_display.json");

    /**
     * Null until ensureLoaded runs. Every public entry point calls ensureLoaded, directly or
     * through refresh, before reading it.
     */
    private static Root root;
    // Set when an existing file could not be read or parsed: the defaults then stay in memory and the file is left alone.
    private static boolean loadFailed;

    /**
     * Entity tag put on each spawned stand. clearEntities picks stands by this tag alone, so any
     * other armor stand carrying it is removed as well.
     */
    private static final String TAG = "br_rules_display";

    private BRRulesDisplayManager() {
    }

    /**
     * Loads only once per process, so later edits to the file are not picked up. A missing file is
     * created with defaults, and any IOException or parse error falls back to defaults without
     * rethrowing; save() then leaves the unreadable file alone.
     */
    public static void ensureLoaded() {
        if (root != null) {
            return;
        }

        try {
            Files.createDirectories(ROOT);

            if (Files.notExists(FILE)) {
                root = new Root();
                save();
            } else {
                try (Reader reader = Files.newBufferedReader(FILE)) {
                    root = GSON.fromJson(reader, Root.class);
                }
            }
        } catch (IOException | JsonParseException ignored) {
            root = new Root();
            loadFailed = true;
        }

        // Gson returns null for an empty file. Without this, root would stay null and the next
        // call would try to load again.
        if (root == null) {
            root = new Root();
        }
    }

    public static int setHere(ServerPlayer player) {
        // Returns 0 without changing anything when there is no player or server, and 1 after a
        // successful update.
        if (player == null || player.m_20194_() == null) {
            return 0;
        }

        ensureLoaded();

        // Enabling is what allows refresh to draw. The player's current dimension id and exact
        // position become the anchor of the top line.
        root.enabled = true;
        root.dimension = player.m_9236_().m_46472_().m_135782_().toString();
        root.x = player.m_20185_();
        root.y = player.m_20186_();
        root.z = player.m_20189_();

        save();
        refresh(player.m_20194_());

        player.m_5661_(
                Component.m_237113_("BR rules display set here.").m_130940_(ChatFormatting.AQUA),
                false
        );
        return 1;
    }

    public static int clear(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return 0;
        }

        ensureLoaded();

        // Only the flag is turned off; the stored dimension and coordinates are kept. Later
        // refreshes do nothing until setHere runs again.
        root.enabled = false;
        save();
        clearEntities(player.m_20194_());

        player.m_5661_(
                Component.m_237113_("BR rules display cleared.").m_130940_(ChatFormatting.YELLOW),
                false
        );
        return 1;
    }

    /**
     * Redraws from the saved state. When the display is disabled, refresh does nothing, but the
     * player still gets the refreshed message.
     */
    public static int refreshCommand(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return 0;
        }

        refresh(player.m_20194_());
        player.m_5661_(
                Component.m_237113_("BR rules display refreshed.").m_130940_(ChatFormatting.AQUA),
                false
        );
        return 1;
    }

    public static void refresh(MinecraftServer server) {
        ensureLoaded();

        // A disabled display or a blank dimension leaves existing stands in place, because this
        // return comes before clearEntities.
        if (server == null || !root.enabled || root.dimension == null || root.dimension.isBlank()) {
            return;
        }

        // Clearing runs before the level lookup, so an unknown dimension still removes the old
        // stands and then draws nothing.
        clearEntities(server);

        ServerLevel level = server.m_129880_(parseDimension(root.dimension));
        if (level == null) {
            return;
        }

        List<Component> lines = buildLines(server);
        // Lines go downward 0.28 blocks apart from the saved y. With the 13 lines from buildLines
        // and y = 70.0, the title sits at 70.0 and the friendly fire line at 70.0 - 12 * 0.28 =
        // 66.64.
        double baseY = root.y;

        for (int i = 0; i < lines.size(); i++) {
            ArmorStand stand = new ArmorStand(level, root.x, baseY - i * 0.28D, root.z);
            // Configures each stand, tags it with TAG so clearEntities can find it later, and
            // gives it the line's Component before adding it to the level.
            stand.m_6842_(true);
            stand.m_20331_(true);
            stand.m_20242_(true);
            stand.m_20340_(true);
            stand.m_31678_(true);
            stand.m_20225_(true);
            stand.m_20049_(TAG);
            stand.m_6593_(lines.get(i));
            stand.m_20340_(true);
            level.m_7967_(stand);
        }
    }

    /**
     * Coordinates print as raw doubles, for example "BR rules display: <dimension> @ 12.5, 64.0,
     * -3.25".
     */
    public static String status() {
        ensureLoaded();
        if (!root.enabled) {
            return "BR rules display: disabled";
        }
        return "BR rules display: " + root.dimension + " @ "
                + root.x + ", " + root.y + ", " + root.z;
    }

    /**
     * Builds exactly 13 lines in a fixed order: title, loot mode, main pool, zone, five loot count
     * ranges, respawn, then three server toggles.
     */
    private static List<Component> buildLines(MinecraftServer server) {
        BRRoundConfigManager.Snapshot snapshot = BRRoundConfigManager.snapshot();
        ZonePresetManager.ensureLoaded();

        ZonePresetManager.PresetData preset =
                ZonePresetManager.getPresetCopy(snapshot.zonePresetId());

        // phaseCount is 0 when the snapshot's zone preset id finds no preset, or the preset has no
        // phase list.
        int phaseCount = preset != null && preset.phases != null
                ? preset.phases.size()
                : 0;

        // These three toggles are read live from the server on every build, not from the round
        // config. Daylight and weather come from game rules.
        boolean daylight =
                server.m_129900_().m_46207_(GameRules.f_46140_);
        boolean weather =
                server.m_129900_().m_46207_(GameRules.f_46150_);
        boolean friendlyFire =
                server.m_129799_();

        List<Component> lines = new ArrayList<>();
        lines.add(
                Component.m_237113_("Battle Royale Rules")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)
        );

        lines.add(
                Component.m_237113_("Loot mode: " + snapshot.presetMode())
                        .m_130940_(ChatFormatting.YELLOW)
        );

        lines.add(
                Component.m_237113_("Main pool: " + snapshot.mainPool())
                        .m_130940_(ChatFormatting.GRAY)
        );

        // With the zone on and a 5-phase preset, the line reads "Zone: ON • phases=5" in aqua.
        if (snapshot.useZone()) {
            lines.add(
                    Component.m_237113_("Zone: ON \u2022 phases=" + phaseCount)
                            .m_130940_(ChatFormatting.AQUA)
            );
        } else {
            lines.add(
                    Component.m_237113_("Zone: OFF")
                            .m_130940_(ChatFormatting.RED)
            );
        }

        lines.add(
                Component.m_237113_("Chests: "
                                + range(snapshot.chestsMin(), snapshot.chestsMax()))
                        .m_130940_(ChatFormatting.WHITE)
        );

        lines.add(
                Component.m_237113_("Ground: "
                                + range(snapshot.groundMin(), snapshot.groundMax()))
                        .m_130940_(ChatFormatting.WHITE)
        );

        lines.add(
                Component.m_237113_("Heli: "
                                + range(snapshot.heliMin(), snapshot.heliMax()))
                        .m_130940_(ChatFormatting.WHITE)
        );

        lines.add(
                Component.m_237113_("Plane: "
                                + range(snapshot.planeMin(), snapshot.planeMax()))
                        .m_130940_(ChatFormatting.WHITE)
        );

        lines.add(
                Component.m_237113_("Random: "
                                + range(snapshot.mixedMin(), snapshot.mixedMax()))
                        .m_130940_(ChatFormatting.WHITE)
        );

        // Respawn prints ON/OFF through onOff, while the three server toggles print true/false
        // through boolText. All four are green when true and red when false.
        lines.add(
                Component.m_237113_("Respawn: " + onOff(snapshot.respawnEnabled()))
                        .m_130940_(snapshot.respawnEnabled()
                                ? ChatFormatting.GREEN
                                : ChatFormatting.RED)
        );

        lines.add(
                Component.m_237113_("Daylight cycle: " + boolText(daylight))
                        .m_130940_(daylight
                                ? ChatFormatting.GREEN
                                : ChatFormatting.RED)
        );

        lines.add(
                Component.m_237113_("Weather cycle: " + boolText(weather))
                        .m_130940_(weather
                                ? ChatFormatting.GREEN
                                : ChatFormatting.RED)
        );

        lines.add(
                Component.m_237113_("Friendly fire: " + boolText(friendlyFire))
                        .m_130940_(friendlyFire
                                ? ChatFormatting.GREEN
                                : ChatFormatting.RED)
        );

        return lines;
    }

    /**
     * Scans every level the server iterates, inside a box of ±30,000,000 horizontally and -2048 to
     * 4096 vertically. Each armor stand carrying TAG in that box is removed.
     */
    private static void clearEntities(MinecraftServer server) {
        if (server == null) {
            return;
        }

        for (ServerLevel level : server.m_129785_()) {
            List<ArmorStand> stands = level.m_6443_(
                    ArmorStand.class,
                    new AABB(-30_000_000, -2048, -30_000_000, 30_000_000, 4096, 30_000_000),
                    stand -> stand.m_19880_().contains(TAG)
            );

            for (ArmorStand stand : stands) {
                stand.m_146870_();
            }
        }
    }

    /**
     * Turns the stored id string, as saved by setHere, back into the level key used by the lookup
     * in refresh.
     */
    private static ResourceKey<Level> parseDimension(String dim) {
        return ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dim));
    }

    /**
     * range(3, 3) gives "3" and range(2, 6) gives "2-6". The order is not checked, so range(6, 2)
     * prints "6-2".
     */
    private static String range(int min, int max) {
        return min == max
                ? Integer.toString(min)
                : min + "-" + max;
    }

    private static String onOff(boolean enabled) {
        return enabled
                ? "ON"
                : "OFF";
    }

    private static String boolText(boolean value) {
        return value
                ? "true"
                : "false";
    }

    /**
     * Write errors are swallowed, so a failed save keeps the change in memory for this process
     * only.
     */
    private static void save() {
        if (loadFailed) {
            return;
        }
        try {
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Gson-mapped fields of the JSON file. A new Root starts disabled at 0, 0, 0, in the dimension
     * named by Level.f_46428_.
     */
    private static class Root {
        boolean enabled;
        String dimension = Level.f_46428_.m_135782_().toString();
        double x;
        double y;
        double z;
    }
}
