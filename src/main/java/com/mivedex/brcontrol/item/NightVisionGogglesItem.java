/*
 * Makes the goggles a Curios accessory that fits only the non-cosmetic head slot and keeps an
 * on/off night-vision flag in its stack tag. findEquipped locates the worn pair, and isEnabled and
 * setEnabled read and write the flag. toggleEquipped chains these three to flip the flag on the
 * worn pair. The flag reaches clients through the Curios sync hooks, and the tooltip shows its
 * current state.
 */
package com.mivedex.brcontrol.item;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class NightVisionGogglesItem extends Item implements ICurioItem {
    /**
     * canEquip accepts this slot identifier and findEquipped requires it, and both reject the
     * cosmetic variant of the slot.
     */
    public static final String SLOT_ID = "head";

    private static final String ENABLED_TAG = "NightVisionEnabled";

    public NightVisionGogglesItem(Properties properties) {
        super(properties);
    }

    /**
     * Only the first goggles stack Curios reports is examined, so the result is empty if that
     * stack sits outside the head slot or in a cosmetic slot. It is also empty when the entity has
     * no Curios inventory.
     */
    public static Optional<ItemStack> findEquipped(LivingEntity entity) {
        return CuriosApi.getCuriosInventory(entity).resolve()
                .flatMap(handler -> handler.findFirstCurio(ModItems.NIGHT_VISION_GOGGLES.get()))
                .filter(result -> SLOT_ID.equals(result.slotContext().identifier()) && !result.slotContext().cosmetic())
                .map(SlotResult::stack);
    }

    /**
     * Returns false for any other item and for a stack with no tag, so a new pair starts disabled.
     */
    public static boolean isEnabled(ItemStack stack) {
        return stack.m_150930_(ModItems.NIGHT_VISION_GOGGLES.get())
                && stack.m_41782_()
                && stack.m_41783_().m_128471_(ENABLED_TAG);
    }

    /**
     * Ignores other items and stores the flag on the goggles stack's tag.
     */
    public static void setEnabled(ItemStack stack, boolean enabled) {
        if (!stack.m_150930_(ModItems.NIGHT_VISION_GOGGLES.get())) {
            return;
        }

        stack.m_41784_().m_128379_(ENABLED_TAG, enabled);
    }

    /**
     * Returns the new state, or empty when no goggles are worn, so callers can tell a toggle from
     * a no-op.
     */
    public static Optional<Boolean> toggleEquipped(LivingEntity entity) {
        return findEquipped(entity)
                .map(stack -> {
                    boolean enabled = !isEnabled(stack);
                    setEnabled(stack, enabled);
                    return enabled;
                });
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return SLOT_ID.equals(slotContext.identifier()) && !slotContext.cosmetic();
    }

    @Override
    public boolean canSync(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    /**
     * Only the enabled flag is sent; readSyncData writes it back onto the receiving stack, so the
     * client tooltip follows the server state.
     */
    @Override
    public CompoundTag writeSyncData(SlotContext slotContext, ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_(ENABLED_TAG, isEnabled(stack));
        return tag;
    }

    @Override
    public void readSyncData(SlotContext slotContext, CompoundTag tag, ItemStack stack) {
        setEnabled(stack, tag.m_128471_(ENABLED_TAG));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.brcontrol.night_vision_goggles.slot").m_130940_(net.minecraft.ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.brcontrol.night_vision_goggles.toggle").m_130940_(net.minecraft.ChatFormatting.DARK_GREEN));
        tooltip.add(Component.m_237115_(isEnabled(stack)
                ? "tooltip.brcontrol.night_vision_goggles.enabled"
                : "tooltip.brcontrol.night_vision_goggles.disabled")
                .m_130940_(isEnabled(stack) ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.DARK_GRAY));
    }
}
