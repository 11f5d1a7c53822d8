// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.client.renderer;

import java.io.IOException;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

// The post-effect json must be on the classpath (assets/<ns>/<path>); nothing is drawn.
public class PostChain {
    private final String name;

    public PostChain(ResourceLocation location) throws IOException {
        this.name = location.toString();
        if (Minecraft.findResource(name) == null) {
            throw new IOException("Could not find " + name);
        }
    }

    public String m_110022_() {
        return name;
    }
}
