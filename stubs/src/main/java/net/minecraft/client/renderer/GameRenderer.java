// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.client.renderer;

import java.io.IOException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

// Keeps the current post effect; loading one prints what happened since nothing is drawn.
public class GameRenderer {
    private final LightTexture lightTexture = new LightTexture();
    private PostChain postEffect;

    public static ShaderInstance m_172811_() {
        return null;
    }

    public LightTexture m_109154_() {
        return lightTexture;
    }

    public void m_109128_(ResourceLocation location) {
        postEffect = null;
        try {
            postEffect = new PostChain(location);
            System.out.println("[client] post effect on: " + location);
        } catch (IOException e) {
            System.out.println("[client] [warn] Failed to load shader: " + location + " (" + e.getMessage() + ")");
        }
    }

    public PostChain m_109149_() {
        return postEffect;
    }

    public void m_109086_() {
        if (postEffect != null) {
            System.out.println("[client] post effect off: " + postEffect.m_110022_());
        }
        postEffect = null;
    }

    // The camera entity is a player here, and players bring no post effect of their own.
    public void m_109106_(Entity entity) {
        m_109086_();
    }
}
