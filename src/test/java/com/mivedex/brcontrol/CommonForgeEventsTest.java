/*
 * Posts Forge events straight onto the event bus and reads their effects through console replies,
 * the cancel flag that post returns, and the saved leaderboard file. The ordered tests share one
 * deathmatch and one world, so later tests build on earlier state. Test 4's hit count includes the
 * attack from test 1, and the block damage switch turned on in the placement test stays on
 * afterwards. The login and wall-height tests add and remove Eve and Dev without touching the
 * round.
 */
package com.mivedex.brcontrol;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivedex.brcontrol.client.ClientState;
import host.Start;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Forge events reach the running deathmatch: a round between Alex and Bob is started once. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommonForgeEventsTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot("Dev");
        String out = TestHost.run("join Alex", "join Bob", "bradmin dmmap create arena",
                "tp Alex 10 64 10", "as Alex bradmin dmmap addspawn arena 1",
                "tp Alex 50 64 50", "as Alex bradmin dmmap addspawn arena 2",
                "as Alex joindm", "as Bob joindm", "bradmin dm runtime start arena");
        // Boot output must name both players; without a started round every later test would check
        // the wrong state.
        assertTrue(out.contains("Deathmatch started on arena with 2 players."), out);
    }

    private static ServerLevel overworld() {
        return Start.server().m_129783_();
    }

    @Test
    @Order(1)
    void attacksAndProjectilesCountAsActing() {
        // Before a player has acted, a kit choice applies at once; the message changing to "queued
        // for next death" below shows the actions were counted.
        assertTrue(TestHost.run("as Alex kit rifleman").contains("Kit selected: rifleman"));
        assertTrue(TestHost.run("as Bob kit rifleman").contains("Kit selected: rifleman"));
        TestHost.run("attack Alex Bob");
        ServerPlayer bob = Start.player("Bob");
        // An anonymous Projectile subclass sets owner in an instance initializer so the impact is
        // credited to Bob.
        Projectile arrow = new Projectile(EntityType.FIREWORK_ROCKET, overworld()) {
            {
                owner = bob;
            }
        };
        MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(arrow, new EntityHitResult(Start.player("Alex"), Vec3.f_82478_)));
        assertTrue(TestHost.run("as Alex kit rifleman").contains("Kit queued for next death: rifleman"));
        assertTrue(TestHost.run("as Bob kit rifleman").contains("Kit queued for next death: rifleman"));
    }

    @Test
    @Order(3)
    void placementsAndExplosionsAreProtected() {
        BlockPos pos = new BlockPos(1, 64, 1);
        // Placed by no entity, still refused while block damage is off.
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(null, overworld(), pos, Blocks.f_50016_.m_49966_())));
        // Projectile hits keep glass whole and go through anything else.
        Projectile arrow = new Projectile(EntityType.FIREWORK_ROCKET, overworld()) {
        };
        BlockPos glass = new BlockPos(2, 64, 2);
        overworld().m_7731_(glass, BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.parse("minecraft:glass")).m_49966_(), 3);
        // post returns true when a handler cancelled the event; glass is the case that is refused.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(arrow, new BlockHitResult(Vec3.f_82478_, glass))));
        // The block at pos is not glass, so the impact goes through uncancelled.
        assertFalse(MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(arrow, new BlockHitResult(Vec3.f_82478_, pos))));
        // Turning block damage on lifts both the glass and the placement protection; it stays on
        // for the rest of the class.
        TestHost.run("bradmin dm config blockdamage on");
        assertFalse(MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(arrow, new BlockHitResult(Vec3.f_82478_, glass))));
        assertFalse(MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(null, overworld(), pos, Blocks.f_50016_.m_49966_())));
        // With no battle royale running, explosions never break blocks, even when the deathmatch allows it.
        List<BlockPos> blocks = new ArrayList<>(List.of(pos));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(overworld(), blocks, new ArrayList<>()));
        // An emptied list means the explosion destroys no block.
        assertTrue(blocks.isEmpty());
    }

    @Test
    @Order(4)
    void landedHitsAreCountedForTheResult() throws Exception {
        // Alex deals 100 damage, the kill limit drops to 1 and one tick lets the runtime see it,
        // which ends the round and writes the leaderboard file.
        String out = TestHost.run("as Alex damage Bob 100", "bradmin dm config kills 1", "tick 1");
        assertTrue(out.contains("Kill limit reached"), out);
        // The attack and the damage both landed on Bob.
        JsonObject alex = JsonParser.parseString(Files.readString(TestHost.gameDir.resolve("config/brcontrol/match_leaderboards.json")))
                .getAsJsonObject().getAsJsonObject("dm").getAsJsonObject("name:alex");
        // Entries are keyed by a lower-cased name key, here name:alex; 2 is the attack plus the
        // damage.
        assertEquals(2, alex.get("hits").getAsInt());
    }

    @Test
    @Order(5)
    void loginClearsLeftoverRoundTagsAndSendsToHub() {
        TestHost.run("join Eve");
        // Eve gets the br_alive tag by hand, then logs out and back in, so the login handler is
        // what must clear it.
        Start.player("Eve").m_20049_("br_alive");
        String out = TestHost.run("leave Eve", "join Eve");
        // The same login both sends Eve to the hub and drops the tag.
        assertTrue(out.contains("[to Eve] Sent to hub."), out);
        assertFalse(Start.player("Eve").m_19880_().contains("br_alive"));
    }

    @Test
    @Order(6)
    void aJoiningClientGetsTheConfiguredWallHeight() {
        // Dev, the local client, is away while the height changes.
        TestHost.run("leave Dev", "bradmin brconfig wallheight 150", "join Dev");
        // ClientState holds the client's copy; it reads 150 only if Dev's join sent the new
        // height.
        assertEquals(150, ClientState.brZoneWallHeight());
    }
}
