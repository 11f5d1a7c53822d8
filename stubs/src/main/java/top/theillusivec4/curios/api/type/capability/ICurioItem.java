// Stand-in for the host (Curios API 5.x for Minecraft 1.20.1): not the Curios code.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

/**
 * Curios' ICurioItem also has other defaults, such as canUnequip and getAttributeModifiers, and
 * only these hooks exist here.
 */
public interface ICurioItem {
    default void curioTick(SlotContext slotContext, ItemStack stack) {
    }

    default void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
    }

    default void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
    }

    default boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    default boolean canSync(SlotContext slotContext, ItemStack stack) {
        return false;
    }

    default CompoundTag writeSyncData(SlotContext slotContext, ItemStack stack) {
        return new CompoundTag();
    }

    default void readSyncData(SlotContext slotContext, CompoundTag compound, ItemStack stack) {
    }
}
