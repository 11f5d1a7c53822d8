// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

// The client of a run with a local player; made by host.ClientHost.
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public Level f_91073_;
    public Screen f_91080_;
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer();
    private final Window window = new Window();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final Set<String> missingTextures = new HashSet<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        f_91080_ = screen;
        if (screen != null) {
            System.out.println("[client] open screen \"" + screen.getTitle().getString() + "\"");
            screen.init(this, window.m_85445_(), window.m_85446_());
        } else if (old != null) {
            System.out.println("[client] screen closed");
        }
    }

    public Window m_91268_() {
        return window;
    }

    public Entity m_91288_() {
        return f_91074_;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    // Plain: a client resource "ns:path" lives at assets/<ns>/<path> on the classpath; null when missing.
    public static URL findResource(String id) {
        int colon = id.indexOf(':');
        String ns = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = "assets/" + ns + "/" + id.substring(colon + 1);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Minecraft.class.getClassLoader();
        }
        return loader.getResource(path);
    }

    // Plain: a missing texture is drawn as the missing-texture pattern and warned about once, as in the game.
    public static void checkTexture(ResourceLocation texture) {
        String id = texture.toString();
        if (!id.startsWith("minecraft:") && findResource(id) == null && instance != null && instance.missingTextures.add(id)) {
            System.out.println("[client] [warn] Failed to load texture: " + id);
        }
    }
}
