/*
 * Runs a battle-royale plane flight. startFlight builds a random straight route across the arena
 * and queues every participant for boarding. onServerTick then seats up to four queued players per
 * tick and holds the seats still for a short delay. After that it advances the route by 1.9 blocks
 * per tick and keeps each onboard player's Pig seat at the current route point. Players may drop
 * only while that point lies inside the drop-zone radius. Once the plane leaves the zone after
 * entering it, or reaches the route end, the remaining participants are auto-dropped, and the
 * shared static state resets when nobody is left onboard. Tagged Pig mounts are purged on a timer
 * in every level, except the ones recorded as current seats while a flight is active.
 */
package com.mivedex.brcontrol.brconfig;

import com.mivedex.brcontrol.brruntime.BRRuntimeManager;
import com.mivedex.brcontrol.data.ArenaSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Holds only static state and static methods; the private constructor prevents instances.
 */
public final class BRPlaneManager {
    /**
     * Unseeded, so each generated route gets a fresh random heading and cross offset.
     */
    private static final Random RANDOM = new Random();
    /**
     * Seats are spawned at this Y and snapped back to it when they drift vertically; dropAltitudeY
     * places dropped players just below it.
     */
    private static final double FLIGHT_Y = 313.0D;
    /**
     * Used both as the per-tick progress step and as the seat velocity along the route direction,
     * so the seats' motion matches the advancing route point.
     */
    private static final double PLANE_SPEED_PER_TICK = 1.9D;
    /**
     * Horizontal distance, in blocks, that a seat may stray from its route point before
     * positionSeat snaps it back.
     */
    private static final double MAX_SEAT_DRIFT_BLOCKS = 2.25D;
    private static final double MAX_VERTICAL_DRIFT_BLOCKS = 0.8D;
    /**
     * Purging identifies mounts by this tag alone, so any Pig carrying it is removed unless its
     * UUID is protected.
     */
    private static final String PLANE_MOUNT_TAG = "brcontrol_plane_mount";
    /**
     * With 10 queued players and every attach succeeding, boarding takes three ticks (4, 4, 2),
     * which fits inside the 6-tick boarding delay.
     */
    private static final int BOARDINGS_PER_TICK = 4;
    /**
     * Number of ticks after start during which seats are held at progress 0 with no drop checks
     * and no hints.
     */
    private static final int BOARDING_DELAY_TICKS = 6;
    /**
     * While no flight is active, every tagged mount in every level is purged this often.
     */
    private static final long INACTIVE_PURGE_INTERVAL_TICKS = 40L;
    /**
     * During a flight, the purge runs at this interval and skips the seats recorded in
     * seatEntities.
     */
    private static final long ACTIVE_PURGE_INTERVAL_TICKS = 100L;

    /**
     * Null whenever no flight is running; isActive requires both this and active to be set.
     */
    private static FlightRoute route;
    private static boolean active;
    /**
     * Latches true on the first tick the route point is inside the drop zone; true here combined
     * with a closed zone triggers the auto-drop.
     */
    private static boolean dropZoneReached;
    /**
     * Distance travelled along the route, in blocks; pointAt clamps it to the range 0 to length.
     */
    private static double progress;
    /**
     * Maps a player UUID to the UUID of that player's seat entity.
     */
    private static final Map<UUID, UUID> seatEntities = new HashMap<>();
    /**
     * Players still in the plane. Participants are added at start before they have seats, and an
     * empty set after a drop or removal triggers reset.
     */
    private static final Set<UUID> onboard = new HashSet<>();
    /**
     * Holds only the players given the effect by hideOnboardPlayer, so only those players have it
     * removed again.
     */
    private static final Set<UUID> hiddenOnboard = new HashSet<>();
    /**
     * Per-player game tick before which no further flight hint is sent.
     */
    private static final Map<UUID, Long> nextHintTick = new HashMap<>();
    /**
     * Boarding queue, kept in the case-insensitive name order set at start.
     */
    private static final List<UUID> pendingBoard = new ArrayList<>();
    private static int boardingDelayTicks;
    /**
     * Checked and set by handleFlightFailure before it logs; reset and startFlightUnsafe both set
     * it back to false.
     */
    private static boolean failureSuppressed;
    /**
     * Long.MIN_VALUE makes the first interval check pass, because MIN_VALUE plus 40 is still below
     * any real game time and does not overflow.
     */
    private static long lastInactivePurgeTick = Long.MIN_VALUE;
    private static long lastActivePurgeTick = Long.MIN_VALUE;

    private BRPlaneManager() {
    }

    /**
     * Any Throwable thrown during startup goes to handleFlightFailure, which ends in reset.
     */
    public static void startFlight(MinecraftServer server) {
        try {
            startFlightUnsafe(server);
        } catch (Throwable ex) {
            handleFlightFailure(server, "start", ex);
        }
    }

    /**
     * Every tagged mount is purged before the state is cleared. All tracking is cleared even when
     * no route can be built, so a null route leaves a clean inactive state.
     */
    private static void startFlightUnsafe(MinecraftServer server) {
        if (server == null) {
            return;
        }

        purgeStalePlaneMounts(server);
        route = generateRoute(server);
        active = route != null;
        failureSuppressed = false;
        dropZoneReached = false;
        progress = 0.0D;
        seatEntities.clear();
        onboard.clear();
        hiddenOnboard.clear();
        nextHintTick.clear();
        pendingBoard.clear();
        boardingDelayTicks = BOARDING_DELAY_TICKS;
        if (!active) {
            return;
        }

        // Sorting by the lowercased getName() of m_36316_() gives a stable boarding order. Each
        // player counts as onboard right away, before being seated.
        List<ServerPlayer> players = new ArrayList<>(BRRuntimeManager.participantPlayers(server));
        players.sort(Comparator.comparing(player -> player.m_36316_().getName().toLowerCase(Locale.ROOT)));
        for (ServerPlayer player : players) {
            onboard.add(player.m_20148_());
            pendingBoard.add(player.m_20148_());
        }

        // The announcement rounds crossDistance to whole blocks.
        server.m_213846_(Component.m_237113_(String.format(
                        Locale.ROOT,
                        "Battle Royale flight route active. Drop zone opens over the arena (cross %.0f blocks from center).",
                        route.crossDistance
                ))
                .m_130940_(ChatFormatting.AQUA));
    }

    public static void onServerTick(MinecraftServer server) {
        try {
            onServerTickUnsafe(server);
        } catch (Throwable ex) {
            handleFlightFailure(server, "tick", ex);
        }
    }

    /**
     * Seat maintenance runs before the active check, so stale mounts keep being purged between
     * flights.
     */
    private static void onServerTickUnsafe(MinecraftServer server) {
        if (server == null || server.m_129783_() == null) {
            return;
        }

        runSeatMaintenance(server);
        if (!active || route == null) {
            return;
        }

        // Boarding is attempted on every tick, including after the delay, so players left queued
        // by a failed attach or by the per-tick limit still get seated.
        boardPendingPlayers(server);
        // During the delay the seats are held at the current progress, and no drop-zone checks or
        // hints happen.
        if (boardingDelayTicks > 0) {
            boardingDelayTicks--;
            for (ServerPlayer player : BRRuntimeManager.participantPlayers(server)) {
                if (!onboard.contains(player.m_20148_())) {
                    continue;
                }
                moveSeat(player, route, progress);
            }
            return;
        }

        // For example, a 395.5-block route ends about 209 ticks after the delay, since 395.5 / 1.9
        // is about 208.2.
        progress += PLANE_SPEED_PER_TICK;
        double[] point = route.pointAt(progress);
        // The drop zone is a circle around the arena center, and the test uses only the horizontal
        // distance from the route point.
        double distanceToCenter = distance(point[0], point[1], route.centerX, route.centerZ);
        boolean dropOpen = distanceToCenter <= route.dropZoneRadius;
        if (dropOpen) {
            dropZoneReached = true;
        }

        for (ServerPlayer player : BRRuntimeManager.participantPlayers(server)) {
            if (!onboard.contains(player.m_20148_())) {
                continue;
            }
            moveSeat(player, route, progress);
            maybeSendFlightHint(server, player, dropOpen);
        }

        // Leaving the zone is checked before the route end. Auto-dropping can empty onboard, and
        // its internal reset can null the route, so the method returns here.
        if (dropZoneReached && !dropOpen) {
            autoDropRemaining(server, "Plane left the drop zone.");
            finishIfEmpty();
            return;
        }

        if (progress >= route.length) {
            autoDropRemaining(server, "Plane reached the end of the flight path.");
            finishIfEmpty();
        }
    }

    /**
     * A failure inside a player tick is handled like a server failure, using the player's server
     * when one exists.
     */
    public static void onPlayerTick(ServerPlayer player) {
        try {
            onPlayerTickUnsafe(player);
        } catch (Throwable ex) {
            handleFlightFailure(player == null ? null : player.m_20194_(), "player tick", ex);
        }
    }

    /**
     * Players who are not onboard lose their hint throttle entry. Onboard players without a seat
     * get one immediately, even if they are still queued in pendingBoard.
     */
    private static void onPlayerTickUnsafe(ServerPlayer player) {
        if (player == null || !isOnboard(player)) {
            if (player != null) {
                nextHintTick.remove(player.m_20148_());
            }
            return;
        }

        Entity seat = seatEntity(player);
        if (seat == null) {
            spawnOrAttachSeat(player, route, progress);
            return;
        }
        // The seat link is re-established every tick whenever m_20202_ reports a different entity.
        if (player.m_20202_() != seat) {
            player.m_7998_(seat, true);
        }
    }

    /**
     * Can put a player back onboard mid-flight, including one who already dropped. Removing the
     * player from pendingBoard stops the boarding queue from seating them a second time. Returns
     * false when no flight is running or the seat could not be made.
     */
    public static boolean reboardToCurrentFlight(ServerPlayer player) {
        if (!active || route == null || player == null || player.m_20194_() == null) {
            return false;
        }
        onboard.add(player.m_20148_());
        pendingBoard.remove(player.m_20148_());
        return spawnOrAttachSeat(player, route, progress);
    }

    /**
     * Removes the effect and the seat before forgetting the player; that order matters because
     * both steps need the tracking entries that are removed afterwards. May end the flight if this
     * was the last onboard player.
     */
    public static void onParticipantRemoved(UUID playerId) {
        if (playerId == null) {
            return;
        }
        showTrackedOnboardPlayer(playerId);
        discardSeat(playerId);
        onboard.remove(playerId);
        nextHintTick.remove(playerId);
        pendingBoard.remove(playerId);
        finishIfEmpty();
    }

    /**
     * The order matters. Players are shown and seats discarded while hiddenOnboard and
     * seatEntities still hold their entries, and only then is everything cleared.
     * lastInactivePurgeTick is left alone, so the inactive purge keeps its timing.
     */
    public static void reset() {
        showTrackedOnboardPlayers();
        discardAllSeats();
        route = null;
        active = false;
        failureSuppressed = false;
        dropZoneReached = false;
        progress = 0.0D;
        seatEntities.clear();
        onboard.clear();
        hiddenOnboard.clear();
        nextHintTick.clear();
        pendingBoard.clear();
        boardingDelayTicks = 0;
        lastActivePurgeTick = Long.MIN_VALUE;
    }

    public static boolean isActive() {
        return active && route != null;
    }

    /**
     * Fixed drop height, 1.1 blocks below FLIGHT_Y.
     */
    public static double dropAltitudeY() {
        return 311.9D;
    }

    public static boolean isOnboard(ServerPlayer player) {
        return player != null && isOnboard(player.m_20148_());
    }

    /**
     * Requires active, so every lookup answers false once the flight has reset.
     */
    public static boolean isOnboard(UUID playerId) {
        return playerId != null && active && onboard.contains(playerId);
    }

    public static boolean isPlaneMount(Entity entity) {
        return entity != null && entity.m_19880_().contains(PLANE_MOUNT_TAG);
    }

    /**
     * The empty protection set means every tagged Pig in every level is removed.
     */
    public static void purgeStalePlaneMounts(MinecraftServer server) {
        purgePlaneMounts(server, Set.of(), "startup/reset");
    }

    /**
     * Both intervals use the game time of the m_129783_ level. For example, an active purge at
     * tick 1000 means the next one runs at tick 1100 or later.
     */
    private static void runSeatMaintenance(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        if (active) {
            if (now >= lastActivePurgeTick + ACTIVE_PURGE_INTERVAL_TICKS) {
                lastActivePurgeTick = now;
                purgePlaneMounts(server, new HashSet<>(seatEntities.values()), "active maintenance");
            }
            return;
        }

        if (now >= lastInactivePurgeTick + INACTIVE_PURGE_INTERVAL_TICKS) {
            lastInactivePurgeTick = now;
            purgePlaneMounts(server, Set.of(), "inactive maintenance");
        }
    }

    /**
     * Searches a box spanning ±30,000,000 blocks horizontally and -2048 to 4096 vertically in each
     * level. Matches are copied into a list before removal, so the entity query is not iterated
     * while entities are removed. Logs only when something was removed, and returns the count.
     */
    private static int purgePlaneMounts(MinecraftServer server, Set<UUID> protectedSeatIds, String reason) {
        if (server == null) {
            return 0;
        }
        int removed = 0;
        for (ServerLevel level : server.m_129785_()) {
            List<Pig> staleSeats = new ArrayList<>(level.m_6443_(
                    Pig.class,
                    new AABB(-30_000_000.0D, -2_048.0D, -30_000_000.0D, 30_000_000.0D, 4_096.0D, 30_000_000.0D),
                    mount -> isPlaneMount(mount) && !protectedSeatIds.contains(mount.m_20148_())
            ));
            for (Pig pig : staleSeats) {
                pig.m_20153_();
                pig.m_146870_();
                removed++;
            }
        }
        if (removed > 0) {
            System.out.println("[brcontrol] Removed " + removed + " stale BR plane mounts during " + reason + ".");
        }
        return removed;
    }

    public static int onboardCount() {
        return active ? onboard.size() : 0;
    }

    /**
     * Repeats the drop-zone test from the server tick, using the current progress.
     */
    public static boolean isDropOpen() {
        if (!active || route == null) {
            return false;
        }
        double[] point = route.pointAt(progress);
        return distance(point[0], point[1], route.centerX, route.centerZ) <= route.dropZoneRadius;
    }

    public static String dropStatusText() {
        if (!isActive()) {
            return "Flight: -";
        }
        return isDropOpen() ? "Drop: OPEN" : "Drop: LOCKED";
    }

    public static String routeSummary() {
        if (!isActive() || route == null) {
            return "Flight inactive";
        }
        return String.format(Locale.ROOT, "Drop zone %.0f blocks, route crosses %.0f from center", route.dropZoneRadius, route.crossDistance);
    }

    /**
     * The vehicle passed in is what dropPlayer discards. A drop request outside the zone only
     * sends a red hint.
     */
    public static void handleRequestedDrop(ServerPlayer player, Entity vehicle) {
        if (player == null || !isOnboard(player)) {
            return;
        }

        if (!isDropOpen()) {
            sendHint(player, "Drop locked until the flight enters the drop zone.", ChatFormatting.RED);
            return;
        }

        dropPlayer(player, vehicle, false, "Dropped from the plane.");
    }

    /**
     * Called after each drop, so the final drop resets the flight partway through
     * autoDropRemaining. Players handled later in that loop then fail isOnboard because active is
     * false.
     */
    private static void finishIfEmpty() {
        if (!onboard.isEmpty()) {
            return;
        }
        reset();
    }

    /**
     * Only participants still in onboard are dropped, each with their own tracked seat, and with
     * the gold auto-drop colour.
     */
    private static void autoDropRemaining(MinecraftServer server, String reason) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : BRRuntimeManager.participantPlayers(server)) {
            if (!onboard.contains(player.m_20148_())) {
                continue;
            }
            dropPlayer(player, seatEntity(player), true, reason);
        }
    }

    /**
     * Tracking is cleared before the dismount, so a later discardAllSeats never looks for this
     * seat. The player is dismounted from the given vehicle or from any tagged mount, and the
     * vehicle is discarded. m_8999_ then receives the current route point, Y 311.9 and route.yaw,
     * and m_20334_ receives 0.42 times the route direction horizontally and -0.28 vertically.
     */
    private static void dropPlayer(ServerPlayer player, Entity vehicle, boolean automatic, String reason) {
        if (player == null || !isOnboard(player)) {
            return;
        }

        showTrackedOnboardPlayer(player);
        onboard.remove(player.m_20148_());
        nextHintTick.remove(player.m_20148_());
        seatEntities.remove(player.m_20148_());

        if (player.m_20202_() == vehicle) {
            player.m_8127_();
        } else if (player.m_20202_() != null && isPlaneMount(player.m_20202_())) {
            player.m_8127_();
        }

        if (vehicle != null) {
            vehicle.m_20153_();
            vehicle.m_146870_();
        }

        if (route != null) {
            double[] point = route.pointAt(progress);
            player.m_8999_(player.m_284548_(), point[0], dropAltitudeY(), point[1], route.yaw, player.m_146909_());
            player.m_20334_(route.dirX * 0.42D, -0.28D, route.dirZ * 0.42D);
            player.f_19789_ = 0.0F;
        }

        // A null or blank reason falls back to a default text chosen by the automatic flag.
        sendHint(player, reason == null || reason.isBlank()
                ? (automatic ? "Auto-dropped from the plane." : "Dropped from the plane.")
                : reason, automatic ? ChatFormatting.GOLD : ChatFormatting.AQUA);
        finishIfEmpty();
    }

    /**
     * Hints are sent at most once per 20 ticks per player: a hint at tick 500 blocks the next
     * until tick 520. With no entry the default of 0 lets the first hint through.
     */
    private static void maybeSendFlightHint(MinecraftServer server, ServerPlayer player, boolean dropOpen) {
        if (player == null || server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        long nextTick = nextHintTick.getOrDefault(player.m_20148_(), 0L);
        if (now < nextTick) {
            return;
        }
        nextHintTick.put(player.m_20148_(), now + 20L);
        if (dropOpen) {
            sendHint(player, "SHIFT to drop", ChatFormatting.GREEN);
        } else {
            sendHint(player, "Drop zone locked", ChatFormatting.YELLOW);
        }
    }

    /**
     * Every per-player message in this class goes through this null-safe helper, which calls
     * m_5661_ with true.
     */
    private static void sendHint(ServerPlayer player, String text, ChatFormatting color) {
        if (player == null) {
            return;
        }
        player.m_5661_(Component.m_237113_(text).m_130940_(color), true);
    }

    /**
     * Queued players who are offline or no longer onboard leave the queue silently. Players past
     * the limit of four, or whose attach failed, stay queued in their original order. For example,
     * with six online players the first four are seated and two remain.
     */
    private static void boardPendingPlayers(MinecraftServer server) {
        if (server == null || pendingBoard.isEmpty()) {
            return;
        }
        List<UUID> remaining = new ArrayList<>();
        int boarded = 0;
        for (UUID playerId : pendingBoard) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null || !onboard.contains(playerId)) {
                continue;
            }
            if (boarded < BOARDINGS_PER_TICK && spawnOrAttachSeat(player, route, progress)) {
                boarded++;
            } else {
                remaining.add(playerId);
            }
        }
        pendingBoard.clear();
        pendingBoard.addAll(remaining);
    }

    /**
     * Fails only when ensureSeat cannot produce a seat. Any other vehicle is left before linking
     * to the seat.
     */
    private static boolean spawnOrAttachSeat(ServerPlayer player, FlightRoute flightRoute, double routeProgress) {
        Entity seat = ensureSeat(player, flightRoute, routeProgress);
        if (seat == null) {
            return false;
        }
        positionSeat(seat, player.m_20148_(), flightRoute, routeProgress);
        if (player.m_20202_() != seat) {
            if (player.m_20202_() != null) {
                player.m_8127_();
            }
            player.m_7998_(seat, true);
        }
        return true;
    }

    /**
     * Uses the level of the route's dimension, falling back to the m_129783_ level. A tracked Pig
     * that passes m_6084_ is reused. Otherwise any old entity gets m_146870_ and a new tagged Pig
     * is spawned at the route point and recorded in seatEntities.
     */
    private static Entity ensureSeat(ServerPlayer player, FlightRoute flightRoute, double routeProgress) {
        if (player == null || flightRoute == null || player.m_20194_() == null) {
            return null;
        }

        ServerLevel level = player.m_20194_().m_129880_(flightRoute.dimension);
        if (level == null) {
            level = player.m_20194_().m_129783_();
        }

        Entity existing = seatEntity(player);
        if (existing instanceof Pig pig && pig.m_6084_()) {
            return existing;
        }
        if (existing != null) {
            existing.m_146870_();
        }

        double[] seatPoint = seatPoint(player.m_20148_(), flightRoute, routeProgress);
        Pig seat = EntityType.f_20510_.m_20615_(level);
        if (seat == null) {
            return null;
        }
        seat.m_7678_(seatPoint[0], FLIGHT_Y, seatPoint[1], flightRoute.yaw, 0.0F);
        seat.m_6842_(true);
        seat.m_20331_(true);
        seat.m_20225_(true);
        seat.m_21557_(true);
        seat.m_20242_(true);
        seat.f_19794_ = true;
        // The tag is applied before the Pig is added to the level, so purges can recognise it as a
        // plane mount.
        seat.m_20049_(PLANE_MOUNT_TAG);
        level.m_7967_(seat);
        seatEntities.put(player.m_20148_(), seat.m_20148_());
        return seat;
    }

    /**
     * The seat is snapped only when it strays past the thresholds; for example 3 blocks sideways
     * snaps and 2 does not. Otherwise it relies on the velocity set here, 1.9 blocks per tick
     * along the route, which matches the progress step.
     */
    private static void positionSeat(Entity seat, UUID playerId, FlightRoute flightRoute, double routeProgress) {
        if (seat == null || playerId == null || flightRoute == null) {
            return;
        }
        double[] seatPoint = seatPoint(playerId, flightRoute, routeProgress);
        seat.f_19794_ = true;
        double drift = distance(seat.m_20185_(), seat.m_20189_(), seatPoint[0], seatPoint[1]);
        double verticalDrift = Math.abs(seat.m_20186_() - FLIGHT_Y);
        if (drift > MAX_SEAT_DRIFT_BLOCKS || verticalDrift > MAX_VERTICAL_DRIFT_BLOCKS) {
            seat.m_6034_(seatPoint[0], FLIGHT_Y, seatPoint[1]);
        }
        seat.m_146922_(flightRoute.yaw);
        seat.m_5616_(flightRoute.yaw);
        seat.m_5618_(flightRoute.yaw);
        seat.m_20334_(flightRoute.dirX * PLANE_SPEED_PER_TICK, 0.0D, flightRoute.dirZ * PLANE_SPEED_PER_TICK);
        seat.f_19812_ = true;
    }

    /**
     * Also creates seats for players still waiting in pendingBoard. The effect lasts 80 ticks and
     * is reapplied every tick, so it does not run out while the flight moves.
     */
    private static void moveSeat(ServerPlayer player, FlightRoute flightRoute, double routeProgress) {
        if (player == null || flightRoute == null) {
            return;
        }
        Entity seat = ensureSeat(player, flightRoute, routeProgress);
        if (seat == null) {
            return;
        }
        positionSeat(seat, player.m_20148_(), flightRoute, routeProgress);
        hideOnboardPlayer(player);
        player.f_19789_ = 0.0F;
    }

    /**
     * playerId is unused, so every seat targets the same route point.
     */
    private static double[] seatPoint(UUID playerId, FlightRoute flightRoute, double routeProgress) {
        double[] point = flightRoute.pointAt(routeProgress);
        return new double[]{point[0], point[1]};
    }

    /**
     * The effect is built with duration 80, amplifier 0 and all three boolean flags false.
     */
    private static void hideOnboardPlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        hiddenOnboard.add(player.m_20148_());
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 80, 0, false, false, false));
    }

    private static void showTrackedOnboardPlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (hiddenOnboard.remove(player.m_20148_())) {
            player.m_21195_(MobEffects.f_19609_);
        }
    }

    /**
     * Looks up the online player through ServerLifecycleHooks. When that player is offline the
     * tracking entry is still dropped, so the effect is never removed for them later.
     */
    private static void showTrackedOnboardPlayer(UUID playerId) {
        if (playerId == null) {
            return;
        }
        if (hiddenOnboard.remove(playerId)) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(playerId);
            if (player != null) {
                player.m_21195_(MobEffects.f_19609_);
            }
        }
    }

    /**
     * Iterates over a copy because showTrackedOnboardPlayer removes entries from hiddenOnboard.
     */
    private static void showTrackedOnboardPlayers() {
        for (UUID playerId : new HashSet<>(hiddenOnboard)) {
            showTrackedOnboardPlayer(playerId);
        }
        hiddenOnboard.clear();
    }

    /**
     * Prefers the player's current vehicle when it is a tagged mount passing m_6084_, and
     * refreshes the map to it. Otherwise it falls back to the recorded seat UUID.
     * isPlaneMount(null) is false, so a player without a vehicle is handled.
     */
    private static Entity seatEntity(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        Entity vehicle = player.m_20202_();
        if (isPlaneMount(vehicle) && vehicle.m_6084_()) {
            seatEntities.put(player.m_20148_(), vehicle.m_20148_());
            return vehicle;
        }
        return seatEntity(player.m_20148_(), player.m_20194_());
    }

    /**
     * Returns the first level's match for the recorded UUID, without checking m_6084_.
     */
    private static Entity seatEntity(UUID playerId, MinecraftServer server) {
        if (playerId == null || server == null) {
            return null;
        }
        UUID entityId = seatEntities.get(playerId);
        if (entityId == null) {
            return null;
        }
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(entityId);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * With no current server the method returns before removing the map entry.
     */
    private static void discardSeat(UUID playerId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        UUID entityId = seatEntities.remove(playerId);
        if (entityId == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(entityId);
            if (entity != null) {
                entity.m_20153_();
                entity.m_146870_();
                break;
            }
        }
    }

    /**
     * Discards each tracked seat in the first level where it is found, then purges every tagged
     * mount, protecting none. reset clears the map afterwards.
     */
    private static void discardAllSeats() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        Set<UUID> trackedSeats = new HashSet<>(seatEntities.values());
        for (UUID entityId : trackedSeats) {
            for (ServerLevel level : server.m_129785_()) {
                Entity entity = level.m_8791_(entityId);
                if (entity == null) {
                    continue;
                }
                entity.m_20153_();
                entity.m_146870_();
                break;
            }
        }
        purgeStalePlaneMounts(server);
    }

    /**
     * Logs the throwable and broadcasts a red notice only when failureSuppressed is false. It then
     * always calls reset, which also sets the flag back to false.
     */
    private static void handleFlightFailure(MinecraftServer server, String phase, Throwable ex) {
        if (!failureSuppressed) {
            failureSuppressed = true;
            System.err.println("[brcontrol] Battle Royale flight fallback triggered during " + phase + ": " + ex);
            ex.printStackTrace();
            if (server != null) {
                server.m_213846_(Component.m_237113_("Battle Royale flight fallback activated. Plane mounts were disabled for this round.")
                        .m_130940_(ChatFormatting.RED));
            }
        }
        reset();
    }

    /**
     * Builds a chord through the arena circle at a random heading. The chord is offset sideways
     * from the center by up to maxCross, which stays at least 8 blocks inside the drop zone. For
     * example, radius 200 and an allowed distance of 50 give a drop zone of 150 and a cap of 142.
     * An offset of 30 gives a half length of about 197.7 and a total length of about 395.5.
     */
    private static FlightRoute generateRoute(MinecraftServer server) {
        ServerLevel level = server == null ? null : server.m_129783_();
        if (level == null) {
            return null;
        }

        ArenaSavedData arena = ArenaSavedData.get(level);
        double centerX = arena.hasArena() ? arena.arenaCenterX() : BRFlowManager.planeSpawnX();
        double centerZ = arena.hasArena() ? arena.arenaCenterZ() : BRFlowManager.planeSpawnZ();
        // Without an arena the center comes from BRFlowManager's plane spawn and the radius is
        // 260; with one, the radius is at least 80.
        double arenaRadius = arena.hasArena() ? Math.max(80.0D, arena.arenaRadius()) : 260.0D;
        double dropAllowedDistance = Math.max(0.0D, Math.min(BRRoundConfigManager.busDropAllowedDistance(), Math.max(0.0D, arenaRadius - 8.0D)));
        double dropZoneRadius = Math.max(8.0D, arenaRadius - dropAllowedDistance);
        double maxCross = Math.max(0.0D, Math.min(
                BRRoundConfigManager.busMaxCenterAlignment(),
                Math.max(0.0D, dropZoneRadius - 8.0D)
        ));

        double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
        double dirX = Math.cos(angle);
        double dirZ = Math.sin(angle);
        double perpX = -dirZ;
        double perpZ = dirX;
        // Uniform in the range -maxCross to +maxCross; the sign picks which side of the center the
        // route passes.
        double crossOffset = ((RANDOM.nextDouble() * 2.0D) - 1.0D) * maxCross;
        double crossX = centerX + (perpX * crossOffset);
        double crossZ = centerZ + (perpZ * crossOffset);
        // Clamping to at least 1 keeps the square root real and the half length at least 1.
        double halfRouteLength = Math.sqrt(Math.max(1.0D, (arenaRadius * arenaRadius) - (crossOffset * crossOffset)));
        double startX = crossX - (dirX * halfRouteLength);
        double startZ = crossZ - (dirZ * halfRouteLength);
        double endX = crossX + (dirX * halfRouteLength);
        double endZ = crossZ + (dirZ * halfRouteLength);
        double length = distance(startX, startZ, endX, endZ);
        // For a heading of 0, dirX is 1 and dirZ is 0, so atan2(-1, 0) is -90° and the yaw is 90°.
        float yaw = (float) (Math.toDegrees(Math.atan2(-dirX, dirZ)) + 180.0D);

        // Only the size of the offset is stored as crossDistance, which the messages display.
        return new FlightRoute(level.m_46472_(), centerX, centerZ, startX, startZ, endX, endZ, dirX, dirZ, perpX, perpZ, length, dropZoneRadius, Math.abs(crossOffset), yaw);
    }

    private static double distance(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return Math.sqrt((dx * dx) + (dz * dz));
    }

    /**
     * Immutable route geometry. The start point, unit direction and length define every position
     * on the route.
     */
    private record FlightRoute(
            ResourceKey<Level> dimension,
            double centerX,
            double centerZ,
            double startX,
            double startZ,
            double endX,
            double endZ,
            double dirX,
            double dirZ,
            double perpX,
            double perpZ,
            double length,
            double dropZoneRadius,
            double crossDistance,
            float yaw
    ) {
        /**
         * Progress past either end returns that endpoint; for example, progress 400 on a 395.5
         * route yields the end point.
         */
        double[] pointAt(double routeProgress) {
            double clamped = Math.max(0.0D, Math.min(length, routeProgress));
            return new double[]{startX + (dirX * clamped), startZ + (dirZ * clamped)};
        }
    }
}
