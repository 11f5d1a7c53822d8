// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    // getContainerSize
    int m_6643_();

    // setItem
    void m_6836_(int slot, ItemStack stack);
}
