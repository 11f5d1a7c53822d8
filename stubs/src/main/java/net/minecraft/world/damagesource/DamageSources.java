// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public static final DamageSources INSTANCE = new DamageSources();

    // magic
    public DamageSource m_269425_() {
        return new DamageSource("magic", null, null);
    }

    // Plain: a player's melee hit.
    public DamageSource playerAttack(Player attacker) {
        return new DamageSource("player", attacker, attacker);
    }

    // Plain: damage with no cause, or caused by an entity (the damage command).
    public DamageSource generic(Entity causing) {
        return new DamageSource("generic", causing, causing);
    }

    // Plain: the kill command.
    public DamageSource genericKill() {
        return new DamageSource("genericKill", null, null, true);
    }
}
