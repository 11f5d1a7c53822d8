// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.item;

public interface TooltipFlag {
}
