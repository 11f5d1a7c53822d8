// Stand-in for the host (Curios API 5.x for Minecraft 1.20.1): not the Curios code.
package top.theillusivec4.curios.server.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.common.CuriosInventory;

// curios replace <slot> <index> <player> with <item> [count]
// curios clear <players> [slot]
// and the selector option curios={item:{id:"..."},slot:["..."]} (players wearing that item in one of those slots).
public final class CuriosCommand {
    private static final Pattern ITEM_ID = Pattern.compile("id\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern SLOTS = Pattern.compile("slot\\s*:\\s*\\[([^\\]]*)\\]");

    /**
     * Reads only a plain item id here, unlike the item argument of the Curios replace command,
     * which, like the game's own item argument, also takes NBT in braces after the id.
     */
    private static final ArgumentType<Item> ITEM = reader -> {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocationArgument.id().parse(reader);
        Item item = BuiltInRegistries.f_257033_.m_7804_(id) ? BuiltInRegistries.f_257033_.m_7745_(id) : null;
        if (item == null) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Unknown item '" + id + "'");
        }
        return item;
    };

    private CuriosCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        EntitySelector.registerOption("curios", CuriosCommand::selectorOption);
        dispatcher.register(Commands.m_82127_("curios").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("replace")
                        .then(Commands.m_82129_("slot", StringArgumentType.word())
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .then(Commands.m_82127_("with")
                                                        .then(Commands.m_82129_("item", ITEM)
                                                                .executes(ctx -> replace(ctx.getSource(), StringArgumentType.getString(ctx, "slot"),
                                                                        IntegerArgumentType.getInteger(ctx, "index"), EntityArgument.m_91474_(ctx, "player"),
                                                                        ctx.getArgument("item", Item.class), 1))
                                                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 64))
                                                                        .executes(ctx -> replace(ctx.getSource(), StringArgumentType.getString(ctx, "slot"),
                                                                                IntegerArgumentType.getInteger(ctx, "index"), EntityArgument.m_91474_(ctx, "player"),
                                                                                ctx.getArgument("item", Item.class), IntegerArgumentType.getInteger(ctx, "count"))))))))))
                .then(Commands.m_82127_("clear")
                        .then(Commands.m_82129_("players", EntityArgument.players())
                                .executes(ctx -> clear(ctx.getSource(), EntityArgument.getPlayers(ctx, "players"), null))
                                .then(Commands.m_82129_("slot", StringArgumentType.word())
                                        .executes(ctx -> clear(ctx.getSource(), EntityArgument.getPlayers(ctx, "players"),
                                                StringArgumentType.getString(ctx, "slot")))))));
    }

    private static int replace(CommandSourceStack source, String slot, int index, ServerPlayer player, Item item, int count) {
        CuriosInventory inventory = CuriosApi.inventory(player);
        CuriosInventory.Stacks stacks = inventory.curios().get(slot);
        if (stacks == null || index >= stacks.getSlots()) {
            source.m_81352_(Component.m_237113_("Slot " + slot + " " + index + " does not exist for " + player.m_6302_()));
            return 0;
        }
        ItemStack stack = new ItemStack(item, count);
        inventory.setEquippedCurio(slot, index, stack);
        source.m_288197_(() -> Component.m_237113_("Replaced " + slot + " " + index + " of " + player.m_6302_()
                + " with " + count + " " + BuiltInRegistries.f_257033_.m_7981_(item)), true);
        return 1;
    }

    private static int clear(CommandSourceStack source, Collection<ServerPlayer> players, String slot) {
        if (slot != null && !List.of(CuriosInventory.PLAYER_SLOTS).contains(slot)) {
            source.m_81352_(Component.m_237113_("Unknown slot type " + slot));
            return 0;
        }
        for (ServerPlayer player : players) {
            CuriosInventory inventory = CuriosApi.inventory(player);
            inventory.curios().forEach((id, stacks) -> {
                if (slot == null || slot.equals(id)) {
                    for (int i = 0; i < stacks.getSlots(); i++) {
                        inventory.setEquippedCurio(id, i, ItemStack.f_41583_);
                    }
                }
            });
        }
        String who = players.size() == 1 ? players.iterator().next().m_6302_() : players.size() + " players";
        source.m_288197_(() -> Component.m_237113_("Cleared " + (slot == null ? "all curios" : slot + " curios") + " of " + who), true);
        return players.size();
    }

    private static java.util.function.Predicate<Entity> selectorOption(String raw) {
        Matcher idMatch = ITEM_ID.matcher(raw);
        String itemId = idMatch.find() ? idMatch.group(1) : null;
        List<String> slots = new ArrayList<>();
        Matcher slotMatch = SLOTS.matcher(raw);
        if (slotMatch.find()) {
            for (String part : slotMatch.group(1).split(",")) {
                String name = part.trim().replace("\"", "");
                if (!name.isEmpty()) {
                    slots.add(name);
                }
            }
        }
        return entity -> {
            if (!(entity instanceof Player player)) {
                return false;
            }
            CuriosInventory inventory = (CuriosInventory) CuriosApi.getCuriosInventory(player).resolve().orElseThrow();
            for (var entry : inventory.curios().entrySet()) {
                if (!slots.isEmpty() && !slots.contains(entry.getKey())) {
                    continue;
                }
                for (int i = 0; i < entry.getValue().getSlots(); i++) {
                    ItemStack stack = entry.getValue().get(i);
                    if (!stack.m_41619_() && (itemId == null
                            || itemId.equals(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))))) {
                        return true;
                    }
                }
            }
            return false;
        };
    }
}
