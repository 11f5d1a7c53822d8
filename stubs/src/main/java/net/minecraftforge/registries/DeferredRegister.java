// Stand-in for the host (Forge 47 for Minecraft 1.20.1): not the loader's code.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> obj = new RegistryObject<>(ResourceLocation.fromNamespaceAndPath(modid, name));
        for (RegistryObject<T> existing : entries.keySet()) {
            if (existing.getId().equals(obj.getId())) {
                throw new IllegalArgumentException("Duplicate registration " + name);
            }
        }
        entries.put((RegistryObject<T>) obj, supplier);
        return obj;
    }

    /**
     * Calling this a second time adds a second listener here, unlike Forge, which throws
     * IllegalStateException when a DeferredRegister goes to more than one event bus.
     */
    public void register(IEventBus bus) {
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::onRegister);
    }

    public List<RegistryObject<T>> getEntries() {
        return new ArrayList<>(entries.keySet());
    }

    private void onRegister(RegisterEvent event) {
        if (event.getForgeRegistry() != registry) {
            return;
        }
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            ResourceLocation id = e.getKey().getId();
            // A second boot in the same JVM finds the entry already there and keeps that instance.
            T value = registry.containsKey(id) ? registry.getValue(id) : e.getValue().get();
            if (!registry.containsKey(id)) {
                registry.register(id, value);
            }
            e.getKey().bind(value);
        }
    }
}
