// Stand-in for the host (Forge 47 for Minecraft 1.20.1): not the loader's code.
package net.minecraftforge.network.simple;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import host.ClientHost;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Both sides live in this process: each message is encoded to bytes, then decoded and handled on
 * the receiving side. Sends made while a message is being handled are queued and delivered right
 * after it, in order.
 */
public class SimpleChannel {
    private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                            Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                            Optional<NetworkDirection> direction) {
    }

    private record Delivery(byte[] bytes, NetworkDirection direction, ServerPlayer sender) {
    }

    private static final Deque<Runnable> PENDING = new ArrayDeque<>();
    private static boolean delivering;

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();
    private Boolean peerAccepted;

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(index, type, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Message index " + index + " out of range 0..255 on " + name);
        }
        Codec<M> codec = new Codec<>(index, type, encoder, decoder, handler, direction);
        if (byIndex.containsKey(index)) {
            throw new IllegalArgumentException("Message index " + index + " already used on " + name);
        }
        byIndex.put(index, codec);
        byType.put(type, codec);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (ServerPlayer player : target.players(server)) {
            // Only the local client is connected; other players have no client to receive it.
            if (player != null && ClientHost.isLocal(player)) {
                dispatch(encode(message), NetworkDirection.PLAY_TO_CLIENT, null);
            }
        }
    }

    public <M> void sendToServer(M message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (ClientHost.isLocal(player)) {
                dispatch(encode(message), NetworkDirection.PLAY_TO_SERVER, player);
                return;
            }
        }
    }

    /** Stand-in helper: whether both sides of this process accept the channel's protocol version. */
    public boolean isPeerAccepted() {
        if (peerAccepted == null) {
            String v = version.get();
            peerAccepted = clientAccepted.test(v) && serverAccepted.test(v);
            if (!peerAccepted) {
                System.out.println("[network] channel " + name + " refused: protocol version " + v + " not accepted");
            }
        }
        return peerAccepted;
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Codec<M> codec = (Codec<M>) byType.get(message.getClass());
        if (codec == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeByte(codec.index);
        codec.encoder.accept(message, buf);
        return buf.toByteArray();
    }

    private void dispatch(byte[] bytes, NetworkDirection direction, ServerPlayer sender) {
        // A refused protocol version only drops each message here, with one printed line; Forge
        // checks versions when the connection is made and refuses that connection.
        if (!isPeerAccepted()) {
            return;
        }
        PENDING.add(() -> receive(new Delivery(bytes, direction, sender)));
        // PENDING and delivering are static, so sends from a handler on any channel wait in one
        // queue shared by all channels, all run on the calling thread.
        if (delivering) {
            return;
        }
        delivering = true;
        try {
            while (!PENDING.isEmpty()) {
                PENDING.poll().run();
            }
        } finally {
            delivering = false;
            PENDING.clear();
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(Delivery d) {
        FriendlyByteBuf buf = new FriendlyByteBuf(d.bytes);
        int index = buf.readByte() & 0xFF;
        Codec<M> codec = (Codec<M>) byIndex.get(index);
        if (codec == null) {
            System.out.println("[network] " + name + ": unknown message index " + index + " dropped");
            return;
        }
        if (codec.direction.isPresent() && codec.direction.get() != d.direction) {
            System.out.println("[network] " + name + ": " + codec.type.getSimpleName() + " dropped, wrong direction " + d.direction);
            return;
        }
        M message = codec.decoder.apply(buf);
        if (buf.readableBytes() > 0) {
            System.out.println("[network] " + name + ": " + codec.type.getSimpleName() + " left " + buf.readableBytes() + " bytes unread");
        }
        NetworkEvent.Context context = new NetworkEvent.Context(d.direction, d.sender);
        codec.handler.accept(message, () -> context);
    }
}
