// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    public ShortTag(short value) {
        super(value);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
