// Stand-in for the host (Curios API 5.x for Minecraft 1.20.1): not the Curios code.
package top.theillusivec4.curios.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.CuriosInventory;

// Players have curio slots (kept per player UUID, so they outlast a respawn); other entities have none.
// The local client sees its own copy, brought up to date by syncToClient as the server would send it.
public final class CuriosApi {
    private static final Map<UUID, CuriosInventory> SERVER = new HashMap<>();
    private static CuriosInventory client;
    private static final Map<String, ItemStack> lastSynced = new HashMap<>();

    private CuriosApi() {
    }

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity instanceof LocalPlayer) {
            if (client == null) {
                client = new CuriosInventory(entity, false);
            }
            CuriosInventory inventory = client;
            return LazyOptional.of(() -> inventory);
        }
        if (entity instanceof Player) {
            CuriosInventory inventory = SERVER.computeIfAbsent(entity.m_20148_(), id -> new CuriosInventory(entity, true));
            inventory.setEntity(entity);
            return LazyOptional.of(() -> inventory);
        }
        return LazyOptional.empty();
    }

    // Plain: the server-side slots of a player.
    public static CuriosInventory inventory(ServerPlayer player) {
        return (CuriosInventory) getCuriosInventory(player).resolve().orElseThrow();
    }

    // Plain: called by the start once per player per tick; runs each worn curio's curioTick.
    public static void tickAll(ServerPlayer player) {
        inventory(player).tick();
    }

    // Plain: a changed stack is copied whole to the client; a stack whose item syncs data sends it every time.
    public static void syncToClient(ServerPlayer serverPlayer, LocalPlayer local) {
        CuriosInventory from = inventory(serverPlayer);
        CuriosInventory to = (CuriosInventory) getCuriosInventory(local).resolve().orElseThrow();
        from.curios().forEach((id, stacks) -> {
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.get(i);
                String key = id + "/" + i;
                ItemStack last = lastSynced.get(key);
                if (last == null || !same(last, stack)) {
                    to.curios().get(id).set(i, stack.m_41777_());
                    lastSynced.put(key, stack.m_41777_());
                } else if (stack.m_41720_() instanceof ICurioItem curio
                        && curio.canSync(from.context(id, i), stack)) {
                    curio.readSyncData(to.context(id, i), curio.writeSyncData(from.context(id, i), stack), to.curios().get(id).get(i));
                }
            }
        });
    }

    private static boolean same(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) {
            return a.m_41619_() == b.m_41619_();
        }
        return a.m_41720_() == b.m_41720_() && a.m_41613_() == b.m_41613_() && Objects.equals(a.m_41783_(), b.m_41783_());
    }
}
