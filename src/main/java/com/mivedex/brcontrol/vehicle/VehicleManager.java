/*
 * Stores the vehicle setup: weighted vehicle templates captured from held items, placed spawn
 * pads, and per-type count ranges for a round. Each of the three is mirrored to its own JSON file
 * and held in a static field. Most public entry points call ensureLoaded first, so these roots are
 * read lazily, repaired to defaults and migrated before use. Spawning shuffles the enabled pads of
 * a type, picks a template by weight and runs a summon command through the server dispatcher with
 * rolled NBT. It then tags what appears nearby with br_vehicle. Clearing discards entities that
 * carry that tag or match template ids. A planning path groups picks by chunk so a caller can
 * spawn them one chunk at a time later.
 */
package com.mivedex.brcontrol.vehicle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mivedex.brcontrol.config.KitConfigManager;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * All members are static and the constructor is private, so the loaded roots, the placement list
 * and the marker flag are shared by every caller in the process.
 */
public final class VehicleManager {
    /**
     * One Gson instance reads and writes all three files; pretty printing puts each field on its
     * own line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * All three files live in a brcontrol folder under the Forge config directory; ensureLoaded
     * and every save create the folder if it is missing.
     */
    private static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("brcontrol");
    private static final Path TEMPLATES_FILE = ROOT.resolve("vehicle_templates.json");
    private static final Path PADS_FILE = ROOT.resolve("vehicle_pads.json");
    private static final Path ROUND_FILE = ROOT.resolve("vehicle_round.json");
    /**
     * Pads use all four types, but templates use only the first three: normalizeTemplateType maps
     * mixed, like any unknown word, to ground.
     */
    private static final String TYPE_GROUND = "ground";
    private static final String TYPE_HELI = "heli";
    private static final String TYPE_PLANE = "plane";
    private static final String TYPE_MIXED = "mixed";
    /**
     * Short keys stored in VehicleTemplate.source; an empty source keeps the summon id's own
     * namespace, otherwise applySourceKeyToSummonId swaps in the matching namespace below.
     */
    private static final String SOURCE_SUPERB = "s";
    private static final String SOURCE_ASH = "a";
    private static final String NAMESPACE_SUPERB = "superbwarfare";
    private static final String NAMESPACE_ASH = "ashvehicle";
    /**
     * Multiplied by each template's own weight in pickMixedTemplate, so with one template of each
     * type at equal weight, ground is chosen 70 times in 100.
     */
    private static final int MIXED_GROUND_WEIGHT = 70;
    private static final int MIXED_HELI_WEIGHT = 20;
    private static final int MIXED_PLANE_WEIGHT = 10;
    /**
     * Added to the pad's y and tried in order until a summon succeeds; air types start higher and
     * fall back to just above the pad.
     */
    private static final double[] GROUND_SPAWN_Y_OFFSETS = {0.1D};
    private static final double[] AIR_SPAWN_Y_OFFSETS = {1.2D, 2.2D, 0.1D};
    /**
     * Half-size of the box around a pad centre: 10 for tagging after a summon, and 128 * 0.375 =
     * 48 when clearing near a pad.
     */
    private static final double PAD_NEARBY_TAG_RADIUS = 10.0D;
    private static final double PAD_NEARBY_CLEAR_RADIUS = 128.0D * 0.375D;
    /**
     * Inclusive ranges rolled anew for each summon by rollCount in brVehicleSummonNbt; for
     * example, energy lands in 6..14 and each ammo count in its own range.
     */
    private static final int BR_VEHICLE_ENERGY_MIN = 6;
    private static final int BR_VEHICLE_ENERGY_MAX = 14;
    private static final int BR_VEHICLE_BATTERY_ENERGY_MIN = 75_000;
    private static final int BR_VEHICLE_BATTERY_ENERGY_MAX = 150_000;
    private static final int BR_VEHICLE_RIFLE_AMMO_MIN = 12;
    private static final int BR_VEHICLE_RIFLE_AMMO_MAX = 24;
    private static final int BR_VEHICLE_HEAVY_AMMO_MIN = 8;
    private static final int BR_VEHICLE_HEAVY_AMMO_MAX = 16;
    private static final int BR_VEHICLE_SMALL_SHELL_MIN = 4;
    private static final int BR_VEHICLE_SMALL_SHELL_MAX = 8;

    /**
     * Null until ensureLoaded reads or creates them; reload sets them back to null to force a
     * fresh read.
     */
    private static TemplatesRoot templatesRoot;
    private static PadsRoot padsRoot;
    private static RoundRoot roundRoot;
    // Set when an existing file could not be read or parsed: the defaults then stay in memory and the file is left alone.
    private static boolean loadFailed;
    /**
     * Read by clearPads and clearVehiclesInChunk, which call m_7471_ on each entry's block when
     * m_46859_ is false for it, then drop the entries.
     */
    private static final List<PlacedPadRef> placedPads = new ArrayList<>();
    /**
     * Held in memory only and never written to a file, so markers start hidden after every start.
     */
    private static boolean showPadMarkers = false;

    /**
     * Shared by pad shuffling, weighted picks and NBT rolls; it is unseeded, so results differ
     * from run to run.
     */
    private static final Random RANDOM = new Random();

    private VehicleManager() {
    }

    /**
     * Reads each root only while it is null, so calls after the first do no I/O. A missing file is
     * replaced by a default that is written to disk, and an existing file is parsed as it stands.
     * Gson returns null for an empty file; the checks after the try block catch that and also
     * reset a root whose list came back null.
     */
    public static void ensureLoaded() {
        try {
            Files.createDirectories(ROOT);
            if (templatesRoot == null) {
                if (Files.notExists(TEMPLATES_FILE)) {
                    templatesRoot = new TemplatesRoot();
                    saveTemplates();
                } else {
                    try (Reader reader = Files.newBufferedReader(TEMPLATES_FILE)) {
                        templatesRoot = GSON.fromJson(reader, TemplatesRoot.class);
                    }
                }
            }
            if (padsRoot == null) {
                if (Files.notExists(PADS_FILE)) {
                    padsRoot = new PadsRoot();
                    savePads();
                } else {
                    try (Reader reader = Files.newBufferedReader(PADS_FILE)) {
                        padsRoot = GSON.fromJson(reader, PadsRoot.class);
                    }
                }
            }
            if (roundRoot == null) {
                if (Files.notExists(ROUND_FILE)) {
                    roundRoot = defaultRoundRoot();
                    saveRound();
                } else {
                    try (Reader reader = Files.newBufferedReader(ROUND_FILE)) {
                        roundRoot = GSON.fromJson(reader, RoundRoot.class);
                    }
                }
            }
        } catch (IOException | JsonParseException ignored) {
            // On an I/O or parse error the defaults stay in memory only, and nothing is written back.
            if (templatesRoot == null) templatesRoot = new TemplatesRoot();
            if (padsRoot == null) padsRoot = new PadsRoot();
            if (roundRoot == null) roundRoot = defaultRoundRoot();
            loadFailed = true;
        }

        // Covers a file that parsed to null or whose list key was explicitly null, so later code
        // can iterate templates and pads without null checks.
        if (templatesRoot == null || templatesRoot.templates == null) templatesRoot = new TemplatesRoot();
        if (padsRoot == null || padsRoot.pads == null) padsRoot = new PadsRoot();
        if (roundRoot == null) roundRoot = defaultRoundRoot();

        // migrate old file shapes (pool->type)
        migrateLegacy();
    }

    /**
     * Drops the cached roots and clears loadFailed, so the next ensureLoaded rereads the files and
     * saving is allowed again if they parse.
     */
    public static void reload() {
        templatesRoot = null;
        padsRoot = null;
        roundRoot = null;
        loadFailed = false;
        ensureLoaded();
    }

    public static void onServerTick(MinecraftServer server) {
        // Runs only while markers are shown and only when m_129921_ is a multiple of 10, so the
        // particle work happens on one call in ten.
        if (server == null || !showPadMarkers || server.m_129921_() % 10 != 0) return;
        ensureLoaded();

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            String dimension = player.m_9236_().m_46472_().m_135782_().toString();
            // Each player gets markers only for enabled pads in the player's own dimension.
            for (VehiclePad pad : padsRoot.pads) {
                if (!pad.enabled || !Objects.equals(pad.dimension, dimension)) continue;
                double dx = player.m_20185_() - (pad.x + 0.5D);
                double dz = player.m_20189_() - (pad.z + 0.5D);
                double distSq = dx * dx + dz * dz;
                // Compared squared to skip the square root, with height ignored: a player 200 east
                // and 100 north of a pad gives 50,000, under 65,536, so the marker is drawn.
                if (distSq > 256D * 256D) continue;
                spawnPadMarker((ServerLevel) player.m_9236_(), pad);
            }
        }
    }

    /**
     * Source is passed as null, which means it is inferred from the held item's summon id.
     */
    public static boolean saveHeldTemplate(ServerPlayer player, String id, String type, int weight) {
        return saveHeldTemplate(player, id, null, type, weight);
    }

    /**
     * A template with the same id is overwritten in place rather than added again, so saving twice
     * updates its type, weight, stack and ids. The held stack must not be empty. Its serialized
     * form is kept through KitConfigManager, and its summon id is read now so spawning does not
     * need to deserialize it.
     */
    public static boolean saveHeldTemplate(ServerPlayer player, String id, String sourceKey, String type, int weight) {
        ensureLoaded();

        ItemStack held = player.m_21205_();
        if (held.m_41619_()) {
            player.m_5661_(Component.m_237113_("Hold the SuperbWarfare/AshVehicle container item in your main hand first."), false);
            return false;
        }

        VehicleTemplate existing = templatesRoot.templates.stream().filter(t -> Objects.equals(t.id, id)).findFirst().orElse(null);
        if (existing == null) {
            existing = new VehicleTemplate();
            existing.id = id;
            templatesRoot.templates.add(existing);
        }

        String extractedSummonId = extractSummonId(held);
        String normalizedSource = normalizeSourceKey(sourceKey);
        // An explicit source wins; otherwise the extracted id's namespace picks one, and an id in
        // neither vehicle namespace leaves the source empty.
        if (normalizedSource == null) normalizedSource = inferSourceKey(extractedSummonId);
        existing.type = normalizeTemplateType(type);
        // Weight is floored at 1, so 0 or a negative value still gives the template one share in
        // weighted picks.
        existing.weight = Math.max(1, weight);
        existing.stack = KitConfigManager.serializeStack(held);
        existing.summonId = extractedSummonId == null ? "" : extractedSummonId;
        existing.source = normalizedSource == null ? "" : normalizedSource;

        // Kept sorted by id, so the file and the listings stay in a stable order.
        templatesRoot.templates.sort(Comparator.comparing(t -> t.id));
        saveTemplates();
        // Used only for the chat message: an empty source prints as auto.
        String sourceText = switch (existing.source) {
            case SOURCE_SUPERB -> NAMESPACE_SUPERB;
            case SOURCE_ASH -> NAMESPACE_ASH;
            default -> "auto";
        };
        player.m_5661_(Component.m_237113_("Saved vehicle template " + id + " [" + existing.type + ", source=" + sourceText + "]"), false);
        return true;
    }

    /**
     * Returns false without writing anything when no template has that id.
     */
    public static boolean deleteTemplate(String id) {
        ensureLoaded();
        boolean removed = templatesRoot.templates.removeIf(t -> Objects.equals(t.id, id));
        if (removed) saveTemplates();
        return removed;
    }

    public static String templateListText() {
        ensureLoaded();
        if (templatesRoot.templates.isEmpty()) return "Vehicle templates: none";
        return "Vehicle templates: " + templatesRoot.templates.stream()
                .map(t -> {
                    // Blank or null sources print as auto, matching resolveTemplateSummonId, which
                    // keeps the id's own namespace for them.
                    String src = (t.source == null || t.source.isBlank()) ? "auto" : t.source;
                    return t.id + "[" + t.type + ",w=" + t.weight + ",src=" + src + "]";
                })
                .collect(Collectors.joining(", "));
    }

    /**
     * Blank ids are dropped and the rest are sorted case-insensitively; Stream.toList returns a
     * list that cannot be modified.
     */
    public static List<String> templateIds() {
        ensureLoaded();
        return templatesRoot.templates.stream()
                .map(t -> t.id)
                .filter(id -> id != null && !id.isBlank())
                .sorted(String::compareToIgnoreCase)
                .toList();
    }

    /**
     * A null id returns false before the stream runs, so it never matches a template whose id is
     * null.
     */
    public static boolean templateExists(String id) {
        ensureLoaded();
        return id != null && templatesRoot.templates.stream()
                .anyMatch(t -> Objects.equals(t.id, id));
    }

    /**
     * Pad ids are unique, and a duplicate is refused with a chat message. The new pad takes the
     * player's block position, yaw and dimension id. Its type goes through normalizePadType, so an
     * unknown word becomes ground.
     */
    public static boolean addPad(ServerPlayer player, String id, String type) {
        ensureLoaded();
        VehiclePad existing = padsRoot.pads.stream().filter(p -> Objects.equals(p.id, id)).findFirst().orElse(null);
        if (existing != null) {
            player.m_5661_(Component.m_237113_("Pad id already exists: " + id), false);
            return false;
        }

        VehiclePad pad = new VehiclePad();
        pad.id = id;
        pad.type = normalizePadType(type);
        BlockPos pos = player.m_20183_();
        pad.x = pos.m_123341_();
        pad.y = pos.m_123342_();
        pad.z = pos.m_123343_();
        pad.yaw = player.m_146908_();
        pad.dimension = player.m_9236_().m_46472_().m_135782_().toString();
        padsRoot.pads.add(pad);
        padsRoot.pads.sort(Comparator.comparing(p -> p.id));
        savePads();
        player.m_5661_(Component.m_237113_("Added vehicle pad " + id + " [" + pad.type + "] at " + pad.x + ", " + pad.y + ", " + pad.z), false);
        return true;
    }

    /**
     * Returns false and writes nothing when no pad has that id.
     */
    public static boolean removePad(String id) {
        ensureLoaded();
        boolean removed = padsRoot.pads.removeIf(p -> Objects.equals(p.id, id));
        if (removed) savePads();
        return removed;
    }

    /**
     * Only pads in the player's dimension within maxDistance qualify; the closest one is removed
     * and the pads file is rewritten.
     */
    public static boolean removeNearestPad(ServerPlayer player, double maxDistance) {
        ensureLoaded();
        VehiclePad nearest = findNearestPad(player, maxDistance);
        if (nearest == null) return false;
        padsRoot.pads.remove(nearest);
        savePads();
        player.m_5661_(Component.m_237113_("Removed vehicle pad " + nearest.id), false);
        return true;
    }

    /**
     * Returns 1 or 0 so it can serve directly as a command result.
     */
    public static int printNearestPad(ServerPlayer player, double maxDistance) {
        ensureLoaded();
        VehiclePad nearest = findNearestPad(player, maxDistance);
        if (nearest == null) {
            player.m_5661_(Component.m_237113_("No vehicle pad found nearby."), false);
            return 0;
        }
        player.m_5661_(Component.m_237113_("Nearest pad: " + nearest.id + " [" + nearest.type + "] @ " + nearest.x + "," + nearest.y + "," + nearest.z), false);
        return 1;
    }

    /**
     * Places the player at the centre of the pad block, one block above its y, facing the pad's
     * yaw and keeping the player's current pitch. Fails when the id is unknown or the pad's
     * dimension is not loaded.
     */
    public static boolean teleportToPad(ServerPlayer player, String id) {
        ensureLoaded();
        VehiclePad pad = padsRoot.pads.stream().filter(p -> Objects.equals(p.id, id)).findFirst().orElse(null);
        if (pad == null) return false;
        ResourceKey<Level> dimension = parseDimension(pad.dimension);
        ServerLevel level = player.m_20194_().m_129880_(dimension);
        if (level == null) return false;
        player.m_8999_(level, pad.x + 0.5D, pad.y + 1.0D, pad.z + 0.5D, pad.yaw, player.m_146909_());
        return true;
    }

    /**
     * Only flips the in-memory flag that onServerTick reads; nothing is saved.
     */
    public static int setShowPadMarkers(CommandSourceStack source, boolean show) {
        showPadMarkers = show;
        source.m_288197_(() -> Component.m_237113_("Vehicle pad markers " + (show ? "shown" : "hidden") + "."), false);
        return 1;
    }

    public static boolean addTemplateAmmo(ServerPlayer player, String templateId, String itemId, int slot, int min, int max) {
        player.m_5661_(Component.m_237113_("Vehicle ammo config is disabled in this build."), false);
        return false;
    }

    public static boolean removeTemplateAmmo(ServerPlayer player, String templateId, int slot) {
        player.m_5661_(Component.m_237113_("Vehicle ammo config is disabled in this build."), false);
        return false;
    }

    public static boolean clearTemplateAmmo(ServerPlayer player, String templateId) {
        player.m_5661_(Component.m_237113_("Vehicle ammo config is disabled in this build."), false);
        return false;
    }

    public static String templateAmmoText(String templateId) {
        return "Vehicle ammo config is disabled in this build.";
    }

    public static String padListText() {
        ensureLoaded();
        if (padsRoot.pads.isEmpty()) return "Vehicle pads: none";
        return "Vehicle pads: " + padsRoot.pads.stream()
                .map(p -> p.id + "[" + p.type + " @ " + p.x + "," + p.y + "," + p.z + "]")
                .collect(Collectors.joining(", "));
    }

    /**
     * Rolls each type's count inside its configured range, reports the rolls, then hands them to
     * spawnRound. With the defaults, ground lands in 8..14 and heli in 1..3.
     */
    public static boolean spawnConfiguredRound(CommandSourceStack source) {
        ensureLoaded();
        int ground = rollCount(roundRoot.groundMin, roundRoot.groundMax);
        int heli = rollCount(roundRoot.heliMin, roundRoot.heliMax);
        int plane = rollCount(roundRoot.planeMin, roundRoot.planeMax);
        int mixed = rollCount(roundRoot.mixedMin, roundRoot.mixedMax);
        source.m_288197_(() -> Component.m_237113_("Vehicle rolls this round: ground=" + ground + ", heli=" + heli + ", plane=" + plane + ", mixed=" + mixed), false);
        return spawnRound(source, ground, heli, plane, mixed);
    }

    public static String roundConfigText() {
        ensureLoaded();
        return "Vehicle round config: "
                + "ground=" + rangeText(roundRoot.groundMin, roundRoot.groundMax) + ", "
                + "heli=" + rangeText(roundRoot.heliMin, roundRoot.heliMax) + ", "
                + "plane=" + rangeText(roundRoot.planeMin, roundRoot.planeMax) + ", "
                + "mixed=" + rangeText(roundRoot.mixedMin, roundRoot.mixedMax);
    }

    /**
     * Both bounds are ordered and floored at 0 before they are stored: (5, 2) stores 2..5 and (-3,
     * 4) stores 0..4. The type goes through normalizePadType, so air maps to heli, random maps to
     * mixed and anything unknown maps to ground.
     */
    public static int setRoundRange(CommandSourceStack source, String type, int min, int max) {
        ensureLoaded();
        int low = Math.max(0, Math.min(min, max));
        int high = Math.max(0, Math.max(min, max));
        switch (normalizePadType(type)) {
            case TYPE_HELI -> { roundRoot.heliMin = low; roundRoot.heliMax = high; }
            case TYPE_PLANE -> { roundRoot.planeMin = low; roundRoot.planeMax = high; }
            case TYPE_MIXED -> { roundRoot.mixedMin = low; roundRoot.mixedMax = high; }
            default -> { roundRoot.groundMin = low; roundRoot.groundMax = high; }
        }
        saveRound();
        source.m_288197_(() -> Component.m_237113_(roundConfigText()), true);
        return 1;
    }

    /**
     * Clears earlier vehicles and pad blocks first, then fills ground, heli, plane and mixed pads
     * in that order; a type with a zero count or no pads is skipped. Returns true if at least one
     * vehicle of any type was placed.
     */
    public static boolean spawnRound(CommandSourceStack source, int groundCount, int heliCount, int planeCount, int mixedCount) {
        ensureLoaded();
        clearPads(source);
        boolean any = false;
        any |= spawnType(source, TYPE_GROUND, groundCount);
        any |= spawnType(source, TYPE_HELI, heliCount);
        any |= spawnType(source, TYPE_PLANE, planeCount);
        any |= spawnType(source, TYPE_MIXED, mixedCount);
        source.m_288197_(() -> Component.m_237113_("Vehicle pads spawned. ground=" + groundCount + ", heli=" + heliCount + ", plane=" + planeCount + ", mixed=" + mixedCount), true);
        return any;
    }

    /**
     * Entities are handled first, then blocks at recorded placements and at every pad in every
     * dimension. any stays false only when nothing was discarded or removed, and in that case no
     * message is sent.
     */
    public static boolean clearPads(CommandSourceStack source) {
        ensureLoaded();
        boolean any = false;
        any |= killConfiguredVehicleEntities(source);
        for (PlacedPadRef ref : new ArrayList<>(placedPads)) {
            ServerLevel level = source.m_81377_().m_129880_(ref.dimension);
            if (level == null) continue;
            BlockPos pos = ref.pos;
            if (!level.m_46859_(pos)) {
                level.m_7471_(pos, false);
                any = true;
            }
        }
        for (VehiclePad pad : padsRoot.pads) {
            ResourceKey<Level> dimension = parseDimension(pad.dimension);
            ServerLevel level = source.m_81377_().m_129880_(dimension);
            if (level == null) continue;
            BlockPos pos = new BlockPos(pad.x, pad.y, pad.z);
            if (!level.m_46859_(pos)) {
                level.m_7471_(pos, false);
                any = true;
            }
        }
        placedPads.clear();
        if (any) source.m_288197_(() -> Component.m_237113_("Cleared spawned BR vehicles."), true);
        return any;
    }

    /**
     * Works on enabled pads of this type in all dimensions. The pads are shuffled and the first
     * min(count, pads) are used, so asking for 10 with 4 pads places at most 4. A pad whose summon
     * fails is skipped and its slot is not given to another pad.
     */
    private static boolean spawnType(CommandSourceStack source, String type, int count) {
        if (count <= 0) return false;
        List<VehiclePad> pads = padsRoot.pads.stream()
                .filter(p -> p.enabled && Objects.equals(normalizePadType(p.type), type))
                .collect(Collectors.toCollection(ArrayList::new));
        if (pads.isEmpty()) {
            source.m_81352_(Component.m_237113_("No enabled " + type + " pads found."));
            return false;
        }
        // For mixed, this list only decides whether any template exists; the actual pick happens
        // in pickMixedTemplate.
        List<VehicleTemplate> typedTemplates = TYPE_MIXED.equals(type)
                ? templatesRoot.templates.stream().filter(t -> TYPE_GROUND.equals(normalizeTemplateType(t.type)) || TYPE_HELI.equals(normalizeTemplateType(t.type)) || TYPE_PLANE.equals(normalizeTemplateType(t.type))).collect(Collectors.toCollection(ArrayList::new))
                : templatesRoot.templates.stream().filter(t -> Objects.equals(normalizeTemplateType(t.type), normalizeTemplateType(type))).collect(Collectors.toCollection(ArrayList::new));
        if (typedTemplates.isEmpty()) {
            source.m_81352_(Component.m_237113_("No vehicle templates found for type " + type + "."));
            return false;
        }
        Collections.shuffle(pads, RANDOM);
        int actual = Math.min(count, pads.size());
        Set<String> used = new HashSet<>();
        boolean any = false;
        for (int i = 0; i < actual; i++) {
            VehiclePad pad = pads.get(i);
            VehicleTemplate template = TYPE_MIXED.equals(type) ? pickMixedTemplate() : pickWeighted(typedTemplates);
            if (template == null) continue;
            // Guards against a pad id appearing twice in the shuffled list, so one id gets at most
            // one vehicle per call.
            if (used.contains(pad.id)) continue;
            if (placeTemplate(source, pad, template)) {
                used.add(pad.id);
                any = true;
            }
        }
        if (!any) source.m_81352_(Component.m_237113_("Failed to spawn any vehicles for type " + type + "."));
        return any;
    }

    private static VehicleTemplate pickTemplateByType(String type) {
        List<VehicleTemplate> templates = templatesRoot.templates.stream()
                .filter(t -> Objects.equals(normalizeTemplateType(t.type), type))
                .collect(Collectors.toCollection(ArrayList::new));
        return pickWeighted(templates);
    }

    /**
     * Each template's share is its weight times its type weight. For example, ground at weight 1
     * gives 70, heli at weight 2 gives 40 and plane at weight 1 gives 10, a total of 120. A roll
     * under 70 picks the ground template, 70..109 picks the heli and 110..119 picks the plane.
     */
    private static VehicleTemplate pickMixedTemplate() {
        List<VehicleTemplate> all = templatesRoot.templates.stream()
                .filter(t -> TYPE_GROUND.equals(normalizeTemplateType(t.type)) || TYPE_HELI.equals(normalizeTemplateType(t.type)) || TYPE_PLANE.equals(normalizeTemplateType(t.type)))
                .collect(Collectors.toCollection(ArrayList::new));
        if (all.isEmpty()) return null;

        int total = 0;
        for (VehicleTemplate template : all) {
            total += Math.max(1, template.weight) * mixedTypeWeight(normalizeTemplateType(template.type));
        }
        if (total <= 0) return null;

        int roll = RANDOM.nextInt(total);
        int running = 0;
        for (VehicleTemplate template : all) {
            running += Math.max(1, template.weight) * mixedTypeWeight(normalizeTemplateType(template.type));
            if (roll < running) return template;
        }
        // Fallback after the loop; both loops add the same shares, so the last template already
        // covers the highest roll.
        return all.get(0);
    }

    /**
     * Any type other than heli or plane counts as ground.
     */
    private static int mixedTypeWeight(String type) {
        return switch (type) {
            case TYPE_HELI -> MIXED_HELI_WEIGHT;
            case TYPE_PLANE -> MIXED_PLANE_WEIGHT;
            default -> MIXED_GROUND_WEIGHT;
        };
    }

    /**
     * Picks with probability proportional to weight, with each weight floored at 1. Weights 3 and
     * 1 give a total of 4: rolls 0..2 pick the first template and a roll of 3 picks the second.
     */
    private static VehicleTemplate pickWeighted(List<VehicleTemplate> templates) {
        if (templates == null || templates.isEmpty()) return null;
        int total = templates.stream().mapToInt(t -> Math.max(1, t.weight)).sum();
        if (total <= 0) return null;
        int roll = RANDOM.nextInt(total);
        int running = 0;
        for (VehicleTemplate template : templates) {
            running += Math.max(1, template.weight);
            if (roll < running) return template;
        }
        return templates.get(0);
    }

    /**
     * Needs the pad's dimension to be loaded and a non-blank summon id. When m_46859_ is false for
     * the pad block, m_7471_ is called on it first. A summon command then runs for each Y offset
     * until one returns a positive result, and entities near the pad are tagged. Locale.ROOT keeps
     * the decimal separator a dot in the command text.
     */
    private static boolean placeTemplate(CommandSourceStack source, VehiclePad pad, VehicleTemplate template) {
        ResourceKey<Level> dimension = parseDimension(pad.dimension);
        ServerLevel level = source.m_81377_().m_129880_(dimension);
        if (level == null) {
            source.m_81352_(Component.m_237113_("Vehicle pad dimension is not loaded: " + pad.dimension));
            return false;
        }

        String summonId = resolveTemplateSummonId(template);
        if (summonId == null || summonId.isBlank()) {
            source.m_81352_(Component.m_237113_("Vehicle template " + template.id + " has no summon id."));
            return false;
        }

        BlockPos pos = new BlockPos(pad.x, pad.y, pad.z);
        if (!level.m_46859_(pos)) {
            level.m_7471_(pos, false);
        }

        double[] yOffsets = airSpawnOffsetsFor(template);
        // Rolled once per pad, so every offset attempt for this pad uses the same energy and ammo
        // values.
        String spawnNbt = brVehicleSummonNbt(pad.yaw);

        for (double yOffset : yOffsets) {
            String cmd = String.format(Locale.ROOT,
                    "execute in %s run summon %s %.1f %.1f %.1f %s",
                    pad.dimension,
                    summonId,
                    pad.x + 0.5D,
                    pad.y + yOffset,
                    pad.z + 0.5D,
                    spawnNbt);
            // Runs as the given source raised with m_81325_(4) and passed through m_81324_; a
            // result of 0 means the summon failed at this height, and the next offset is tried.
            int result = source.m_81377_().m_129892_().m_230957_(source.m_81325_(4).m_81324_(), cmd);
            if (result > 0) {
                tagNearbyVehicleEntities(level, pad, summonId);
                return true;
            }
        }

        source.m_81352_(Component.m_237113_("Summon failed for template " + template.id + " (" + summonId + ") on pad " + pad.id + "."));
        return false;
    }

    /**
     * Heli and plane templates get the air offsets; a null template is treated as ground.
     */
    private static double[] airSpawnOffsetsFor(VehicleTemplate template) {
        String type = template == null ? TYPE_GROUND : normalizeTemplateType(template.type);
        return TYPE_HELI.equals(type) || TYPE_PLANE.equals(type) ? AIR_SPAWN_Y_OFFSETS : GROUND_SPAWN_Y_OFFSETS;
    }

    private static VehiclePad findNearestPad(ServerPlayer player, double maxDistance) {
        VehiclePad nearest = null;
        double best = Double.MAX_VALUE;
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        for (VehiclePad pad : padsRoot.pads) {
            if (!Objects.equals(pad.dimension, dim)) continue;
            double dx = player.m_20185_() - (pad.x + 0.5D);
            double dy = player.m_20186_() - (pad.y + 0.5D);
            double dz = player.m_20189_() - (pad.z + 0.5D);
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist < best) {
                best = dist;
                nearest = pad;
            }
        }
        if (nearest == null || best > maxDistance) return null;
        return nearest;
    }

    /**
     * Draws a column of eight particles 0.6 apart, starting just above the pad, and a ring of
     * eight on a 0.7 radius at 45-degree steps.
     */
    private static void spawnPadMarker(ServerLevel level, VehiclePad pad) {
        double x = pad.x + 0.5D;
        double y = pad.y + 0.2D;
        double z = pad.z + 0.5D;

        for (int i = 0; i < 8; i++) {
            level.m_8767_(ParticleTypes.f_123810_, x, y + i * 0.6D, z, 1, 0D, 0D, 0D, 0D);
        }

        double ring = 0.7D;
        for (int i = 0; i < 8; i++) {
            double angle = (Math.PI * 2.0D * i) / 8.0D;
            level.m_8767_(ParticleTypes.f_123810_, x + Math.cos(angle) * ring, y + 0.1D, z + Math.sin(angle) * ring, 1, 0D, 0D, 0D, 0D);
        }
    }

    /**
     * Works in two passes. First every loaded level is swept in a huge box for entities tagged
     * br_vehicle or whose type id is a template summon id. Then a 48-block box around each pad
     * also takes any entity in the two vehicle namespaces. Resolving summon ids can fill in
     * missing ids on templates and save them.
     */
    private static boolean killConfiguredVehicleEntities(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        if (server == null) return false;

        Set<String> summonIds = templatesRoot.templates.stream()
                .map(VehicleManager::resolveTemplateSummonId)
                .filter(id -> id != null && !id.isBlank())
                .collect(Collectors.toCollection(HashSet::new));

        boolean any = false;
        for (ServerLevel level : server.m_129785_()) {
            any |= discardMatchingVehicles(level, summonIds, null, true);
        }

        for (VehiclePad pad : padsRoot.pads) {
            ResourceKey<Level> dimension = parseDimension(pad.dimension);
            ServerLevel level = server.m_129880_(dimension);
            if (level == null) continue;
            any |= discardMatchingVehicles(level, summonIds, pad, false);
        }
        return any;
    }

    /**
     * The box is the centre point of the pad block grown by 10 in each direction. Tagging matches
     * here lets a later clear find them by tag even when their type is not a template summon id.
     */
    private static void tagNearbyVehicleEntities(ServerLevel level, VehiclePad pad, String summonId) {
        if (level == null || pad == null) return;
        AABB area = new AABB(
                pad.x + 0.5D, pad.y + 0.5D, pad.z + 0.5D,
                pad.x + 0.5D, pad.y + 0.5D, pad.z + 0.5D
        ).m_82400_(PAD_NEARBY_TAG_RADIUS);
        String summonNamespace = namespaceOf(summonId);

        for (Entity entity : level.m_6249_((Entity) null, area, candidate -> shouldTagSpawnedVehicle(candidate, summonId, summonNamespace))) {
            entity.m_20049_("br_vehicle");
        }
    }

    /**
     * Accepts an entity that is already tagged, one whose type id equals the summon id, or one
     * that shares the summon id's namespace when that is one of the two vehicle namespaces.
     * Summoning a vehicle therefore also tags other entities of its namespace nearby.
     */
    private static boolean shouldTagSpawnedVehicle(Entity entity, String summonId, String summonNamespace) {
        if (entity == null) return false;
        if (entity.m_19880_().contains("br_vehicle")) return true;
        String entityId = entityTypeId(entity);
        if (entityId == null || entityId.isBlank()) return false;
        if (entityId.equals(summonId)) return true;
        String entityNamespace = namespaceOf(entityId);
        return entityNamespace != null && entityNamespace.equals(summonNamespace) && isVehicleNamespace(entityNamespace);
    }

    /**
     * A global sweep uses a fixed box from -30,000,000 to 30,000,000 horizontally and from -2048
     * to 4096 vertically; otherwise the box is 48 blocks around the pad centre. Each match gets
     * m_20153_, loses the br_vehicle tag and then gets m_146870_.
     */
    private static boolean discardMatchingVehicles(ServerLevel level, Set<String> summonIds, VehiclePad pad, boolean globalSweep) {
        if (level == null) return false;
        AABB area;
        if (globalSweep || pad == null) {
            area = new AABB(-30000000.0D, -2048.0D, -30000000.0D, 30000000.0D, 4096.0D, 30000000.0D);
        } else {
            area = new AABB(
                    pad.x + 0.5D, pad.y + 0.5D, pad.z + 0.5D,
                    pad.x + 0.5D, pad.y + 0.5D, pad.z + 0.5D
            ).m_82400_(PAD_NEARBY_CLEAR_RADIUS);
        }
        List<Entity> matches = level.m_6249_((Entity) null, area, candidate -> shouldDiscardVehicle(candidate, summonIds, globalSweep));
        boolean any = false;
        for (Entity entity : matches) {
            entity.m_20153_();
            entity.m_20137_("br_vehicle");
            entity.m_146870_();
            any = true;
        }
        return any;
    }

    /**
     * In a global sweep only the tag or an exact template summon id counts; near a pad, any entity
     * in the two vehicle namespaces counts too.
     */
    private static boolean shouldDiscardVehicle(Entity entity, Set<String> summonIds, boolean globalSweep) {
        if (entity == null) return false;
        if (entity.m_19880_().contains("br_vehicle")) return true;
        String entityId = entityTypeId(entity);
        if (entityId == null || entityId.isBlank()) return false;
        if (summonIds.contains(entityId)) return true;
        if (globalSweep) return false;
        String entityNamespace = namespaceOf(entityId);
        return isVehicleNamespace(entityNamespace);
    }

    /**
     * Returns an empty string rather than null when the registry gives no key.
     */
    private static String entityTypeId(Entity entity) {
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return key == null ? "" : key.toString();
    }

    /**
     * Returns the part before the first colon: abc:def gives abc, while :def and abc give null.
     */
    private static String namespaceOf(String id) {
        if (id == null || id.isBlank()) return null;
        int idx = id.indexOf(':');
        return idx > 0 ? id.substring(0, idx) : null;
    }

    private static boolean isVehicleNamespace(String namespace) {
        return NAMESPACE_SUPERB.equals(namespace) || NAMESPACE_ASH.equals(namespace);
    }

    /**
     * Summon ids are filled lazily: a blank stored id is read from the deserialized stack, an
     * empty source is inferred from that id, and the templates file is saved. The source key then
     * replaces the namespace, so a stored foo:tank with source a resolves to NAMESPACE_ASH plus
     * :tank.
     */
    private static String resolveTemplateSummonId(VehicleTemplate template) {
        if (template == null) return null;
        String summonId = template.summonId;
        if (summonId == null || summonId.isBlank()) {
            ItemStack stack = KitConfigManager.deserializeStack(template.stack);
            summonId = extractSummonId(stack);
            template.summonId = summonId == null ? "" : summonId;
            if (template.source == null || template.source.isBlank()) {
                String inferred = inferSourceKey(summonId);
                template.source = inferred == null ? "" : inferred;
            }
            saveTemplates();
        }
        return applySourceKeyToSummonId(summonId, template.source);
    }

    /**
     * Looks for an EntityType string in the block entity data from BlockItem.m_186336_, or failing
     * that in the stack's BlockEntityTag compound, then one level deeper in a nested
     * BlockEntityTag. 10 is the NBT type id for a compound. Returns an empty string, never null,
     * when nothing is found.
     */
    private static String extractSummonId(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return "";
        CompoundTag beTag = BlockItem.m_186336_(stack);
        if (beTag == null && stack.m_41782_()) beTag = stack.m_41783_().m_128469_("BlockEntityTag");
        if (beTag == null) return "";
        String summonId = beTag.m_128461_("EntityType");
        if ((summonId == null || summonId.isBlank()) && beTag.m_128425_("BlockEntityTag", 10)) {
            summonId = beTag.m_128469_("BlockEntityTag").m_128461_("EntityType");
        }
        return summonId == null ? "" : summonId;
    }

    /**
     * Returns null for a blank id, and the id unchanged when the source is auto or unknown.
     * Otherwise only the path is kept; when m_135820_ cannot parse the id, the whole string is
     * used as the path.
     */
    private static String applySourceKeyToSummonId(String summonId, String sourceKey) {
        if (summonId == null || summonId.isBlank()) return null;
        String normalizedSource = normalizeSourceKey(sourceKey);
        if (normalizedSource == null) return summonId;

        ResourceLocation id = ResourceLocation.m_135820_(summonId);
        String path = id != null ? id.m_135815_() : summonId;
        String namespace = SOURCE_ASH.equals(normalizedSource) ? NAMESPACE_ASH : NAMESPACE_SUPERB;
        return namespace + ":" + path;
    }

    /**
     * Maps the two vehicle namespaces to their short keys; any other id, or one that cannot be
     * parsed, gives null, which callers store as an empty source.
     */
    private static String inferSourceKey(String summonId) {
        if (summonId == null || summonId.isBlank()) return null;
        ResourceLocation id = ResourceLocation.m_135820_(summonId);
        if (id == null) return null;
        if (NAMESPACE_ASH.equals(id.m_135827_())) return SOURCE_ASH;
        if (NAMESPACE_SUPERB.equals(id.m_135827_())) return SOURCE_SUPERB;
        return null;
    }

    /**
     * Trims and lower-cases the key, then accepts the short key, the full namespace or a short
     * word for each source. Blank, auto and anything else give null, which callers treat as infer
     * from the id.
     */
    private static String normalizeSourceKey(String sourceKey) {
        if (sourceKey == null) return null;
        String v = sourceKey.trim().toLowerCase(Locale.ROOT);
        if (v.isEmpty() || v.equals("auto")) return null;
        if (v.equals(SOURCE_SUPERB) || v.equals(NAMESPACE_SUPERB) || v.equals("superb")) return SOURCE_SUPERB;
        if (v.equals(SOURCE_ASH) || v.equals(NAMESPACE_ASH) || v.equals("ash")) return SOURCE_ASH;
        return null;
    }

    /**
     * Shapes of the JSON files; Gson fills these classes, and the field initializers supply
     * defaults for keys a file leaves out.
     */
    private static class TemplatesRoot {
        List<VehicleTemplate> templates = new ArrayList<>();
    }

    private static class PadsRoot {
        List<VehiclePad> pads = new ArrayList<>();
    }

    /**
     * Defaults match defaultRoundRoot, and each min..max pair is an inclusive range for rollCount.
     */
    private static class RoundRoot {
        int groundMin = 8;
        int groundMax = 14;
        int heliMin = 1;
        int heliMax = 3;
        int planeMin = 0;
        int planeMax = 2;
        int mixedMin = 0;
        int mixedMax = 2;
    }

    private static class VehicleTemplate {
        String id = "template";
        String type = TYPE_GROUND;
        /**
         * pool is read only by migrateLegacy, which copies it into type when type is blank.
         */
        String pool = null;
        int weight = 1;
        /**
         * Holds the KitConfigManager serialized form; summonId caches the entity id read from it.
         */
        String stack = "";
        String summonId = "";
        String source = "";
    }

    private static class VehiclePad {
        String id = "pad";
        /**
         * The block the player stood in when the pad was added; dimension is the id string that
         * parseDimension turns back into a key.
         */
        int x;
        int y;
        int z;
        float yaw;
        String dimension = "minecraft:overworld";
        String type = TYPE_GROUND;
        String pool = null;
        boolean enabled = true;
    }

    private record PlacedPadRef(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * One spawn decided ahead of time with its summon id already resolved, so spawning it later
     * needs no template lookup.
     */
    public record PlannedVehicle(ResourceKey<Level> dimension, int x, int y, int z, float yaw, String padId, String summonId) {
        public long chunkKey() {
            // Packs chunk x into the high 32 bits and chunk z into the low 32. The arithmetic
            // shift floors negatives: x -5 and z 20 give chunks -1 and 1, and the key
            // 0xFFFFFFFF00000001.
            return ((long) (x >> 4) << 32) ^ ((z >> 4) & 0xFFFFFFFFL);
        }
    }

    /**
     * Uses the same packing as chunkKey for every enabled pad in the dimension, with
     * Level.f_46428_ used when the dimension is null. The linked set drops repeats and keeps
     * first-seen pad order.
     */
    public static List<Long> vehicleChunkKeys(ResourceKey<Level> dimension) {
        ensureLoaded();
        String dim = dimension == null ? Level.f_46428_.m_135782_().toString() : dimension.m_135782_().toString();
        LinkedHashSet<Long> keys = new LinkedHashSet<>();
        for (VehiclePad pad : padsRoot.pads) {
            if (!pad.enabled || !Objects.equals(pad.dimension, dim)) continue;
            keys.add(((long) (pad.x >> 4) << 32) ^ ((pad.z >> 4) & 0xFFFFFFFFL));
        }
        return new ArrayList<>(keys);
    }

    /**
     * Decides spawns without touching the world. Each type picks only from enabled pads of that
     * type in the given dimension, whereas spawnType uses all dimensions. Results are grouped by
     * chunk key in the order chunks are first reached, ready for spawnPlannedVehicles.
     */
    public static Map<Long, List<PlannedVehicle>> planRoundSpawnsByChunk(ResourceKey<Level> dimension, int groundCount, int heliCount, int planeCount, int mixedCount) {
        ensureLoaded();
        Map<Long, List<PlannedVehicle>> grouped = new LinkedHashMap<>();
        planTypeInto(grouped, dimension, TYPE_GROUND, groundCount, false);
        planTypeInto(grouped, dimension, TYPE_HELI, heliCount, false);
        planTypeInto(grouped, dimension, TYPE_PLANE, planeCount, false);
        planTypeInto(grouped, dimension, TYPE_MIXED, mixedCount, true);
        return grouped;
    }

    /**
     * Returns how many of the planned vehicles were summoned; null or empty input gives 0.
     */
    public static int spawnPlannedVehicles(CommandSourceStack source, List<PlannedVehicle> planned) {
        if (source == null || planned == null || planned.isEmpty()) return 0;
        int spawned = 0;
        for (PlannedVehicle vehicle : planned) {
            if (placePlannedVehicle(source, vehicle)) spawned++;
        }
        return spawned;
    }

    /**
     * Summons a named template at exact coordinates, with no centring, no pad block handling and
     * no tagging beyond the NBT. Air offsets come from the summon id text here, not from the
     * template type, and coordinates use two decimals. Extra tags and a filled inventory come from
     * vehicleArenaSummonNbt.
     */
    public static boolean spawnTemplateAt(CommandSourceStack source, String templateId, ResourceKey<Level> dimension, double x, double y, double z, float yaw, boolean fillVehicleInventory, String... tags) {
        ensureLoaded();
        if (source == null || source.m_81377_() == null || templateId == null || templateId.isBlank()) return false;
        VehicleTemplate template = templatesRoot.templates.stream()
                .filter(t -> Objects.equals(t.id, templateId))
                .findFirst()
                .orElse(null);
        if (template == null) return false;
        String summonId = resolveTemplateSummonId(template);
        if (summonId == null || summonId.isBlank()) return false;

        ResourceKey<Level> targetDimension = dimension == null ? Level.f_46428_ : dimension;
        ServerLevel level = source.m_81377_().m_129880_(targetDimension);
        if (level == null) return false;
        double[] yOffsets = airSpawnOffsetsForSummonId(summonId);
        for (double yOffset : yOffsets) {
            String cmd = String.format(Locale.ROOT,
                    "execute in %s run summon %s %.2f %.2f %.2f %s",
                    targetDimension.m_135782_(),
                    summonId,
                    x,
                    y + yOffset,
                    z,
                    vehicleArenaSummonNbt(yaw, fillVehicleInventory, tags));
            int result = source.m_81377_().m_129892_().m_230957_(source.m_81325_(4).m_81324_(), cmd);
            if (result > 0) return true;
        }
        return false;
    }

    /**
     * Handles enabled pads whose block lies in the given chunk: nearby vehicles are discarded, the
     * pad block is cleared, and recorded placements in that chunk are cleared and dropped. The
     * count adds one per pad whose discard matched anything, not one per entity, plus one per
     * block cleared.
     */
    public static int clearVehiclesInChunk(CommandSourceStack source, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        ensureLoaded();
        if (source == null || source.m_81377_() == null) return 0;
        String dim = dimension == null ? Level.f_46428_.m_135782_().toString() : dimension.m_135782_().toString();
        Set<String> summonIds = templatesRoot.templates.stream()
                .map(VehicleManager::resolveTemplateSummonId)
                .filter(id -> id != null && !id.isBlank())
                .collect(Collectors.toCollection(HashSet::new));
        int affected = 0;
        for (VehiclePad pad : padsRoot.pads) {
            if (!pad.enabled || !Objects.equals(pad.dimension, dim)) continue;
            if ((pad.x >> 4) != chunkX || (pad.z >> 4) != chunkZ) continue;
            ResourceKey<Level> padDimension = parseDimension(pad.dimension);
            ServerLevel level = source.m_81377_().m_129880_(padDimension);
            if (level == null) continue;
            if (discardMatchingVehicles(level, summonIds, pad, false)) affected++;
            BlockPos pos = new BlockPos(pad.x, pad.y, pad.z);
            if (!level.m_46859_(pos)) {
                level.m_7471_(pos, false);
                affected++;
            }
            // Iterates over a copy because entries are removed from placedPads inside the loop.
            for (PlacedPadRef ref : new ArrayList<>(placedPads)) {
                if (!ref.dimension.equals(padDimension)) continue;
                if ((ref.pos.m_123341_() >> 4) != chunkX || (ref.pos.m_123343_() >> 4) != chunkZ) continue;
                if (!level.m_46859_(ref.pos)) {
                    level.m_7471_(ref.pos, false);
                    affected++;
                }
                placedPads.remove(ref);
            }
        }
        return affected;
    }

    /**
     * Uses the same selection as spawnType but only in one dimension and without changing the
     * world. A template whose summon id resolves blank is skipped, and that pad stays empty.
     */
    private static void planTypeInto(Map<Long, List<PlannedVehicle>> grouped, ResourceKey<Level> dimension, String type, int count, boolean mixed) {
        if (count <= 0) return;
        String dim = dimension == null ? Level.f_46428_.m_135782_().toString() : dimension.m_135782_().toString();
        List<VehiclePad> pads = padsRoot.pads.stream()
                .filter(p -> p.enabled && Objects.equals(p.dimension, dim) && Objects.equals(normalizePadType(p.type), type))
                .collect(Collectors.toCollection(ArrayList::new));
        if (pads.isEmpty()) return;

        List<VehicleTemplate> typedTemplates = mixed
                ? templatesRoot.templates.stream().filter(t -> TYPE_GROUND.equals(normalizeTemplateType(t.type)) || TYPE_HELI.equals(normalizeTemplateType(t.type)) || TYPE_PLANE.equals(normalizeTemplateType(t.type))).collect(Collectors.toCollection(ArrayList::new))
                : templatesRoot.templates.stream().filter(t -> Objects.equals(normalizeTemplateType(t.type), normalizeTemplateType(type))).collect(Collectors.toCollection(ArrayList::new));
        if (typedTemplates.isEmpty()) return;

        Collections.shuffle(pads, RANDOM);
        int actual = Math.min(count, pads.size());
        Set<String> used = new HashSet<>();
        for (int i = 0; i < actual; i++) {
            VehiclePad pad = pads.get(i);
            VehicleTemplate template = mixed ? pickMixedTemplate() : pickWeighted(typedTemplates);
            if (template == null || used.contains(pad.id)) continue;
            String summonId = resolveTemplateSummonId(template);
            if (summonId == null || summonId.isBlank()) continue;
            PlannedVehicle planned = new PlannedVehicle(parseDimension(pad.dimension), pad.x, pad.y, pad.z, pad.yaw, pad.id, summonId);
            grouped.computeIfAbsent(planned.chunkKey(), ignored -> new ArrayList<>()).add(planned);
            used.add(pad.id);
        }
    }

    /**
     * Mirrors placeTemplate for a planned entry. A temporary VehiclePad, never added to the pads
     * list, lets tagNearbyVehicleEntities reuse the pad-centred box.
     */
    private static boolean placePlannedVehicle(CommandSourceStack source, PlannedVehicle planned) {
        if (source == null || planned == null || source.m_81377_() == null) return false;
        ServerLevel level = source.m_81377_().m_129880_(planned.dimension());
        if (level == null) return false;

        BlockPos pos = new BlockPos(planned.x(), planned.y(), planned.z());
        if (!level.m_46859_(pos)) {
            level.m_7471_(pos, false);
        }

        double[] yOffsets = airSpawnOffsetsForSummonId(planned.summonId());
        String spawnNbt = brVehicleSummonNbt(planned.yaw());
        for (double yOffset : yOffsets) {
            String cmd = String.format(Locale.ROOT,
                    "execute in %s run summon %s %.1f %.1f %.1f %s",
                    planned.dimension().m_135782_(),
                    planned.summonId(),
                    planned.x() + 0.5D,
                    planned.y() + yOffset,
                    planned.z() + 0.5D,
                    spawnNbt);
            int result = source.m_81377_().m_129892_().m_230957_(source.m_81325_(4).m_81324_(), cmd);
            if (result > 0) {
                VehiclePad pseudoPad = new VehiclePad();
                pseudoPad.id = planned.padId();
                pseudoPad.x = planned.x();
                pseudoPad.y = planned.y();
                pseudoPad.z = planned.z();
                pseudoPad.yaw = planned.yaw();
                pseudoPad.dimension = planned.dimension().m_135782_().toString();
                tagNearbyVehicleEntities(level, pseudoPad, planned.summonId());
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses air placement from the id text alone. Any id containing heli, plane or air anywhere,
     * namespace included, gets the air offsets, as does any id whose path after the colon is one
     * of the listed names.
     */
    private static double[] airSpawnOffsetsForSummonId(String summonId) {
        if (summonId == null) return GROUND_SPAWN_Y_OFFSETS;
        String lower = summonId.toLowerCase(Locale.ROOT);
        if (lower.contains("heli") || lower.contains("plane") || lower.contains("air")) {
            return AIR_SPAWN_Y_OFFSETS;
        }
        if (lower.matches(".*:(a_10a|tom_6|ah_6|mi_28|ah-64|mh_60m|rah_66|uh_60|v-22|b-2|eurofighter|f_15|f_16|f_2|f14|f-4|f-18|f-22|f-35a|f-35b|f-39e|f-117|j-20|mig_15|mig_29|reaper|su-25|su-27|su-33|su-34|su-57|x-47b|yf-23)$")) {
            return AIR_SPAWN_Y_OFFSETS;
        }
        return GROUND_SPAWN_Y_OFFSETS;
    }

    /**
     * Builds summon NBT with the br_vehicle tag, the pad yaw and a four-slot starting inventory,
     * rolling each amount anew on every call. Example: yaw 90 with rolls 9, 80000, 15, 10 and 5
     * gives Rotation:[90.0f,0.0f], Energy:9.0f, a battery with Energy:80000, and counts 15b, 10b
     * and 5b.
     */
    private static String brVehicleSummonNbt(float yaw) {
        return String.format(Locale.ROOT,
                "{Tags:[\"br_vehicle\"],Rotation:[%.1ff,0.0f],Energy:%d.0f,Items:[{Slot:0b,id:\"superbwarfare:small_battery_pack\",Count:1b,tag:{Energy:%d}},{Slot:1b,id:\"superbwarfare:rifle_ammo\",Count:%db},{Slot:2b,id:\"superbwarfare:heavy_ammo\",Count:%db},{Slot:3b,id:\"superbwarfare:small_shell\",Count:%db}]}",
                yaw,
                rollCount(BR_VEHICLE_ENERGY_MIN, BR_VEHICLE_ENERGY_MAX),
                rollCount(BR_VEHICLE_BATTERY_ENERGY_MIN, BR_VEHICLE_BATTERY_ENERGY_MAX),
                rollCount(BR_VEHICLE_RIFLE_AMMO_MIN, BR_VEHICLE_RIFLE_AMMO_MAX),
                rollCount(BR_VEHICLE_HEAVY_AMMO_MIN, BR_VEHICLE_HEAVY_AMMO_MAX),
                rollCount(BR_VEHICLE_SMALL_SHELL_MIN, BR_VEHICLE_SMALL_SHELL_MAX)
        );
    }

    /**
     * br_vehicle always comes first, so clearing can find these entities; blank tags and repeats
     * of br_vehicle are skipped. A filled inventory adds Energy:100.0f and the fixed item list.
     */
    private static String vehicleArenaSummonNbt(float yaw, boolean fillVehicleInventory, String... tags) {
        StringBuilder builder = new StringBuilder();
        builder.append("{Tags:[\"br_vehicle\"");
        if (tags != null) {
            for (String tag : tags) {
                if (tag == null || tag.isBlank() || "br_vehicle".equals(tag)) continue;
                builder.append(",\"").append(escapeNbtString(tag)).append("\"");
            }
        }
        builder.append("],Rotation:[").append(String.format(Locale.ROOT, "%.1ff", yaw)).append(",0.0f]");
        if (fillVehicleInventory) {
            builder.append(",Energy:100.0f");
            builder.append(",Items:").append(vehicleArenaInventoryNbt());
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * Puts a battery item in each listed slot and one more item in slot 5; the first flag keeps a
     * comma from appearing before the first entry.
     */
    private static String vehicleArenaInventoryNbt() {
        int[] batterySlots = { 0, 1, 2, 3, 4, 17, 18, 19, 20, 68, 69, 70, 71, 72, 85, 86, 87, 88, 89, 90 };
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        boolean first = true;
        for (int slot : batterySlots) {
            if (!first) builder.append(",");
            first = false;
            builder.append("{Slot:")
                    .append(slot)
                    .append("b,id:\"superbwarfare:large_battery_pack\",Count:1b,tag:{Energy:20000000}}");
        }
        builder.append(",{Slot:5b,id:\"superbwarfare:creative_ammo_box\",Count:1b}");
        builder.append("]");
        return builder.toString();
    }

    /**
     * Backslashes are doubled before quotes are escaped: a"b becomes a\"b, while the other order
     * would give a\\"b and end the NBT string early.
     */
    private static String escapeNbtString(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Brings loaded data to the current shape. A blank type is taken from the old pool field,
     * otherwise the type is normalized. Missing summon ids are filled from stacks, sources are
     * normalized or inferred, and a round max below its min is raised. All three files are written
     * only when something changed.
     */
    private static void migrateLegacy() {
        boolean changed = false;
        for (VehicleTemplate template : templatesRoot.templates) {
            if ((template.type == null || template.type.isBlank()) && template.pool != null) {
                template.type = normalizeTemplateType(template.pool);
                changed = true;
            } else {
                String normalized = normalizeTemplateType(template.type);
                if (!Objects.equals(template.type, normalized)) {
                    template.type = normalized;
                    changed = true;
                }
            }

            String summonId = extractSummonId(KitConfigManager.deserializeStack(template.stack));
            if ((template.summonId == null || template.summonId.isBlank()) && summonId != null && !summonId.isBlank()) {
                template.summonId = summonId;
                changed = true;
            }

            String normalizedSource = normalizeSourceKey(template.source);
            if (normalizedSource == null) normalizedSource = inferSourceKey(template.summonId);
            String storedSource = normalizedSource == null ? "" : normalizedSource;
            if (!Objects.equals(template.source, storedSource)) {
                template.source = storedSource;
                changed = true;
            }
        }
        for (VehiclePad pad : padsRoot.pads) {
            if ((pad.type == null || pad.type.isBlank()) && pad.pool != null) {
                pad.type = normalizePadType(pad.pool);
                changed = true;
            } else {
                String normalized = normalizePadType(pad.type);
                if (!Objects.equals(pad.type, normalized)) {
                    pad.type = normalized;
                    changed = true;
                }
            }
        }
        // clampRoundRoot only raises a max to its min; negative values are left for rollCount to
        // floor at 0.
        if (roundRoot != null) changed |= clampRoundRoot(roundRoot);
        if (changed) {
            saveTemplates();
            savePads();
            saveRound();
        }
    }

    /**
     * Returns an inclusive random count; reversed bounds are swapped and both are floored at 0.
     * (8, 14) gives 8 plus nextInt(7), so 8..14; (5, 2) behaves like (2, 5); and (-3, -1) always
     * gives 0.
     */
    private static int rollCount(int min, int max) {
        int low = Math.max(0, Math.min(min, max));
        int high = Math.max(0, Math.max(min, max));
        if (high <= low) return low;
        return low + RANDOM.nextInt((high - low) + 1);
    }

    private static String rangeText(int min, int max) {
        // Equal bounds print as one number: 3..3 shows 3 and 1..3 shows 1-3.
        return min == max ? Integer.toString(min) : (min + "-" + max);
    }

    private static boolean clampRoundRoot(RoundRoot root) {
        boolean changed = false;
        if (root.groundMax < root.groundMin) {
            root.groundMax = root.groundMin;
            changed = true;
        }
        if (root.heliMax < root.heliMin) {
            root.heliMax = root.heliMin;
            changed = true;
        }
        if (root.planeMax < root.planeMin) {
            root.planeMax = root.planeMin;
            changed = true;
        }
        if (root.mixedMax < root.mixedMin) {
            root.mixedMax = root.mixedMin;
            changed = true;
        }
        return changed;
    }

    /**
     * Sets the same values as the RoundRoot field initializers.
     */
    private static RoundRoot defaultRoundRoot() {
        RoundRoot root = new RoundRoot();
        root.groundMin = 8;
        root.groundMax = 14;
        root.heliMin = 1;
        root.heliMax = 3;
        root.planeMin = 0;
        root.planeMax = 2;
        root.mixedMin = 0;
        root.mixedMax = 2;
        return root;
    }

    /**
     * Falls back to Level.f_46428_ when m_135820_ returns null for the stored string, then builds
     * a key in the Registries.f_256858_ registry.
     */
    private static ResourceKey<Level> parseDimension(String dimension) {
        ResourceLocation id = ResourceLocation.m_135820_(dimension);
        if (id == null) id = Level.f_46428_.m_135782_();
        return ResourceKey.m_135785_(Registries.f_256858_, id);
    }

    /**
     * Templates have three types: air and heli map to heli, and null, mixed or any unknown word
     * maps to ground.
     */
    private static String normalizeTemplateType(String type) {
        if (type == null) return TYPE_GROUND;
        String v = type.trim().toLowerCase(Locale.ROOT);
        if (v.equals("air")) return TYPE_HELI;
        return switch (v) {
            case TYPE_HELI -> TYPE_HELI;
            case TYPE_PLANE -> TYPE_PLANE;
            case TYPE_GROUND -> TYPE_GROUND;
            default -> TYPE_GROUND;
        };
    }

    /**
     * Pads add mixed, reached by mixed or random; air gives heli, and null or unknown words give
     * ground.
     */
    private static String normalizePadType(String type) {
        if (type == null) return TYPE_GROUND;
        String v = type.trim().toLowerCase(Locale.ROOT);
        if (v.equals("air")) return TYPE_HELI;
        return switch (v) {
            case TYPE_HELI -> TYPE_HELI;
            case TYPE_PLANE -> TYPE_PLANE;
            case "mixed", "random" -> TYPE_MIXED;
            case TYPE_GROUND -> TYPE_GROUND;
            default -> TYPE_GROUND;
        };
    }

    /**
     * Writes nothing while loadFailed is set, so a file that failed to parse is not overwritten
     * with defaults. Write errors are ignored, and the in-memory data stays as it is.
     */
    private static void saveTemplates() {
        if (loadFailed) return;
        try {
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(TEMPLATES_FILE)) {
                GSON.toJson(templatesRoot, writer);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Uses the same loadFailed guard and ignored write errors as saveTemplates, for the pads file.
     */
    private static void savePads() {
        if (loadFailed) return;
        try {
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(PADS_FILE)) {
                GSON.toJson(padsRoot, writer);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Uses the same loadFailed guard and ignored write errors as saveTemplates, for the round
     * file.
     */
    private static void saveRound() {
        if (loadFailed) return;
        try {
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(ROUND_FILE)) {
                GSON.toJson(roundRoot, writer);
            }
        } catch (IOException ignored) {
        }
    }
}
