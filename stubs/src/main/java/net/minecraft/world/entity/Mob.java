// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private boolean noAi;

    public Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    // setNoAi
    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }
}
