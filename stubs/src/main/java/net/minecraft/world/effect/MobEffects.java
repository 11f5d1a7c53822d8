// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.effect;

// Named by field, as the mod names them; the stand-in gives effects no behaviour.
public class MobEffects {
    public static final MobEffect f_19601_ = new MobEffect("f_19601_");
    public static final MobEffect f_19605_ = new MobEffect("f_19605_");
    public static final MobEffect f_19609_ = new MobEffect("f_19609_");
    public static final MobEffect f_19611_ = new MobEffect("f_19611_");
    public static final MobEffect f_19618_ = new MobEffect("f_19618_");
}
