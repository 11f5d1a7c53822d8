// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMountEvent;

// Concrete, so an entity type the stand-in does not model still makes a plain entity.
public class Entity {
    // Seeded, so entity UUIDs repeat from run to run.
    private static final Random UUID_RANDOM = new Random(20201L);
    private static int nextId = 1;

    private final EntityType<?> type;
    protected Level level;
    private final int id = nextId++;
    protected UUID uuid;
    private final Set<String> tags = new LinkedHashSet<>();
    private final CompoundTag persistentData = new CompoundTag();
    private final RandomSource random = RandomSource.m_216335_(UUID_RANDOM.nextLong());
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private float yHeadRot;
    private float yBodyRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private Component customName;
    private boolean customNameVisible;
    private boolean invisible;
    private boolean invulnerable;
    private boolean silent;
    private boolean noGravity;
    private boolean removed;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public float f_19789_;
    public boolean f_19794_;
    public boolean f_19812_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = new UUID(UUID_RANDOM.nextLong(), UUID_RANDOM.nextLong());
    }

    // getType
    public EntityType<?> m_6095_() {
        return type;
    }

    // getId
    public int m_19879_() {
        return id;
    }

    // getUUID
    public UUID m_20148_() {
        return uuid;
    }

    // getTags
    public Set<String> m_19880_() {
        return tags;
    }

    // addTag
    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    // removeTag
    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    // Forge: data kept with the entity for mods.
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    // getName: the custom name, else the type's name.
    public Component m_7755_() {
        return customName != null ? customName : Component.m_237113_(type.getDescription());
    }

    // getScoreboardName
    public String m_6302_() {
        return uuid.toString();
    }

    // setCustomName
    public void m_6593_(Component name) {
        this.customName = name;
    }

    // Plain: the custom name or null.
    public Component getCustomName() {
        return customName;
    }

    // setCustomNameVisible
    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    // setInvisible
    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    // setInvulnerable
    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    // setSilent
    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    // setNoGravity
    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    // level
    public Level m_9236_() {
        return level;
    }

    // getServer
    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null;
    }

    // getRandom
    public RandomSource m_217043_() {
        return random;
    }

    // damageSources
    public DamageSources m_269291_() {
        return DamageSources.INSTANCE;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    // blockPosition
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    // getYRot / getXRot
    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    // setYRot
    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    // setYHeadRot / setYBodyRot
    public void m_5616_(float rot) {
        this.yHeadRot = rot;
    }

    public void m_5618_(float rot) {
        this.yBodyRot = rot;
    }

    // setPos: riders move with their vehicle.
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        for (Entity passenger : passengers) {
            passenger.m_6034_(x, y, z);
        }
    }

    // moveTo
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    // setDeltaMovement
    public void m_20334_(double dx, double dy, double dz) {
        this.deltaMovement = new Vec3(dx, dy, dz);
    }

    // distanceToSqr
    public double m_20275_(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    // Plain: a point entity is inside a box when its position is.
    public boolean isInside(AABB box) {
        return x >= box.f_82288_ && x <= box.f_82291_ && y >= box.f_82289_ && y <= box.f_82292_
                && z >= box.f_82290_ && z <= box.f_82293_;
    }

    // isAlive
    public boolean m_6084_() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    // isSpectator
    public boolean m_5833_() {
        return false;
    }

    // hurt: plain entities take no damage.
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    // kill
    public void m_6074_() {
        m_146870_();
    }

    // discard: leaves its level; riders and vehicle are let go without events.
    public void m_146870_() {
        if (removed) {
            return;
        }
        removed = true;
        detachSilently();
        if (level != null) {
            level.removeEntity(this);
        }
    }

    // Plain: drop all riding links without events (removal, travel between levels).
    public void detachSilently() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
        for (Entity passenger : new ArrayList<>(passengers)) {
            passenger.vehicle = null;
        }
        passengers.clear();
    }

    // Plain: marks a removed entity as live again (re-added to a level).
    public void setLevelAndRevive(Level level) {
        this.level = level;
        this.removed = false;
    }

    // Plain: called once per server tick by the level.
    public void tick() {
    }

    // Plain: whether a player may ride this entity by using it.
    public boolean canBeRidden() {
        return true;
    }

    // getPassengers
    public List<Entity> m_20197_() {
        return Collections.unmodifiableList(passengers);
    }

    // getVehicle
    public Entity m_20202_() {
        return vehicle;
    }

    // getRootVehicle
    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    // startRiding: posts EntityMountEvent; cancelled means no change.
    public boolean m_7998_(Entity target, boolean force) {
        if (target == null || target == this || target == vehicle || target.removed || removed) {
            return false;
        }
        for (Entity e = target; e != null; e = e.vehicle) {
            if (e == this) {
                return false;
            }
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, target, level, true))) {
            return false;
        }
        if (vehicle != null) {
            m_8127_();
            if (vehicle != null) {
                return false;
            }
        }
        vehicle = target;
        target.passengers.add(this);
        m_6034_(target.x, target.y, target.z);
        return true;
    }

    // stopRiding: posts EntityMountEvent; cancelled means the entity stays on.
    public void m_8127_() {
        Entity old = vehicle;
        if (old == null) {
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, old, level, false))) {
            return;
        }
        if (vehicle == old) {
            old.passengers.remove(this);
            vehicle = null;
        }
    }

    // ejectPassengers
    public void m_20153_() {
        for (Entity passenger : new ArrayList<>(passengers)) {
            passenger.m_8127_();
        }
    }

    // playSound: nothing is heard here.
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }

    // Plain: the permission level used for command sources made from this entity.
    public int getPermissionLevel() {
        return 0;
    }

    // hasPermissions
    public boolean m_20310_(int level) {
        return getPermissionLevel() >= level;
    }

    // createCommandSourceStack
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(m_20194_(), level instanceof ServerLevel serverLevel ? serverLevel : null,
                new Vec3(x, y, z), this, getPermissionLevel(), m_7755_().getString());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", l='"
                + (level == null ? "~NULL~" : level.m_46472_().m_135782_()) + "', x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
