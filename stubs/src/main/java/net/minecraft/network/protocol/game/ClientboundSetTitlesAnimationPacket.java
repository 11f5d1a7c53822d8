// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitlesAnimationPacket implements net.minecraft.network.protocol.Packet<Object> {
}
