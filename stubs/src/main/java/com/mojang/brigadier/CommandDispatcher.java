// Stand-in for the host (Brigadier): not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Where a parse of the input ended: the arguments read, the command of the last node, errors met on the way. */
    private static final class Parsed<S> {
        final Map<String, Object> arguments;
        final Command<S> command;
        final int cursor;
        final boolean parsedAny;
        final List<CommandSyntaxException> errors;

        Parsed(Map<String, Object> arguments, Command<S> command, int cursor, boolean parsedAny, List<CommandSyntaxException> errors) {
            this.arguments = arguments;
            this.command = command;
            this.cursor = cursor;
            this.parsedAny = parsedAny;
            this.errors = errors;
        }
    }

    /**
     * Runs only the matched node's own command; Brigadier also follows redirects and forks and
     * adds up their results, which this stub does not.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parsed<S> parsed = parseNodes(root, reader, source, new LinkedHashMap<>(), null, false);
        if (parsed.cursor < input.length()) {
            if (parsed.errors.size() == 1) {
                throw parsed.errors.get(0);
            }
            String text = parsed.parsedAny ? "Incorrect argument for command" : "Unknown or incomplete command, see below for error";
            throw new CommandSyntaxException(new LiteralMessage(text), input, parsed.cursor);
        }
        if (parsed.command == null) {
            throw new CommandSyntaxException(new LiteralMessage("Unknown or incomplete command, see below for error"), input, parsed.cursor);
        }
        return parsed.command.run(new CommandContext<>(source, input, parsed.arguments));
    }

    private Parsed<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, Command<S> command, boolean parsedAny) {
        int start = reader.getCursor();
        List<CommandSyntaxException> errors = new ArrayList<>();
        Parsed<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parsed<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, source, childArguments, child.getCommand(), true);
            } else {
                result = new Parsed<>(childArguments, child.getCommand(), reader.getCursor(), true, List.of());
            }
            if (result.cursor >= reader.getString().length() && result.errors.isEmpty()) {
                return result;
            }
            // Keeps the parse that read furthest, whereas Brigadier ranks every parse, preferring
            // ones that read all input and then ones without errors.
            if (best == null || result.cursor > best.cursor) {
                best = result;
            }
        }
        reader.setCursor(start);
        if (best != null) {
            return best;
        }
        return new Parsed<>(arguments, command, start, parsedAny, errors);
    }
}
