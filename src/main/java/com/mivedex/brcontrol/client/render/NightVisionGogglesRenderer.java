/*
 * A Curios renderer that draws the goggles model on a humanoid wearer's head. Each call copies the
 * wearer's head pose into the model and draws the frame with its texture. It then draws the lenses
 * with a render type and light that depend on whether the item stack is enabled.
 */
package com.mivedex.brcontrol.client.render;

import com.mivedex.brcontrol.item.NightVisionGogglesItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public final class NightVisionGogglesRenderer implements ICurioRenderer {
    private static final ResourceLocation FRAME_TEXTURE = ResourceLocation.fromNamespaceAndPath("brcontrol", "textures/entity/night_vision_goggles.png");
    private static final ResourceLocation LENS_TEXTURE = ResourceLocation.fromNamespaceAndPath("brcontrol", "textures/entity/night_vision_lenses.png");
    private final NightVisionGogglesModel model;

    public NightVisionGogglesRenderer() {
        // The model is baked from the layer found under LAYER_LOCATION, so that layer must already
        // be available when the renderer is constructed.
        this.model = new NightVisionGogglesModel(Minecraft.m_91087_().m_167973_().m_171103_(NightVisionGogglesModel.LAYER_LOCATION));
    }

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext, PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource bufferSource, int light, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // A hidden slot draws nothing, and a parent model that is not humanoid has no head part to
        // follow, so rendering stops before the pose stack is touched.
        if (!slotContext.visible() || !(renderLayerParent.m_7200_() instanceof HumanoidModel<?> humanoidModel)) {
            return;
        }

        // The sneak offset and head pose are applied inside this pushed pose, which is popped at
        // the end so the wearer's other layers are not shifted.
        poseStack.m_85836_();
        ICurioRenderer.translateIfSneaking(poseStack, slotContext.entity());
        this.model.copyHeadPose(humanoidModel.f_102808_);

        VertexConsumer frameConsumer = bufferSource.m_6299_(RenderType.m_110458_(FRAME_TEXTURE));
        this.model.renderFrame(poseStack, frameConsumer, light, OverlayTexture.f_118083_);

        // Enabled lenses glow: emissive render type at full brightness
        boolean enabled = NightVisionGogglesItem.isEnabled(stack);
        VertexConsumer lensConsumer = bufferSource.m_6299_(enabled
                ? RenderType.m_110488_(LENS_TEXTURE)
                : RenderType.m_110458_(LENS_TEXTURE));
        // 15728880 is 0xF000F0, which puts 240 in both the block-light and sky-light halves, so
        // enabled lenses ignore world light. Disabled lenses use the frame's render type and the
        // light that was passed in.
        this.model.renderLenses(poseStack, lensConsumer, enabled ? 15728880 : light, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }
}
