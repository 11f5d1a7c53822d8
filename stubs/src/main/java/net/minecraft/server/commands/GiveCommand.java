// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.Collection;

/** give &lt;targets&gt; &lt;item[{nbt}]&gt; [count] */
public final class GiveCommand {
    private GiveCommand() {}

    /** An item id with an optional SNBT tag right after it. */
    private record ItemInput(Item item, CompoundTag tag) {}

    private static final ArgumentType<ItemInput> ITEM = reader -> {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocationArgument.id().parse(reader);
        boolean known = BuiltInRegistries.f_257033_.m_7804_(id) || "minecraft".equals(id.m_135827_());
        Item item = known ? BuiltInRegistries.f_257033_.m_7745_(id) : null;
        if (item == null) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Unknown item '" + id + "'");
        }
        CompoundTag tag = reader.canRead() && reader.peek() == '{' ? CompoundTagArgument.compoundTag().parse(reader) : null;
        return new ItemInput(item, tag);
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.players())
                        .then(Commands.m_82129_("item", ITEM)
                                .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), ctx.getArgument("item", ItemInput.class), 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"),
                                                ctx.getArgument("item", ItemInput.class), IntegerArgumentType.getInteger(ctx, "count")))))));
    }

    private static int give(CommandSourceStack source, Collection<ServerPlayer> targets, ItemInput input, int count) {
        String name = "";
        for (ServerPlayer player : targets) {
            ItemStack stack = new ItemStack(input.item(), count);
            if (input.tag() != null) {
                stack.m_41751_(input.tag().copy());
            }
            name = stack.m_41786_().getString();
            player.m_150109_().m_36054_(stack);
        }
        String item = name;
        String who = targets.size() == 1 ? targets.iterator().next().m_7755_().getString() : targets.size() + " players";
        source.m_288197_(() -> Component.m_237113_("Gave " + count + " [" + item + "] to " + who), true);
        return targets.size();
    }
}
