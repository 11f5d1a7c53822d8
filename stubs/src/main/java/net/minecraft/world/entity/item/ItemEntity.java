// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public ItemEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean canBeRidden() {
        return false;
    }
}
