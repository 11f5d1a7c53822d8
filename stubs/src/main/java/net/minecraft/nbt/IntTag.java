// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    public IntTag(int value) {
        super(value);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public String toString() {
        return value + "";
    }
}
