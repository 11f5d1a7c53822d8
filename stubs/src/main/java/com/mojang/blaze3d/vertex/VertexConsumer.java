// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z);

    VertexConsumer m_85950_(float r, float g, float b, float a);

    void m_5752_();
}
