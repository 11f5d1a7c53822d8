// Stand-in for the host (Forge 47 for Minecraft 1.20.1): not the loader's code.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Only PLAYER and ALL are defined here, while Forge also offers targets such as TRACKING_ENTITY
 * and DIMENSION.
 */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>((server, player) -> player == null ? List.of() : List.of(player.get()));
    public static final PacketDistributor<Void> ALL =
            new PacketDistributor<>((server, none) -> server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_()));

    private interface Resolver<T> {
        List<ServerPlayer> players(MinecraftServer server, Supplier<T> arg);
    }

    private final Resolver<T> resolver;

    private PacketDistributor(Resolver<T> resolver) {
        this.resolver = resolver;
    }

    public PacketTarget with(Supplier<T> arg) {
        return new PacketTarget(server -> resolver.players(server, arg));
    }

    public PacketTarget noArg() {
        return new PacketTarget(server -> resolver.players(server, null));
    }

    public static class PacketTarget {
        private final Function<MinecraftServer, List<ServerPlayer>> players;

        PacketTarget(Function<MinecraftServer, List<ServerPlayer>> players) {
            this.players = players;
        }

        /** Stand-in helper: the players this target reaches on the given server. */
        public List<ServerPlayer> players(MinecraftServer server) {
            // Forge's PacketTarget carries a packet sender, not a list of players to ask for.
            return players.apply(server);
        }
    }
}
