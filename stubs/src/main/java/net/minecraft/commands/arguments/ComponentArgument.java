// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A JSON text component, e.g. {@code {"text":"GO","color":"green","bold":true}}. */
public class ComponentArgument implements ArgumentType<Component> {
    public static ComponentArgument textComponent() {
        return new ComponentArgument();
    }

    public static Component getComponent(CommandContext<?> context, String name) {
        return context.getArgument(name, Component.class);
    }

    @Override
    public Component parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.canRead() && (reader.peek() == '{' || reader.peek() == '[' || reader.peek() == '"')
                ? readBalanced(reader) : reader.readWord();
        try {
            return fromJson(text);
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Invalid chat component: " + e.getMessage());
        }
    }

    /** Reads a bracketed or quoted run at the cursor, up to its matching close, minding quotes. */
    public static String readBalanced(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int depth = 0;
        char quote = 0;
        while (reader.canRead()) {
            char c = reader.read();
            if (quote != 0) {
                if (c == '\\' && reader.canRead()) {
                    reader.skip();
                } else if (c == quote) {
                    quote = 0;
                    if (depth == 0) {
                        break;
                    }
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
                if (depth == 0) {
                    break;
                }
            }
        }
        if (depth != 0 || quote != 0) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Unterminated text");
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    /** Plain helper: a JSON text (object, array or string; a bare word is taken as text) as a Component. */
    public static MutableComponent fromJson(String json) {
        Json parser = new Json(json.trim());
        Object value = parser.value();
        parser.end();
        return toComponent(value);
    }

    private static MutableComponent toComponent(Object value) {
        if (value instanceof List<?> list) {
            if (list.isEmpty()) {
                throw new IllegalArgumentException("empty array");
            }
            MutableComponent first = toComponent(list.get(0));
            for (int i = 1; i < list.size(); i++) {
                first.m_7220_(toComponent(list.get(i)));
            }
            return first;
        }
        if (value instanceof Map<?, ?> map) {
            MutableComponent out;
            // Only text and translate are read here, and a translate's "with" arguments are
            // dropped. The game also builds score, selector, keybind and nbt components, which
            // throw in this stub.
            if (map.get("text") != null) {
                out = Component.m_237113_(String.valueOf(map.get("text")));
            } else if (map.get("translate") instanceof String key) {
                out = Component.m_237115_(key);
            } else {
                throw new IllegalArgumentException("don't know how to turn " + map + " into a Component");
            }
            if (map.get("color") instanceof String color) {
                try {
                    // ChatFormatting.valueOf also accepts non-colour names such as bold or reset,
                    // so here they apply that format. The game takes only colour names for color.
                    out.m_130940_(ChatFormatting.valueOf(color.toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException ignored) {
                    // hex colours are not modelled
                }
            }
            // Only these flags are read, and an explicit false acts as if the key were absent. The
            // game also honours false and reads insertion, font, clickEvent and hoverEvent, which
            // this stub ignores.
            String[][] flags = {{"bold", "BOLD"}, {"italic", "ITALIC"}, {"underlined", "UNDERLINE"},
                    {"strikethrough", "STRIKETHROUGH"}, {"obfuscated", "OBFUSCATED"}};
            for (String[] flag : flags) {
                if (Boolean.TRUE.equals(map.get(flag[0]))) {
                    out.m_130940_(ChatFormatting.valueOf(flag[1]));
                }
            }
            // An empty extra array is accepted in this stub, while the game rejects it as an empty
            // array of components.
            if (map.get("extra") instanceof List<?> extra) {
                for (Object part : extra) {
                    out.m_7220_(toComponent(part));
                }
            }
            return out;
        }
        return Component.m_237113_(value instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : String.valueOf(value));
    }

    /** A small lenient JSON reader: objects, arrays, strings, numbers, booleans, null, bare words. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        void end() {
            ws();
            if (i < s.length()) {
                throw new IllegalArgumentException("trailing data at " + i);
            }
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            ws();
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + i);
            }
            i++;
        }

        Object value() {
            ws();
            if (i >= s.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                ws();
                if (i < s.length() && s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    ws();
                    String key = s.charAt(i) == '"' || s.charAt(i) == '\'' ? string() : word();
                    expect(':');
                    map.put(key, value());
                    ws();
                    if (i < s.length() && s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return map;
                    }
                }
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                ws();
                if (i < s.length() && s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    ws();
                    if (i < s.length() && s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            }
            if (c == '"' || c == '\'') {
                return string();
            }
            String w = word();
            switch (w) {
                case "true":
                    return Boolean.TRUE;
                case "false":
                    return Boolean.FALSE;
                case "null":
                    return null;
                default:
                    try {
                        return Double.parseDouble(w);
                    } catch (NumberFormatException e) {
                        return w;
                    }
            }
        }

        private String word() {
            int start = i;
            while (i < s.length() && ",:{}[]".indexOf(s.charAt(i)) < 0 && !Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (start == i) {
                throw new IllegalArgumentException("unexpected '" + s.charAt(i) + "' at " + i);
            }
            return s.substring(start, i);
        }

        private String string() {
            char quote = s.charAt(i++);
            StringBuilder out = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == quote) {
                    return out.toString();
                }
                if (c == '\\' && i < s.length()) {
                    char escaped = s.charAt(i++);
                    switch (escaped) {
                        case 'n' -> out.append('\n');
                        case 't' -> out.append('\t');
                        case 'u' -> {
                            out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                            i += 4;
                        }
                        default -> out.append(escaped);
                    }
                } else {
                    out.append(c);
                }
            }
            throw new IllegalArgumentException("unterminated string");
        }
    }
}
