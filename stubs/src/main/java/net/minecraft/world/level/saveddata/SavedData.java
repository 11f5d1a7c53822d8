// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    // save: writes the data into the tag and returns it.
    public abstract CompoundTag m_7176_(CompoundTag tag);

    // setDirty
    public void m_77762_() {
        dirty = true;
    }

    // Plain
    public boolean isDirty() {
        return dirty;
    }

    public void setClean() {
        dirty = false;
    }
}
