// Stand-in for the host (Curios API 5.x for Minecraft 1.20.1): not the Curios code.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
