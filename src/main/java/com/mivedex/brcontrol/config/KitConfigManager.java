/*
 * Keeps a static cache of kits, read with Gson from brcontrol/kits.json in the Forge config
 * folder, and seeds it with a default kit when the file is absent. Methods that touch the kit list
 * call ensureLoaded first, directly or through getById, so the cache fills lazily and reload
 * forces a reread. saveCurrentKit snapshots a player's slots as SNBT text entries, and applyKit
 * resets the player and places those entries back. Older item-per-named-slot kits are converted on
 * load. The last applied kit id is kept in the player's persistent data, and every save writes the
 * whole cache.
 */
package com.mivedex.brcontrol.config;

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

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;

public final class KitConfigManager {
    /**
     * Key for the last applied kit id, stored both at the top level of the player's persistent
     * data and inside its PlayerPersisted compound.
     */
    private static final String SELECTED_KIT_KEY = "brcontrol_selected_kit";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("brcontrol");
    private static final Path FILE = ROOT.resolve("kits.json");
    /**
     * A null value means the cache is not loaded yet: ensureLoaded uses it as its trigger, and
     * reload resets it to force a reread.
     */
    private static KitConfigRoot root;
    // Set when an existing file could not be read or parsed: the defaults then stay in memory and the file is left alone.
    private static boolean loadFailed;

    private KitConfigManager() {
    }

    /**
     * Loads only once per cache. If the file cannot be read or parsed, the default kits are kept in
     * memory only and the file is not rewritten.
     */
    public static void ensureLoaded() {
        // A loaded cache short-circuits, so edits to kits.json on disk are not seen until reload
        // clears root.
        if (root != null) {
            return;
        }
        // Cleared on every real load, so a later successful read enables saving again.
        loadFailed = false;
        try {
            Files.createDirectories(ROOT);
            // A missing file is seeded with the defaults and written at once; the migration below
            // then rewrites it in slot form.
            if (Files.notExists(FILE)) {
                root = createDefault();
                saveFile();
            } else {
                try (Reader reader = Files.newBufferedReader(FILE)) {
                    root = GSON.fromJson(reader, KitConfigRoot.class);
                }
            }
        } catch (IOException | JsonParseException ignored) {
            // For unreadable or malformed JSON, the defaults are used in memory only, and
            // loadFailed makes every saveFile call return false without touching the file.
            root = createDefault();
            loadFailed = true;
        }
        // A null parse result or a file without a kits array also falls back to the defaults, but
        // loadFailed stays false here, so the migration pass saves them over the file.
        if (root == null || root.kits == null) {
            root = createDefault();
        }
        // Runs after any fallback, so each cached kit is normalized before callers see it.
        migrateLegacyIfNeeded();
    }

    public static void reload() {
        root = null;
        ensureLoaded();
    }

    public static List<KitDefinition> getKits() {
        ensureLoaded();
        // Returns the cached list itself, so callers that modify it change the cache, and the next
        // save writes those changes.
        return root.kits;
    }

    public static KitDefinition getById(String id) {
        ensureLoaded();
        // Linear search by exact id, where a null id matches a kit whose id is null; returns null
        // when nothing matches.
        return root.kits.stream().filter(k -> Objects.equals(k.id, id)).findFirst().orElse(null);
    }

    public static boolean saveCurrentKit(ServerPlayer player, String id, String displayName, boolean overwrite) {
        ensureLoaded();
        // Null or blank ids are rejected before anything changes.
        if (id == null || id.isBlank()) {
            return false;
        }
        KitDefinition existing = getById(id);
        // An existing id is replaced only when overwrite is set; otherwise this returns false and
        // leaves the cache untouched.
        if (existing != null && !overwrite) {
            return false;
        }
        // Overwriting reuses the cached object, so its list position stays the same until the sort
        // below.
        KitDefinition kit = existing != null ? existing : new KitDefinition();
        kit.id = id;
        // A blank display name falls back to the id, e.g. id "sniper" with displayName "" is
        // stored as "sniper".
        kit.displayName = displayName == null || displayName.isBlank() ? id : displayName;

        // The icon comes from the m_21205_ stack unless m_41619_ reports it empty; then the first
        // non-empty stack in firstNonEmpty's scan order is used, and if the player holds nothing,
        // a new Items.f_42009_ stack.
        ItemStack preferred = player.m_21205_().m_41619_()
                ? firstNonEmpty(player)
                : player.m_21205_();
        if (preferred.m_41619_()) {
            preferred = new ItemStack(Items.f_42009_);
        }
        kit.iconStack = serializeStack(preferred);
        // iconItem keeps the registry id of the chosen stack's item, which summaryIconStack uses
        // when iconStack is blank.
        kit.iconItem = BuiltInRegistries.f_257033_.m_7981_(preferred.m_41720_()).toString();
        // The hotbar index is stored as is; applyKit clamps it to 0..8 when writing it back.
        kit.selectedHotbarSlot = player.m_150109_().f_35977_;
        // Emptying items means migration never converts a saved kit; with an empty player both
        // lists are empty, and applying the kit then only resets the player.
        kit.items = new ArrayList<>();
        kit.slots = snapshotSlots(player);

        if (existing == null) {
            // New kits are appended, then the whole list is re-sorted by id, so kits.json stays in
            // id order.
            root.kits.add(kit);
        }
        root.kits.sort(Comparator.comparing(k -> k.id));
        // The cache has already changed, so when saveFile returns false (an I/O error or an
        // earlier failed load) the kit still stays in memory until reload.
        return saveFile();
    }

    public static boolean deleteKit(String id) {
        ensureLoaded();
        // Removes every kit with that id and rewrites the file only when something was removed;
        // the result reports the removal, not whether the write succeeded.
        boolean removed = root.kits.removeIf(k -> Objects.equals(k.id, id));
        if (removed) {
            saveFile();
        }
        return removed;
    }

    public static boolean applyKit(ServerPlayer player, String id) {
        // getById loads the cache, and an unknown id returns false before the player is touched.
        KitDefinition kit = getById(id);
        if (kit == null) {
            return false;
        }
        // After the inventory's m_6211_, both hands and all four armour slots are set to
        // ItemStack.f_41583_, the value this class uses for no stack, so the kit lands on a reset
        // player.
        player.m_150109_().m_6211_();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);

        // Slot entries win whenever they are present; the legacy items list is read only when
        // slots is null or empty.
        if (kit.slots != null && !kit.slots.isEmpty()) {
            for (KitSlotEntry entry : kit.slots) {
                ItemStack stack = deserializeStack(entry.stack);
                // Blank or unparsable entries come back as an empty stack and are skipped.
                if (stack.m_41619_()) {
                    continue;
                }
                placeExact(player, stack, entry.slotType, entry.slot);
            }
            // Clamped to a hotbar index, e.g. 12 becomes 8 and -1 becomes 0.
            player.m_150109_().f_35977_ = Math.max(0, Math.min(8, kit.selectedHotbarSlot));
        } else {
            // Backward compatibility for old kits.json format
            for (KitItemSpec spec : kit.items) {
                // Legacy items are built from item id, count and SNBT, then placed by slot name
                // through placeLegacy.
                ItemStack stack = createLegacyStack(spec);
                if (stack.m_41619_()) {
                    continue;
                }
                placeLegacy(player, stack, spec.slot);
            }
        }
        // The applied id is remembered so that reapplySelectedKit and copyPersistentKitSelection
        // can find it later.
        setSelectedKitId(player, id);
        player.f_36095_.m_38946_();
        return true;
    }

    public static void setSelectedKitId(ServerPlayer player, String id) {
        // A null player or a blank id leaves the stored data unchanged.
        if (player == null || id == null || id.isBlank()) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        // The id is written into the PlayerPersisted compound, which is put back into data, and
        // also at the top level of data.
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        persisted.m_128359_(SELECTED_KIT_KEY, id);
        data.m_128365_("PlayerPersisted", persisted);
        data.m_128359_(SELECTED_KIT_KEY, id);
    }

    public static String getSelectedKitId(ServerPlayer player) {
        if (player == null) {
            // No player gives an empty string, which callers treat as no selection.
            return "";
        }
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        // The nested PlayerPersisted copy is preferred; otherwise the top-level value is read.
        if (persisted.m_128441_(SELECTED_KIT_KEY)) {
            return persisted.m_128461_(SELECTED_KIT_KEY);
        }
        return data.m_128461_(SELECTED_KIT_KEY);
    }

    public static boolean reapplySelectedKit(ServerPlayer player) {
        String id = getSelectedKitId(player);
        // False when no id is stored or when the stored id no longer names a kit.
        return id != null && !id.isBlank() && applyKit(player, id);
    }

    public static void copyPersistentKitSelection(ServerPlayer original, ServerPlayer clone) {
        if (original == null || clone == null) {
            return;
        }
        String selected = getSelectedKitId(original);
        // A blank selection is not copied, so the clone keeps what it already had.
        if (selected != null && !selected.isBlank()) {
            setSelectedKitId(clone, selected);
        }
    }

    public static String summaryIconStack(KitDefinition kit) {
        // Resolution order is the saved iconStack text, then iconItem looked up in the item
        // registry, then Items.f_42009_.
        if (kit.iconStack != null && !kit.iconStack.isBlank()) {
            return kit.iconStack;
        }
        if (kit.iconItem != null && !kit.iconItem.isBlank()) {
            ResourceLocation key = ResourceLocation.m_135820_(kit.iconItem);
            // An id that does not parse, or one that resolves to Items.f_41852_, also falls back
            // to Items.f_42009_.
            Item item = key == null ? Items.f_42009_ : BuiltInRegistries.f_257033_.m_7745_(key);
            if (item == null || item == Items.f_41852_) {
                item = Items.f_42009_;
            }
            return serializeStack(new ItemStack(item));
        }
        return serializeStack(new ItemStack(Items.f_42009_));
    }

    private static List<KitSlotEntry> snapshotSlots(ServerPlayer player) {
        List<KitSlotEntry> out = new ArrayList<>();
        // Each non-empty f_35974_ entry is kept with its own index as an inventory entry.
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            ItemStack stack = player.m_150109_().f_35974_.get(i);
            if (!stack.m_41619_()) {
                out.add(entry("inventory", i, stack));
            }
        }
        // Stored under the labels placeExact reads back: f_35976_ index 0 as offhand, and f_35975_
        // indices 3, 2, 1 and 0 as head, chest, legs and feet.
        if (!player.m_150109_().f_35976_.get(0).m_41619_()) {
            out.add(entry("offhand", 0, player.m_150109_().f_35976_.get(0)));
        }
        if (!player.m_150109_().f_35975_.get(3).m_41619_()) {
            out.add(entry("head", 0, player.m_150109_().f_35975_.get(3)));
        }
        if (!player.m_150109_().f_35975_.get(2).m_41619_()) {
            out.add(entry("chest", 0, player.m_150109_().f_35975_.get(2)));
        }
        if (!player.m_150109_().f_35975_.get(1).m_41619_()) {
            out.add(entry("legs", 0, player.m_150109_().f_35975_.get(1)));
        }
        if (!player.m_150109_().f_35975_.get(0).m_41619_()) {
            out.add(entry("feet", 0, player.m_150109_().f_35975_.get(0)));
        }
        return out;
    }

    private static KitSlotEntry entry(String slotType, int slot, ItemStack stack) {
        KitSlotEntry e = new KitSlotEntry();
        e.slotType = slotType;
        e.slot = slot;
        // A stack that fails to serialize is stored as an empty string, which applyKit skips.
        e.stack = serializeStack(stack);
        return e;
    }

    private static ItemStack firstNonEmpty(ServerPlayer player) {
        // Scans f_35974_, then f_35975_, then f_35976_, and returns ItemStack.f_41583_ when all of
        // them are empty.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_()) {
                return stack;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35975_) {
            if (!stack.m_41619_()) {
                return stack;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (!stack.m_41619_()) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    private static void placeExact(ServerPlayer player, ItemStack stack, String slotType, int slot) {
        // A null type counts as inventory; matching ignores case, and any unknown label also falls
        // through to the inventory branch.
        String type = slotType == null ? "inventory" : slotType.toLowerCase();
        switch (type) {
            case "head" -> player.m_8061_(EquipmentSlot.HEAD, stack);
            case "chest" -> player.m_8061_(EquipmentSlot.CHEST, stack);
            case "legs" -> player.m_8061_(EquipmentSlot.LEGS, stack);
            case "feet" -> player.m_8061_(EquipmentSlot.FEET, stack);
            case "offhand" -> player.m_150109_().f_35976_.set(0, stack);
            default -> {
                // The index is clamped to the list bounds, e.g. slot 50 with 36 entries goes to 35
                // and -2 goes to 0, so clamped entries can overwrite each other.
                int idx = Math.max(0, Math.min(player.m_150109_().f_35974_.size() - 1, slot));
                player.m_150109_().f_35974_.set(idx, stack);
            }
        }
    }

    private static void placeLegacy(ServerPlayer player, ItemStack stack, String slotName) {
        // Legacy names also accept mainhand; anything else, null included, goes to the inventory's
        // m_36054_ instead of a fixed index.
        String slot = slotName == null ? "inventory" : slotName.toLowerCase();
        switch (slot) {
            case "mainhand" -> player.m_21008_(InteractionHand.MAIN_HAND, stack);
            case "offhand" -> player.m_21008_(InteractionHand.OFF_HAND, stack);
            case "head" -> player.m_8061_(EquipmentSlot.HEAD, stack);
            case "chest" -> player.m_8061_(EquipmentSlot.CHEST, stack);
            case "legs" -> player.m_8061_(EquipmentSlot.LEGS, stack);
            case "feet" -> player.m_8061_(EquipmentSlot.FEET, stack);
            default -> player.m_150109_().m_36054_(stack);
        }
    }

    private static ItemStack createLegacyStack(KitItemSpec spec) {
        // Blank ids, ids that fail to parse and ids that resolve to Items.f_41852_ all give
        // ItemStack.f_41583_, which callers skip.
        if (spec.item == null || spec.item.isBlank()) {
            return ItemStack.f_41583_;
        }
        ResourceLocation key = ResourceLocation.m_135820_(spec.item);
        if (key == null) {
            return ItemStack.f_41583_;
        }
        Item item = BuiltInRegistries.f_257033_.m_7745_(key);
        if (item == null || item == Items.f_41852_) {
            return ItemStack.f_41583_;
        }
        // Counts below 1 become 1, e.g. 0 or -5 each give a single item.
        ItemStack stack = new ItemStack(item, Math.max(1, spec.count));
        if (spec.nbt != null && !spec.nbt.isBlank()) {
            // Malformed nbt text is ignored, and the stack is kept without it.
            try {
                stack.m_41751_(TagParser.m_129359_(spec.nbt));
            } catch (Exception ignored) {
            }
        }
        return stack;
    }

    public static String serializeStack(ItemStack stack) {
        // Null or empty stacks, and any failure while writing, give an empty string instead of an
        // exception.
        if (stack == null || stack.m_41619_()) {
            return "";
        }
        try {
            // The text is the string form of the tag that m_41739_ returns, and deserializeStack
            // parses it back with TagParser.
            return stack.m_41739_(new CompoundTag()).toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    public static ItemStack deserializeStack(String snbt) {
        // Blank text and any parse failure give ItemStack.f_41583_, so callers only need the empty
        // check.
        if (snbt == null || snbt.isBlank()) {
            return ItemStack.f_41583_;
        }
        try {
            return ItemStack.m_41712_(TagParser.m_129359_(snbt));
        } catch (Exception ignored) {
            return ItemStack.f_41583_;
        }
    }

    private static void migrateLegacyIfNeeded() {
        boolean changed = false;
        for (KitDefinition kit : root.kits) {
            // Since && binds tighter than ||, kits that already have slots, or have no legacy
            // items, are not converted; they only get a missing iconStack filled in.
            if (kit.slots != null && !kit.slots.isEmpty() || kit.items == null || kit.items.isEmpty()) {
                if (kit.iconStack == null || kit.iconStack.isBlank()) {
                    kit.iconStack = summaryIconStack(kit);
                    changed = true;
                }
                continue;
            }
            List<KitSlotEntry> converted = new ArrayList<>();
            // Inventory 0 holds a main-hand item, so the other items start after it when there is one.
            int invIndex = kit.items.stream().anyMatch(s -> "mainhand".equalsIgnoreCase(s.slot)) ? 1 : 0;
            // Traced on the default rifleman kit: head, chest, legs and feet keep their labels at
            // index 0, the mainhand crossbow goes to inventory 0 with hotbar 0, then arrows go to
            // inventory 1 and beef to inventory 2.
            for (KitItemSpec spec : kit.items) {
                ItemStack stack = createLegacyStack(spec);
                if (stack.m_41619_()) {
                    continue;
                }
                String slot = spec.slot == null ? "inventory" : spec.slot.toLowerCase();
                KitSlotEntry entry = new KitSlotEntry();
                switch (slot) {
                    case "head", "chest", "legs", "feet", "offhand" -> {
                        entry.slotType = slot;
                        entry.slot = 0;
                    }
                    case "mainhand" -> {
                        entry.slotType = "inventory";
                        entry.slot = 0;
                        kit.selectedHotbarSlot = 0;
                    }
                    default -> {
                        entry.slotType = "inventory";
                        // Indices are capped at 35, so any items beyond that all share index 35.
                        entry.slot = Math.min(35, invIndex++);
                    }
                }
                entry.stack = serializeStack(stack);
                converted.add(entry);
            }
            // The legacy items list is kept; unless every legacy item failed to build, slots is
            // now non-empty, and later loads skip this kit.
            kit.slots = converted;
            if (kit.iconStack == null || kit.iconStack.isBlank()) {
                // The icon becomes the first converted entry, the iron helmet for the rifleman
                // kit, because iconItem is not consulted here.
                kit.iconStack = !converted.isEmpty() ? converted.get(0).stack : serializeStack(new ItemStack(Items.f_42009_));
            }
            changed = true;
        }
        // A single write covers all converted kits; nothing is written when every kit already had
        // slots and an icon.
        if (changed) {
            saveFile();
        }
    }

    /**
     * Builds one kit in legacy form, which ensureLoaded's migration converts to slot entries right
     * after.
     */
    private static KitConfigRoot createDefault() {
        KitConfigRoot config = new KitConfigRoot();
        config.kits = new ArrayList<>();

        KitDefinition rifleman = new KitDefinition();
        rifleman.id = "rifleman";
        rifleman.displayName = "Rifleman";
        rifleman.iconItem = "minecraft:crossbow";
        rifleman.items = new ArrayList<>();
        rifleman.items.add(spec("minecraft:iron_helmet", 1, "head", ""));
        rifleman.items.add(spec("minecraft:iron_chestplate", 1, "chest", ""));
        rifleman.items.add(spec("minecraft:iron_leggings", 1, "legs", ""));
        rifleman.items.add(spec("minecraft:iron_boots", 1, "feet", ""));
        rifleman.items.add(spec("minecraft:crossbow", 1, "mainhand", ""));
        rifleman.items.add(spec("minecraft:arrow", 32, "inventory", ""));
        rifleman.items.add(spec("minecraft:cooked_beef", 8, "inventory", ""));
        config.kits.add(rifleman);
        return config;
    }

    private static KitItemSpec spec(String item, int count, String slot, String nbt) {
        KitItemSpec spec = new KitItemSpec();
        spec.item = item;
        spec.count = count;
        spec.slot = slot;
        spec.nbt = nbt;
        return spec;
    }

    /**
     * Writes the whole cache and returns false on any IOException, or without writing after a
     * failed load.
     */
    private static boolean saveFile() {
        if (loadFailed) {
            return false;
        }
        try {
            Files.createDirectories(ROOT);
            // The writer replaces the file's whole contents with the pretty-printed cache.
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(root, writer);
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Shape of kits.json: a single kits array.
     */
    private static class KitConfigRoot {
        List<KitDefinition> kits = new ArrayList<>();
    }
}
