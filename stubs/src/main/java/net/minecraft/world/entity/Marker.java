// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Marker extends Entity {
    public Marker(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean canBeRidden() {
        return false;
    }
}
