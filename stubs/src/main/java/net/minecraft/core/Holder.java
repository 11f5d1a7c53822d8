// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.core;

public interface Holder<T> {
    T m_203334_();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
