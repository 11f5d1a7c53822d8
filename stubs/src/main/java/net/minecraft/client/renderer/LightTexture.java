// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.client.renderer;

public class LightTexture {
    public void m_109880_() {
    }
}
