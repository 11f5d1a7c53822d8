// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    // Plain: the lower-case name used by commands ("survival").
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
