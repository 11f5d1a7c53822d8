// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// Entries by id. A registry with a default id answers unknown ids with that entry; one with a maker
// first creates a plain entry for an unknown id of the minecraft namespace.
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final ResourceLocation defaultId;
    private final Function<ResourceLocation, T> maker;

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId, Function<ResourceLocation, T> maker) {
        this.key = key;
        this.defaultId = defaultId;
        this.maker = maker;
    }

    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public synchronized T m_7745_(ResourceLocation id) {
        if (id == null) {
            return defaultId == null ? null : byId.get(defaultId);
        }
        T value = byId.get(id);
        if (value == null && maker != null && "minecraft".equals(id.m_135827_())) {
            value = register(id, maker.apply(id));
        }
        if (value == null && defaultId != null) {
            value = byId.get(defaultId);
        }
        return value;
    }

    public synchronized ResourceLocation m_7981_(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? defaultId : id;
    }

    public synchronized boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public HolderGetter<T> m_255303_() {
        // As the plain lookup: an unknown minecraft id is made first.
        return id -> Optional.ofNullable(m_7745_(id)).filter(value -> m_7804_(id));
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new ArrayList<>(byId.values()).iterator();
    }
}
