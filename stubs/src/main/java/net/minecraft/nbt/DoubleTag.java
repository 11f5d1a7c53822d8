// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    public DoubleTag(double value) {
        super(value);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
