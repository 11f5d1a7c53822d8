// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

// Slots 0-35 main (0-8 hotbar), 36-39 armour (feet..head), 40 offhand.
public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    public int f_35977_;
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);

    // Plain: the stack in the selected hotbar slot.
    public ItemStack getSelected() {
        return f_35974_.get(f_35977_);
    }

    // add: the selected slot when empty, else the first empty main slot.
    public boolean m_36054_(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        int slot = getSelected().m_41619_() ? f_35977_ : -1;
        for (int i = 0; i < f_35974_.size() && slot < 0; i++) {
            if (f_35974_.get(i).m_41619_()) {
                slot = i;
            }
        }
        if (slot < 0) {
            return false;
        }
        f_35974_.set(slot, stack);
        return true;
    }

    // clearContent
    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) {
            list.clear();
        }
    }

    @Override
    public int m_6643_() {
        return 41;
    }

    // Plain: the stack in a slot by the index above.
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                return list.get(slot);
            }
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack == null ? ItemStack.f_41583_ : stack);
                return;
            }
            slot -= list.size();
        }
    }
}
