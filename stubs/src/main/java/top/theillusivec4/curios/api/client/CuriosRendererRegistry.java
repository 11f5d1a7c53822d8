// Stand-in for the host (Curios API 5.x for Minecraft 1.20.1): not the Curios code.
package top.theillusivec4.curios.api.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.world.item.Item;

public final class CuriosRendererRegistry {
    private static final Map<Item, Supplier<ICurioRenderer>> SUPPLIERS = new LinkedHashMap<>();
    private static final Map<Item, ICurioRenderer> RENDERERS = new LinkedHashMap<>();

    private CuriosRendererRegistry() {
    }

    public static void register(Item item, Supplier<ICurioRenderer> renderer) {
        SUPPLIERS.put(item, renderer);
    }

    // Plain: makes the renderers once the model layers exist, as the client does when it loads resources.
    public static void load() {
        RENDERERS.clear();
        SUPPLIERS.forEach((item, supplier) -> RENDERERS.put(item, supplier.get()));
    }

    public static Optional<ICurioRenderer> getRenderer(Item item) {
        return Optional.ofNullable(RENDERERS.get(item));
    }
}
