// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

// A 27-slot container (chest, barrel) that may hold a loot table not yet rolled; there are no loot
// tables here, so the table is only kept and saved.
public class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);
    protected ResourceLocation lootTable;
    protected long lootTableSeed;

    public RandomizableContainerBlockEntity(String typeId, BlockPos pos, BlockState state) {
        super(typeId, pos, state);
    }

    // setLootTable
    public void m_59626_(ResourceLocation table, long seed) {
        this.lootTable = table;
        this.lootTableSeed = seed;
    }

    public int m_6643_() {
        return items.size();
    }

    public void m_6836_(int slot, ItemStack stack) {
        // Only stores the stack. The game first rolls any pending loot table and caps the count at
        // the stack limit. Here a pending table stays, so saveAdditional still writes the table in
        // place of these items.
        items.set(slot, stack);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        items.clear();
        if (tag.m_128425_("LootTable", Tag.TAG_STRING)) {
            lootTable = ResourceLocation.m_135820_(tag.m_128461_("LootTable"));
            lootTableSeed = tag.getLong("LootTableSeed");
            return;
        }
        lootTable = null;
        lootTableSeed = 0L;
        ListTag list = tag.m_128437_("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.getByte("Slot") & 255;
            if (slot < items.size()) {
                items.set(slot, ItemStack.m_41712_(entry));
            }
        }
    }

    // A pending loot table is saved instead of the items.
    @Override
    protected void saveAdditional(CompoundTag tag) {
        if (lootTable != null) {
            tag.m_128359_("LootTable", lootTable.toString());
            if (lootTableSeed != 0L) {
                tag.putLong("LootTableSeed", lootTableSeed);
            }
            return;
        }
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128344_("Slot", (byte) i);
                list.add(stack.m_41739_(entry));
            }
        }
        tag.m_128365_("Items", list);
    }
}
