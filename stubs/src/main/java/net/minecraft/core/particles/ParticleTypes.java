// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("minecraft:happy_villager");

    private ParticleTypes() {
    }
}
