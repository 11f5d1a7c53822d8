/*
 * Runs a battle-royale round on a Minecraft server: setting up the plane, counting down, opening
 * the door, redeploying or parking players, and restoring the map afterwards. prepareRoundStart
 * sets up world state and every participant, and startCountdown arms a timer. onServerTick then
 * shows titles from 5 to GO, opens the plane door and hands control to BRPlaneManager and
 * BRRuntimeManager. resetAfterRound reverses the world changes and moves participants back to the
 * "Member" team. Countdown progress lives in static fields, so the whole server shares one
 * countdown, and onServerTick must be called every tick for it to advance.
 */
package com.mivedex.brcontrol.brconfig;

import com.mivedex.brcontrol.brruntime.BRRuntimeManager;
import com.mivedex.brcontrol.data.ArenaSavedData;
import com.mivedex.brcontrol.util.PlayerStateUtil;
import com.mivedex.brcontrol.util.SuperbWarfareBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

/**
 * Holds only static members and has a private constructor, so every caller shares the same
 * countdown state and fixed map coordinates.
 */
public final class BRFlowManager {
    /**
     * Block where participants board the plane; callers add 0.5 to X and Z so players land in the
     * centre of the block.
     */
    private static final BlockPos PLANE_SPAWN = new BlockPos(-54, 313, -26);
    private static final float PLANE_YAW = 180.0F;

    /**
     * Two switch blocks that swap states: round start writes one block state into each, and
     * resetAfterRound writes the same two states the other way round.
     */
    private static final BlockPos HUB_FALL_TOGGLE = new BlockPos(-36, -3, -87);
    private static final BlockPos PLANE_FALL_TOGGLE = new BlockPos(-42, -3, -89);

    /**
     * Corner pair of the box cleared at GO: X -55..-53, Y 313..314, Z -41..-38, which covers all
     * four slab rows restored by resetPlaneSlabs.
     */
    private static final BlockPos GO_FILL_A = new BlockPos(-55, 313, -38);
    private static final BlockPos GO_FILL_B = new BlockPos(-53, 314, -41);

    /**
     * Four rows of three blocks along X; rows 1-2 sit at Y 313 and rows 3-4 at Y 314, so bottom
     * and top slabs alternate as the rows step up.
     */
    private static final BlockPos RESET_SLAB_1_A = new BlockPos(-55, 313, -38);
    private static final BlockPos RESET_SLAB_1_B = new BlockPos(-53, 313, -38);
    private static final BlockPos RESET_SLAB_2_A = new BlockPos(-55, 313, -39);
    private static final BlockPos RESET_SLAB_2_B = new BlockPos(-53, 313, -39);
    private static final BlockPos RESET_SLAB_3_A = new BlockPos(-55, 314, -40);
    private static final BlockPos RESET_SLAB_3_B = new BlockPos(-53, 314, -40);
    private static final BlockPos RESET_SLAB_4_A = new BlockPos(-55, 314, -41);
    private static final BlockPos RESET_SLAB_4_B = new BlockPos(-53, 314, -41);

    /**
     * Game time when startCountdown ran; onServerTick measures each title threshold from here.
     */
    private static boolean countdownActive = false;
    private static long countdownStartedTick = 0L;
    /**
     * Each flag makes its title fire once, even though the elapsed-time check stays true on every
     * later tick.
     */
    private static boolean shown5 = false;
    private static boolean shown4 = false;
    private static boolean shown3 = false;
    private static boolean shown2 = false;
    private static boolean shown1 = false;
    private static boolean shownGo = false;

    private BRFlowManager() {
    }

    /**
     * Returns the centred block X, for example -54 + 0.5 = -53.5; planeSpawnZ gives -26 + 0.5 =
     * -25.5.
     */
    public static double planeSpawnX() {
        return PLANE_SPAWN.m_123341_() + 0.5D;
    }

    public static double planeSpawnZ() {
        return PLANE_SPAWN.m_123343_() + 0.5D;
    }

    /**
     * Does nothing on a null server. A countdown from an earlier call is cancelled first, so stale
     * titles cannot fire during setup.
     */
    public static void prepareRoundStart(MinecraftServer server) {
        if (server == null) {
            return;
        }
        cancelCountdown();

        ServerLevel level = server.m_129783_();

        SuperbWarfareBridge.forceBattleRoyaleDestruction(server);

        // Sets this game rule to false for the round; resetAfterRound sets it back to true.
        server.m_129900_().m_46170_(GameRules.f_46133_).m_46246_(false, server);

        clearKillCounter(server);
        clearTeamMembers(server, "Member");

        // Swaps the hub and plane toggle blocks into their in-round states; resetAfterRound writes
        // the opposite pairing.
        setBlock(level, HUB_FALL_TOGGLE, Blocks.f_50016_.m_49966_());
        setBlock(level, PLANE_FALL_TOGGLE, Blocks.f_50330_.m_49966_());

        // Each participant gets a fresh start: empty inventory, no effects, full health, and food
        // topped up with 20 hunger and 20.0 saturation.
        for (ServerPlayer player : BRRuntimeManager.participantPlayers(server)) {
            player.m_150109_().m_6211_();
            player.m_21219_();
            player.m_21153_(player.m_21233_());
            player.m_36324_().m_38707_(20, 20.0F);

            // Teleports to the centred plane spawn, then sets the respawn point to the same block
            // so deaths before the drop return here.
            player.m_8999_(
                    level,
                    PLANE_SPAWN.m_123341_() + 0.5D,
                    PLANE_SPAWN.m_123342_(),
                    PLANE_SPAWN.m_123343_() + 0.5D,
                    PLANE_YAW,
                    PLANE_PITCH
            );

            player.m_9158_(
                    level.m_46472_(),
                    PLANE_SPAWN,
                    PLANE_YAW,
                    true,
                    false
            );

            PlayerStateUtil.ensureSurvival(player);
            // Survival is forced now and queued again at delays 2 and 8, so the mode still holds
            // if something else changes it shortly after the teleport.
            PlayerStateUtil.queueGameModeResync(player, GameType.SURVIVAL, 2);
            PlayerStateUtil.queueGameModeResync(player, GameType.SURVIVAL, 8);

            // Arguments are effect, duration in ticks, amplifier, ambient, visible. The first
            // effect lasts 3 ticks, and the second lasts 72000 ticks, one hour at 20 ticks per
            // second, both at amplifier 100 with particles hidden.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19601_, 3, 100, true, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 72000, 100, true, false));

            BRLoadoutManager.applyStarterLoadout(player);
        }
    }

    /**
     * Arms the countdown from the current game time and clears every shown flag, so calling it
     * again restarts from 5.
     */
    public static void startCountdown(MinecraftServer server) {
        if (server == null) {
            return;
        }

        countdownActive = true;
        countdownStartedTick = server.m_129783_().m_46467_();

        shown5 = false;
        shown4 = false;
        shown3 = false;
        shown2 = false;
        shown1 = false;
        shownGo = false;

        server.m_213846_(
                Component.m_237113_("BR prep complete. Countdown started.")
                        .m_130940_(ChatFormatting.AQUA)
        );
    }

    /**
     * Returns at once unless a countdown is armed, so calling it every tick costs almost nothing
     * between rounds.
     */
    public static void onServerTick(MinecraftServer server) {
        if (server == null || !countdownActive) {
            return;
        }

        // Example: started at game time 1000, so at 1060 elapsed is 60 and "3" shows. If time
        // jumps past several thresholds in one tick, every pending title fires in order in that
        // tick.
        long now = server.m_129783_().m_46467_();
        long elapsed = now - countdownStartedTick;

        if (!shown5 && elapsed >= 20L) {
            shown5 = true;
            title(server, "5", "red");
        }
        if (!shown4 && elapsed >= 40L) {
            shown4 = true;
            title(server, "4", "gold");
        }
        if (!shown3 && elapsed >= 60L) {
            shown3 = true;
            title(server, "3", "yellow");
        }
        if (!shown2 && elapsed >= 80L) {
            shown2 = true;
            title(server, "2", "green");
        }
        if (!shown1 && elapsed >= 100L) {
            shown1 = true;
            title(server, "1", "blue");
        }
        // At 120 ticks the door opens and the countdown is cancelled, which clears countdownActive
        // so later ticks return early.
        if (!shownGo && elapsed >= 120L) {
            shownGo = true;
            title(server, "GO!", "aqua");
            openPlane(server);
            cancelCountdown();
        }
    }

    /**
     * Mid-round respawn. If BRPlaneManager can put the player back on the current flight, only the
     * loadout is reapplied. Otherwise the player goes through the same reset and plane-spawn
     * teleport that prepareRoundStart uses.
     */
    public static void redeployRespawn(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }

        if (BRPlaneManager.reboardToCurrentFlight(player)) {
            BRLoadoutManager.applyStarterLoadout(player);
            return;
        }

        ServerLevel level = player.m_20194_().m_129783_();

        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38707_(20, 20.0F);

        player.m_8999_(
                level,
                PLANE_SPAWN.m_123341_() + 0.5D,
                PLANE_SPAWN.m_123342_(),
                PLANE_SPAWN.m_123343_() + 0.5D,
                PLANE_YAW,
                PLANE_PITCH
        );

        player.m_9158_(
                level.m_46472_(),
                PLANE_SPAWN,
                PLANE_YAW,
                true,
                false
        );

        PlayerStateUtil.ensureSurvival(player);
        PlayerStateUtil.queueGameModeResync(player, GameType.SURVIVAL, 2);
        PlayerStateUtil.queueGameModeResync(player, GameType.SURVIVAL, 8);

        player.m_7292_(new MobEffectInstance(MobEffects.f_19601_, 3, 100, true, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 72000, 100, true, false));

        BRLoadoutManager.applyStarterLoadout(player);
    }

    /**
     * Parks a player in adventure mode. The target is the saved hub when ArenaSavedData has one,
     * and the plane spawn in the server's default level otherwise.
     */
    public static void sendToRespawnWaitingRoom(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        ServerLevel level = server.m_129783_();
        ArenaSavedData data = ArenaSavedData.get(level);

        BlockPos pos = PLANE_SPAWN;
        float yaw = PLANE_YAW;
        float pitch = PLANE_PITCH;

        // If the hub's dimension cannot be found on this server, the level stays the default one
        // but the hub position, yaw and pitch are still used.
        if (data.hasHub()) {
            ServerLevel configured = server.m_129880_(parseDimension(data.hubDimension()));
            if (configured != null) {
                level = configured;
            }

            pos = data.hubPos();
            yaw = data.hubYaw();
            pitch = data.hubPitch();
        }

        // These three calls run before the teleport and change what the player is attached to or
        // has open.
        player.m_8127_();
        player.m_20153_();
        player.m_6915_();

        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38707_(20, 20.0F);
        // Sets the fall distance to 0 so fall damage already built up does not apply after the
        // move.
        player.f_19789_ = 0.0F;

        BRLoadoutManager.clearTemporaryEquipment(player);

        player.m_8999_(
                level,
                pos.m_123341_() + 0.5D,
                pos.m_123342_(),
                pos.m_123343_() + 0.5D,
                yaw,
                pitch
        );

        player.m_9158_(
                level.m_46472_(),
                pos,
                yaw,
                true,
                false
        );

        // Adventure is forced now and again at delays 2 and 8, the same pattern as the survival
        // resyncs.
        PlayerStateUtil.ensureAdventure(player);
        PlayerStateUtil.queueGameModeResync(player, GameType.ADVENTURE, 2);
        PlayerStateUtil.queueGameModeResync(player, GameType.ADVENTURE, 8);

        // Syncs the player's inventory menu after the inventory was cleared and temporary gear
        // removed.
        player.f_36095_.m_38946_();
    }

    /**
     * Drops a player at a chosen X/Z. A null targetLevel falls back to the server's default level,
     * and the height always comes from BRPlaneManager.dropAltitudeY.
     */
    public static void redeployRespawnAt(ServerPlayer player, ServerLevel targetLevel, double x, double z, float yaw) {
        if (player == null || player.m_20194_() == null) {
            return;
        }

        ServerLevel level = targetLevel != null ? targetLevel : player.m_20194_().m_129783_();
        double y = BRPlaneManager.dropAltitudeY();

        player.m_8127_();
        player.m_20153_();
        player.m_6915_();

        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38707_(20, 20.0F);

        player.m_8999_(
                level,
                x,
                y,
                z,
                yaw,
                PLANE_PITCH
        );

        // The respawn block is the floor of each coordinate, for example x = -10.3 becomes -11
        // rather than -10.
        player.m_9158_(
                level.m_46472_(),
                new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)),
                yaw,
                true,
                false
        );

        PlayerStateUtil.ensureSurvival(player);
        PlayerStateUtil.queueGameModeResync(player, GameType.SURVIVAL, 2);
        PlayerStateUtil.queueGameModeResync(player, GameType.SURVIVAL, 8);

        player.m_7292_(new MobEffectInstance(MobEffects.f_19601_, 3, 100, true, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 72000, 100, true, false));

        BRLoadoutManager.applyStarterLoadout(player);

        // Starts the player with a small downward velocity and zero fall distance, so the drop
        // begins as a clean fall.
        player.m_20334_(0.0D, -0.28D, 0.0D);
        player.f_19789_ = 0.0F;
    }

    /**
     * Undoes the round: the countdown and plane state are cleared, SuperbWarfareBridge goes back
     * to its safe defaults and the game rule is set back to true.
     */
    public static void resetAfterRound(MinecraftServer server) {
        if (server == null) {
            return;
        }

        cancelCountdown();
        BRPlaneManager.reset();

        ServerLevel level = server.m_129783_();

        SuperbWarfareBridge.forceSafeDefaults(server);

        server.m_129900_().m_46170_(GameRules.f_46133_).m_46246_(true, server);

        // Running the command with no objective name empties the sidebar display slot.
        run(server, "scoreboard objectives setdisplay sidebar");

        setBlock(level, PLANE_FALL_TOGGLE, Blocks.f_50016_.m_49966_());
        setBlock(level, HUB_FALL_TOGGLE, Blocks.f_50330_.m_49966_());

        // Puts back the slab rows that openPlane cleared, so the next round starts with the plane
        // floor closed.
        resetPlaneSlabs(level);

        // Empties the five colour teams; members of teams not listed here keep their entries.
        clearTeamMembers(server, "Red");
        clearTeamMembers(server, "Yellow");
        clearTeamMembers(server, "Blue");
        clearTeamMembers(server, "Green");
        clearTeamMembers(server, "Pink");

        // The 72000-tick effect added here is the one openPlane removes at GO, so it lasts from
        // reset until the next door opening.
        for (ServerPlayer player : BRRuntimeManager.participantPlayers(server)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 3, 100, true, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 72000, 1, false, false));
            addToTeam(server, player, "Member");
        }
    }

    /**
     * Also called from prepareRoundStart, resetAfterRound and the GO branch. Clearing the flags as
     * well means a later startCountdown begins from a known state.
     */
    public static void cancelCountdown() {
        countdownActive = false;
        countdownStartedTick = 0L;
        shown5 = false;
        shown4 = false;
        shown3 = false;
        shown2 = false;
        shown1 = false;
        shownGo = false;
    }

    /**
     * Runs once per countdown, at GO. It clears the door box, removes the waiting effect from
     * participants, then starts the flight before telling the runtime manager the door is open.
     */
    private static void openPlane(MinecraftServer server) {
        ServerLevel level = server.m_129783_();

        fill(level, GO_FILL_A, GO_FILL_B, Blocks.f_50016_.m_49966_());

        for (ServerPlayer player : BRRuntimeManager.participantPlayers(server)) {
            player.m_21195_(MobEffects.f_19611_);
        }

        BRPlaneManager.startFlight(server);
        BRRuntimeManager.onPlaneDoorOpened(server);
    }

    /**
     * Bottom and top slabs alternate row by row; each setFilled call covers one three-block row.
     */
    private static void resetPlaneSlabs(ServerLevel level) {
        setFilled(
                level,
                RESET_SLAB_1_A,
                RESET_SLAB_1_B,
                Blocks.f_152557_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM)
        );

        setFilled(
                level,
                RESET_SLAB_2_A,
                RESET_SLAB_2_B,
                Blocks.f_152557_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP)
        );

        setFilled(
                level,
                RESET_SLAB_3_A,
                RESET_SLAB_3_B,
                Blocks.f_152557_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM)
        );

        setFilled(
                level,
                RESET_SLAB_4_A,
                RESET_SLAB_4_B,
                Blocks.f_152557_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP)
        );
    }

    /**
     * Sets each chest marker position to one fixed block state. When no region chunks are known it
     * scans every marker in the level; otherwise it only searches the listed chunks.
     */
    private static void resetChestPlaceholders(ServerLevel level) {
        if (level == null) {
            return;
        }

        List<Long> keys = regionChunkKeys(level);
        if (keys.isEmpty()) {
            for (BlockPos pos : ChestSpawnManager.findMarkerPositions(level)) {
                setBlock(level, pos, Blocks.f_50540_.m_49966_());
            }
            return;
        }

        // Unpacks keys made by chunkKeysForBox: the high 32 bits give chunk X with its sign kept
        // by the arithmetic shift, and the int cast of the low 32 bits gives chunk Z.
        for (long key : keys) {
            int chunkX = (int) (key >> 32);
            int chunkZ = (int) key;
            for (BlockPos pos : ChestSpawnManager.findMarkerPositionsInChunk(level, chunkX, chunkZ)) {
                setBlock(level, pos, Blocks.f_50540_.m_49966_());
            }
        }
    }

    /**
     * A reset region wins over the arena, and each applies only when its saved dimension matches
     * this level's id. If neither matches the result is empty, and resetChestPlaceholders then
     * scans the whole level.
     */
    private static List<Long> regionChunkKeys(ServerLevel level) {
        ArenaSavedData data = ArenaSavedData.get(level);
        String dimensionId = level.m_46472_().m_135782_().toString();

        if (data.hasResetRegion() && dimensionId.equals(data.resetDimension())) {
            return chunkKeysForBox(data.resetPos1(), data.resetPos2());
        }

        if (data.hasArena() && dimensionId.equals(data.arenaDimension())) {
            // Adds a 16-block pad to the radius. Example: radius 200, margin 10 and centre X 0.5
            // give 226, so X runs from -226 to 226, which is chunks -15 to 14.
            int radius = (int) Math.ceil(data.arenaRadius() + data.zoneMargin() + 16.0D);
            int minX = (int) Math.floor(data.arenaCenterX()) - radius;
            int maxX = (int) Math.floor(data.arenaCenterX()) + radius;
            int minZ = (int) Math.floor(data.arenaCenterZ()) - radius;
            int maxZ = (int) Math.floor(data.arenaCenterZ()) + radius;
            return chunkKeysForBox(new BlockPos(minX, level.m_141937_(), minZ), new BlockPos(maxX, level.m_141937_(), maxZ));
        }

        return List.of();
    }

    /**
     * Only X and Z matter; Y is ignored. The shift by 4 rounds toward negative infinity, so x = -1
     * falls in chunk -1 and x = 15 in chunk 0.
     */
    private static List<Long> chunkKeysForBox(BlockPos a, BlockPos b) {
        int minChunkX = Math.min(a.m_123341_(), b.m_123341_()) >> 4;
        int maxChunkX = Math.max(a.m_123341_(), b.m_123341_()) >> 4;
        int minChunkZ = Math.min(a.m_123343_(), b.m_123343_()) >> 4;
        int maxChunkZ = Math.max(a.m_123343_(), b.m_123343_()) >> 4;

        List<Long> out = new ArrayList<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Masking Z stops a negative value from filling the high bits. For example chunkX
                // = -1 and chunkZ = 2 pack to 0xFFFFFFFF00000002.
                out.add(((long) chunkX << 32) ^ ((long) chunkZ & 0xFFFFFFFFL));
            }
        }
        return out;
    }

    private static final float PLANE_PITCH = 0.0F;

    /**
     * A null or blank id falls back to the level key Level.f_46428_, and so does a null parse
     * result, so callers always get a key. That key may still name a dimension the server lacks.
     */
    private static ResourceKey<Level> parseDimension(String dimensionId) {
        ResourceLocation id = ResourceLocation.m_135820_(
                dimensionId == null || dimensionId.isBlank()
                        ? Level.f_46428_.m_135782_().toString()
                        : dimensionId
        );

        return ResourceKey.m_135785_(
                Registries.f_256858_,
                id == null ? Level.f_46428_.m_135782_() : id
        );
    }

    /**
     * Gets the team or creates it. Every team except "Member" gets its visibility and collision
     * rules set to NEVER, then the player leaves any other team before joining this one.
     */
    private static void addToTeam(MinecraftServer server, ServerPlayer player, String teamName) {
        if (server == null || player == null || teamName == null || teamName.isBlank()) {
            return;
        }

        ServerScoreboard scoreboard = server.m_129896_();
        PlayerTeam team = scoreboard.m_83489_(teamName);
        if (team == null) {
            team = scoreboard.m_83492_(teamName);
        }

        if (!"Member".equals(teamName)) {
            team.m_83346_(Team.Visibility.NEVER);
            team.m_83344_(Team.CollisionRule.NEVER);
        }

        PlayerTeam current = scoreboard.m_83500_(player.m_6302_());
        if (current != null && current != team) {
            scoreboard.m_6519_(player.m_6302_(), current);
        }

        scoreboard.m_6546_(player.m_6302_(), team);
    }

    private static void clearTeamMembers(MinecraftServer server, String teamName) {
        if (server == null || teamName == null || teamName.isBlank()) {
            return;
        }

        PlayerTeam team = server.m_129896_().m_83489_(teamName);
        if (team == null) {
            return;
        }

        // Copies the member names first, because removing players changes the team's own member
        // collection while the loop runs.
        List<String> players = new ArrayList<>(team.m_6809_());
        for (String name : players) {
            server.m_129896_().m_6519_(name, team);
        }
    }

    /**
     * Builds a JSON text component; text and color go in without escaping, so callers pass only
     * plain literals.
     */
    private static void title(MinecraftServer server, String text, String color) {
        run(server, String.format(
                Locale.ROOT,
                "title @a title {\"text\":\"%s\",\"color\":\"%s\",\"bold\":true}",
                text,
                color
        ));
    }

    private static void killItems(MinecraftServer server) {
        run(server, "kill @e[type=item]");
    }

    /**
     * Runs the command with its source raised to permission level 4 and returns the command's
     * integer result.
     */
    private static int run(MinecraftServer server, String command) {
        return server.m_129892_()
                .m_230957_(server.m_129893_().m_81325_(4).m_81324_(), command);
    }

    /**
     * Resets every tracked name's KillCounter score, iterating over a copy of the names. It does
     * nothing if the objective does not exist.
     */
    private static void clearKillCounter(MinecraftServer server) {
        if (server == null) {
            return;
        }

        ServerScoreboard scoreboard = server.m_129896_();
        Objective objective = scoreboard.m_83477_("KillCounter");
        if (objective == null) {
            return;
        }

        for (String playerName : new ArrayList<>(scoreboard.m_83482_())) {
            scoreboard.m_83479_(playerName, objective);
        }
    }

    private static void setBlock(ServerLevel level, BlockPos pos, BlockState state) {
        if (level == null || pos == null || state == null) {
            return;
        }
        // Flag 3 updates neighbouring blocks and sends the change to clients.
        level.m_7731_(pos, state, 3);
    }

    private static void fill(ServerLevel level, BlockPos a, BlockPos b, BlockState fill) {
        setFilled(level, a, b, fill);
    }

    /**
     * Order-independent corners: the min and max per axis make the box inclusive on both ends, so
     * GO_FILL_A and GO_FILL_B cover 3 × 2 × 4 = 24 blocks.
     */
    private static void setFilled(ServerLevel level, BlockPos a, BlockPos b, BlockState state) {
        if (level == null || a == null || b == null || state == null) {
            return;
        }

        int minX = Math.min(a.m_123341_(), b.m_123341_());
        int maxX = Math.max(a.m_123341_(), b.m_123341_());
        int minY = Math.min(a.m_123342_(), b.m_123342_());
        int maxY = Math.max(a.m_123342_(), b.m_123342_());
        int minZ = Math.min(a.m_123343_(), b.m_123343_());
        int maxZ = Math.max(a.m_123343_(), b.m_123343_());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    level.m_7731_(new BlockPos(x, y, z), state, 3);
                }
            }
        }
    }
}
