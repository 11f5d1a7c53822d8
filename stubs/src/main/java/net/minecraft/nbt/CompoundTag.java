// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    /**
     * Entries keep insertion order, so write emits keys in the order they were put; the game's
     * CompoundTag stores them in a HashMap, so its write order is not insertion order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Tag m_128365_(String key, Tag tag) {
        if (tag == null) {
            throw new NullPointerException("Invalid null NBT value with key " + key);
        }
        return tags.put(key, tag);
    }

    public void m_128344_(String key, byte v) {
        tags.put(key, new ByteTag(v));
    }

    public void m_128405_(String key, int v) {
        tags.put(key, new IntTag(v));
    }

    public void putLong(String key, long v) {
        tags.put(key, new LongTag(v));
    }

    public void m_128350_(String key, float v) {
        tags.put(key, new FloatTag(v));
    }

    public void m_128347_(String key, double v) {
        tags.put(key, new DoubleTag(v));
    }

    public void m_128359_(String key, String v) {
        tags.put(key, new StringTag(v));
    }

    public void m_128385_(String key, int[] v) {
        tags.put(key, new IntArrayTag(v));
    }

    public void m_128379_(String key, boolean v) {
        m_128344_(key, (byte) (v ? 1 : 0));
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    // contains with a type; 99 matches any number.
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) {
            return false;
        }
        return t.getId() == type || (type == TAG_ANY_NUMERIC && t instanceof NumericTag);
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsNumber() : 0;
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public int m_128451_(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public float m_128457_(String key) {
        return number(key).floatValue();
    }

    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    public boolean m_128471_(String key) {
        return getByte(key) != 0;
    }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    // getCompound: a fresh empty compound (not stored) when absent.
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    // getList: an empty list when absent or of another element type.
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) {
            return l;
        }
        return new ListTag();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    // SNBT with keys in sorted order, so equal compounds print the same.
    @Override
    public String toString() {
        List<String> keys = new ArrayList<>(tags.keySet());
        keys.sort(null);
        StringBuilder sb = new StringBuilder("{");
        for (String k : keys) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(PLAIN_KEY.matcher(k).matches() ? k : StringTag.quote(k)).append(':').append(tags.get(k));
        }
        return sb.append('}').toString();
    }
}
