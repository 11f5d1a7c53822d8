// Stand-in for the host (Minecraft 1.20.1 client with Forge 47): not the game's code.
package host;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

// The local client of a run started with --client: what its player presses, sees and clicks.
// Every line it prints starts with "[client] ".
public final class ClientHost {
    private static final Map<String, Integer> SCREEN_KEYS = Map.of(
            "escape", 256, "enter", 257, "tab", 258, "backspace", 259, "keypad_enter", 335);

    private static Minecraft minecraft;
    private static UUID localId;
    private static final List<KeyMapping> keys = new ArrayList<>();

    private ClientHost() {
    }

    public static void boot(IEventBus modBus, ServerPlayer localPlayer) {
        minecraft = new Minecraft();
        localId = localPlayer.m_20148_();
        minecraft.f_91074_ = new LocalPlayer(localPlayer);
        minecraft.f_91073_ = localPlayer.m_9236_();

        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modBus.post(setup);
        RegisterKeyMappingsEvent keyEvent = new RegisterKeyMappingsEvent();
        modBus.post(keyEvent);
        keys.clear();
        keys.addAll(keyEvent.registered());
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(minecraft.m_167973_()));
        setup.runEnqueuedWork();
        // Curios makes its renderers when the client loads resources, after the layers are known.
        CuriosRendererRegistry.load();
        System.out.println("[client] started as " + localPlayer.m_6302_());
    }

    // The client becomes that player's: the open screen closes and packets go to and from that player.
    public static void switchTo(ServerPlayer player) {
        if (!ready()) {
            return;
        }
        if (minecraft.f_91080_ != null) {
            minecraft.m_91152_(null);
        }
        localId = player.m_20148_();
        minecraft.f_91074_ = null;
        refreshPlayer();
        System.out.println("[client] now the client of " + player.m_6302_());
    }

    public static boolean isLocal(ServerPlayer player) {
        return minecraft != null && player != null && player.m_20148_().equals(localId);
    }

    // Plain: the local player's current server-side player, or null when it is not online.
    public static ServerPlayer serverPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (minecraft == null || server == null) {
            return null;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_20148_().equals(localId)) {
                return player;
            }
        }
        return null;
    }

    // Follows the server's player (a respawn makes a new one) and brings the client's curios up to date.
    private static void refreshPlayer() {
        ServerPlayer current = serverPlayer();
        if (current == null) {
            minecraft.f_91073_ = null;
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_ = null;
                System.out.println("[client] disconnected");
            }
            return;
        }
        if (minecraft.f_91074_ == null) {
            minecraft.f_91074_ = new LocalPlayer(current);
        } else {
            minecraft.f_91074_.setServerPlayer(current);
        }
        minecraft.f_91073_ = current.m_9236_();
        CuriosApi.syncToClient(current, minecraft.f_91074_);
    }

    private static boolean ready() {
        if (minecraft == null) {
            System.out.println("[client] no client in this run (start with --client <name>)");
            return false;
        }
        return true;
    }

    // The open screen, or null after saying why there is none.
    private static Screen openScreen() {
        if (!ready()) {
            return null;
        }
        if (minecraft.f_91080_ == null) {
            System.out.println("[client] no screen open");
        }
        return minecraft.f_91080_;
    }

    public static void tick() {
        if (minecraft == null) {
            return;
        }
        refreshPlayer();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_86600_();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    // One frame of the open screen, not printed, as the game draws between inputs.
    public static void drawFrame() {
        if (minecraft != null && minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_88315_(new GuiGraphics(), -1, -1, 0.0F);
        }
    }

    // The mouse wheel over the centre of the open screen.
    public static void scroll(double amount) {
        Screen screen = openScreen();
        if (screen != null) {
            System.out.println("[client] scroll " + amount);
            screen.m_6050_(screen.f_96543_ / 2.0, screen.f_96544_ / 2.0, amount);
        }
    }

    // A key mapping by name (e.g. key.brcontrol.open_menu), or a screen key: escape, enter, tab,
    // backspace, keypad_enter. A mapping whose context is not active (an in-game key while a screen
    // is open) goes to the screen as a plain key instead. One client tick follows.
    public static void pressKey(String keyName) {
        if (!ready()) {
            return;
        }
        KeyMapping mapping = null;
        for (KeyMapping key : keys) {
            if (key.getName().equals(keyName)) {
                mapping = key;
            }
        }
        Integer screenKey = SCREEN_KEYS.get(keyName);
        if (mapping == null && screenKey == null) {
            System.out.println("[client] unknown key " + keyName);
            return;
        }
        boolean unbound = mapping != null && mapping.getKeyCode() == -1;
        System.out.println("[client] key " + keyName + (unbound ? " (unbound; pressed as if bound)" : ""));
        if (mapping != null && mapping.getKeyConflictContext().isActive()) {
            mapping.click();
        } else if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_7933_(mapping != null ? mapping.getKeyCode() : screenKey, 0, 0);
        }
        tick();
    }

    public static void printScreen() {
        Screen screen = openScreen();
        if (screen == null) {
            return;
        }
        System.out.println("[client] screen \"" + screen.getTitle().getString() + "\" (" + screen.getClass().getSimpleName() + ")");
        // One frame first, as the game draws many between ticks: a screen may update its widgets while drawing.
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, -1, -1, 0.0F);
        Map<String, Integer> total = new HashMap<>();
        for (AbstractWidget widget : screen.widgets()) {
            total.merge(widget.getMessage().getString(), 1, Integer::sum);
        }
        Map<String, Integer> seen = new HashMap<>();
        for (AbstractWidget widget : screen.widgets()) {
            String label = widget.getMessage().getString();
            int n = seen.merge(label, 1, Integer::sum);
            StringBuilder line = new StringBuilder("[client]   ");
            line.append(widget instanceof EditBox ? "field" : widget instanceof Button ? "button" : "widget");
            line.append(" \"").append(label).append('"');
            if (total.get(label) > 1) {
                line.append(" #").append(n);
            }
            if (widget instanceof EditBox box) {
                line.append(" = \"").append(box.m_94155_()).append('"');
            }
            line.append(" at ").append(widget.getX()).append(',').append(widget.getY())
                    .append(' ').append(widget.getWidth()).append('x').append(widget.m_93694_());
            if (!widget.f_93624_) {
                line.append(" hidden");
            } else if (!widget.f_93623_) {
                line.append(" inactive");
            }
            if (widget.m_93696_()) {
                line.append(" focused");
            }
            System.out.println(line);
        }
        printDrawn(graphics);
    }

    private static void printDrawn(GuiGraphics graphics) {
        for (GuiGraphics.Drawn drawn : graphics.drawn()) {
            System.out.println("[client]   text " + drawn.x() + "," + drawn.y() + " \"" + drawn.text() + "\"");
        }
    }

    // A widget by its label, "label #n" for the n-th widget with that label, or "@x,y" for a point.
    public static void click(String label) {
        Screen screen = openScreen();
        if (screen == null) {
            return;
        }
        String target = label.trim();
        if (target.startsWith("@")) {
            String[] xy = target.substring(1).split(",");
            double x = Double.parseDouble(xy[0].trim());
            double y = Double.parseDouble(xy[1].trim());
            System.out.println("[client] click at " + target.substring(1));
            screen.m_6375_(x, y, 0);
            screen.m_6348_(x, y, 0);
            return;
        }
        int wanted = 1;
        int hash = target.lastIndexOf(" #");
        if (hash > 0 && target.substring(hash + 2).matches("[0-9]+")) {
            wanted = Integer.parseInt(target.substring(hash + 2));
            target = target.substring(0, hash);
        }
        AbstractWidget found = null;
        int n = 0;
        for (AbstractWidget widget : screen.widgets()) {
            if (widget.getMessage().getString().equals(target) && ++n == wanted) {
                found = widget;
                break;
            }
        }
        if (found == null) {
            System.out.println("[client] no widget \"" + label.trim() + "\"");
            return;
        }
        if (!found.f_93624_ || !found.f_93623_) {
            System.out.println("[client] \"" + label.trim() + "\" is not active");
            return;
        }
        double x = found.getX() + found.getWidth() / 2.0;
        double y = found.getY() + found.m_93694_() / 2.0;
        System.out.println("[client] click \"" + label.trim() + "\"");
        screen.m_6375_(x, y, 0);
        screen.m_6348_(x, y, 0);
    }

    // Types into the focused field, or else into the first visible field (which takes the focus).
    public static void type(String text) {
        Screen screen = openScreen();
        if (screen == null) {
            return;
        }
        if (!(screen.getFocused() instanceof EditBox)) {
            for (AbstractWidget widget : screen.widgets()) {
                if (widget instanceof EditBox && widget.f_93624_) {
                    screen.setFocused(widget);
                    break;
                }
            }
        }
        if (!(screen.getFocused() instanceof EditBox box)) {
            System.out.println("[client] no field to type into");
            return;
        }
        for (char c : text.toCharArray()) {
            screen.charTyped(c, 0);
        }
        System.out.println("[client] typed into \"" + box.getMessage().getString() + "\": \"" + box.m_94155_() + "\"");
    }

    // Escape, as a person closes a screen.
    public static void closeScreen() {
        Screen screen = openScreen();
        if (screen != null) {
            screen.m_7933_(256, 0, 0);
        }
    }

    // One frame: the level stages, then the HUD overlays; prints the text the HUD drew.
    public static void printHud() {
        if (!ready()) {
            return;
        }
        LocalPlayer player = minecraft.f_91074_;
        if (player != null) {
            Camera camera = new Camera(new Vec3(player.m_20185_(), player.m_20186_() + 1.62, player.m_20189_()));
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.ORDER) {
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), camera));
            }
        }
        GuiGraphics graphics = new GuiGraphics();
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(minecraft.m_91268_(), graphics, 0.0F, overlay.type()))) {
                MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(minecraft.m_91268_(), graphics, 0.0F, overlay.type()));
            }
        }
        System.out.println("[client] hud" + (graphics.drawn().isEmpty() ? ": nothing drawn" : ":"));
        printDrawn(graphics);
        // What the game's HUD shows from the server: health and the boss bars that include the player.
        ServerPlayer current = serverPlayer();
        if (current != null) {
            System.out.println(String.format(Locale.ROOT, "[client]   health %.1f/%.1f", current.m_21223_(), current.m_21233_()));
            for (ServerBossEvent bar : ServerBossEvent.SHOWN) {
                if (bar.isVisible() && bar.getPlayers().stream().anyMatch(p -> p.m_20148_().equals(localId))) {
                    System.out.println(String.format(Locale.ROOT, "[client]   boss bar \"%s\" %.2f", bar.getName().getString(), bar.getProgress()));
                }
            }
        }
    }
}
