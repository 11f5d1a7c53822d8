// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.item;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    private static final Pattern JSON_TEXT = Pattern.compile("\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    // null only in the empty stack, so EMPTY needs no item class at start-up.
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.isEmpty();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    // getOrCreateTagElement
    public CompoundTag m_41698_(String key) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_(key, Tag.TAG_COMPOUND)) {
            root.m_128365_(key, new CompoundTag());
        }
        return root.m_128469_(key);
    }

    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.copy();
        return copy;
    }

    // save: "id", "Count" and, if present, "tag".
    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", BuiltInRegistries.f_257033_.m_7981_(m_41720_()).toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) {
            out.m_128365_("tag", tag.copy());
        }
        return out;
    }

    // of: an unknown or unparsable id gives the empty stack.
    public static ItemStack m_41712_(CompoundTag in) {
        ResourceLocation id = ResourceLocation.m_135820_(in.m_128461_("id"));
        Item item = id == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(id);
        ItemStack stack = new ItemStack(item, in.getByte("Count"));
        if (in.m_128425_("tag", Tag.TAG_COMPOUND)) {
            stack.tag = in.m_128469_("tag").copy();
        }
        return stack.m_41619_() ? f_41583_ : stack;
    }

    // The custom name from display.Name (a JSON text or plain), else the item's name.
    public Component m_41786_() {
        CompoundTag display = tag == null ? null : tag.m_128469_("display");
        if (display != null && display.m_128425_("Name", Tag.TAG_STRING)) {
            String raw = display.m_128461_("Name");
            // Only the first "text" value is kept, with its escapes undone. The game parses the
            // whole JSON component (style, extra parts, translate keys) and falls back to the
            // item's name when the Name cannot be parsed.
            Matcher m = JSON_TEXT.matcher(raw);
            if (m.find()) {
                return Component.m_237113_(m.group(1).replaceAll("\\\\(.)", "$1"));
            }
            if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")) {
                return Component.m_237113_(raw.substring(1, raw.length() - 1));
            }
            // A Name that is not JSON is shown as it stands here, rather than being dropped for
            // the item's name.
            return Component.m_237113_(raw);
        }
        return m_41720_().m_7626_(this);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
