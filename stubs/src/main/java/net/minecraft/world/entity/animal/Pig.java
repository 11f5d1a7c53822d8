// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Pig extends Mob {
    public Pig(EntityType<?> type, Level level) {
        super(type, level);
        this.maxHealth = 10.0F;
        m_21153_(10.0F);
    }
}
