/*
 * Gives a server player a fixed Battle Royale starting kit and later removes the temporary pieces
 * again. Armor stacks come from item ids looked up in the item registry. The glider is placed
 * through curios server commands, with a main-inventory fallback, and the goggles go through the
 * Curios API head slot. Removal mirrors this: vanilla clear commands and curios clear commands for
 * the glider, then an API pass over goggle curios. Both public methods end with the same call on
 * f_36095_, after all item changes.
 */
package com.mivedex.brcontrol.brconfig;

import com.mivedex.brcontrol.item.ModItems;
import com.mivedex.brcontrol.item.NightVisionGogglesItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public final class BRLoadoutManager {
    /**
     * Registry ids of items from another mod; if an id does not resolve, stack() returns an empty
     * stack instead of failing.
     */
    private static final String RIOT_HELMET = "marbledsarsenal:riot_armor_helmet";
    private static final String RIOT_CHEST = "marbledsarsenal:riot_armor_chestplate";
    private static final String RIOT_LEGS = "marbledsarsenal:riot_armor_leggings";
    private static final String RIOT_BOOTS = "marbledsarsenal:riot_armor_boots";

    /**
     * Used to equip the glider, and again in the clear commands and the curios selector to find
     * it.
     */
    private static final String GLIDER_ITEM = "vc_gliders:paraglider_netherite";

    private BRLoadoutManager() {
    }

    public static void applyStarterLoadout(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // An armor id that does not resolve gives ItemStack.f_41583_, so that slot is passed an
        // empty stack and nothing throws.
        player.m_8061_(EquipmentSlot.HEAD, stack(RIOT_HELMET));
        player.m_8061_(EquipmentSlot.CHEST, stack(RIOT_CHEST));
        player.m_8061_(EquipmentSlot.LEGS, stack(RIOT_LEGS));
        player.m_8061_(EquipmentSlot.FEET, stack(RIOT_BOOTS));
        equipGlider(player);
        equipNightVisionGoggles(player);
        player.f_36095_.m_38946_();
    }

    public static void clearTemporaryEquipment(ServerPlayer player) {
        MinecraftServer server = player == null ? null : player.m_20194_();
        if (server == null) {
            return;
        }

        // Remove direct inventory instances first.
        run(server, "clear " + player.m_6302_() + " " + GLIDER_ITEM);
        run(server, "clear " + player.m_6302_() + " " + ModItems.NIGHT_VISION_GOGGLES.getId());

        // Remove likely Curios slots.
        run(server, "curios clear glider 0 " + player.m_6302_());
        run(server, "curios clear cape 0 " + player.m_6302_());
        run(server, "curios clear back 0 " + player.m_6302_());

        // Second pass per slot type, using a selector that matches this player only while the
        // glider sits in that slot type.
        clearCurioSlot(server, player.m_6302_(), "glider");
        clearCurioSlot(server, player.m_6302_(), "cape");
        clearCurioSlot(server, player.m_6302_(), "back");

        clearNightVisionGoggles(player);

        player.f_36095_.m_38946_();
    }

    private static ItemStack stack(String id) {
        // A null key, a null item, or Items.f_41852_ all end in ItemStack.f_41583_; equipGlider
        // checks the result with m_41619_ before adding it.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) {
            return ItemStack.f_41583_;
        }
        Item item = BuiltInRegistries.f_257033_.m_7745_(key);
        if (item == null || item == Items.f_41852_) {
            return ItemStack.f_41583_;
        }
        return new ItemStack(item);
    }

    private static void equipGlider(ServerPlayer player) {
        MinecraftServer server = player == null ? null : player.m_20194_();
        if (server == null) {
            return;
        }
        String name = player.m_6302_();

        // Tries glider, then cape, then back, and stops at the first command that returns above 0.
        // For example, a player with no glider slot but a cape slot gets the glider in cape.
        if (run(server, "curios replace glider 0 " + name + " with " + GLIDER_ITEM + " 1") > 0) {
            return;
        }
        if (run(server, "curios replace cape 0 " + name + " with " + GLIDER_ITEM + " 1") > 0) {
            return;
        }
        if (run(server, "curios replace back 0 " + name + " with " + GLIDER_ITEM + " 1") > 0) {
            return;
        }

        // Reached only when all three replace commands returned 0 or less.
        ItemStack stack = stack(GLIDER_ITEM);
        if (!stack.m_41619_()) {
            player.m_150109_().m_36054_(stack);
        }
    }

    private static void equipNightVisionGoggles(ServerPlayer player) {
        ItemStack goggles = new ItemStack(ModItems.NIGHT_VISION_GOGGLES.get());
        // The goggles are handed out switched off.
        NightVisionGogglesItem.setEnabled(goggles, false);
        // Single-element array so the lambda below can record the outcome; a plain local boolean
        // cannot be assigned inside it.
        boolean[] equipped = {false};

        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
            inventory.getStacksHandler("head").ifPresent(head -> {
                // Only head slot 0 is used, and only when the handler has at least one slot;
                // otherwise the goggles go into the main inventory.
                if (head.getSlots() > 0) {
                    inventory.setEquippedCurio("head", 0, goggles);
                    equipped[0] = true;
                }
            });
        });

        if (!equipped[0]) {
            player.m_150109_().m_36054_(goggles);
        }
    }

    private static void clearNightVisionGoggles(ServerPlayer player) {
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
            // The results are copied into a new list before iterating, so the loop reads a
            // separate list while slots are emptied.
            List<SlotResult> found = new ArrayList<>(inventory.findCurios(ModItems.NIGHT_VISION_GOGGLES.get()));
            found.forEach(result -> {
                // Cosmetic slots are left as they are; only non-cosmetic goggle slots are set to
                // the empty stack.
                if (!result.slotContext().cosmetic()) {
                    inventory.setEquippedCurio(result.slotContext().identifier(), result.slotContext().index(), ItemStack.f_41583_);
                }
            });
        });
    }

    private static void clearCurioSlot(MinecraftServer server, String playerName, String slotId) {
        // Targets at most one player with this name whose curios hold GLIDER_ITEM in slotId; when
        // no player matches, the command affects no one.
        String selector = "@a[name=" + playerName + ",limit=1,curios={item:{id:\"" + GLIDER_ITEM + "\"},slot:[\"" + slotId + "\"]}]";
        run(server, "curios clear " + selector + " " + slotId);
    }

    private static int run(MinecraftServer server, String command) {
        // Returns the command's integer result; equipGlider reads a value above 0 as success.
        return server.m_129892_().m_230957_(server.m_129893_().m_81325_(4).m_81324_(), command);
    }
}
