// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.inventory;

// The menu mirrors the inventory; there is no client to send changes to.
public class InventoryMenu {
    // broadcastChanges
    public void m_38946_() {
    }
}
