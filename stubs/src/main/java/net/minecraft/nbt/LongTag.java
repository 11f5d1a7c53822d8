// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    public LongTag(long value) {
        super(value);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
