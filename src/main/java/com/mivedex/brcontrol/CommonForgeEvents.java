/*
 * Routes Forge game-bus events to the battle royale, deathmatch, vehicle arena, leaderboard and
 * plane managers, and keeps no state of its own. Server start loads each manager's config in a
 * fixed order, and the end phase of every server tick then calls fourteen tick handlers in a fixed
 * order. Login, logout, respawn, death and clone events go out to the runtime managers. Combat and
 * interaction events either ask managers whether to cancel or mark the player as having acted for
 * deathmatch. Block damage from explosions, breaking and placing is vetoed while deathmatch
 * forbids it, and explosion block damage is also vetoed while no battle royale is running.
 */
package com.mivedex.brcontrol;

import com.mivedex.brcontrol.brconfig.BRFlowManager;
import com.mivedex.brcontrol.brconfig.BRPlaneManager;
import com.mivedex.brcontrol.brconfig.BRStartPrepManager;
import com.mivedex.brcontrol.brruntime.BRRuntimeManager;
import com.mivedex.brcontrol.commands.BRCommands;
import com.mivedex.brcontrol.commands.DMQueueCommands;
import com.mivedex.brcontrol.commands.DiscordSyncCommands;
import com.mivedex.brcontrol.commands.LeaderboardCommands;
import com.mivedex.brcontrol.commands.VehicleArenaCommands;
import com.mivedex.brcontrol.config.KitConfigManager;
import com.mivedex.brcontrol.dm.DMConfigManager;
import com.mivedex.brcontrol.dm.DMLobbyManager;
import com.mivedex.brcontrol.dm.DMQueueManager;
import com.mivedex.brcontrol.dm.DMRuntimeManager;
import com.mivedex.brcontrol.dm.DeathmatchMapManager;
import com.mivedex.brcontrol.dm.DeathmatchVoteManager;
import com.mivedex.brcontrol.net.ModNetwork;
import com.mivedex.brcontrol.reset.BRResetManager;
import com.mivedex.brcontrol.reset.BRSnapshotSaveWorker;
import com.mivedex.brcontrol.stats.DiscordSyncManager;
import com.mivedex.brcontrol.stats.MatchLeaderboardManager;
import com.mivedex.brcontrol.util.BRRulesDisplayManager;
import com.mivedex.brcontrol.util.PlayerStateUtil;
import com.mivedex.brcontrol.util.SuperbWarfareBridge;
import com.mivedex.brcontrol.vehicle.VehicleManager;
import com.mivedex.brcontrol.vehiclearena.VehicleArenaConfigManager;
import com.mivedex.brcontrol.vehiclearena.VehicleArenaQueueManager;
import com.mivedex.brcontrol.vehiclearena.VehicleArenaRuntimeManager;
import com.mivedex.brcontrol.zone.ZoneManager;
import com.mivedex.brcontrol.zone.config.ZoneConfigManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Central server/runtime event router for Battle Royale, Deathmatch, and Vehicle Arena.
 */
@Mod.EventBusSubscriber(modid = BRControlMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CommonForgeEvents {
    /**
     * The class only holds static handlers that the annotation registers, so it is never
     * instantiated.
     */
    private CommonForgeEvents() {
    }

    /**
     * The parameter type is the base Event, so this handler gets every event posted on the Forge
     * bus and the leaderboard manager picks out the ones it needs. At LOWEST priority it runs
     * after handlers at other priorities, and because receiveCanceled is not set, events canceled
     * earlier never reach it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onForgeEvent(Event event) {
        MatchLeaderboardManager.rememberTaczGunEvent(event);
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Every config is loaded here, before any tick, login or command handler below can read
        // it.
        KitConfigManager.ensureLoaded();
        ZoneConfigManager.ensureLoaded();
        VehicleManager.ensureLoaded();
        DMConfigManager.ensureLoaded();
        DeathmatchMapManager.ensureLoaded();
        DMLobbyManager.ensureLoaded();
        DMQueueManager.ensureLoaded();
        VehicleArenaConfigManager.ensureLoaded();
        VehicleArenaQueueManager.ensureLoaded();
        BRRulesDisplayManager.ensureLoaded();
        MatchLeaderboardManager.ensureLoaded();
        DiscordSyncManager.ensureLoaded();
        SuperbWarfareBridge.forceSafeDefaults(event.getServer());
        // Stale plane mounts are purged at this point and again in onServerStarted, so the cleanup
        // covers the world state at both stages of startup.
        BRPlaneManager.purgeStalePlaneMounts(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        BRPlaneManager.purgeStalePlaneMounts(event.getServer());
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // The dispatcher receives all five command trees each time this event fires.
        BRCommands.register(event.getDispatcher());
        DMQueueCommands.register(event.getDispatcher());
        VehicleArenaCommands.register(event.getDispatcher());
        LeaderboardCommands.register(event.getDispatcher());
        DiscordSyncCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both the START and END phases. Keeping only END makes each
        // manager tick exactly once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // The calls run one after another, so a manager later in this list sees any state that
        // earlier managers changed during the same tick.
        ZoneManager.onServerTick(ServerLifecycleHooks.getCurrentServer());
        VehicleManager.onServerTick(ServerLifecycleHooks.getCurrentServer());
        DeathmatchVoteManager.onServerTick(ServerLifecycleHooks.getCurrentServer());
        DMLobbyManager.onServerTick(ServerLifecycleHooks.getCurrentServer());
        DMRuntimeManager.onServerTick(ServerLifecycleHooks.getCurrentServer());
        VehicleArenaRuntimeManager.onServerTick(ServerLifecycleHooks.getCurrentServer());
        BRFlowManager.onServerTick(ServerLifecycleHooks.getCurrentServer());
        BRPlaneManager.onServerTick(ServerLifecycleHooks.getCurrentServer());
        BRRuntimeManager.onServerTick(ServerLifecycleHooks.getCurrentServer());
        BRStartPrepManager.onServerTick(ServerLifecycleHooks.getCurrentServer());
        BRResetManager.onServerTick(ServerLifecycleHooks.getCurrentServer());
        BRSnapshotSaveWorker.onServerTick(ServerLifecycleHooks.getCurrentServer());
        MatchLeaderboardManager.onServerTick(ServerLifecycleHooks.getCurrentServer());
        PlayerStateUtil.onServerTick(ServerLifecycleHooks.getCurrentServer());
    }

    @SubscribeEvent
    public static void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Zone state and the BR config reach the client before the runtime, start-prep, reset and
        // snapshot join handlers run.
        ZoneManager.syncPlayer(player);
        // The zone wall height reaches a client only in the BR config.
        ModNetwork.sendBRConfig(player);
        BRRuntimeManager.onPlayerLoggedIn(player);
        BRStartPrepManager.onPlayerJoin(player);
        BRResetManager.onPlayerJoin(player);
        BRSnapshotSaveWorker.onPlayerJoin(player);
    }

    @SubscribeEvent
    public static void onLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The same three values read from the leaving player go to each runtime manager. The
        // vehicle arena handles a logout as the removal of a participant.
        DMRuntimeManager.onPlayerLoggedOut(player.m_20194_(), player.m_20148_(), player.m_7755_().getString());
        VehicleArenaRuntimeManager.onParticipantRemoved(player.m_20194_(), player.m_20148_(), player.m_7755_().getString());
        BRRuntimeManager.onPlayerLoggedOut(player.m_20194_(), player.m_20148_(), player.m_7755_().getString());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Respawn is passed to deathmatch, vehicle arena and battle royale in that order.
        DMRuntimeManager.onPlayerRespawn(player);
        VehicleArenaRuntimeManager.onPlayerRespawn(player);
        BRRuntimeManager.onPlayerRespawn(player);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Clone runs when a new player entity replaces the old one. Both must be ServerPlayer
        // before the kit selection is copied, so the chosen kit survives onto the new entity.
        if (!(event.getEntity() instanceof ServerPlayer clone)
                || !(event.getOriginal() instanceof ServerPlayer original)) {
            return;
        }
        KitConfigManager.copyPersistentKitSelection(original, clone);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Each player death goes with its damage source to all three runtime managers, always in
        // the order deathmatch, vehicle arena, battle royale.
        DMRuntimeManager.onPlayerDeath(player, event.getSource());
        VehicleArenaRuntimeManager.onPlayerDeath(player, event.getSource());
        BRRuntimeManager.onPlayerDeath(player, event.getSource());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent also fires for client-side players and in both phases. This filter keeps
        // one server-side call per player tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        DMRuntimeManager.onPlayerTick(player);
        BRPlaneManager.onPlayerTick(player);
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        boolean shouldCancel = false;
        if (event.getEntity() instanceof ServerPlayer target) {
            // The || chain short-circuits. For example, if the deathmatch celebration check
            // returns true, the vehicle arena and battle royale checks are never called. Canceling
            // the attack event stops the damage before any hurt event fires.
            shouldCancel = DMRuntimeManager.shouldCancelCelebrationDamage(target)
                    || VehicleArenaRuntimeManager.shouldCancelDamage(target, event.getSource())
                    || BRRuntimeManager.shouldCancelCelebrationDamage(target)
                    || BRRuntimeManager.shouldCancelCombatDamage(target, event.getSource());
            if (shouldCancel) {
                event.setCanceled(true);
            }
        }
        // The attacker is marked as acting whatever the target is, and even when this attack was
        // just canceled.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker) {
            DMRuntimeManager.markPlayerActed(attacker);
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Only track damage that was not canceled and actually lands.
        if (event.isCanceled()) {
            return;
        }
        // Hurt events whose amount has dropped to zero or below are skipped, so managers only ever
        // record positive damage.
        if (event.getAmount() <= 0.0F) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer target) {
            DMRuntimeManager.onPlayerDamage(target, event.getSource(), event.getAmount());
            VehicleArenaRuntimeManager.onPlayerDamage(target, event.getSource(), event.getAmount());
            BRRuntimeManager.onPlayerDamage(target, event.getSource(), event.getAmount());
        }
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // When the leaderboard manager handles the target as a world toggle, the attack is
            // canceled, and the early return means the hit is not counted as deathmatch activity.
            if (MatchLeaderboardManager.handleWorldToggle(player, event.getTarget())) {
                event.setCanceled(true);
                return;
            }
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            DMRuntimeManager.markPlayerActed(player);
        }
    }

    @SubscribeEvent
    public static void onInteractEntity(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Interactions that the leaderboard manager does not handle pass through untouched.
        if (!MatchLeaderboardManager.handleWorldToggle(player, event.getTarget())) {
            return;
        }
        // A canceled entity interaction reports this result to the game, so the click is treated
        // as handled instead of falling through to normal behavior.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onEntityMount(EntityMountEvent event) {
        // Each guard narrows the case: a server player, a dismount rather than a mount, a plane
        // mount, and a player the plane manager counts as onboard. Only when all four hold is the
        // dismount intercepted.
        if (!(event.getEntityMounting() instanceof ServerPlayer player)) {
            return;
        }
        if (!event.isDismounting()) {
            return;
        }
        if (!BRPlaneManager.isPlaneMount(event.getEntityBeingMounted())) {
            return;
        }
        if (!BRPlaneManager.isOnboard(player)) {
            return;
        }
        // Block the normal dismount and let the plane manager handle the drop instead.
        event.setCanceled(true);
        // The plane manager gets both the player and the mount entity, so it can perform the drop
        // from that mount.
        BRPlaneManager.handleRequestedDrop(player, event.getEntityBeingMounted());
    }

    @SubscribeEvent
    public static void onInteractItem(PlayerInteractEvent.RightClickItem event) {
        // This handler and the two block-click handlers below only mark activity and never cancel.
        if (event.getEntity() instanceof ServerPlayer player) {
            DMRuntimeManager.markPlayerActed(player);
        }
    }

    @SubscribeEvent
    public static void onInteractBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DMRuntimeManager.markPlayerActed(player);
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DMRuntimeManager.markPlayerActed(player);
        }
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Glass stays whole under projectile hits while deathmatch block damage is off.
        if (event.getRayTraceResult() instanceof BlockHitResult blockHit
                && DMRuntimeManager.shouldProtectProjectileHitBlock(event.getProjectile().m_9236_().m_8055_(blockHit.m_82425_()))) {
            event.setCanceled(true);
        }
        // Activity and projectile hits are still recorded when the block hit above was canceled. A
        // hit is remembered only when the victim is also a ServerPlayer.
        if (event.getProjectile().m_19749_() instanceof ServerPlayer player) {
            DMRuntimeManager.markPlayerActed(player);
            if (event.getRayTraceResult() instanceof EntityHitResult hitResult
                    && hitResult.m_82443_() instanceof ServerPlayer victim) {
                MatchLeaderboardManager.rememberProjectileHit(player, victim, event.getProjectile(), hitResult);
            }
        }
    }

    /**
     * Clears explosion block damage while deathmatch forbids it or while no battle royale is running.
     */
    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Clearing the affected-block list leaves the explosion itself in place and only stops it
        // from destroying blocks.
        if (DMRuntimeManager.shouldCancelBlockDamage() || shouldCancelExternalBlockDamage()) {
            event.getAffectedBlocks().clear();
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Activity is marked before the veto check, so a break that is then canceled still counts
        // as acting.
        if (event.getPlayer() instanceof ServerPlayer player) {
            DMRuntimeManager.markPlayerActed(player);
        }
        // The deathmatch veto applies to every break, whoever causes it. The vehicle arena veto is
        // asked only when the breaker is a ServerPlayer.
        if (DMRuntimeManager.shouldCancelBlockDamage()
                || (event.getPlayer() instanceof ServerPlayer player
                && VehicleArenaRuntimeManager.shouldCancelBlockDamage(player))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DMRuntimeManager.markPlayerActed(player);
        }
        // Placement follows the same rule as breaking. The deathmatch veto applies to every
        // placement, and the arena veto needs a ServerPlayer placer.
        if (DMRuntimeManager.shouldCancelBlockDamage()
                || (event.getEntity() instanceof ServerPlayer player && VehicleArenaRuntimeManager.shouldCancelBlockDamage(player))) {
            event.setCanceled(true);
        }
    }

    /**
     * This check is used only for explosions. For example, with no battle royale running, every
     * explosion's block list is cleared even if deathmatch allows block damage.
     */
    private static boolean shouldCancelExternalBlockDamage() {
        return !BRRuntimeManager.isRunning();
    }
}
