// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private static long nextId = 1;

    /**
     * Ids count up from one here, so they repeat on each run, unlike the game, which passes a
     * random UUID into the constructor.
     */
    private final UUID id = new UUID(0x0B055L, nextId++);
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    public BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    // setName
    public void m_6456_(Component name) {
        this.name = name;
    }

    public float getProgress() {
        return progress;
    }

    // setProgress
    public void m_142711_(float progress) {
        this.progress = progress;
    }

    // setColor
    public void m_6451_(BossBarColor color) {
        this.color = color;
    }

    public BossBarOverlay getOverlay() {
        return overlay;
    }

    // setOverlay
    public void m_5648_(BossBarOverlay overlay) {
        this.overlay = overlay;
    }

    public enum BossBarColor {
        PINK,
        BLUE,
        RED,
        GREEN,
        YELLOW,
        PURPLE,
        WHITE
    }

    public enum BossBarOverlay {
        PROGRESS,
        NOTCHED_6,
        NOTCHED_10,
        NOTCHED_12,
        NOTCHED_20
    }
}
