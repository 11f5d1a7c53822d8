// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

// Title timing: nothing is shown here, so the times are not kept.
public class ClientboundSetTitlesAnimationPacket implements Packet<Object> {
    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
    }
}
