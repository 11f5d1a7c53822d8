// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.network.protocol;

// A message from server to client; the stand-in connection prints the ones a person would see.
public interface Packet<T> {
}
