// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.client.model.geom.builders;

// Cubes are only drawn, so none are kept.
public class CubeListBuilder {
    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    public CubeListBuilder m_171514_(int u, int v) {
        return this;
    }

    public CubeListBuilder m_171481_(float x, float y, float z, float w, float h, float d) {
        return this;
    }
}
