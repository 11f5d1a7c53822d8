// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;
    /**
     * The flag is fixed at construction here, unlike the game, which reads invulnerability bypass
     * from the damage type's tags.
     */
    private final boolean bypassesInvulnerability;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity, boolean bypassesInvulnerability) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.bypassesInvulnerability = bypassesInvulnerability;
    }

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this(msgId, directEntity, causingEntity, false);
    }

    // getMsgId
    public String m_19385_() {
        return msgId;
    }

    // getDirectEntity
    public Entity m_7640_() {
        return directEntity;
    }

    // getEntity: who is responsible
    public Entity m_7639_() {
        return causingEntity;
    }

    // Plain: kill damage reaches invulnerable, creative and spectator entities.
    public boolean bypassesInvulnerability() {
        return bypassesInvulnerability;
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
