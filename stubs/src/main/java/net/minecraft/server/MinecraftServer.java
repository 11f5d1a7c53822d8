// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.bossevents.CustomBossEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

// Overworld, nether and end; the world folder is <gameDir>/world. Time moves only through runTick().
public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ServerScoreboard scoreboard;
    private final GameRules gameRules = new GameRules();
    private final CustomBossEvents customBossEvents = new CustomBossEvents();
    private final Commands commands;
    private int tickCount;

    public MinecraftServer(Path gameDir) {
        this.worldDir = gameDir.resolve("world");
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, -64, 320, worldDir.resolve("data")));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_, 0, 256, worldDir.resolve("DIM-1").resolve("data")));
        levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_, 0, 256, worldDir.resolve("DIM1").resolve("data")));
        this.playerList = new PlayerList(this);
        this.scoreboard = new ServerScoreboard(this);
        this.commands = new Commands();
    }

    // Plain: one server tick: the tick count and each level (game time, entities). No events.
    public void runTick() {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
    }

    // Plain: writes each level's changed saved data into the world folder.
    public void save() {
        for (ServerLevel level : levels.values()) {
            level.m_8895_().save();
        }
    }

    // overworld
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    // getLevel
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    // getAllLevels
    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    // getPlayerList
    public PlayerList m_6846_() {
        return playerList;
    }

    // getScoreboard
    public ServerScoreboard m_129896_() {
        return scoreboard;
    }

    // getGameRules
    public GameRules m_129900_() {
        return gameRules;
    }

    // getCustomBossEvents
    public CustomBossEvents m_129901_() {
        return customBossEvents;
    }

    // getCommands
    public Commands m_129892_() {
        return commands;
    }

    // createCommandSourceStack: the console, permission 4.
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, m_129783_(), Vec3.f_82478_, null, 4, "Server");
    }

    // getTickCount
    public int m_129921_() {
        return tickCount;
    }

    // isPvpAllowed
    public boolean m_129799_() {
        return true;
    }

    // getWorldPath
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    // sendSystemMessage: the console prints it.
    public void m_213846_(Component message) {
        System.out.println("[server] " + message.getString());
    }
}
