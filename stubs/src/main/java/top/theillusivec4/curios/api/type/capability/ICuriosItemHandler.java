// Stand-in for the host (Curios API 5.x for Minecraft 1.20.1): not the Curios code.
package top.theillusivec4.curios.api.type.capability;

import java.util.List;
import java.util.Optional;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    void setEquippedCurio(String identifier, int index, ItemStack stack);

    List<SlotResult> findCurios(Item item);

    Optional<SlotResult> findFirstCurio(Item item);
}
