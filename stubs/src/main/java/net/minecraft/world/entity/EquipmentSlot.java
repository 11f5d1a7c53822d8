// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(0),
    OFFHAND(0),
    FEET(0),
    LEGS(1),
    CHEST(2),
    HEAD(3);

    // Plain: the index in the armour list (feet 0 .. head 3); 0 for the hands.
    public final int index;

    EquipmentSlot(int index) {
        this.index = index;
    }
}
