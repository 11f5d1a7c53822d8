// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Projectile extends Entity {
    protected Entity owner;

    public Projectile(EntityType<?> type, Level level) {
        super(type, level);
    }

    // getOwner
    public Entity m_19749_() {
        // The game also finds the owner by its saved UUID.
        return owner;
    }

    @Override
    public boolean canBeRidden() {
        return false;
    }
}
