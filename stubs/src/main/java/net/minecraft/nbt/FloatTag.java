// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    public FloatTag(float value) {
        super(value);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
