/*
 * Client-side Forge handlers for keybind actions, the night-vision controller and the zone
 * display. Each client tick handles key presses while no screen is open and ticks
 * NightVisionClientController. It also plays a rising sound over the last ten seconds of a HOLD
 * stage. After the hotbar overlay, the HUD handler draws the zone phase text, plus a vignette when
 * the player is outside the zone or within 12 blocks of its edge. The level renderer draws the
 * zone as a translucent cylinder with outline lines. Zone values are read from ClientState each
 * time; only the two static fields carry state between ticks.
 */
package com.mivedex.brcontrol.client;

import com.mivedex.brcontrol.zone.ZoneStageType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brcontrol", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientEvents
{
    private static ZoneStageType lastStageType = null;
    /**
     * Last second a countdown sound was played for; Integer.MIN_VALUE means none yet. It keeps the
     * sound from replaying on the many ticks that fall within the same second.
     */
    private static int lastCountdownSecond = Integer.MIN_VALUE;
    /**
     * Used when ClientState.brZoneWallHeight() is zero or negative.
     */
    private static final int DEFAULT_ZONE_WALL_HEIGHT = 100;
    private static final ResourceLocation ZONE_VIGNETTE = ResourceLocation.fromNamespaceAndPath(
            "brcontrol",
            "textures/gui/zone_vignette.png");

    private ClientEvents()
    {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event)
    {
        // Runs only in the END phase of each client tick.
        if (event.phase != TickEvent.Phase.END)
            return;

        Minecraft minecraft = Minecraft.m_91087_();
        // With no player, night vision still ticks, but keys and zone state are skipped.
        if (minecraft.f_91074_ == null)
        {
            NightVisionClientController.tick(minecraft);
            return;
        }

        // Keys are only handled while no screen is open. Each while loop runs its action once for
        // every time m_90859_ returns true, so several presses in one tick each take effect.
        if (minecraft.f_91080_ == null)
        {
            while (ClientKeybinds.OPEN_MENU.m_90859_())
                ClientState.openMainMenu();

            while (ClientKeybinds.TOGGLE_NIGHT_VISION.m_90859_())
                NightVisionClientController.toggle(minecraft);
        }

        NightVisionClientController.tick(minecraft);

        // Resetting both fields lets the countdown sounds play again the next time a zone becomes
        // active.
        if (!ClientState.zoneActive())
        {
            lastStageType = null;
            lastCountdownSecond = Integer.MIN_VALUE;
            return;
        }

        if (lastStageType != ClientState.zoneStageType())
            lastStageType = ClientState.zoneStageType();

        int seconds = ClientState.zoneSecondsRemaining();
        // Plays once per distinct second from 10 down to 1. Pitch climbs 0.02 per second: 10 s
        // gives 1.05 and 1 s gives 1.23.
        if (ClientState.zoneStageType() == ZoneStageType.HOLD && seconds > 0 && seconds <= 10 && seconds != lastCountdownSecond)
        {
            lastCountdownSecond = seconds;
            minecraft.f_91074_.m_5496_(SoundEvents.f_12215_.m_203334_(), 0.1F, 1.05F + ((10 - seconds) * 0.02F));
        }
    }

    @SubscribeEvent
    public static void onHud(RenderGuiOverlayEvent.Post event)
    {
        // Only the post event of the hotbar overlay draws, so the HUD is drawn once, on that
        // layer.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type())
            return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null)
            return;

        GuiGraphics gui = event.getGuiGraphics();
        int screenW = minecraft.m_91268_().m_85445_();
        int screenH = minecraft.m_91268_().m_85446_();

        if (!ClientState.zoneActive())
            return;

        int x = 8;
        int y = 8;

        Component title = Component.m_237113_("Zone").m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD);
        // The phase is shown 1-based and the count is at least 1, so index 0 of 0 phases reads
        // P1/1.
        Component body = Component.m_237113_(String.format(
                "P%d/%d | %s | %ds",
                ClientState.zonePhaseIndex() + 1,
                Math.max(1, ClientState.zonePhaseCount()),
                ClientState.zoneStageType() == ZoneStageType.MOVING ? "MOVE" : "HOLD",
                ClientState.zoneSecondsRemaining()));


        gui.m_280614_(minecraft.f_91062_, title, x, y, 0xFFFFFF, true);
        gui.m_280614_(minecraft.f_91062_, body, x, y + 12, 0xFFFFFF, true);

        // Positive inside the zone, negative outside, measured on the horizontal plane only.
        double distToEdge = distanceToEdge(minecraft.f_91074_);
        // Outside the zone, a stronger vignette and a centered warning at y 18 are drawn. Inside,
        // within 12 blocks of the edge, only a lighter vignette is drawn.
        if (distToEdge < 0.0D)
        {
            drawZoneVignette(gui, screenW, screenH, 0.40F);
            gui.m_280653_(minecraft.f_91062_,
                    Component.m_237113_("Outside the zone").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD),
                    screenW / 2, 18, 0xFFFFFF);
        }
        else if (distToEdge <= 12.0D)
        {
            drawZoneVignette(gui, screenW, screenH, 0.30F);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event)
    {
        // The cylinder is drawn only at the AFTER_PARTICLES stage and only while a zone is active.
        if (!ClientState.zoneActive() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
            return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null)
            return;

        renderZoneCylinder(event.getPoseStack(), event.getCamera());
    }

    /**
     * Radius minus horizontal distance to the center. With radius 50 and a player 30 blocks off on
     * x and 40 on z, this gives 50 - 50 = 0, exactly on the edge.
     */
    private static double distanceToEdge(Player player)
    {
        double dx = player.m_20185_() - ClientState.zoneCenterX();
        double dz = player.m_20189_() - ClientState.zoneCenterZ();
        return ClientState.zoneRadius() - Math.sqrt((dx * dx) + (dz * dz));
    }

    /**
     * Builds the wall as 72 quads from y 0 up to the wall height and uploads them. It then refills
     * the same buffer with lines along the bottom and top rings, plus a vertical line every fourth
     * segment. Vertex coordinates are relative to the camera position.
     */
    private static void renderZoneCylinder(PoseStack poseStack, Camera camera)
    {
        Vec3 view = camera.m_90583_();
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();

        int segments = 72;
        double radius = ClientState.zoneRadius();
        double centerX = ClientState.zoneCenterX();
        double centerZ = ClientState.zoneCenterZ();
        double baseY = 0.0;
        // Uses the wall height from ClientState when it is positive, else 100, and never goes
        // below 1.
        double topY = Math.max(1.0D, ClientState.brZoneWallHeight() > 0 ? ClientState.brZoneWallHeight() : DEFAULT_ZONE_WALL_HEIGHT);

        float wallR = 0.15F;
        float wallG = 0.85F;
        float wallB = 1.0F;
        float wallA = 0.22F;

        float edgeR = 0.20F;
        float edgeG = 0.95F;
        float edgeB = 1.0F;
        float edgeA = 0.90F;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With culling off, the wall shows from inside and outside. With depth writes off, the
        // translucent wall does not hide anything drawn behind it later.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (int i = 0; i < segments; i++)
        {
            // Each segment spans 2π/72 radians, which is 5 degrees. The last segment ends at 2π,
            // closing the ring.
            double a0 = (Math.PI * 2.0D * i) / segments;
            double a1 = (Math.PI * 2.0D * (i + 1)) / segments;

            float x0 = (float) (centerX + Math.cos(a0) * radius - view.f_82479_);
            float z0 = (float) (centerZ + Math.sin(a0) * radius - view.f_82481_);
            float x1 = (float) (centerX + Math.cos(a1) * radius - view.f_82479_);
            float z1 = (float) (centerZ + Math.sin(a1) * radius - view.f_82481_);
            float y0 = (float) (baseY - view.f_82480_);
            float y1 = (float) (topY - view.f_82480_);

            addQuad(buffer,
                    x0, y0, z0,
                    x1, y0, z1,
                    x1, y1, z1,
                    x0, y1, z0,
                    wallR, wallG, wallB, wallA);
        }

        // The calls around the upload come in matching pairs. They apply the event's pose matrix
        // for this draw and restore the model-view matrix afterwards.
        poseStack.m_85836_();
        RenderSystem.getModelViewStack().m_85836_();
        RenderSystem.getModelViewStack().m_252931_(poseStack.m_85850_().m_252922_());
        RenderSystem.applyModelViewMatrix();
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.getModelViewStack().m_85849_();
        RenderSystem.applyModelViewMatrix();
        poseStack.m_85849_();

        // The same buffer restarts in DEBUG_LINES mode, where each pair of vertices forms one
        // line.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < segments; i++)
        {
            double a0 = (Math.PI * 2.0D * i) / segments;
            double a1 = (Math.PI * 2.0D * (i + 1)) / segments;

            float x0 = (float) (centerX + Math.cos(a0) * radius - view.f_82479_);
            float z0 = (float) (centerZ + Math.sin(a0) * radius - view.f_82481_);
            float x1 = (float) (centerX + Math.cos(a1) * radius - view.f_82479_);
            float z1 = (float) (centerZ + Math.sin(a1) * radius - view.f_82481_);
            float y0 = (float) (baseY - view.f_82480_);
            float y1 = (float) (topY - view.f_82480_);

            addLine(buffer, x0, y0, z0, x1, y0, z1, edgeR, edgeG, edgeB, edgeA);
            addLine(buffer, x0, y1, z0, x1, y1, z1, edgeR, edgeG, edgeB, edgeA);
            // Vertical lines on segments 0, 4, 8 ... 68 make 18 in all, drawn dimmer at alpha
            // 0.55.
            if ((i & 3) == 0)
                addLine(buffer, x0, y0, z0, x0, y1, z0, edgeR, edgeG, edgeB, 0.55F);
        }

        poseStack.m_85836_();
        RenderSystem.getModelViewStack().m_85836_();
        RenderSystem.getModelViewStack().m_252931_(poseStack.m_85850_().m_252922_());
        RenderSystem.applyModelViewMatrix();
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.getModelViewStack().m_85849_();
        RenderSystem.applyModelViewMatrix();
        poseStack.m_85849_();

        // Restores the depth mask, blend and cull state changed above; the depth test is left
        // enabled.
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    /**
     * Emits four corners in order as one QUADS primitive, all in one color.
     */
    private static void addQuad(BufferBuilder buffer,
                                float x0, float y0, float z0,
                                float x1, float y1, float z1,
                                float x2, float y2, float z2,
                                float x3, float y3, float z3,
                                float r, float g, float b, float a)
    {
        buffer.m_5483_(x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        buffer.m_5483_(x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_5483_(x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        buffer.m_5483_(x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
    }

    private static void drawZoneVignette(GuiGraphics gui, int width, int height, float alpha)
    {
        // Clamped so alpha stays within 0..1.
        float a = Mth.m_14036_(alpha, 0.0F, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, a);
        // The whole texture is stretched to the full screen: giving the screen size as the texture
        // size maps its UVs 0..1 onto it.
        gui.m_280163_(ZONE_VIGNETTE, 0, 0, 0.0F, 0.0F, width, height, width, height);
        // Shader color goes back to opaque white so later GUI drawing is not tinted.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    /**
     * Emits two vertices, which form one segment in DEBUG_LINES mode.
     */
    private static void addLine(BufferBuilder buffer,
                                float x0, float y0, float z0,
                                float x1, float y1, float z1,
                                float r, float g, float b, float a)
    {
        buffer.m_5483_(x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        buffer.m_5483_(x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
    }
}
