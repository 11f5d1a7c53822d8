// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.entity.player;

public class Abilities {
    // flying, mayfly, instabuild
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
}
