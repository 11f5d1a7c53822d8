// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Component prefix = Component.m_237119_();
    private Component suffix = Component.m_237119_();
    private ChatFormatting color = ChatFormatting.RESET;
    private boolean allowFriendlyFire = true;
    private Team.Visibility nameTagVisibility = Team.Visibility.ALWAYS;
    private Team.CollisionRule collisionRule = Team.CollisionRule.ALWAYS;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.m_237113_(name);
    }

    @Override
    public String m_5758_() {
        return name;
    }

    @Override
    public Collection<String> m_6809_() {
        return players;
    }

    // setDisplayName
    public void m_83353_(Component displayName) {
        // Takes null without a check and tells the scoreboard nothing, here and in the other
        // setters; the game rejects a null name and reports each change to its scoreboard.
        this.displayName = displayName;
    }

    // setColor
    public void m_83351_(ChatFormatting color) {
        this.color = color;
    }

    // setAllowFriendlyFire
    public void m_83355_(boolean allow) {
        this.allowFriendlyFire = allow;
    }

    // setNameTagVisibility
    public void m_83346_(Team.Visibility visibility) {
        this.nameTagVisibility = visibility;
    }

    // setCollisionRule
    public void m_83344_(Team.CollisionRule rule) {
        this.collisionRule = rule;
    }

    // setPlayerPrefix / setPlayerSuffix
    public void m_83360_(Component prefix) {
        this.prefix = prefix == null ? Component.m_237119_() : prefix;
    }

    public void m_83365_(Component suffix) {
        this.suffix = suffix == null ? Component.m_237119_() : suffix;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public Component getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return "PlayerTeam[" + name + "]";
    }
}
