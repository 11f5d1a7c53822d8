// Stand-in for the host (Forge 47 for Minecraft 1.20.1): not the loader's code.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/** A view over the game's built-in registry: the same entries. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final String name;
    private final Supplier<Registry<V>> vanilla;

    public ForgeRegistry(String name, Supplier<Registry<V>> vanilla) {
        this.name = name;
        this.vanilla = vanilla;
    }

    @Override
    public V getValue(ResourceLocation key) {
        return vanilla.get().m_7745_(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return vanilla.get().m_7981_(value);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        V value = vanilla.get().m_7745_(key);
        return value != null && key.equals(vanilla.get().m_7981_(value));
    }

    @Override
    public void register(ResourceLocation key, V value) {
        // There is no lock check here, while Forge's ForgeRegistry throws when an entry is added
        // after registration has closed.
        vanilla.get().register(key, value);
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + name + "]";
    }
}
