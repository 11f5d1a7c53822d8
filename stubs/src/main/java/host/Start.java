// Stand-in for the host (Forge 47 / Minecraft 1.20.1 start): not the loader's or the game's code.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * Does with the mod what the loader and the game do: builds it, fires its events, runs the server
 * and reads console lines. Usage: {@code Start <gameDir> [--client <playerName>] [--realtime]}.
 */
public final class Start {
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private static final Object LOCK = new Object();

    private static EventBus modBus;
    private static MinecraftServer server;
    private static String clientPlayer;
    private static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabs = new LinkedHashMap<>();

    private Start() {
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = null;
        String client = null;
        boolean realtime = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--client" -> client = args[++i];
                case "--realtime" -> realtime = true;
                default -> {
                    if (gameDir != null) {
                        usage();
                        return;
                    }
                    gameDir = Paths.get(args[i]);
                }
            }
        }
        if (gameDir == null) {
            usage();
            return;
        }
        boot(gameDir, client);
        Thread ticker = null;
        if (realtime) {
            ticker = new Thread(Start::tickInRealTime, "server-ticker");
            ticker.setDaemon(true);
            ticker.start();
        }
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (echo && !line.isBlank()) {
                System.out.println("> " + line);
            }
            boolean more;
            synchronized (LOCK) {
                more = console(line);
            }
            if (!more) {
                break;
            }
        }
        synchronized (LOCK) {
            shutdown();
        }
        System.out.flush();
        System.exit(0);
    }

    private static void usage() {
        System.out.println("usage: Start <gameDir> [--client <playerName>] [--realtime]");
    }

    private static void tickInRealTime() {
        long next = System.nanoTime();
        while (true) {
            synchronized (LOCK) {
                if (server == null) {
                    return;
                }
                tick(1);
            }
            // Late ticks are caught up back to back however far behind the schedule is, where the
            // game skips ahead once it falls more than two seconds behind.
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Builds the mod, starts the server and, with a player name, joins that player as the local client. */
    public static void boot(Path gameDir, String clientPlayerOrNull) {
        if (server != null) {
            throw new IllegalStateException("Already booted; call Start.shutdown() first");
        }
        FMLPaths.setGameDir(gameDir);
        clientPlayer = clientPlayerOrNull;
        FMLEnvironment.dist = clientPlayerOrNull != null ? Dist.CLIENT : Dist.DEDICATED_SERVER;

        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        findModClasses(mods, subscribers);
        if (mods.isEmpty()) {
            throw new IllegalStateException("No class annotated @Mod found on the class path");
        }

        modBus = new EventBus("mod");
        FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(modBus));
        try {
            // Mods are built in class-name order, and any dependency order from mods.toml is
            // ignored.
            for (Class<?> modClass : mods) {
                // The id comes from the annotation alone: mods.toml is never parsed, while Forge
                // reports a loading error when an @Mod id has no entry there.
                String modId = modClass.getAnnotation(Mod.class).value();
                var ctor = modClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                ctor.newInstance();
                System.out.println("[host] Loaded mod " + modId + " (" + modClass.getName() + ")");
            }
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new RuntimeException("Could not build the mod: " + cause, cause);
        } finally {
            FMLJavaModLoadingContext.set(null);
        }
        for (Class<?> cls : subscribers) {
            Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            // Only the dist is checked; the subscriber's modid is not compared with the loaded
            // mods, as Forge does before registering it.
            if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
                continue;
            }
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(cls);
        }

        // RegisterEvent is posted for blocks and items only, where Forge posts one for each
        // registry, such as entity types and sounds.
        modBus.post(new RegisterEvent(ForgeRegistries.BLOCKS));
        modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
        // Tab contents are gathered once here, for the vanilla tab keys only; Forge posts this
        // event for every tab, modded ones included, whenever tab contents are rebuilt.
        buildCreativeTabs();

        server = new MinecraftServer(gameDir);
        ServerLifecycleHooks.setServer(server);
        // No ServerAboutToStartEvent is posted first, unlike Forge, which fires it before these.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        System.out.println("[host] Server started");

        if (clientPlayerOrNull != null) {
            ServerPlayer local = join(clientPlayerOrNull, true);
            if (local == null) {
                throw new IllegalStateException("Local player " + clientPlayerOrNull + " could not join");
            }
        }
    }

    // Tabs are the ResourceKey constants of CreativeModeTabs, in name order.
    @SuppressWarnings("unchecked")
    private static void buildCreativeTabs() {
        creativeTabs.clear();
        Field[] fields = CreativeModeTabs.class.getDeclaredFields();
        Arrays.sort(fields, Comparator.comparing(Field::getName));
        for (Field f : fields) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != ResourceKey.class) {
                continue;
            }
            try {
                f.setAccessible(true);
                ResourceKey<CreativeModeTab> key = (ResourceKey<CreativeModeTab>) f.get(null);
                BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(key);
                modBus.post(event);
                creativeTabs.put(key, new ArrayList<>(event.getEntries()));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Stand-in helper: the stacks the mod added to each creative tab at boot. */
    public static Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabs() {
        return creativeTabs;
    }

    public static MinecraftServer server() {
        return server;
    }

    public static IEventBus modBus() {
        return modBus;
    }

    /** Ends the run and clears what a second boot in the same JVM would find. */
    public static void shutdown() {
        if (server != null) {
            // As the game does on stop: changed saved data goes to the world folder.
            server.save();
            System.out.println("[host] Server stopped");
        }
        server = null;
        ServerLifecycleHooks.setServer(null);
        ((EventBus) MinecraftForge.EVENT_BUS).clearListeners();
        if (modBus != null) {
            modBus.clearListeners();
        }
        modBus = null;
        clientPlayer = null;
        creativeTabs.clear();
        DiscordStandIn.stop();
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
    }

    // ---- ticks ----

    public static void tick(int count) {
        for (int i = 0; i < count; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            server.runTick();
            for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) {
                // A player who died and respawned during this tick is a new entity; tick the one in the list.
                if (server.m_6846_().m_11259_(player.m_20148_()) != player) {
                    continue;
                }
                // START and END come back to back with only the Curios tick between them, where in
                // the game the player's own tick runs between the two.
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                CuriosApi.tickAll(player);
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            if (clientPlayer != null) {
                ClientHost.tick();
            }
        }
    }

    // ---- console ----

    /** Runs one console line; returns false for {@code stop}. */
    public static boolean console(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) {
            return true;
        }
        String[] parts = trimmed.split("\\s+");
        String verb = parts[0];
        String rest = trimmed.length() > verb.length() ? trimmed.substring(verb.length()).strip() : "";
        try {
            switch (verb) {
                case "stop" -> {
                    return false;
                }
                case "join" -> {
                    if (parts.length != 2) {
                        System.out.println("[host] usage: join <name>");
                    } else {
                        join(parts[1], false);
                    }
                }
                case "leave" -> {
                    if (parts.length != 2) {
                        System.out.println("[host] usage: leave <name>");
                    } else {
                        leave(parts[1]);
                    }
                }
                case "as" -> {
                    if (parts.length < 3) {
                        System.out.println("[host] usage: as <name> <command...>");
                        break;
                    }
                    ServerPlayer player = player(parts[1]);
                    if (player != null) {
                        String cmd = rest.substring(parts[1].length()).strip();
                        server.m_129892_().m_230957_(player.m_20203_(), cmd);
                    }
                }
                case "tick" -> {
                    int n;
                    try {
                        n = parts.length == 2 ? Integer.parseInt(parts[1]) : -1;
                    } catch (NumberFormatException e) {
                        n = -1;
                    }
                    if (n < 0) {
                        System.out.println("[host] usage: tick <n>");
                    } else {
                        tick(n);
                        System.out.println("[host] Ticked " + n + " (game time " + server.m_129783_().m_46467_() + ")");
                        ClientHost.drawFrame();
                    }
                }
                case "attack", "use" -> {
                    if (parts.length != 3) {
                        System.out.println("[host] usage: " + verb + " <name> <target>");
                        break;
                    }
                    ServerPlayer player = player(parts[1]);
                    Entity target = player == null ? null : target(parts[2]);
                    if (player != null && target != null) {
                        if (verb.equals("attack")) {
                            player.m_5706_(target);
                        } else {
                            player.m_36157_(target, InteractionHand.MAIN_HAND);
                        }
                    }
                }
                case "dismount" -> {
                    if (parts.length != 2) {
                        System.out.println("[host] usage: dismount <name>");
                        break;
                    }
                    ServerPlayer player = player(parts[1]);
                    if (player != null) {
                        player.m_8127_();
                    }
                }
                case "discord" -> System.out.println("[host] Discord stand-in at " + DiscordStandIn.start(rest.isEmpty() ? 0 : Integer.parseInt(rest))
                        + " (webhook: <url>/api/webhooks/<id>/<token>, API base: <url>/api/v10)");
                case "block", "break" -> block(verb, parts);
                case "client", "key", "screen", "click", "type", "close", "hud", "scroll" -> clientVerb(verb, rest);
                default -> server.m_129892_().m_230957_(server.m_129893_(), trimmed);
            }
        } catch (RuntimeException e) {
            System.out.println("[host] Error running '" + trimmed + "': " + e);
            e.printStackTrace();
        }
        return true;
    }

    private static void clientVerb(String verb, String arg) {
        if (clientPlayer == null) {
            System.out.println("[host] No local client in this run (start with --client <name>)");
            return;
        }
        switch (verb) {
            case "client" -> {
                ServerPlayer player = player(arg);
                if (player != null) {
                    clientPlayer = player.m_6302_();
                    ClientHost.switchTo(player);
                }
            }
            case "key" -> ClientHost.pressKey(arg);
            case "screen" -> ClientHost.printScreen();
            case "click" -> ClientHost.click(arg);
            case "type" -> ClientHost.type(arg);
            case "close" -> ClientHost.closeScreen();
            case "hud" -> ClientHost.printHud();
            case "scroll" -> ClientHost.scroll(Double.parseDouble(arg));
            default -> throw new IllegalArgumentException(verb);
        }
        if (!verb.equals("screen") && !verb.equals("hud")) {
            ClientHost.drawFrame();
        }
    }

    // block <x> <y> <z>: what is there in the overworld; break <name> <x> <y> <z>: the player breaks it.
    private static void block(String verb, String[] parts) {
        int first = verb.equals("break") ? 2 : 1;
        if (parts.length != first + 3) {
            System.out.println("[host] usage: " + verb + (first == 2 ? " <name>" : "") + " <x> <y> <z>");
            return;
        }
        ServerPlayer player = first == 2 ? player(parts[1]) : null;
        if (first == 2 && player == null) {
            return;
        }
        BlockPos pos = new BlockPos(Integer.parseInt(parts[first]), Integer.parseInt(parts[first + 1]), Integer.parseInt(parts[first + 2]));
        ServerLevel level = player != null ? player.m_284548_() : server.m_129783_();
        BlockState state = level.m_8055_(pos);
        String at = " at " + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
        if (player == null) {
            BlockEntity blockEntity = level.m_7702_(pos);
            String contents = "";
            if (blockEntity instanceof RandomizableContainerBlockEntity) {
                CompoundTag tag = blockEntity.m_187480_();
                ListTag stacks = tag.m_128437_("Items", Tag.TAG_COMPOUND);
                int items = 0;
                for (int i = 0; i < stacks.size(); i++) {
                    items += stacks.m_128728_(i).getByte("Count");
                }
                contents = ", loot table " + (tag.m_128441_("LootTable") ? tag.m_128461_("LootTable") : "none") + ", " + items + " items";
            }
            System.out.println("[host] " + state + at + contents);
        } else if (state.m_60795_()) {
            System.out.println("[host] Nothing to break" + at);
        } else if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) {
            System.out.println("[host] " + player.m_6302_() + " could not break " + state + at + " (cancelled)");
        } else {
            level.m_7471_(pos, false);
            System.out.println("[host] " + player.m_6302_() + " broke " + state + at);
        }
    }

    private static ServerPlayer join(String name, boolean local) {
        // A second login with a name already online is refused here; the game instead disconnects
        // the player who is already online.
        if (server.m_6846_().m_11255_(name) != null) {
            System.out.println("[host] " + name + " is already online");
            return null;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(uuid, name));
        // New players always appear at 0, 64, 0, where the game places them at the world spawn.
        player.m_6034_(0.0, 64.0, 0.0);
        server.m_6846_().addPlayer(player);
        if (local) {
            // The client is up before the login event, so packets sent on login reach it.
            ClientHost.boot(modBus, player);
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        System.out.println("[host] " + name + " joined");
        return player;
    }

    private static void leave(String name) {
        ServerPlayer player = player(name);
        if (player == null) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().removePlayer(player);
        System.out.println("[host] " + name + " left");
    }

    /** The online player with this name, or null (after printing why). */
    public static ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) {
            System.out.println("[host] No player named " + name + " is online");
        }
        return player;
    }

    // A target is an online player's name, an entity UUID or an entity tag (first match in level order).
    private static Entity target(String spec) {
        ServerPlayer player = server.m_6846_().m_11255_(spec);
        if (player != null) {
            return player;
        }
        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.allEntities()) {
                if (e.m_20148_().toString().equalsIgnoreCase(spec)) {
                    return e;
                }
            }
        }
        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.allEntities()) {
                if (e.m_19880_().contains(spec)) {
                    return e;
                }
            }
        }
        System.out.println("[host] No entity matches " + spec);
        return null;
    }

    // ---- finding the mod ----

    // Like the loader, takes each class path root that holds a META-INF/mods.toml, lists its class
    // names, then reads each one's bytes and loads only those that mention the @Mod annotations.
    private static void findModClasses(List<Class<?>> mods, List<Class<?>> subscribers) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Set<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                if (url.getProtocol().equals("jar")) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        jar.stream().map(JarEntry::getName).filter(n -> n.endsWith(".class")).forEach(names::add);
                    }
                    continue;
                }
                Path root = Paths.get(url.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the mod's classes", e);
        }
        for (String resource : names) {
            if (resource.endsWith("module-info.class") || resource.startsWith("META-INF/")) {
                continue;
            }
            String text;
            try (InputStream in = loader.getResourceAsStream(resource)) {
                if (in == null) {
                    continue;
                }
                text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                continue;
            }
            boolean isMod = text.contains(MOD_ANNOTATION);
            boolean isSubscriber = text.contains(SUBSCRIBER_ANNOTATION);
            if (!isMod && !isSubscriber) {
                continue;
            }
            String className = resource.substring(0, resource.length() - ".class".length()).replace('/', '.');
            Class<?> cls;
            try {
                cls = Class.forName(className, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            if (cls.isAnnotationPresent(Mod.class)) {
                mods.add(cls);
            }
            if (cls.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                subscribers.add(cls);
            }
        }
    }
}
