// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

// SNBT text to tags.
public class TagParser {
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);

    private final String s;
    private int pos;

    private TagParser(String s, int pos) {
        this.s = s;
        this.pos = pos;
    }

    // parseTag: the whole text must be one compound.
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text, 0);
        CompoundTag tag = p.readCompound();
        p.skipWs();
        if (p.pos < text.length()) {
            throw p.error("Unexpected trailing data");
        }
        return tag;
    }

    private CommandSyntaxException error(String text) {
        return new CommandSyntaxException(new LiteralMessage(text), s, pos);
    }

    private void skipWs() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    private boolean peekIs(char c) {
        skipWs();
        return pos < s.length() && s.charAt(pos) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peekIs(c)) {
            throw error("Expected '" + c + "'");
        }
        pos++;
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        while (!peekIs('}')) {
            int start = pos;
            String key = readKey();
            if (key.isEmpty()) {
                pos = start;
                throw error("Expected key");
            }
            expect(':');
            tag.m_128365_(key, readValue());
            if (!peekIs(',')) {
                break;
            }
            pos++;
        }
        expect('}');
        return tag;
    }

    private String readKey() throws CommandSyntaxException {
        skipWs();
        if (pos < s.length() && (s.charAt(pos) == '"' || s.charAt(pos) == '\'')) {
            return readQuoted();
        }
        return readUnquoted();
    }

    private String readUnquoted() {
        int start = pos;
        while (pos < s.length() && isUnquoted(s.charAt(pos))) {
            pos++;
        }
        return s.substring(start, pos);
    }

    private static boolean isUnquoted(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readQuoted() throws CommandSyntaxException {
        char q = s.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == '\\') {
                if (pos >= s.length()) {
                    break;
                }
                char escaped = s.charAt(pos++);
                if (escaped != q && escaped != '\\') {
                    pos--;
                    throw error("Invalid escape sequence '" + escaped + "' in quoted string");
                }
                sb.append(escaped);
            } else if (c == q) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private Tag readValue() throws CommandSyntaxException {
        skipWs();
        if (pos >= s.length()) {
            throw error("Expected value");
        }
        char c = s.charAt(pos);
        if (c == '{') {
            return readCompound();
        }
        if (c == '[') {
            return readListOrArray();
        }
        if (c == '"' || c == '\'') {
            return new StringTag(readQuoted());
        }
        String word = readUnquoted();
        if (word.isEmpty()) {
            throw error("Expected value");
        }
        return typed(word);
    }

    private static Tag typed(String w) {
        try {
            if (FLOAT.matcher(w).matches()) {
                return new FloatTag(Float.parseFloat(w.substring(0, w.length() - 1)));
            }
            if (BYTE.matcher(w).matches()) {
                return new ByteTag(Byte.parseByte(w.substring(0, w.length() - 1)));
            }
            if (LONG.matcher(w).matches()) {
                return new LongTag(Long.parseLong(w.substring(0, w.length() - 1)));
            }
            if (SHORT.matcher(w).matches()) {
                return new ShortTag(Short.parseShort(w.substring(0, w.length() - 1)));
            }
            if (INT.matcher(w).matches()) {
                return new IntTag(Integer.parseInt(w));
            }
            if (DOUBLE.matcher(w).matches()) {
                return new DoubleTag(Double.parseDouble(w.substring(0, w.length() - 1)));
            }
            if (DOUBLE_PLAIN.matcher(w).matches()) {
                return new DoubleTag(Double.parseDouble(w));
            }
        } catch (NumberFormatException ignored) {
            // Out of range: kept as text.
        }
        if (w.equalsIgnoreCase("true")) {
            return new ByteTag((byte) 1);
        }
        if (w.equalsIgnoreCase("false")) {
            return new ByteTag((byte) 0);
        }
        return new StringTag(w);
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        expect('[');
        if (pos + 1 < s.length() && s.charAt(pos + 1) == ';' && "BIL".indexOf(s.charAt(pos)) >= 0) {
            char kind = s.charAt(pos);
            pos += 2;
            List<Tag> values = readElements();
            byte want = kind == 'B' ? Tag.TAG_BYTE : kind == 'I' ? Tag.TAG_INT : Tag.TAG_LONG;
            for (Tag t : values) {
                // Types are checked only after the whole array has been read, so the error
                // position lies past the closing bracket. The game reports it at the start of the
                // offending element.
                if (t.getId() != want) {
                    throw error("Can't insert " + t + " into a " + kind + " array");
                }
            }
            if (kind == 'B') {
                byte[] array = new byte[values.size()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = ((NumericTag) values.get(i)).getAsNumber().byteValue();
                }
                return new ByteArrayTag(array);
            }
            if (kind == 'I') {
                int[] array = new int[values.size()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = ((NumericTag) values.get(i)).getAsNumber().intValue();
                }
                return new IntArrayTag(array);
            }
            long[] array = new long[values.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = ((NumericTag) values.get(i)).getAsNumber().longValue();
            }
            return new LongArrayTag(array);
        }
        ListTag list = new ListTag();
        for (Tag t : readElements()) {
            // As with arrays, a mixed list is reported past the closing bracket here, while the
            // game points at the element that does not fit.
            if (!list.isEmpty() && list.getElementType() != t.getId()) {
                throw error("Can't insert " + t + " into a list of type " + list.getElementType());
            }
            list.add(t);
        }
        return list;
    }

    // Values up to and including the closing bracket.
    private List<Tag> readElements() throws CommandSyntaxException {
        List<Tag> values = new ArrayList<>();
        while (!peekIs(']')) {
            values.add(readValue());
            if (!peekIs(',')) {
                break;
            }
            pos++;
        }
        expect(']');
        return values;
    }
}
