// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final Key f_84822_ = new Key(Type.KEYSYM, -1);

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    public static final class Key {
        private final int value;

        public Key(Type type, int value) {
            this.value = value;
        }

        public int m_84873_() {
            return value;
        }
    }
}
