// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface HolderGetter<T> {
    Optional<T> lookup(ResourceLocation id);
}
