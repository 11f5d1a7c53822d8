// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import java.util.Collection;
import java.util.List;

/** clear [targets] [item] */
public final class ClearInventoryCommands {
    private ClearInventoryCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("clear").requires(s -> s.m_6761_(2))
                .executes(ctx -> clear(ctx.getSource(), List.of(ctx.getSource().m_81375_()), null))
                .then(Commands.m_82129_("targets", EntityArgument.players())
                        .executes(ctx -> clear(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), null))
                        .then(Commands.m_82129_("item", ResourceLocationArgument.id())
                                .executes(ctx -> clear(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), ResourceLocationArgument.getId(ctx, "item"))))));
    }

    private static int clear(CommandSourceStack source, Collection<ServerPlayer> targets, ResourceLocation item) throws CommandSyntaxException {
        int removed = 0;
        for (ServerPlayer player : targets) {
            Inventory inventory = player.m_150109_();
            for (NonNullList<ItemStack> list : List.of(inventory.f_35974_, inventory.f_35975_, inventory.f_35976_)) {
                for (int i = 0; i < list.size(); i++) {
                    ItemStack stack = list.get(i);
                    if (stack.m_41619_()) {
                        continue;
                    }
                    if (item != null && !item.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))) {
                        continue;
                    }
                    removed += stack.m_41613_();
                    list.set(i, ItemStack.f_41583_);
                }
            }
        }
        String who = targets.size() == 1 ? "player " + targets.iterator().next().m_7755_().getString() : targets.size() + " players";
        if (removed == 0) {
            throw CommandSyntaxException.of("No items were found on " + who);
        }
        int count = removed;
        source.m_288197_(() -> Component.m_237113_("Removed " + count + " item(s) from " + who), true);
        return removed;
    }
}
