// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// Flies for a fixed time, then goes away (the burst itself is not drawn).
public class FireworkRocketEntity extends Projectile {
    private static final int LIFETIME = 30;
    private int life;

    public FireworkRocketEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.FIREWORK_ROCKET, level);
        m_6034_(x, y, z);
    }

    @Override
    public void tick() {
        if (++life >= LIFETIME) {
            m_146870_();
        }
    }
}
