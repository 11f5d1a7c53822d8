// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.Collection;
import java.util.List;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    /** player(): one player. */
    public static EntityArgument m_91466_() {
        return new EntityArgument(true, true);
    }

    /** Plain helper: one entity. */
    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    /** Plain helper: any number of entities. */
    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    /** Plain helper: any number of players. */
    public static EntityArgument players() {
        return new EntityArgument(false, true);
    }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        // Resolving here skips the game's check that the source may use @ selectors (by default
        // permission level 2), so any source can use them in this stub.
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) {
            throw CommandSyntaxException.of("No player was found");
        }
        return players.get(0);
    }

    /** Plain helper: the players named by the argument; none is an error. */
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) {
            throw CommandSyntaxException.of("No player was found");
        }
        return players;
    }

    /** Plain helper: the entities named by the argument; none is an error. */
    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<? extends Entity> entities = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (entities.isEmpty()) {
            throw CommandSyntaxException.of("No entity was found");
        }
        return entities;
    }

    /** Plain helper: the single entity named by the argument. */
    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<? extends Entity> entities = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (entities.isEmpty()) {
            throw CommandSyntaxException.of("No entity was found");
        }
        return entities.get(0);
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector = EntitySelector.parse(reader);
        if (single && selector.maxResults() > 1) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, playersOnly
                    ? "Only one player is allowed, but the provided selector allows more than one"
                    : "Only one entity is allowed, but the provided selector allows more than one");
        }
        if (playersOnly && selector.includesEntities()) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Only players may be affected by this command, but the provided selector includes entities");
        }
        return selector;
    }
}
