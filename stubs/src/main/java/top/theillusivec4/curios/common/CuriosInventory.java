// Stand-in for the host (Curios API 5.x for Minecraft 1.20.1): not the Curios code.
package top.theillusivec4.curios.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

// One entity's curio slots: slot type -> stacks. Equipping through it calls the ICurioItem hooks.
public class CuriosInventory implements ICuriosItemHandler {
    // The slot types a player has: the mod's "head" and the ones its commands name.
    public static final String[] PLAYER_SLOTS = {"back", "cape", "glider", "head"};

    public static final class Stacks implements ICurioStacksHandler {
        private final ItemStack[] stacks;

        Stacks(int size) {
            stacks = new ItemStack[size];
            java.util.Arrays.fill(stacks, ItemStack.f_41583_);
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        public ItemStack get(int index) {
            return stacks[index];
        }

        public void set(int index, ItemStack stack) {
            stacks[index] = stack;
        }
    }

    private LivingEntity entity;
    private final boolean hooks;
    private final Map<String, Stacks> curios = new LinkedHashMap<>();

    /**
     * Every player gets the same four slot types with one slot each here, unlike Curios, where the
     * slot types and their sizes come from configuration and data.
     */
    public CuriosInventory(LivingEntity entity, boolean hooks) {
        this.entity = entity;
        this.hooks = hooks;
        for (String id : PLAYER_SLOTS) {
            curios.put(id, new Stacks(1));
        }
    }

    // After a respawn the same slots belong to the new player object.
    public void setEntity(LivingEntity entity) {
        this.entity = entity;
    }

    public Map<String, Stacks> curios() {
        return curios;
    }

    public SlotContext context(String identifier, int index) {
        return new SlotContext(identifier, entity, index, false, true);
    }

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(curios.get(identifier));
    }

    // Out-of-range slots are ignored.
    @Override
    public void setEquippedCurio(String identifier, int index, ItemStack stack) {
        Stacks stacks = curios.get(identifier);
        if (stacks == null || index < 0 || index >= stacks.getSlots()) {
            return;
        }
        ItemStack previous = stacks.get(index);
        stacks.set(index, stack);
        if (!hooks || previous.m_41720_() == stack.m_41720_()) {
            return;
        }
        SlotContext context = context(identifier, index);
        if (!previous.m_41619_() && previous.m_41720_() instanceof ICurioItem curio) {
            curio.onUnequip(context, stack, previous);
        }
        if (!stack.m_41619_() && stack.m_41720_() instanceof ICurioItem curio) {
            curio.onEquip(context, previous, stack);
        }
    }

    @Override
    public List<SlotResult> findCurios(Item item) {
        List<SlotResult> found = new ArrayList<>();
        curios.forEach((id, stacks) -> {
            for (int i = 0; i < stacks.getSlots(); i++) {
                if (!stacks.get(i).m_41619_() && stacks.get(i).m_150930_(item)) {
                    found.add(new SlotResult(context(id, i), stacks.get(i)));
                }
            }
        });
        return found;
    }

    @Override
    public Optional<SlotResult> findFirstCurio(Item item) {
        return findCurios(item).stream().findFirst();
    }

    public void tick() {
        curios.forEach((id, stacks) -> {
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.get(i);
                if (!stack.m_41619_() && stack.m_41720_() instanceof ICurioItem curio) {
                    curio.curioTick(context(id, i), stack);
                }
            }
        });
    }
}
