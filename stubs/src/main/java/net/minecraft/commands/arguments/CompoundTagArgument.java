// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

/** An SNBT compound, e.g. {@code {Tags:["a"],CustomName:'{"text":"b c"}'}}. */
public class CompoundTagArgument implements ArgumentType<CompoundTag> {
    public static CompoundTagArgument compoundTag() {
        return new CompoundTagArgument();
    }

    public static CompoundTag getCompoundTag(CommandContext<?> context, String name) {
        return context.getArgument(name, CompoundTag.class);
    }

    @Override
    public CompoundTag parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '{') {
            throw CommandSyntaxException.at(reader, "Expected '{'");
        }
        String text = ComponentArgument.readBalanced(reader);
        try {
            return TagParser.m_129359_(text);
        } catch (CommandSyntaxException e) {
            // Errors here point at the compound's first character. The game's parser reports the
            // position inside the text where parsing failed.
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, e.getRawMessage().getString());
        }
    }
}
