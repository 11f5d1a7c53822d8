// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;

// Drawing does nothing here.
public final class RenderSystem {
    private static final PoseStack MODEL_VIEW = new PoseStack();

    private RenderSystem() {
    }

    /**
     * Nor is there any render-thread check, which the game's methods assert.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void depthMask(boolean mask) {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }

    public static PoseStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void applyModelViewMatrix() {
    }
}
