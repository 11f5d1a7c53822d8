// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

// The server's scoreboard; nothing is sent to clients here.
public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;

    public ServerScoreboard(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
