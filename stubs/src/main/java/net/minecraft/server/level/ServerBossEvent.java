// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

// Keeps who sees the bar and whether it shows; nothing is drawn or sent. The client's HUD reads
// the bars that have players from SHOWN.
public class ServerBossEvent extends BossEvent {
    public static final Set<ServerBossEvent> SHOWN = new LinkedHashSet<>();

    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    // addPlayer
    public void m_6543_(ServerPlayer player) {
        players.add(player);
        SHOWN.add(this);
    }

    // removeAllPlayers
    public void m_7706_() {
        players.clear();
        SHOWN.remove(this);
    }

    // setVisible
    public void m_8321_(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }
}
