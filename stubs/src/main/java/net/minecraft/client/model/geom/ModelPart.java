// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;
import java.util.NoSuchElementException;

// Keeps its named children and its pose; drawing does nothing.
public final class ModelPart {
    private final Map<String, ModelPart> children;
    private float x;
    private float y;
    private float z;
    private float xRot;
    private float yRot;
    private float zRot;

    public ModelPart(Map<String, ModelPart> children, PartPose pose) {
        this.children = children;
        this.x = pose.x;
        this.y = pose.y;
        this.z = pose.z;
        this.xRot = pose.xRot;
        this.yRot = pose.yRot;
        this.zRot = pose.zRot;
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void m_104315_(ModelPart other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
        this.xRot = other.xRot;
        this.yRot = other.yRot;
        this.zRot = other.zRot;
    }

    /**
     * Leaves the pose stack unchanged, while the game translates and rotates it by this part's
     * pose.
     */
    public void m_104299_(PoseStack poseStack) {
    }

    public void m_104301_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
    }
}
