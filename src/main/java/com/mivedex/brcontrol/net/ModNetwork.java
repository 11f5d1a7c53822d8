/*
 * Sets up the mod's single Forge network channel, registers every message type on it, and holds
 * the server-side helpers that read the battle royale, deathmatch, zone, kit and zone-preset
 * managers and push their state to clients. Each nested class is one message with static encode,
 * decode and handle methods, and register must run before any send so that each class has its
 * numeric id. Client requests and actions do their work on the main thread, check the sender,
 * change manager state, then answer through one of the send or broadcast helpers. Server-to-client
 * messages carry snapshots, with lists sent as JSON text, and pass them to ClientPacketHandlers
 * only on the client dist.
 */
package com.mivedex.brcontrol.net;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivedex.brcontrol.brconfig.BRLobbyManager;
import com.mivedex.brcontrol.brconfig.BRPlaneManager;
import com.mivedex.brcontrol.brconfig.BRRoundConfigManager;
import com.mivedex.brcontrol.brconfig.BRStartOrchestrator;
import com.mivedex.brcontrol.brconfig.BRStartPrepManager;
import com.mivedex.brcontrol.brruntime.BRRuntimeManager;
import com.mivedex.brcontrol.client.net.ClientPacketHandlers;
import com.mivedex.brcontrol.config.KitConfigManager;
import com.mivedex.brcontrol.dm.DMConfigManager;
import com.mivedex.brcontrol.dm.DMLobbyManager;
import com.mivedex.brcontrol.dm.DMQueueManager;
import com.mivedex.brcontrol.dm.DMRuntimeManager;
import com.mivedex.brcontrol.dm.DeathmatchMapManager;
import com.mivedex.brcontrol.dm.DeathmatchVoteManager;
import com.mivedex.brcontrol.item.NightVisionGogglesItem;
import com.mivedex.brcontrol.util.BRRulesDisplayManager;
import com.mivedex.brcontrol.util.MatchMode;
import com.mivedex.brcontrol.util.PlayerStateUtil;
import com.mivedex.brcontrol.util.ServerRuntime;
import com.mivedex.brcontrol.zone.ZoneManager;
import com.mivedex.brcontrol.zone.ZoneStageType;
import com.mivedex.brcontrol.zone.ZoneState;
import com.mivedex.brcontrol.zonepreset.ZonePresetManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ModNetwork {
    /**
     * Static-only holder; the private constructor keeps the class from being instantiated, so all
     * state lives in the static fields below.
     */
    private ModNetwork() {}

    /**
     * Version string both sides report. The two PROTOCOL::equals predicates accept a peer only
     * when its string is exactly "1", so changing this value stops a client and server running
     * different values from sharing the channel.
     */
    private static final String PROTOCOL = "1";

    /**
     * One channel carries every message in this class, and the ids handed out in register are
     * scoped to it alone.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("brcontrol", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    /**
     * Running discriminator counter. Each registerMessage call takes the current value and then
     * increments it, so ids follow registration order starting at 0.
     */
    private static int nextId = 0;
    /**
     * Shared Gson instance used by the encoders and decoders for list fields and for the whole
     * zone preset object.
     */
    private static final Gson GSON = new Gson();
    /**
     * Type tokens keep the element type that erasure would drop, so fromJson builds a List<String>
     * here instead of a list of untyped parsed values.
     */
    private static final Type STRING_LIST = new TypeToken<List<String>>() {}.getType();
    /**
     * Needed for the team size and map vote lists; without it Gson would read numbers back as
     * Double and not Integer.
     */
    private static final Type INT_LIST = new TypeToken<List<Integer>>() {}.getType();
    /**
     * Used for the per-player lock flags in both lobby state messages.
     */
    private static final Type BOOL_LIST = new TypeToken<List<Boolean>>() {}.getType();

    /**
     * Registers all message classes. The call order fixes each id: ServerActionPacket gets 0 and
     * ToggleNightVisionPacket gets 25, 26 ids in all. Both sides run this same sequence, so
     * inserting a class in the middle shifts the ids of every class after it.
     */
    public static void register() {
        CHANNEL.registerMessage(nextId++, ServerActionPacket.class, ServerActionPacket::encode, ServerActionPacket::decode, ServerActionPacket::handle);
        CHANNEL.registerMessage(nextId++, RequestKitListPacket.class, RequestKitListPacket::encode, RequestKitListPacket::decode, RequestKitListPacket::handle);
        CHANNEL.registerMessage(nextId++, SelectKitPacket.class, SelectKitPacket::encode, SelectKitPacket::decode, SelectKitPacket::handle);
        CHANNEL.registerMessage(nextId++, OpenMainMenuPacket.class, OpenMainMenuPacket::encode, OpenMainMenuPacket::decode, OpenMainMenuPacket::handle);
        CHANNEL.registerMessage(nextId++, OpenKitScreenPacket.class, OpenKitScreenPacket::encode, OpenKitScreenPacket::decode, OpenKitScreenPacket::handle);
        CHANNEL.registerMessage(nextId++, ZoneStatePacket.class, ZoneStatePacket::encode, ZoneStatePacket::decode, ZoneStatePacket::handle);
        CHANNEL.registerMessage(nextId++, RequestBRLobbyStatePacket.class, RequestBRLobbyStatePacket::encode, RequestBRLobbyStatePacket::decode, RequestBRLobbyStatePacket::handle);
        CHANNEL.registerMessage(nextId++, BRLobbyStatePacket.class, BRLobbyStatePacket::encode, BRLobbyStatePacket::decode, BRLobbyStatePacket::handle);
        CHANNEL.registerMessage(nextId++, BRLobbyActionPacket.class, BRLobbyActionPacket::encode, BRLobbyActionPacket::decode, BRLobbyActionPacket::handle);
        CHANNEL.registerMessage(nextId++, RequestBRConfigPacket.class, RequestBRConfigPacket::encode, RequestBRConfigPacket::decode, RequestBRConfigPacket::handle);
        CHANNEL.registerMessage(nextId++, BRConfigPacket.class, BRConfigPacket::encode, BRConfigPacket::decode, BRConfigPacket::handle);
        CHANNEL.registerMessage(nextId++, AdjustBRConfigPacket.class, AdjustBRConfigPacket::encode, AdjustBRConfigPacket::decode, AdjustBRConfigPacket::handle);
        CHANNEL.registerMessage(nextId++, SetBRConfigValuePacket.class, SetBRConfigValuePacket::encode, SetBRConfigValuePacket::decode, SetBRConfigValuePacket::handle);
        CHANNEL.registerMessage(nextId++, CycleBRPresetPacket.class, CycleBRPresetPacket::encode, CycleBRPresetPacket::decode, CycleBRPresetPacket::handle);
        CHANNEL.registerMessage(nextId++, CycleBRPoolPacket.class, CycleBRPoolPacket::encode, CycleBRPoolPacket::decode, CycleBRPoolPacket::handle);
        CHANNEL.registerMessage(nextId++, CycleBRZonePresetPacket.class, CycleBRZonePresetPacket::encode, CycleBRZonePresetPacket::decode, CycleBRZonePresetPacket::handle);
        CHANNEL.registerMessage(nextId++, RequestZonePresetEditorPacket.class, RequestZonePresetEditorPacket::encode, RequestZonePresetEditorPacket::decode, RequestZonePresetEditorPacket::handle);
        CHANNEL.registerMessage(nextId++, OpenZonePresetEditorPacket.class, OpenZonePresetEditorPacket::encode, OpenZonePresetEditorPacket::decode, OpenZonePresetEditorPacket::handle);
        CHANNEL.registerMessage(nextId++, ZonePresetEditActionPacket.class, ZonePresetEditActionPacket::encode, ZonePresetEditActionPacket::decode, ZonePresetEditActionPacket::handle);
        CHANNEL.registerMessage(nextId++, RequestDMConfigPacket.class, RequestDMConfigPacket::encode, RequestDMConfigPacket::decode, RequestDMConfigPacket::handle);
        CHANNEL.registerMessage(nextId++, DMConfigPacket.class, DMConfigPacket::encode, DMConfigPacket::decode, DMConfigPacket::handle);
        CHANNEL.registerMessage(nextId++, AdjustDMConfigPacket.class, AdjustDMConfigPacket::encode, AdjustDMConfigPacket::decode, AdjustDMConfigPacket::handle);
        CHANNEL.registerMessage(nextId++, RequestDMQueueStatePacket.class, RequestDMQueueStatePacket::encode, RequestDMQueueStatePacket::decode, RequestDMQueueStatePacket::handle);
        CHANNEL.registerMessage(nextId++, DMQueueStatePacket.class, DMQueueStatePacket::encode, DMQueueStatePacket::decode, DMQueueStatePacket::handle);
        CHANNEL.registerMessage(nextId++, DMQueueActionPacket.class, DMQueueActionPacket::encode, DMQueueActionPacket::decode, DMQueueActionPacket::handle);
        CHANNEL.registerMessage(nextId++, ToggleNightVisionPacket.class, ToggleNightVisionPacket::encode, ToggleNightVisionPacket::decode, ToggleNightVisionPacket::handle);
    }

    /**
     * Sends the zone preset editor the full id list and a copy of the requested preset. An id with
     * no preset falls back to the copy returned for firstId, so a stale request still opens the
     * editor on the first stored preset.
     */
    public static void sendZonePresetEditor(ServerPlayer player, String presetId) {
        // Loading first makes sure that getPresetCopy, firstId and ids all see the stored presets
        // and not an empty set.
        ZonePresetManager.ensureLoaded();
        ZonePresetManager.PresetData preset = ZonePresetManager.getPresetCopy(presetId);
        if (preset == null) {
            preset = ZonePresetManager.getPresetCopy(ZonePresetManager.firstId());
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenZonePresetEditorPacket(ZonePresetManager.ids(), preset));
    }


    /**
     * Sends a message with no payload; the client handler alone decides what the menu shows.
     */
    public static void openMainMenu(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenMainMenuPacket());
    }

    /**
     * Flattens every configured kit into its id, its display name and the string from
     * summaryIconStack. OpenKitScreenPacket then writes these as three strings per kit.
     */
    public static void sendKitList(ServerPlayer player) {
        List<KitSummary> kits = KitConfigManager.getKits().stream()
                .map(k -> new KitSummary(k.id, k.displayName, KitConfigManager.summaryIconStack(k)))
                .toList();
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenKitScreenPacket(kits));
    }

    /**
     * Copies the current round snapshot field by field into a BRConfigPacket for one player. The
     * argument order must match the packet constructor, whose order encode and decode in turn
     * follow.
     */
    public static void sendBRConfig(ServerPlayer player) {
        BRRoundConfigManager.Snapshot snapshot = BRRoundConfigManager.snapshot();
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new BRConfigPacket(
                snapshot.chestsMin(), snapshot.chestsMax(),
                snapshot.groundMin(), snapshot.groundMax(),
                snapshot.heliMin(), snapshot.heliMax(),
                snapshot.planeMin(), snapshot.planeMax(),
                snapshot.mixedMin(), snapshot.mixedMax(),
                snapshot.presetMode(), snapshot.mainPool(), snapshot.zonePresetId(),
                snapshot.useZone(),
                snapshot.respawnEnabled(), snapshot.zoneWallHeight()
        ));
    }


    /**
     * Builds this player's own lobby view: their queue, team and lock flags, the shared runtime
     * flags, the team and player tables, and the info lines. Returns early when the player or its
     * m_20194_() result is null, because every lookup below needs that server.
     */
    public static void sendBRLobbyState(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        BRRoundConfigManager.Snapshot snapshot = BRRoundConfigManager.snapshot();
        // Team ids, labels and sizes are all mapped from this single list, so index i in each of
        // the three lists describes the same team. The three player lists share that alignment
        // through the players list below.
        List<BRLobbyManager.TeamEntry> teams = BRLobbyManager.teamEntries(player.m_20194_());
        List<BRLobbyManager.PlayerEntry> players = BRLobbyManager.playerEntries(player.m_20194_());
        // Read once, so the preparing flag in the message and the preparing branch of the info
        // lines cannot disagree.
        boolean preparing = BRStartPrepManager.isRunning();
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new BRLobbyStatePacket(
                BRLobbyManager.isQueued(player),
                BRLobbyManager.getSelectedTeam(player),
                BRLobbyManager.isTeamLocked(player),
                BRLobbyManager.isForceSolo(),
                BRRuntimeManager.isActive(),
                BRRuntimeManager.isCelebrating(),
                preparing,
                BRRuntimeManager.isCombatEnabled(),
                BRRuntimeManager.combatSecondsUntilEnabled(player.m_20194_()),
                teams.stream().map(BRLobbyManager.TeamEntry::id).toList(),
                teams.stream().map(BRLobbyManager.TeamEntry::label).toList(),
                teams.stream().map(BRLobbyManager.TeamEntry::size).toList(),
                players.stream().map(BRLobbyManager.PlayerEntry::name).toList(),
                players.stream().map(BRLobbyManager.PlayerEntry::teamLabel).toList(),
                players.stream().map(BRLobbyManager.PlayerEntry::locked).toList(),
                buildBRInfoLines(player.m_20194_(), snapshot, preparing)
        ));
    }

    /**
     * Builds and sends a separate state for each player in the m_6846_().m_11314_() list, because
     * the queue, team and lock flags differ for each recipient. A null server is ignored.
     */
    public static void broadcastBRLobbyState(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            sendBRLobbyState(player);
        }
    }

    /**
     * Pushes the five deathmatch settings to one player. The argument order is the order that
     * encode writes and decode reads.
     */
    public static void sendDMConfig(ServerPlayer player) {
        if (player == null) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DMConfigPacket(
                DMConfigManager.getTimeLimitSeconds(),
                DMConfigManager.getKillLimit(),
                DMConfigManager.getCelebrationSeconds(),
                DMConfigManager.getVoteDurationSeconds(),
                DMConfigManager.isBlockDamageDisabled()
        ));
    }

    /**
     * Before any reading, each deathmatch manager is loaded, and a manager that looks empty is
     * reloaded. No map ids reloads the maps, no lobby ids reloads the lobbies, and a general lobby
     * id unknown to DMLobbyManager reloads the queue manager.
     */
    public static void sendDMQueueState(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        DMLobbyManager.ensureLoaded();
        DeathmatchMapManager.ensureLoaded();
        DMQueueManager.ensureLoaded();
        if (DeathmatchMapManager.mapIds().isEmpty()) DeathmatchMapManager.reload();
        if (DMLobbyManager.ids().isEmpty()) DMLobbyManager.reload();
        if (!DMLobbyManager.exists(DMQueueManager.getGeneralLobbyId())) DMQueueManager.reload();

        // Captured once, so the id, display name and vote count lists built from it line up index
        // by index.
        List<String> mapIds = DeathmatchMapManager.mapIds();
        List<ServerPlayer> queuedPlayers = DMQueueManager.queuedPlayers(player.m_20194_());
        // Queued players are split by their preference string into team1, team2 and random name
        // lists. A player whose preference is none of these three strings shows up only in the
        // name, preference and lock lists at the end, which align by index. Vote counts are cast
        // to int for the message, and the warmup status is sent blank when no warmup is active.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DMQueueStatePacket(
                DMQueueManager.isQueued(player),
                DMQueueManager.getTeamPreference(player),
                DMQueueManager.isTeamLocked(player),
                DMRuntimeManager.isActive(),
                DMRuntimeManager.isCelebrating(),
                DMLobbyManager.isWarmupActive(),
                DMLobbyManager.isWarmupActive() ? DMLobbyManager.warmupStatus() : "",
                DMRuntimeManager.canApplyKitNow(player),
                DMRuntimeManager.pendingKitSelection(player),
                DeathmatchVoteManager.getVote(player),
                DeathmatchVoteManager.isActive(),
                DeathmatchVoteManager.isFrozen(),
                DeathmatchVoteManager.secondsRemaining(player.m_20194_()),
                queuedPlayers.stream().filter(p -> "team1".equals(DMQueueManager.getTeamPreference(p))).map(p -> p.m_7755_().getString()).toList(),
                queuedPlayers.stream().filter(p -> "team2".equals(DMQueueManager.getTeamPreference(p))).map(p -> p.m_7755_().getString()).toList(),
                queuedPlayers.stream().filter(p -> "random".equals(DMQueueManager.getTeamPreference(p))).map(p -> p.m_7755_().getString()).toList(),
                mapIds,
                mapIds.stream().map(DeathmatchMapManager::getDisplayName).toList(),
                mapIds.stream().map(id -> (int) DeathmatchVoteManager.voteCount(id)).toList(),
                (int) DeathmatchVoteManager.randomVoteCount(),
                queuedPlayers.stream().map(p -> p.m_7755_().getString()).toList(),
                queuedPlayers.stream().map(DMQueueManager::getTeamPreference).toList(),
                queuedPlayers.stream().map(DMQueueManager::isTeamLocked).toList()
        ));
    }

    /**
     * Same per-player resend as broadcastBRLobbyState, so each player gets their own queue and
     * vote fields; a null server is ignored.
     */
    public static void broadcastDMQueueState(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) sendDMQueueState(player);
    }

    /**
     * Builds the info panel text. During a round or celebration it adds live stats, while
     * preparing it adds a queue count, and the ten config lines always follow. For example, 1
     * alive player and surviving team sizes [2, 1] give "Alive: 1 player" and "Teams left: 2
     * (2,1)".
     */
    private static List<String> buildBRInfoLines(MinecraftServer server, BRRoundConfigManager.Snapshot snapshot, boolean preparing) {
        List<String> lines = new ArrayList<>();
        if (BRRuntimeManager.isActive() || BRRuntimeManager.isCelebrating()) {
            int alivePlayers = BRRuntimeManager.alivePlayerCount(server);
            List<Integer> aliveTeams = BRRuntimeManager.survivingTeamSizes(server);
            // The word is singular only for exactly 1, so 0 players reads "Alive: 0 players".
            lines.add("Alive: " + alivePlayers + " player" + (alivePlayers == 1 ? "" : "s"));
            // An empty list of surviving team sizes prints a bare 0 and not a count followed by
            // empty parentheses.
            lines.add(aliveTeams.isEmpty() ? "Teams left: 0"
                    : "Teams left: " + aliveTeams.size() + " (" + aliveTeams.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")");
            // The drop status and on-board count appear only while BRPlaneManager reports active,
            // placed between the team line and the PVP or winner line.
            if (BRPlaneManager.isActive()) {
                lines.add(BRPlaneManager.dropStatusText());
                lines.add("On board: " + BRPlaneManager.onboardCount());
            }
            // Celebration wins over combat state: once there is a winner, no PVP line is shown.
            // Otherwise the line shows ON, or the seconds left as reported by the runtime manager.
            if (BRRuntimeManager.isCelebrating()) {
                lines.add("Winner: " + BRRuntimeManager.winnerName());
            } else if (BRRuntimeManager.isCombatEnabled()) {
                lines.add("PVP: ON");
            } else {
                lines.add("PVP: unlock in " + BRRuntimeManager.combatSecondsUntilEnabled(server) + "s");
            }
        } else if (preparing) {
            int queued = BRLobbyManager.queuedPlayers(server).size();
            lines.add("Preparing Battle Royale");
            lines.add("Queued: " + queued + " player" + (queued == 1 ? "" : "s"));
        }
        // Config lines come from the snapshot passed in, so they match the BRConfigPacket values
        // built from the same manager.
        lines.add("Preset: " + snapshot.presetMode());
        lines.add("Pool: " + snapshot.mainPool());
        lines.add("Zone preset: " + snapshot.zonePresetId());
        lines.add("Zone: " + (snapshot.useZone() ? "ON" : "OFF"));
        lines.add("Respawn: " + (snapshot.respawnEnabled() ? "ON" : "OFF"));
        lines.add("Chests: " + range(snapshot.chestsMin(), snapshot.chestsMax()));
        lines.add("Ground vehicles: " + range(snapshot.groundMin(), snapshot.groundMax()));
        lines.add("Heli vehicles: " + range(snapshot.heliMin(), snapshot.heliMax()));
        lines.add("Plane vehicles: " + range(snapshot.planeMin(), snapshot.planeMax()));
        lines.add("Random vehicles: " + range(snapshot.mixedMin(), snapshot.mixedMax()));
        return lines;
    }

    /**
     * Collapses equal bounds: range(3, 3) gives "3" and range(2, 5) gives "2-5".
     */
    private static String range(int min, int max) {
        return min == max ? Integer.toString(min) : min + "-" + max;
    }

    /**
     * Computes the active zone's values for the long time read through m_129783_().m_46467_() on
     * the player's server and sends them to that player. A null zone becomes an inactive message
     * inside ZoneStatePacket.from.
     */
    public static void sendZoneState(ServerPlayer player) {
        ZoneState zone = ZoneManager.getActiveZone();
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), ZoneStatePacket.from(zone, player.m_20194_().m_129783_().m_46467_()));
    }

    /**
     * Reads the time once, computes one ZoneStatePacket from it and sends that same message to
     * every client through PacketDistributor.ALL. With no current server it sends nothing.
     */
    public static void broadcastZoneState() {
        if (ServerLifecycleHooks.getCurrentServer() == null) return;
        long now = ServerLifecycleHooks.getCurrentServer().m_129783_().m_46467_();
        CHANNEL.send(PacketDistributor.ALL.noArg(), ZoneStatePacket.from(ZoneManager.getActiveZone(), now));
    }

    /**
     * Client request carrying one ActionType constant. The handler covers opening kits, going to
     * the hub, and starting or stopping battle royale, deathmatch and zone test runs.
     */
    public static class ServerActionPacket {
        private final ActionType action;

        public ServerActionPacket(ActionType action) {
            this.action = action;
        }

        /**
         * Written with m_130068_ and read back in decode with m_130066_ and ActionType.class, so
         * both sides must share the same ActionType constants.
         */
        public static void encode(ServerActionPacket msg, FriendlyByteBuf buf) {
            buf.m_130068_(msg.action);
        }

        public static ServerActionPacket decode(FriendlyByteBuf buf) {
            return new ServerActionPacket(buf.m_130066_(ActionType.class));
        }

        /**
         * enqueueWork moves the body onto the main thread, where manager state is touched.
         * setPacketHandled(true) marks the message consumed as soon as the work is queued, and
         * every handler in this class follows this same pattern.
         */
        public static void handle(ServerActionPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                // Without a sending player there is no one to act for, so the request is dropped.
                if (player == null) return;

                switch (msg.action) {
                    // Kits are refused in battle royale mode. Outside it, the kit list goes only
                    // to a participant of an active deathmatch, and anyone else gets a red chat
                    // notice. RequestKitListPacket repeats this same three-way check.
                    case OPEN_KITS -> {
                        if (ServerRuntime.getCurrentMode() == MatchMode.BATTLE_ROYALE) {
                            player.m_5661_(Component.m_237113_("Kits are blocked while battle royale is running."), false);
                        } else if (DMRuntimeManager.isActive() && DMRuntimeManager.isParticipant(player)) {
                            sendKitList(player);
                        } else {
                            player.m_5661_(Component.m_237113_("Kits can only be changed during an active deathmatch round.").m_130940_(ChatFormatting.RED), false);
                        }
                    }
                    // Going to the hub has no extra check; any sender is moved through
                    // PlayerStateUtil.
                    case GO_HUB -> PlayerStateUtil.sendPlayerToHub(player);
                    // Each of the start, end and zone actions from here on runs only when
                    // m_20310_(2) is true for the sender; otherwise it does nothing, with no
                    // message.
                    case START_BR -> {
                        if (player.m_20310_(2)) BRStartOrchestrator.start(player);
                    }
                    case END_BR -> {
                        // The value from player.m_20203_().m_81325_(4) is passed to forceEndNow,
                        // the same argument the lobby's admin_end action builds.
                        if (player.m_20310_(2)) BRRuntimeManager.forceEndNow(player.m_20203_().m_81325_(4));
                    }
                    case START_DM -> {
                        // Passes null for the second argument, while force_start_map in
                        // DMQueueActionPacket passes a chosen map id to the same method.
                        if (player.m_20310_(2)) DMRuntimeManager.start(player.m_20194_(), null);
                    }
                    case END_DM -> {
                        if (player.m_20310_(2)) DMRuntimeManager.endWithCelebration(player.m_20194_(), "Ended early by admin");
                    }
                    case ZONE_TEST -> {
                        if (player.m_20310_(2)) ZoneManager.beginConfiguredRun(player);
                    }
                    case ZONE_STOP -> {
                        if (player.m_20310_(2)) ZoneManager.stop();
                    }
                    // Constants without a case are ignored.
                    default -> { }
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Empty request: encode writes nothing and decode builds a fresh instance, so the message id
     * alone carries the meaning.
     */
    public static class RequestKitListPacket {
        public static void encode(RequestKitListPacket msg, FriendlyByteBuf buf) {}
        public static RequestKitListPacket decode(FriendlyByteBuf buf) { return new RequestKitListPacket(); }

        public static void handle(RequestKitListPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null) return;
                if (ServerRuntime.getCurrentMode() == MatchMode.BATTLE_ROYALE) {
                    player.m_5661_(Component.m_237113_("Kits are blocked while battle royale is running."), false);
                } else if (DMRuntimeManager.isActive() && DMRuntimeManager.isParticipant(player)) {
                    sendKitList(player);
                } else {
                    player.m_5661_(Component.m_237113_("Kits can only be changed during an active deathmatch round.").m_130940_(ChatFormatting.RED), false);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Carries the kit id the client picked on the kit screen.
     */
    public static class SelectKitPacket {
        private final String kitId;

        public SelectKitPacket(String kitId) {
            this.kitId = kitId;
        }

        public static void encode(SelectKitPacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.kitId);
        }

        public static SelectKitPacket decode(FriendlyByteBuf buf) {
            return new SelectKitPacket(buf.m_130277_());
        }

        public static void handle(SelectKitPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null) return;
                // Only the battle royale mode check happens here. Unlike opening the screen, no
                // active-round or participant check is made before the raw client id goes to
                // DMRuntimeManager.handleKitSelection.
                if (ServerRuntime.getCurrentMode() == MatchMode.BATTLE_ROYALE) {
                    player.m_5661_(Component.m_237113_("Kits are blocked while battle royale is running."), false);
                    return;
                }
                DMRuntimeManager.handleKitSelection(player, msg.kitId);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client trigger with no payload.
     */
    public static class OpenMainMenuPacket {
        public static void encode(OpenMainMenuPacket msg, FriendlyByteBuf buf) {}
        public static OpenMainMenuPacket decode(FriendlyByteBuf buf) { return new OpenMainMenuPacket(); }

        public static void handle(OpenMainMenuPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            // The nested supplier keeps ClientPacketHandlers from being referenced unless the code
            // runs on the client dist, so a dedicated server never loads client classes through
            // this path.
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandlers.openMainMenu()));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Carries the kit summaries built by sendKitList to the client kit screen.
     */
    public static class OpenKitScreenPacket {
        private final List<KitSummary> kits;

        public OpenKitScreenPacket(List<KitSummary> kits) {
            this.kits = kits;
        }

        /**
         * Writes the count first, then the id, display name and icon string for each kit. Decode
         * reads that count and rebuilds the same number of summaries, so an empty list sends only
         * a zero.
         */
        public static void encode(OpenKitScreenPacket msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.kits.size());
            for (KitSummary summary : msg.kits) {
                buf.m_130070_(summary.id());
                buf.m_130070_(summary.displayName());
                buf.m_130070_(summary.iconStack());
            }
        }

        public static OpenKitScreenPacket decode(FriendlyByteBuf buf) {
            int size = buf.m_130242_();
            List<KitSummary> kits = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                // Java evaluates constructor arguments left to right, so the three reads fill id,
                // displayName and iconStack in the same order that encode wrote them.
                kits.add(new KitSummary(buf.m_130277_(), buf.m_130277_(), buf.m_130277_()));
            }
            return new OpenKitScreenPacket(kits);
        }

        /**
         * On the client, the decoded list goes straight to ClientPacketHandlers.openKitScreen.
         */
        public static void handle(OpenKitScreenPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandlers.openKitScreen(msg.kits)));
            ctx.setPacketHandled(true);
        }
    }
    /**
     * Empty request, answered with a lobby state built for the sender only.
     */
    public static class RequestBRLobbyStatePacket {
        public static void encode(RequestBRLobbyStatePacket msg, FriendlyByteBuf buf) {}
        public static RequestBRLobbyStatePacket decode(FriendlyByteBuf buf) { return new RequestBRLobbyStatePacket(); }

        public static void handle(RequestBRLobbyStatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player != null) sendBRLobbyState(player);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Snapshot of the battle royale lobby for one player. The three team lists are parallel by
     * index, as are the three player lists, and infoLines holds the free text from
     * buildBRInfoLines.
     */
    public static class BRLobbyStatePacket {
        private final boolean queued;
        private final String selectedTeamId;
        private final boolean teamLocked;
        private final boolean forceSolo;
        private final boolean active;
        private final boolean celebration;
        private final boolean preparing;
        private final boolean combatEnabled;
        /**
         * Comes from combatSecondsUntilEnabled and is sent whether or not combat is already
         * enabled.
         */
        private final int combatSecondsRemaining;
        private final List<String> teamIds;
        private final List<String> teamLabels;
        private final List<Integer> teamSizes;
        private final List<String> playerNames;
        private final List<String> playerTeams;
        private final List<Boolean> playerLocked;
        private final List<String> infoLines;

        /**
         * Replaces a null team id with "" and null lists with List.of(). Encode therefore never
         * writes a null string, and the client always receives lists even when a decoded JSON
         * value was null.
         */
        public BRLobbyStatePacket(boolean queued, String selectedTeamId, boolean teamLocked, boolean forceSolo, boolean active, boolean celebration, boolean preparing, boolean combatEnabled, int combatSecondsRemaining, List<String> teamIds, List<String> teamLabels, List<Integer> teamSizes, List<String> playerNames, List<String> playerTeams, List<Boolean> playerLocked, List<String> infoLines) {
            this.queued = queued;
            this.selectedTeamId = selectedTeamId == null ? "" : selectedTeamId;
            this.teamLocked = teamLocked;
            this.forceSolo = forceSolo;
            this.active = active;
            this.celebration = celebration;
            this.preparing = preparing;
            this.combatEnabled = combatEnabled;
            this.combatSecondsRemaining = combatSecondsRemaining;
            this.teamIds = teamIds == null ? List.of() : teamIds;
            this.teamLabels = teamLabels == null ? List.of() : teamLabels;
            this.teamSizes = teamSizes == null ? List.of() : teamSizes;
            this.playerNames = playerNames == null ? List.of() : playerNames;
            this.playerTeams = playerTeams == null ? List.of() : playerTeams;
            this.playerLocked = playerLocked == null ? List.of() : playerLocked;
            this.infoLines = infoLines == null ? List.of() : infoLines;
        }

        /**
         * Scalars go first in a fixed order, then each list as one JSON string. The buffer carries
         * no field names, so decode must read in exactly this sequence.
         */
        public static void encode(BRLobbyStatePacket msg, FriendlyByteBuf buf) {
            buf.writeBoolean(msg.queued);
            buf.m_130070_(msg.selectedTeamId);
            buf.writeBoolean(msg.teamLocked);
            buf.writeBoolean(msg.forceSolo);
            buf.writeBoolean(msg.active);
            buf.writeBoolean(msg.celebration);
            buf.writeBoolean(msg.preparing);
            buf.writeBoolean(msg.combatEnabled);
            buf.m_130130_(msg.combatSecondsRemaining);
            // Lists travel as JSON text. For example, team sizes [2, 1] become the string "[2,1]"
            // and come back through INT_LIST as Integers.
            buf.m_130070_(GSON.toJson(msg.teamIds));
            buf.m_130070_(GSON.toJson(msg.teamLabels));
            buf.m_130070_(GSON.toJson(msg.teamSizes));
            buf.m_130070_(GSON.toJson(msg.playerNames));
            buf.m_130070_(GSON.toJson(msg.playerTeams));
            buf.m_130070_(GSON.toJson(msg.playerLocked));
            buf.m_130070_(GSON.toJson(msg.infoLines));
        }

        /**
         * Reads eight booleans and the team id in encode's order, then the seconds value, then the
         * seven JSON lists, each parsed with its matching type token.
         */
        public static BRLobbyStatePacket decode(FriendlyByteBuf buf) {
            return new BRLobbyStatePacket(
                    buf.readBoolean(), buf.m_130277_(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.m_130242_(),
                    GSON.fromJson(buf.m_130277_(), STRING_LIST), GSON.fromJson(buf.m_130277_(), STRING_LIST), GSON.fromJson(buf.m_130277_(), INT_LIST),
                    GSON.fromJson(buf.m_130277_(), STRING_LIST), GSON.fromJson(buf.m_130277_(), STRING_LIST), GSON.fromJson(buf.m_130277_(), BOOL_LIST), GSON.fromJson(buf.m_130277_(), STRING_LIST)
            );
        }

        /**
         * On the client, all sixteen fields go to ClientPacketHandlers.setBRLobbyState in
         * constructor order.
         */
        public static void handle(BRLobbyStatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandlers.setBRLobbyState(msg.queued, msg.selectedTeamId, msg.teamLocked, msg.forceSolo, msg.active, msg.celebration, msg.preparing, msg.combatEnabled, msg.combatSecondsRemaining, msg.teamIds, msg.teamLabels, msg.teamSizes, msg.playerNames, msg.playerTeams, msg.playerLocked, msg.infoLines)));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Lobby command from the client: an action name plus one string argument. Null parts become
     * empty strings, so encode always writes two strings and the switch never sees null.
     */
    public static class BRLobbyActionPacket {
        private final String action;
        private final String value;

        public BRLobbyActionPacket(String action, String value) {
            this.action = action == null ? "" : action;
            this.value = value == null ? "" : value;
        }

        public static void encode(BRLobbyActionPacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.action);
            buf.m_130070_(msg.value);
        }

        public static BRLobbyActionPacket decode(FriendlyByteBuf buf) {
            return new BRLobbyActionPacket(buf.m_130277_(), buf.m_130277_());
        }

        public static void handle(BRLobbyActionPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                // The server is needed both for target lookups and for the broadcast after the
                // switch, so a sender without one is dropped.
                if (player == null || player.m_20194_() == null) return;
                // Lobby changes are only allowed while no round is running or being prepared
                boolean mutable = !BRRuntimeManager.isRunning() && !BRStartPrepManager.isRunning();
                // Self-service actions and the admin roster actions all need mutable. admin_start
                // and admin_end need only m_20310_(2), so they still work while a round is running
                // or being prepared.
                switch (msg.action) {
                    case "join" -> { if (mutable) BRLobbyManager.join(player); }
                    // Leaving also sends the player to the hub, in that order, after the lobby
                    // entry is removed.
                    case "leave" -> { if (mutable) { BRLobbyManager.leave(player); PlayerStateUtil.sendPlayerToHub(player); } }
                    case "solo" -> { if (mutable) BRLobbyManager.setSolo(player, false); }
                    case "team" -> { if (mutable) BRLobbyManager.setTeam(player, msg.value, false); }
                    case "new_team" -> { if (mutable) BRLobbyManager.createTeamAndAssign(player, false); }
                    case "admin_set_team" -> {
                        if (mutable && player.m_20310_(2)) {
                            // The value has the form "<player name>|<team id>" and is split at the
                            // first bar only. "PlayerA|red" targets PlayerA with team "red", while
                            // "PlayerA" with no bar passes an empty team id.
                            String[] parts = msg.value.split("\\|", 2);
                            // The target is looked up by name through m_11255_. A name that
                            // returns null leaves the lobby unchanged, but the broadcast still
                            // runs.
                            ServerPlayer target = player.m_20194_().m_6846_().m_11255_(parts[0]);
                            // The admin paths pass true as the last argument, where the player's
                            // own team and new-team actions pass false.
                            if (target != null) BRLobbyManager.setTeam(target, parts.length > 1 ? parts[1] : "", true);
                        }
                    }
                    case "admin_new_team" -> {
                        if (mutable && player.m_20310_(2)) {
                            ServerPlayer target = player.m_20194_().m_6846_().m_11255_(msg.value);
                            if (target != null) BRLobbyManager.createTeamAndAssign(target, true);
                        }
                    }
                    case "admin_toggle_lock" -> {
                        if (mutable && player.m_20310_(2)) {
                            ServerPlayer target = player.m_20194_().m_6846_().m_11255_(msg.value);
                            if (target != null) BRLobbyManager.toggleTeamLocked(target);
                        }
                    }
                    case "admin_kick" -> {
                        if (mutable && player.m_20310_(2)) {
                            ServerPlayer target = player.m_20194_().m_6846_().m_11255_(msg.value);
                            // Kicking runs the same leave and hub sequence as a player's own
                            // leave, but applied to the named target.
                            if (target != null) { BRLobbyManager.leave(target); PlayerStateUtil.sendPlayerToHub(target); }
                        }
                    }
                    case "admin_toggle_ffa" -> {
                        // Flips the force-solo flag for the whole server instead of for one
                        // player.
                        if (mutable && player.m_20310_(2)) BRLobbyManager.setForceSolo(player.m_20194_(), !BRLobbyManager.isForceSolo());
                    }
                    case "admin_start" -> { if (player.m_20310_(2)) BRStartOrchestrator.start(player); }
                    case "admin_end" -> { if (player.m_20310_(2)) BRRuntimeManager.forceEndNow(player.m_20203_().m_81325_(4)); }
                    // Refresh changes nothing and exists only to reach the broadcast below.
                    case "refresh" -> { }
                    default -> { }
                }
                // Runs after every action, including refresh, unknown and refused ones, so all
                // players' lobby views are rebuilt after any lobby click.
                broadcastBRLobbyState(player.m_20194_());
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Empty request, answered with the current battle royale config for the sender only.
     */
    public static class RequestBRConfigPacket {
        public static void encode(RequestBRConfigPacket msg, FriendlyByteBuf buf) {}
        public static RequestBRConfigPacket decode(FriendlyByteBuf buf) { return new RequestBRConfigPacket(); }

        public static void handle(RequestBRConfigPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player != null) sendBRConfig(player);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Round config for the client editor: five min/max count pairs, the preset, pool and zone
     * preset names, two flags and the zone wall height.
     */
    public static class BRConfigPacket {
        private final int chestsMin;
        private final int chestsMax;
        private final int groundMin;
        private final int groundMax;
        private final int heliMin;
        private final int heliMax;
        private final int planeMin;
        private final int planeMax;
        private final int mixedMin;
        private final int mixedMax;
        private final String presetMode;
        private final String mainPool;
        private final String zonePresetId;
        private final boolean useZone;
        private final boolean respawnEnabled;
        private final int zoneWallHeight;

        public BRConfigPacket(int chestsMin, int chestsMax,
                              int groundMin, int groundMax,
                              int heliMin, int heliMax,
                              int planeMin, int planeMax,
                              int mixedMin, int mixedMax,
                              String presetMode, String mainPool, String zonePresetId, boolean useZone, boolean respawnEnabled,
                              int zoneWallHeight) {
            this.chestsMin = chestsMin;
            this.chestsMax = chestsMax;
            this.groundMin = groundMin;
            this.groundMax = groundMax;
            this.heliMin = heliMin;
            this.heliMax = heliMax;
            this.planeMin = planeMin;
            this.planeMax = planeMax;
            this.mixedMin = mixedMin;
            this.mixedMax = mixedMax;
            this.presetMode = presetMode;
            this.mainPool = mainPool;
            this.zonePresetId = zonePresetId;
            this.useZone = useZone;
            this.respawnEnabled = respawnEnabled;
            this.zoneWallHeight = zoneWallHeight;
        }

        /**
         * Writes the ten counts, the three strings, the two flags and the wall height. Decode
         * reads the same sequence back.
         */
        public static void encode(BRConfigPacket msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.chestsMin);
            buf.m_130130_(msg.chestsMax);
            buf.m_130130_(msg.groundMin);
            buf.m_130130_(msg.groundMax);
            buf.m_130130_(msg.heliMin);
            buf.m_130130_(msg.heliMax);
            buf.m_130130_(msg.planeMin);
            buf.m_130130_(msg.planeMax);
            buf.m_130130_(msg.mixedMin);
            buf.m_130130_(msg.mixedMax);
            // Null strings are swapped for fixed fallback names on write, so the string writer
            // always gets a value; the packet object itself still holds the null.
            buf.m_130070_(msg.presetMode == null ? "default" : msg.presetMode);
            buf.m_130070_(msg.mainPool == null ? "battle_royale:battle_royale_pool" : msg.mainPool);
            buf.m_130070_(msg.zonePresetId == null ? "auto_4phase" : msg.zonePresetId);
            buf.writeBoolean(msg.useZone);
            buf.writeBoolean(msg.respawnEnabled);
            buf.m_130130_(msg.zoneWallHeight);
        }

        /**
         * Reads ten numbers, three strings, two booleans and the wall height, matching encode
         * exactly.
         */
        public static BRConfigPacket decode(FriendlyByteBuf buf) {
            return new BRConfigPacket(
                    buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(),
                    buf.m_130277_(), buf.m_130277_(), buf.m_130277_(), buf.readBoolean(),
                    buf.readBoolean(),
                    buf.m_130242_());
        }

        /**
         * On the client, all sixteen values go to ClientPacketHandlers.setBRConfig in constructor
         * order.
         */
        public static void handle(BRConfigPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandlers.setBRConfig(msg.chestsMin, msg.chestsMax, msg.groundMin, msg.groundMax, msg.heliMin, msg.heliMax, msg.planeMin, msg.planeMax, msg.mixedMin, msg.mixedMax, msg.presetMode, msg.mainPool, msg.zonePresetId, msg.useZone, msg.respawnEnabled, msg.zoneWallHeight)));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Asks for a relative change to one named battle royale config field. Any checking of the
     * field name and the resulting value happens in BRRoundConfigManager.adjust.
     */
    public static class AdjustBRConfigPacket {
        private final String field;
        private final int delta;

        public AdjustBRConfigPacket(String field, int delta) {
            this.field = field;
            this.delta = delta;
        }

        public static void encode(AdjustBRConfigPacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.field);
            buf.m_130130_(msg.delta);
        }

        public static AdjustBRConfigPacket decode(FriendlyByteBuf buf) {
            return new AdjustBRConfigPacket(buf.m_130277_(), buf.m_130242_());
        }

        /**
         * Only when m_20310_(2) holds: apply the change, refresh the rules display for the server,
         * then send the new config back to the sender alone. Other players with the editor open
         * get no update from this handler.
         */
        public static void handle(AdjustBRConfigPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null || !player.m_20310_(2)) return;
                BRRoundConfigManager.adjust(msg.field, msg.delta);
                BRRulesDisplayManager.refresh(player.m_20194_());
                sendBRConfig(player);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Same flow as AdjustBRConfigPacket, but the number is an absolute value passed to setValue
     * instead of a delta.
     */
    public static class SetBRConfigValuePacket {
        private final String field;
        private final int value;

        public SetBRConfigValuePacket(String field, int value) {
            this.field = field;
            this.value = value;
        }

        public static void encode(SetBRConfigValuePacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.field);
            buf.m_130130_(msg.value);
        }

        public static SetBRConfigValuePacket decode(FriendlyByteBuf buf) {
            return new SetBRConfigValuePacket(buf.m_130277_(), buf.m_130242_());
        }

        public static void handle(SetBRConfigValuePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null || !player.m_20310_(2)) return;
                BRRoundConfigManager.setValue(msg.field, msg.value);
                BRRulesDisplayManager.refresh(player.m_20194_());
                sendBRConfig(player);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Carries an int direction that is passed unchanged to cyclePreset; the gate, refresh and
     * resend match the adjust handler.
     */
    public static class CycleBRPresetPacket {
        private final int direction;
        public CycleBRPresetPacket(int direction) { this.direction = direction; }
        public static void encode(CycleBRPresetPacket msg, FriendlyByteBuf buf) { buf.m_130130_(msg.direction); }
        public static CycleBRPresetPacket decode(FriendlyByteBuf buf) { return new CycleBRPresetPacket(buf.m_130242_()); }
        public static void handle(CycleBRPresetPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null || !player.m_20310_(2)) return;
                BRRoundConfigManager.cyclePreset(msg.direction);
                BRRulesDisplayManager.refresh(player.m_20194_());
                sendBRConfig(player);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Same pattern as CycleBRPresetPacket, applied to the main pool through cyclePool.
     */
    public static class CycleBRPoolPacket {
        private final int direction;
        public CycleBRPoolPacket(int direction) { this.direction = direction; }
        public static void encode(CycleBRPoolPacket msg, FriendlyByteBuf buf) { buf.m_130130_(msg.direction); }
        public static CycleBRPoolPacket decode(FriendlyByteBuf buf) { return new CycleBRPoolPacket(buf.m_130242_()); }
        public static void handle(CycleBRPoolPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null || !player.m_20310_(2)) return;
                BRRoundConfigManager.cyclePool(msg.direction);
                BRRulesDisplayManager.refresh(player.m_20194_());
                sendBRConfig(player);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Same pattern as CycleBRPresetPacket, applied to the zone preset through cycleZonePreset.
     */
    public static class CycleBRZonePresetPacket {
        private final int direction;
        public CycleBRZonePresetPacket(int direction) { this.direction = direction; }
        public static void encode(CycleBRZonePresetPacket msg, FriendlyByteBuf buf) { buf.m_130130_(msg.direction); }
        public static CycleBRZonePresetPacket decode(FriendlyByteBuf buf) { return new CycleBRZonePresetPacket(buf.m_130242_()); }
        public static void handle(CycleBRZonePresetPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null || !player.m_20310_(2)) return;
                BRRoundConfigManager.cycleZonePreset(msg.direction);
                BRRulesDisplayManager.refresh(player.m_20194_());
                sendBRConfig(player);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Empty request, answered with the deathmatch config for the sender only.
     */
    public static class RequestDMConfigPacket {
        public static void encode(RequestDMConfigPacket msg, FriendlyByteBuf buf) {}
        public static RequestDMConfigPacket decode(FriendlyByteBuf buf) { return new RequestDMConfigPacket(); }
        public static void handle(RequestDMConfigPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player != null) sendDMConfig(player);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * The five deathmatch settings sent to the client config screen.
     */
    public static class DMConfigPacket {
        private final int timeLimitSeconds;
        private final int killLimit;
        private final int celebrationSeconds;
        private final int voteDurationSeconds;
        private final boolean blockDamageDisabled;
        public DMConfigPacket(int timeLimitSeconds, int killLimit, int celebrationSeconds, int voteDurationSeconds, boolean blockDamageDisabled) {
            this.timeLimitSeconds = timeLimitSeconds;
            this.killLimit = killLimit;
            this.celebrationSeconds = celebrationSeconds;
            this.voteDurationSeconds = voteDurationSeconds;
            this.blockDamageDisabled = blockDamageDisabled;
        }
        /**
         * Four numbers, then the flag; decode reads them back in the same order.
         */
        public static void encode(DMConfigPacket msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.timeLimitSeconds);
            buf.m_130130_(msg.killLimit);
            buf.m_130130_(msg.celebrationSeconds);
            buf.m_130130_(msg.voteDurationSeconds);
            buf.writeBoolean(msg.blockDamageDisabled);
        }
        public static DMConfigPacket decode(FriendlyByteBuf buf) {
            return new DMConfigPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
        }
        public static void handle(DMConfigPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandlers.setDMConfig(msg.timeLimitSeconds, msg.killLimit, msg.celebrationSeconds, msg.voteDurationSeconds, msg.blockDamageDisabled)));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Relative change to one deathmatch setting, named by a short field string. A null field
     * becomes "", which reaches the switch default.
     */
    public static class AdjustDMConfigPacket {
        private final String field;
        private final int delta;
        public AdjustDMConfigPacket(String field, int delta) { this.field = field == null ? "" : field; this.delta = delta; }
        public static void encode(AdjustDMConfigPacket msg, FriendlyByteBuf buf) { buf.m_130070_(msg.field); buf.m_130130_(msg.delta); }
        public static AdjustDMConfigPacket decode(FriendlyByteBuf buf) { return new AdjustDMConfigPacket(buf.m_130277_(), buf.m_130242_()); }
        public static void handle(AdjustDMConfigPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null || !player.m_20310_(2)) return;
                // Each numeric field asks for the current value plus delta; a 300-second time
                // limit with delta 30 requests 330. Any limits are applied in DMConfigManager.
                // toggle_blockdamage ignores delta and flips the flag.
                switch (msg.field) {
                    case "time" -> DMConfigManager.setTimeLimit(player.m_20203_().m_81325_(4), DMConfigManager.getTimeLimitSeconds() + msg.delta);
                    case "kills" -> DMConfigManager.setKillLimit(player.m_20203_().m_81325_(4), DMConfigManager.getKillLimit() + msg.delta);
                    case "celebration" -> DMConfigManager.setCelebration(player.m_20203_().m_81325_(4), DMConfigManager.getCelebrationSeconds() + msg.delta);
                    case "vote" -> DMConfigManager.setVoteDuration(player.m_20203_().m_81325_(4), DMConfigManager.getVoteDurationSeconds() + msg.delta);
                    case "toggle_blockdamage" -> DMConfigManager.setBlockDamage(player.m_20203_().m_81325_(4), !DMConfigManager.isBlockDamageDisabled());
                    // An unknown field returns from the lambda before sendDMConfig, so the client
                    // gets no reply for it.
                    default -> { return; }
                }
                sendDMConfig(player);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Empty request, answered with a queue state built for the sender only.
     */
    public static class RequestDMQueueStatePacket {
        public static void encode(RequestDMQueueStatePacket msg, FriendlyByteBuf buf) {}
        public static RequestDMQueueStatePacket decode(FriendlyByteBuf buf) { return new RequestDMQueueStatePacket(); }
        public static void handle(RequestDMQueueStatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player != null) sendDMQueueState(player);
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Per-player deathmatch queue and vote view. mapIds, mapNames and mapVotes align by index, as
     * do playerNames, playerPrefs and playerLocks, and randomVotes is sent separately from the
     * per-map counts.
     */
    public static class DMQueueStatePacket {
        private final boolean queued;
        private final String teamPreference;
        private final boolean teamLocked;
        private final boolean matchActive;
        private final boolean celebration;
        private final boolean warmupActive;
        private final String warmupStatus;
        private final boolean canApplyKitNow;
        private final String pendingKitId;
        private final String currentVoteId;
        private final boolean voteActive;
        private final boolean voteFrozen;
        private final int voteSecondsRemaining;
        private final List<String> team1Players;
        private final List<String> team2Players;
        private final List<String> randomPlayers;
        private final List<String> mapIds;
        private final List<String> mapNames;
        private final List<Integer> mapVotes;
        private final int randomVotes;
        private final List<String> playerNames;
        private final List<String> playerPrefs;
        private final List<Boolean> playerLocks;

        /**
         * A null preference becomes "random", null strings become "", and null lists become
         * List.of(), so the client always gets concrete values.
         */
        public DMQueueStatePacket(boolean queued, String teamPreference, boolean teamLocked, boolean matchActive, boolean celebration, boolean warmupActive, String warmupStatus, boolean canApplyKitNow, String pendingKitId, String currentVoteId, boolean voteActive, boolean voteFrozen, int voteSecondsRemaining, List<String> team1Players, List<String> team2Players, List<String> randomPlayers, List<String> mapIds, List<String> mapNames, List<Integer> mapVotes, int randomVotes, List<String> playerNames, List<String> playerPrefs, List<Boolean> playerLocks) {
            this.queued = queued;
            this.teamPreference = teamPreference == null ? "random" : teamPreference;
            this.teamLocked = teamLocked;
            this.matchActive = matchActive;
            this.celebration = celebration;
            this.warmupActive = warmupActive;
            this.warmupStatus = warmupStatus == null ? "" : warmupStatus;
            this.canApplyKitNow = canApplyKitNow;
            this.pendingKitId = pendingKitId == null ? "" : pendingKitId;
            this.currentVoteId = currentVoteId == null ? "" : currentVoteId;
            this.voteActive = voteActive;
            this.voteFrozen = voteFrozen;
            this.voteSecondsRemaining = voteSecondsRemaining;
            this.team1Players = team1Players == null ? List.of() : team1Players;
            this.team2Players = team2Players == null ? List.of() : team2Players;
            this.randomPlayers = randomPlayers == null ? List.of() : randomPlayers;
            this.mapIds = mapIds == null ? List.of() : mapIds;
            this.mapNames = mapNames == null ? List.of() : mapNames;
            this.mapVotes = mapVotes == null ? List.of() : mapVotes;
            this.randomVotes = randomVotes;
            this.playerNames = playerNames == null ? List.of() : playerNames;
            this.playerPrefs = playerPrefs == null ? List.of() : playerPrefs;
            this.playerLocks = playerLocks == null ? List.of() : playerLocks;
        }

        /**
         * randomVotes sits between mapVotes and playerNames on the wire. Decode reads it at that
         * same spot, so moving it on one side alone would shift every later field.
         */
        public static void encode(DMQueueStatePacket msg, FriendlyByteBuf buf) {
            buf.writeBoolean(msg.queued);
            buf.m_130070_(msg.teamPreference);
            buf.writeBoolean(msg.teamLocked);
            buf.writeBoolean(msg.matchActive);
            buf.writeBoolean(msg.celebration);
            buf.writeBoolean(msg.warmupActive);
            buf.m_130070_(msg.warmupStatus);
            buf.writeBoolean(msg.canApplyKitNow);
            buf.m_130070_(msg.pendingKitId);
            buf.m_130070_(msg.currentVoteId);
            buf.writeBoolean(msg.voteActive);
            buf.writeBoolean(msg.voteFrozen);
            buf.m_130130_(msg.voteSecondsRemaining);
            buf.m_130070_(GSON.toJson(msg.team1Players));
            buf.m_130070_(GSON.toJson(msg.team2Players));
            buf.m_130070_(GSON.toJson(msg.randomPlayers));
            buf.m_130070_(GSON.toJson(msg.mapIds));
            buf.m_130070_(GSON.toJson(msg.mapNames));
            buf.m_130070_(GSON.toJson(msg.mapVotes));
            buf.m_130130_(msg.randomVotes);
            buf.m_130070_(GSON.toJson(msg.playerNames));
            buf.m_130070_(GSON.toJson(msg.playerPrefs));
            buf.m_130070_(GSON.toJson(msg.playerLocks));
        }

        /**
         * Each read is its own statement in encode's order, so the sequence can be checked against
         * encode line by line.
         */
        public static DMQueueStatePacket decode(FriendlyByteBuf buf) {
            boolean queued = buf.readBoolean();
            String teamPreference = buf.m_130277_();
            boolean teamLocked = buf.readBoolean();
            boolean matchActive = buf.readBoolean();
            boolean celebration = buf.readBoolean();
            boolean warmupActive = buf.readBoolean();
            String warmupStatus = buf.m_130277_();
            boolean canApplyKitNow = buf.readBoolean();
            String pendingKitId = buf.m_130277_();
            String currentVoteId = buf.m_130277_();
            boolean voteActive = buf.readBoolean();
            boolean voteFrozen = buf.readBoolean();
            int voteSecondsRemaining = buf.m_130242_();
            List<String> team1 = GSON.fromJson(buf.m_130277_(), STRING_LIST);
            List<String> team2 = GSON.fromJson(buf.m_130277_(), STRING_LIST);
            List<String> randoms = GSON.fromJson(buf.m_130277_(), STRING_LIST);
            List<String> maps = GSON.fromJson(buf.m_130277_(), STRING_LIST);
            List<String> mapNames = GSON.fromJson(buf.m_130277_(), STRING_LIST);
            List<Integer> mapVotes = GSON.fromJson(buf.m_130277_(), INT_LIST);
            int randomVotes = buf.m_130242_();
            List<String> playerNames = GSON.fromJson(buf.m_130277_(), STRING_LIST);
            List<String> playerPrefs = GSON.fromJson(buf.m_130277_(), STRING_LIST);
            List<Boolean> playerLocks = GSON.fromJson(buf.m_130277_(), BOOL_LIST);
            return new DMQueueStatePacket(queued, teamPreference, teamLocked, matchActive, celebration, warmupActive, warmupStatus, canApplyKitNow, pendingKitId, currentVoteId, voteActive, voteFrozen, voteSecondsRemaining, team1, team2, randoms, maps, mapNames, mapVotes, randomVotes, playerNames, playerPrefs, playerLocks);
        }

        /**
         * On the client, all twenty-three fields go to ClientPacketHandlers.setDMQueueState in
         * constructor order.
         */
        public static void handle(DMQueueStatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandlers.setDMQueueState(msg.queued, msg.teamPreference, msg.teamLocked, msg.matchActive, msg.celebration, msg.warmupActive, msg.warmupStatus, msg.canApplyKitNow, msg.pendingKitId, msg.currentVoteId, msg.voteActive, msg.voteFrozen, msg.voteSecondsRemaining, msg.team1Players, msg.team2Players, msg.randomPlayers, msg.mapIds, msg.mapNames, msg.mapVotes, msg.randomVotes, msg.playerNames, msg.playerPrefs, msg.playerLocks)));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Queue command from the client: an action name plus one string argument, with nulls turned
     * into empty strings.
     */
    public static class DMQueueActionPacket {
        private final String action;
        private final String value;

        public DMQueueActionPacket(String action, String value) {
            this.action = action == null ? "" : action;
            this.value = value == null ? "" : value;
        }

        public static void encode(DMQueueActionPacket msg, FriendlyByteBuf buf) { buf.m_130070_(msg.action); buf.m_130070_(msg.value); }
        public static DMQueueActionPacket decode(FriendlyByteBuf buf) { return new DMQueueActionPacket(buf.m_130277_(), buf.m_130277_()); }
        public static void handle(DMQueueActionPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null) return;
                // Unlike the battle royale lobby, no round-state check is made here. Player
                // actions always reach the managers, and the admin_*, lobby_map, start_map,
                // force_start_map and stop_dm actions need only m_20310_(2).
                switch (msg.action) {
                    case "join" -> {
                        // Joining also stores the value sent with it as the preference, for
                        // example "team1", so the player picks a side in one click.
                        DMQueueManager.join(player);
                        DMQueueManager.setTeamPreference(player, msg.value);
                    }
                    case "leave" -> {
                        DMQueueManager.leave(player);
                        PlayerStateUtil.sendPlayerToHub(player);
                    }
                    case "team" -> DMQueueManager.setTeamPreference(player, msg.value);
                    // The raw map id from the client goes to the vote manager.
                    case "vote" -> DeathmatchVoteManager.voteMap(player, msg.value);
                    case "lobby_map" -> {
                        // The three map actions differ in how far they go: lobby_map moves
                        // participants to that map's lobby, start_map hands off to
                        // beginWarmupOrStart with the reason "Admin start", and force_start_map
                        // calls DMRuntimeManager.start directly.
                        if (player.m_20310_(2)) DMLobbyManager.sendParticipantsToMapLobby(player.m_20194_(), msg.value);
                    }
                    case "start_map" -> {
                        if (player.m_20310_(2)) DMLobbyManager.beginWarmupOrStart(player.m_20194_(), msg.value, "Admin start");
                    }
                    case "force_start_map" -> {
                        if (player.m_20310_(2)) DMRuntimeManager.start(player.m_20194_(), msg.value);
                    }
                    case "admin_toggle_vote_freeze" -> { if (player.m_20310_(2)) DeathmatchVoteManager.toggleFrozen(player.m_20194_()); }
                    case "admin_start_now" -> {
                        if (player.m_20310_(2)) {
                            // A concrete map id forces that map and starts it. A blank value or
                            // "random" only ends an active vote early, and does nothing when no
                            // vote is active.
                            if (msg.value != null && !msg.value.isBlank() && !"random".equals(msg.value)) {
                                DeathmatchVoteManager.forcePickAndStart(player.m_20194_(), msg.value, "Admin forced map.");
                            } else if (DeathmatchVoteManager.isActive()) {
                                DeathmatchVoteManager.endVoteNow(player.m_20203_().m_81325_(4));
                            }
                        }
                    }
                    case "admin_set_team" -> {
                        if (player.m_20310_(2)) {
                            // Same "<name>|<preference>" split as the lobby, but a missing
                            // preference falls back to "random", and true is passed as the extra
                            // argument.
                            String[] parts = msg.value.split("\\|", 2);
                            ServerPlayer target = player.m_20194_().m_6846_().m_11255_(parts[0]);
                            if (target != null) DMQueueManager.setTeamPreference(target, parts.length > 1 ? parts[1] : "random", true);
                        }
                    }
                    case "admin_toggle_lock" -> {
                        if (player.m_20310_(2)) {
                            ServerPlayer target = player.m_20194_().m_6846_().m_11255_(msg.value);
                            if (target != null) DMQueueManager.toggleTeamLocked(target);
                        }
                    }
                    case "admin_kick" -> {
                        if (player.m_20310_(2)) {
                            ServerPlayer target = player.m_20194_().m_6846_().m_11255_(msg.value);
                            // Kicking removes the target from the queue and then sends them to the
                            // hub, mirroring the self-service leave.
                            if (target != null) { DMQueueManager.leave(target); PlayerStateUtil.sendPlayerToHub(target); }
                        }
                    }
                    case "stop_dm" -> { if (player.m_20310_(2)) DMRuntimeManager.endWithCelebration(player.m_20194_(), "Ended early by admin"); }
                    case "refresh" -> { }
                    default -> { }
                }
                // Runs after every action, including refresh and unknown ones, so every player's
                // queue view is rebuilt.
                broadcastDMQueueState(player.m_20194_());
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Zone values for the client at one moment: an active flag, the center and radius, the render
     * height, the countdown, the phase position and the stage type.
     */
    public static class ZoneStatePacket {
        private final boolean active;
        private final double centerX;
        private final double centerZ;
        private final double radius;
        private final double renderHeight;
        private final int secondsRemaining;
        private final int phaseIndex;
        private final int phaseCount;
        private final ZoneStageType stageType;

        public ZoneStatePacket(boolean active, double centerX, double centerZ, double radius, double renderHeight, int secondsRemaining, int phaseIndex, int phaseCount, ZoneStageType stageType) {
            this.active = active;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
            this.renderHeight = renderHeight;
            this.secondsRemaining = secondsRemaining;
            this.phaseIndex = phaseIndex;
            this.phaseCount = phaseCount;
            this.stageType = stageType;
        }

        public static ZoneStatePacket from(ZoneState zone, long now) {
            // With no zone, the message is inactive, with zero center, radius, countdown and
            // phases, render height 16 and stage HOLD, so the client still gets a full set of
            // values.
            if (zone == null) return new ZoneStatePacket(false, 0, 0, 0, 16, 0, 0, 0, ZoneStageType.HOLD);
            // Center, radius and countdown are computed for now, while the render height, phase
            // index, phase count and stage are read as stored fields.
            return new ZoneStatePacket(true, zone.centerX(now), zone.centerZ(now), zone.radius(now), zone.renderHeight, zone.secondsRemaining(now), zone.phaseIndex, zone.phaseCount, zone.stageType);
        }

        /**
         * Doubles are written at full precision, and the stage constant goes last; decode reads
         * the values back in this order.
         */
        public static void encode(ZoneStatePacket msg, FriendlyByteBuf buf) {
            buf.writeBoolean(msg.active);
            buf.writeDouble(msg.centerX);
            buf.writeDouble(msg.centerZ);
            buf.writeDouble(msg.radius);
            buf.writeDouble(msg.renderHeight);
            buf.m_130130_(msg.secondsRemaining);
            buf.m_130130_(msg.phaseIndex);
            buf.m_130130_(msg.phaseCount);
            buf.m_130068_(msg.stageType);
        }

        public static ZoneStatePacket decode(FriendlyByteBuf buf) {
            return new ZoneStatePacket(buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130066_(ZoneStageType.class));
        }

        /**
         * On the client, the nine values go to ClientPacketHandlers.setZone.
         */
        public static void handle(ZoneStatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandlers.setZone(msg.active, msg.centerX, msg.centerZ, msg.radius, msg.renderHeight, msg.secondsRemaining, msg.phaseIndex, msg.phaseCount, msg.stageType)));
            ctx.setPacketHandled(true);
        }
    }
    /**
     * Asks the server to open the editor on a preset id. A null id is written as an empty string,
     * which the server then looks up like any other id.
     */
    public static class RequestZonePresetEditorPacket {
        private final String presetId;
        public RequestZonePresetEditorPacket(String presetId) { this.presetId = presetId; }
        public static void encode(RequestZonePresetEditorPacket msg, FriendlyByteBuf buf) { buf.m_130070_(msg.presetId == null ? "" : msg.presetId); }
        public static RequestZonePresetEditorPacket decode(FriendlyByteBuf buf) { return new RequestZonePresetEditorPacket(buf.m_130277_()); }
        public static void handle(RequestZonePresetEditorPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> { ServerPlayer player = ctx.getSender(); if (player != null) sendZonePresetEditor(player, msg.presetId); });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Carries every preset id plus one full PresetData. The preset travels as JSON and Gson
     * rebuilds it from its class on the client, so the fields Gson reads from PresetData form part
     * of the message format.
     */
    public static class OpenZonePresetEditorPacket {
        private final List<String> presetIds;
        private final ZonePresetManager.PresetData preset;
        public OpenZonePresetEditorPacket(List<String> presetIds, ZonePresetManager.PresetData preset) { this.presetIds = presetIds; this.preset = preset; }
        public static void encode(OpenZonePresetEditorPacket msg, FriendlyByteBuf buf) { buf.m_130070_(GSON.toJson(msg.presetIds)); buf.m_130070_(GSON.toJson(msg.preset)); }
        public static OpenZonePresetEditorPacket decode(FriendlyByteBuf buf) {
            List<String> ids = GSON.fromJson(buf.m_130277_(), STRING_LIST);
            ZonePresetManager.PresetData preset = GSON.fromJson(buf.m_130277_(), ZonePresetManager.PresetData.class);
            return new OpenZonePresetEditorPacket(ids, preset);
        }
        public static void handle(OpenZonePresetEditorPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandlers.openZonePresetEditor(msg.presetIds, msg.preset)));
            ctx.setPacketHandled(true);
        }
    }

    /**
     * One editor command: an action name, a preset id, a phase index and two free string arguments
     * whose use depends on the action; create passes argA and argB along with the preset id.
     */
    public static class ZonePresetEditActionPacket {
        private final String action;
        private final String presetId;
        private final int phaseIndex;
        private final String argA;
        private final String argB;
        public ZonePresetEditActionPacket(String action, String presetId, int phaseIndex, String argA, String argB) {
            this.action = action; this.presetId = presetId; this.phaseIndex = phaseIndex; this.argA = argA; this.argB = argB;
        }
        /**
         * Null extra arguments are written as empty strings; the action and preset id are written
         * as given.
         */
        public static void encode(ZonePresetEditActionPacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.action);
            buf.m_130070_(msg.presetId);
            buf.m_130130_(msg.phaseIndex);
            buf.m_130070_(msg.argA == null ? "" : msg.argA);
            buf.m_130070_(msg.argB == null ? "" : msg.argB);
        }
        public static ZonePresetEditActionPacket decode(FriendlyByteBuf buf) {
            return new ZonePresetEditActionPacket(buf.m_130277_(), buf.m_130277_(), buf.m_130242_(), buf.m_130277_(), buf.m_130277_());
        }
        public static void handle(ZonePresetEditActionPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                // Only accepted when m_20310_(2) holds. Presets are loaded first so every branch
                // acts on the stored set.
                if (player == null || !player.m_20310_(2)) return;
                ZonePresetManager.ensureLoaded();
                String action = msg.action == null ? "" : msg.action;
                // create, delete, add_phase and remove_phase pass the ids straight to
                // ZonePresetManager.
                if (action.equals("create")) {
                    ZonePresetManager.createPreset(msg.argA, msg.argB, msg.presetId);
                } else if (action.equals("delete")) {
                    ZonePresetManager.deletePreset(msg.presetId);
                } else if (action.equals("add_phase")) {
                    ZonePresetManager.addPhase(msg.presetId);
                } else if (action.equals("remove_phase")) {
                    ZonePresetManager.removeLastPhase(msg.presetId);
                } else if (action.startsWith("adjust:") || action.startsWith("toggle:")) {
                    ZonePresetManager.PresetData preset = ZonePresetManager.getPresetCopy(msg.presetId);
                    if (preset != null && preset.phases != null && msg.phaseIndex >= 0 && msg.phaseIndex < preset.phases.size()) {
                        ZonePresetManager.PhaseData phase = preset.phases.get(msg.phaseIndex);
                        if (action.startsWith("adjust:")) {
                            // Format: "adjust:<field>:<delta>"
                            String[] parts = action.split(":");
                            String field = parts.length > 1 ? parts[1] : "";
                            int delta = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
                            switch (field) {
                                // Whole-block and second fields are kept at 0 or more: a hold of 3
                                // with delta -5 becomes 0.
                                case "hold" -> phase.holdSeconds = Math.max(0, phase.holdSeconds + delta);
                                case "shrink_min" -> phase.minShrinkBlocks = Math.max(0, phase.minShrinkBlocks + delta);
                                case "shrink_max" -> phase.maxShrinkBlocks = Math.max(0, phase.maxShrinkBlocks + delta);
                                case "shift_min" -> phase.minCenterShiftBlocks = Math.max(0, phase.minCenterShiftBlocks + delta);
                                case "shift_max" -> phase.maxCenterShiftBlocks = Math.max(0, phase.maxCenterShiftBlocks + delta);
                                // Speed and damage move in tenths, so delta 5 adds 0.5. Speed has
                                // a floor of 0.2: a speed of 0.5 with delta -10 gives -0.5 and is
                                // raised to 0.2.
                                case "speed_tenths" -> phase.moveSpeedBlocksPerSecond = Math.max(0.2D, phase.moveSpeedBlocksPerSecond + (delta / 10.0D));
                                // The sum is computed as a double and cast to float before the 0.1
                                // floor is applied.
                                case "damage_tenths" -> phase.damagePerSecond = Math.max(0.1F, (float)(phase.damagePerSecond + (delta / 10.0D)));
                                default -> { }
                            }
                        } else if (action.equals("toggle:stay_within")) {
                            phase.stayWithinCurrent = !phase.stayWithinCurrent;
                        } else if (action.equals("toggle:hold_forever")) {
                            phase.holdForeverIfLast = !phase.holdForeverIfLast;
                        }
                        // Runs for any adjust: or toggle: action once the phase check passes, even
                        // when the field or toggle name matched nothing.
                        ZonePresetManager.updatePreset(preset);
                    }
                }
                // Reopens the editor on the edited preset when it is the round's configured zone
                // preset or still exists; otherwise, as after a delete, the first preset is shown.
                // This runs after every accepted command, so the sender's editor always refreshes.
                sendZonePresetEditor(player, BRRoundConfigManager.snapshot().zonePresetId().equals(msg.presetId) ? msg.presetId : (ZonePresetManager.contains(msg.presetId) ? msg.presetId : ZonePresetManager.firstId()));
            });
            ctx.setPacketHandled(true);
        }
    }

    /**
     * Empty request to flip the night vision goggles the sender is wearing, followed by a message
     * to them.
     */
    public static class ToggleNightVisionPacket {
        public static void encode(ToggleNightVisionPacket msg, FriendlyByteBuf buf) {}
        public static ToggleNightVisionPacket decode(FriendlyByteBuf buf) { return new ToggleNightVisionPacket(); }
        public static void handle(ToggleNightVisionPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null) return;
                // toggleEquipped gives the new state when goggles are found, which picks the
                // enabled or disabled message key. An empty result shows the not_equipped key.
                NightVisionGogglesItem.toggleEquipped(player).ifPresentOrElse(enabled ->
                        player.m_5661_(Component.m_237115_(enabled ? "message.brcontrol.night_vision.enabled" : "message.brcontrol.night_vision.disabled"), true),
                        () -> player.m_5661_(Component.m_237115_("message.brcontrol.night_vision.not_equipped"), true));
            });
            ctx.setPacketHandled(true);
        }
    }

}
