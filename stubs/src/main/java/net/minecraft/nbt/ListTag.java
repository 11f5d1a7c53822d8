// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

// A list of tags of one type; the type is set by the first element.
public class ListTag extends AbstractList<Tag> implements Tag {
    /**
     * Equals and hashCode come from AbstractList here, so this list equals any List of equal tags;
     * the game's ListTag equals only another ListTag.
     */
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public byte getElementType() {
        return type;
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public Tag set(int i, Tag tag) {
        check(tag);
        return list.set(i, tag);
    }

    @Override
    public void add(int i, Tag tag) {
        check(tag);
        list.add(i, tag);
    }

    @Override
    public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        return t;
    }

    @Override
    public int size() {
        return list.size();
    }

    private void check(Tag tag) {
        // A null tag throws UnsupportedOperationException here, while the game's list fails on a
        // null tag with NullPointerException.
        if (tag == null || tag.getId() == TAG_END) {
            throw new UnsupportedOperationException("Cannot add an empty tag to a list");
        }
        if (type == TAG_END || list.isEmpty()) {
            type = tag.getId();
        } else if (type != tag.getId()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
    }

    // getCompound: an empty compound when the index or type does not fit.
    public CompoundTag m_128728_(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c) {
            return c;
        }
        return new CompoundTag();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) {
            copy.add(t.copy());
        }
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) {
            t.write(out);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            sb.append(i > 0 ? "," : "").append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
