// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.client.player;

import java.util.Locale;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;

// The client's view of the local player: it reads position and permission from the server's player
// (the game would get them by packets) and shows messages and sounds on the client.
public class LocalPlayer extends Player {
    private ServerPlayer serverPlayer;

    public LocalPlayer(ServerPlayer serverPlayer) {
        super(serverPlayer.m_9236_(), serverPlayer.m_36316_());
        this.serverPlayer = serverPlayer;
    }

    // Plain: after a respawn the server has a new player object with the same UUID.
    public void setServerPlayer(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
        this.level = serverPlayer.m_9236_();
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    @Override
    public double m_20185_() {
        return serverPlayer.m_20185_();
    }

    @Override
    public double m_20186_() {
        return serverPlayer.m_20186_();
    }

    @Override
    public double m_20189_() {
        return serverPlayer.m_20189_();
    }

    @Override
    public boolean m_20310_(int level) {
        return serverPlayer.m_20310_(level);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        System.out.println("[client] [" + (actionBar ? "actionbar" : "chat") + "] " + message.getString());
    }

    @Override
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        System.out.println(String.format(Locale.ROOT, "[client] sound %s volume %.2f pitch %.2f", sound, volume, pitch));
    }
}
