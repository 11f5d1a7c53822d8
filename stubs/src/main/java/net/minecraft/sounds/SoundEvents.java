// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    // Countdown tick: a note-block sound.
    public static final Holder<SoundEvent> f_12215_ = Holder.direct(register("block.note_block.hat"));
    // Zone phase notices.
    public static final SoundEvent f_11737_ = register("block.beacon.activate");
    public static final SoundEvent f_11736_ = register("block.beacon.ambient");
    public static final SoundEvent f_11871_ = register("block.beacon.deactivate");

    private SoundEvents() {
    }

    private static SoundEvent register(String path) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        return BuiltInRegistries.SOUND_EVENT.register(id, new SoundEvent(id));
    }
}
