// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package com.mojang.blaze3d.vertex;

// Keeps only whether it is building, so begin/end misuse fails as in the game; vertices are dropped.
public class BufferBuilder implements VertexConsumer {
    private boolean building;

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        building = true;
    }

    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        return new RenderedBuffer();
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_85950_(float r, float g, float b, float a) {
        return this;
    }

    @Override
    public void m_5752_() {
    }

    public static final class RenderedBuffer {
    }
}
