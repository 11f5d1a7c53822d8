// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class EnumProperty<E extends Enum<E>> extends Property<E> {
    private final Class<E> type;
    private final E defaultValue;

    public EnumProperty(String name, Class<E> type, E defaultValue) {
        super(name);
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override
    public List<E> values() {
        return List.of(type.getEnumConstants());
    }

    @Override
    public E defaultValue() {
        return defaultValue;
    }

    @Override
    public String valueName(E value) {
        // Lowercases the constant's name, where the game takes the enum's own serialized name.
        return value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Optional<E> parse(String name) {
        for (E e : type.getEnumConstants()) {
            if (valueName(e).equals(name)) {
                return Optional.of(e);
            }
        }
        return Optional.empty();
    }
}
