// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract List<T> values();

    public abstract T defaultValue();

    // The value's name as saved in block state tags.
    public abstract String valueName(T value);

    public abstract Optional<T> parse(String name);

    @Override
    public String toString() {
        return name;
    }
}
