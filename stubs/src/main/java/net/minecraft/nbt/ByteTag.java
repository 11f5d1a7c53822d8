// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    public ByteTag(byte value) {
        super(value);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
