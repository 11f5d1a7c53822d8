// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package com.mojang.blaze3d.platform;

// A 1920x1080 window at gui scale 3.
public class Window {
    public int m_85445_() {
        return 640;
    }

    public int m_85446_() {
        return 360;
    }
}
