// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    protected float maxHealth = 20.0F;
    private float health = 20.0F;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    // getHealth
    public float m_21223_() {
        return health;
    }

    // setHealth
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(maxHealth, health));
    }

    // getMaxHealth
    public float m_21233_() {
        return maxHealth;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0.0F;
    }

    // hurt: attack event, hurt event, health, then death event; an uncancelled death ends in die().
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Armour, absorption and the post-hit cooldown are skipped, and no LivingDamageEvent is
        // posted here, unlike the game, which applies all of them.
        if (!m_6084_() || (isInvulnerable() && !source.bypassesInvulnerability()) || isImmuneTo(source)) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) {
            return false;
        }
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) {
            return false;
        }
        float damage = hurt.getAmount();
        if (damage <= 0.0F) {
            return false;
        }
        m_21153_(health - damage);
        if (health <= 0.0F) {
            if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
                return true;
            }
            die(source);
        }
        return true;
    }

    // Plain: players in creative or spectator take no ordinary damage.
    protected boolean isImmuneTo(DamageSource source) {
        return false;
    }

    // Plain: what happens after an uncancelled death; a non-player is removed.
    protected void die(DamageSource source) {
        m_146870_();
    }

    // kill
    @Override
    public void m_6074_() {
        m_6469_(m_269291_().genericKill(), Float.MAX_VALUE);
    }

    // getItemBySlot
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    // setItemSlot
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    // getMainHandItem
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    // setItemInHand
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // addEffect: an effect at least as strong replaces the one held.
    public boolean m_7292_(MobEffectInstance effect) {
        // An effect of the same level replaces the held one even with less time left, and a weaker
        // one is refused outright; the game keeps the longer duration, holds the weaker one hidden
        // and posts Forge effect events.
        MobEffectInstance old = effects.get(effect.getEffect());
        if (old != null && old.getAmplifier() > effect.getAmplifier()) {
            return false;
        }
        effects.put(effect.getEffect(), effect);
        return true;
    }

    // removeEffect
    public boolean m_21195_(MobEffect effect) {
        return effects.remove(effect) != null;
    }

    // removeAllEffects
    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    // Effects run down with the server tick; an expired one is dropped.
    @Override
    public void tick() {
        effects.values().removeIf(MobEffectInstance::tickDown);
    }
}
