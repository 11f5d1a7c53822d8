// Stand-in for the host (Brigadier): not the real library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Records no matched range and throws untyped text, where Brigadier fills the context builder and
 * throws literalIncorrect.
 */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.readWord().equals(literal)) {
            return;
        }
        reader.setCursor(start);
        throw CommandSyntaxException.at(reader, "Expected literal " + literal);
    }
}
