// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Plain living damage here; the game's stand breaks by its own rules.
 */
public class ArmorStand extends LivingEntity {
    private boolean noBasePlate;

    public ArmorStand(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.ARMOR_STAND, level);
        m_6034_(x, y, z);
    }

    // setNoBasePlate
    public void m_31678_(boolean noBasePlate) {
        this.noBasePlate = noBasePlate;
    }

    @Override
    public boolean canBeRidden() {
        return false;
    }
}
