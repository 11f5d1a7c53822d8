// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.BiFunction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.level.Level;

// Types by id in BuiltInRegistries.f_256780_; an id not modelled gets a plain Entity type on first use.
public class EntityType<T extends Entity> {
    public static final EntityType<Pig> f_20510_ = register("pig", Pig::new);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new);
    public static final EntityType<Marker> MARKER = register("marker", Marker::new);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new);
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = register("firework_rocket", FireworkRocketEntity::new);
    // Players are made by the player list, never by a type.
    public static final EntityType<Player> PLAYER = register("player", null);

    private final ResourceLocation id;
    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(ResourceLocation id, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String path, BiFunction<EntityType<T>, Level, T> factory) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        return BuiltInRegistries.f_256780_.register(id, new EntityType<>(id, factory));
    }

    // Plain: the type for an id ("pig" means "minecraft:pig"); empty only for an id that does not parse.
    public static synchronized Optional<EntityType<?>> byId(String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) {
            return Optional.empty();
        }
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(location);
        if (type == null) {
            type = BuiltInRegistries.f_256780_.register(location, new EntityType<Entity>(location, Entity::new));
        }
        return Optional.of(type);
    }

    // create; null for a type that cannot be made this way (players).
    public T m_20615_(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }

    // Plain: create in a server level.
    public T create(ServerLevel level) {
        return m_20615_(level);
    }

    // Plain: the id, e.g. minecraft:pig.
    public ResourceLocation getId() {
        return id;
    }

    // Plain: the default name, e.g. "Armor Stand".
    public String getDescription() {
        StringBuilder out = new StringBuilder();
        for (String word : id.m_135815_().split("[_/]")) {
            if (!word.isEmpty()) {
                if (out.length() > 0) {
                    out.append(' ');
                }
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
