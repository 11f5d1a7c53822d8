// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

// A player's connection: there is no client, so the titles it would show are printed.
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    // send
    public void m_9829_(Packet<?> packet) {
        String name = player.m_36316_().getName();
        if (packet instanceof ClientboundSetTitleTextPacket title) {
            System.out.println("[title " + name + "] " + title.getText().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            System.out.println("[subtitle " + name + "] " + subtitle.getText().getString());
        }
    }
}
