/*
 * Builds and draws a goggles mesh that is worn on the head. createBodyLayer defines an empty
 * "head" part with two children, "frame" and "lenses", and the constructor takes those same names
 * back out of the baked root. The model never poses itself: copyHeadPose copies the wearer's head
 * pose onto its own head, and renderFrame and renderLenses then draw each child under that pose.
 * Frame and lenses are drawn separately, so a caller can give each its own texture and light.
 */
package com.mivedex.brcontrol.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class NightVisionGogglesModel extends EntityModel<LivingEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("brcontrol", "night_vision_goggles"),
            "main"
    );

    private final ModelPart head;
    private final ModelPart frame;
    private final ModelPart lenses;

    public NightVisionGogglesModel(ModelPart root) {
        // These names must match the ones in createBodyLayer, and frame and lenses are looked up
        // under head, not under the root.
        this.head = root.m_171324_("head");
        this.frame = this.head.m_171324_("frame");
        this.lenses = this.head.m_171324_("lenses");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head part has no boxes of its own; it only carries the pose that both children
        // share.
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // The boxes come in mirrored pairs. The front plates start at x = -4.1 and 0.4 with extent
        // 3.7, so they end at -0.4 and 4.1 and mirror each other about x = 0. The 0.8 gap between
        // them is covered by the small bridge from -0.6 to 0.6. The side pieces, from -4.6 to -3.9
        // and from 3.9 to 4.6, run back to z = 3.8, overlapping the strap that starts at z = 3.2.
        head.m_171599_("frame", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4.1F, -6.1F, -5.3F, 3.7F, 3.2F, 1.1F)
                .m_171514_(0, 0).m_171481_(0.4F, -6.1F, -5.3F, 3.7F, 3.2F, 1.1F)
                .m_171514_(0, 7).m_171481_(-0.6F, -5.3F, -5.15F, 1.2F, 0.8F, 0.8F)
                .m_171514_(10, 0).m_171481_(-4.6F, -5.1F, -4.6F, 0.7F, 0.8F, 8.4F)
                .m_171514_(10, 0).m_171481_(3.9F, -5.1F, -4.6F, 0.7F, 0.8F, 8.4F)
                .m_171514_(0, 10).m_171481_(-4.0F, -5.1F, 3.2F, 8.0F, 0.8F, 0.6F),
                PartPose.f_171404_);
        // Each lens starts at z = -5.48, ahead of the frame front at -5.3, and spans 2.8 within
        // its 3.7-wide plate, so it sits just in front of the frame opening.
        head.m_171599_("lenses", CubeListBuilder.m_171558_()
                .m_171514_(24, 0).m_171481_(-3.65F, -5.65F, -5.48F, 2.8F, 2.25F, 0.25F)
                .m_171514_(24, 0).m_171481_(0.85F, -5.65F, -5.48F, 2.8F, 2.25F, 0.25F),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    /**
     * Call this before each render. Because m_6973_ is empty, this copy is the only thing that
     * makes the goggles follow the head.
     */
    public void copyHeadPose(ModelPart sourceHead) {
        this.head.m_104315_(sourceHead);
    }

    public void renderFrame(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        renderPart(this.frame, poseStack, consumer, light, overlay);
    }

    public void renderLenses(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        renderPart(this.lenses, poseStack, consumer, light, overlay);
    }

    /**
     * Frame and lenses are children of head but are drawn directly, so the head's transform is
     * applied to the pose stack first. The poseStack calls before and after keep that transform
     * from affecting later drawing.
     */
    private void renderPart(ModelPart part, PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        poseStack.m_85836_();
        this.head.m_104299_(poseStack);
        part.m_104301_(poseStack, consumer, light, overlay);
        poseStack.m_85849_();
    }

    @Override
    public void m_6973_(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    /**
     * Draws both parts into one consumer with the same light, unlike NightVisionGogglesRenderer,
     * which gives the lenses their own consumer and light.
     */
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        renderFrame(poseStack, consumer, light, overlay);
        renderLenses(poseStack, consumer, light, overlay);
    }
}
