// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu f_36095_ = new InventoryMenu();

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
    }

    // getGameProfile
    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    @Override
    public String m_6302_() {
        return gameProfile.getName();
    }

    // getInventory
    public Inventory m_150109_() {
        return inventory;
    }

    // getAbilities
    public Abilities m_150110_() {
        return abilities;
    }

    // onUpdateAbilities: nothing to send.
    public void m_6885_() {
    }

    // getFoodData
    public FoodData m_36324_() {
        return foodData;
    }

    // isCreative
    public boolean m_7500_() {
        return false;
    }

    // closeContainer: only the inventory is ever open.
    public void m_6915_() {
    }

    // displayClientMessage: a plain player shows nothing.
    public void m_5661_(Component message, boolean actionBar) {
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.index);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, value);
            case OFFHAND -> inventory.f_35976_.set(0, value);
            default -> inventory.f_35975_.set(slot.index, value);
        }
    }

    @Override
    protected boolean isImmuneTo(DamageSource source) {
        // m_7500_ always gives false here, so only spectators are immune. The game instead checks
        // the abilities' invulnerable flag and the drowning, fall, fire and freeze damage game
        // rules.
        return (m_7500_() || m_5833_()) && !source.bypassesInvulnerability();
    }

    @Override
    public boolean canBeRidden() {
        return false;
    }

    // attack: AttackEntityEvent, then a player-attack hit of 1.
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) {
            return;
        }
        // Always 1 damage with no knockback. The game works the damage out from the attack-damage
        // attribute, enchantments and critical hits, and adds knockback and sweeping.
        target.m_6469_(m_269291_().playerAttack(this), 1.0F);
    }

    // interactOn: EntityInteract, then ride the target when it can be ridden and is free.
    public InteractionResult m_36157_(Entity target, InteractionHand hand) {
        if (m_5833_()) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        // Mounts any rideable target without passengers. The game instead calls the target's own
        // interaction and then the held item's, and a player rides only where those start it.
        if (target.canBeRidden() && target.m_20197_().isEmpty() && m_7998_(target, false)) {
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}
