// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    // changeGameModeForPlayer: false when already in that mode; the abilities follow the mode.
    public boolean m_143473_(GameType type) {
        if (type == gameType) {
            return false;
        }
        gameType = type;
        Abilities abilities = player.m_150110_();
        abilities.f_35936_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.f_35937_ = type == GameType.CREATIVE;
        abilities.f_35935_ = type == GameType.SPECTATOR || (abilities.f_35935_ && abilities.f_35936_);
        return true;
    }

    // Plain: the current mode.
    public GameType getGameModeForPlayer() {
        return gameType;
    }
}
