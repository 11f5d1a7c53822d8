/*
 * Drives the bradmin vehicles commands for templates saved from held items, pads placed at Dev's
 * position, and round spawns. The tests check chat output, spawned entities and the JSON files
 * under config/brcontrol. The ordered tests share state: the templates tank1, jet1 and rock and
 * the pads g1, h1 and x1 from the first tests are what the spawn tests summon on. Later tests
 * delete some of them on purpose to reach the messages for missing pads and templates.
 */
package com.mivedex.brcontrol.vehicle;

import com.mivedex.brcontrol.TestHost;
import host.Start;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Templates and pads made in the first tests are used by the spawn tests after them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VehicleManagerTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot("Dev");
    }

    private static void moveDev(double x, double z) {
        // Puts Dev at y 64 with the given x and z; the pad commands then take their position from
        // there.
        Start.player("Dev").m_7678_(x, 64, z, 0, 0);
    }

    private static List<Entity> entities(String id) {
        // Matches entities by registry id and skips removed ones, so entities taken out this tick
        // are not counted.
        return Start.server().m_129783_().allEntities().stream()
                .filter(e -> !e.isRemoved() && BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString().equals(id)).toList();
    }

    @Test
    @Order(1)
    void saveheldStoresTheHeldContainersEntityTypeAndSource() throws Exception {
        // The first saveheld runs with nothing held and fails. The chests carry the entity id one
        // or two BlockEntityTag levels deep, and the stone carries none.
        String out = TestHost.run("as Dev bradmin vehicles template saveheld tank1 ground",
                "give Dev minecraft:chest{BlockEntityTag:{EntityType:\"superbwarfare:m_1a2\"}}",
                "as Dev bradmin vehicles template saveheld tank1 ground 3", "clear Dev",
                "give Dev minecraft:chest{BlockEntityTag:{BlockEntityTag:{EntityType:\"ashvehicle:mi_28\"}}}",
                "as Dev bradmin vehicles template saveheld jet1 air", "clear Dev", "give Dev minecraft:stone",
                "as Dev bradmin vehicles template saveheld rock plane", "bradmin vehicles reload",
                "bradmin vehicles template list");
        assertTrue(out.contains("Hold the SuperbWarfare/AshVehicle container item in your main hand first."), out);
        assertTrue(out.contains("Saved vehicle template tank1 [ground, source=superbwarfare]"), out);
        // The air type is saved as heli, and the source comes from the namespace of the id.
        assertTrue(out.contains("Saved vehicle template jet1 [heli, source=ashvehicle]"), out);
        // The list is sorted by id. tank1 keeps weight 3 from its trailing argument, and rock,
        // which has no entity id, gets source auto.
        assertTrue(out.contains("Vehicle templates: jet1[heli,w=1,src=a], rock[plane,w=1,src=auto], tank1[ground,w=3,src=s]"), out);
        String file = Files.readString(TestHost.gameDir.resolve("config/brcontrol/vehicle_templates.json"));
        assertTrue(file.contains("\"summonId\": \"superbwarfare:m_1a2\""), file);
    }

    @Test
    @Order(2)
    void padsAreAddedFoundTeleportedToAndRemoved() {
        // Pad positions are taken as Dev's block position, so 0.3, 0.6 becomes 0, 64, 0.
        moveDev(0.3, 0.6);
        String out = TestHost.run("as Dev bradmin vehicles pad add g1 ground", "as Dev bradmin vehicles pad add g1 heli");
        moveDev(100, 0);
        out += TestHost.run("as Dev bradmin vehicles pad add h1 air");
        moveDev(200, 0);
        out += TestHost.run("as Dev bradmin vehicles pad add x1 plane");
        moveDev(300, 0);
        // m1 (random, listed as mixed) and tmp both sit at 300, 64, 0.
        out += TestHost.run("as Dev bradmin vehicles pad add m1 random", "as Dev bradmin vehicles pad add tmp ground");
        moveDev(303, 5);
        // From 303, 64, 5 the nearest pad is m1, of the two pads on that spot, and removeNearest
        // takes it.
        out += TestHost.run("as Dev bradmin vehicles pad nearest", "as Dev bradmin vehicles pad removeNearest",
                "bradmin vehicles pad list");
        assertTrue(out.contains("Added vehicle pad g1 [ground] at 0, 64, 0"), out);
        assertTrue(out.contains("Pad id already exists: g1"), out);
        assertTrue(out.contains("Nearest pad: m1 [mixed] @ 300,64,0"), out);
        assertTrue(out.contains("Removed vehicle pad m1"), out);
        assertTrue(out.contains("Vehicle pads: g1[ground @ 0,64,0], h1[heli @ 100,64,0], tmp[ground @ 300,64,0], x1[plane @ 200,64,0]"), out);

        // At x 320 the nearest pad, tmp, is 20 blocks away and removeNearest removes nothing. None
        // of these outputs contains Removed, yet tmp leaves the list, and m1 is added again here
        // as mixed.
        moveDev(320, 0);
        out = TestHost.run("as Dev bradmin vehicles pad removeNearest", "as Dev bradmin vehicles pad tp h1",
                "bradmin vehicles pad remove tmp", "as Dev bradmin vehicles pad add m1 mixed");
        assertFalse(out.contains("Removed"), out);
        ServerPlayer dev = Start.player("Dev");
        // The teleport lands at the pad's block center, 100.5, one block above the pad's y, at
        // 65.0.
        assertEquals(100.5, dev.m_20185_(), 1e-6);
        assertEquals(65.0, dev.m_20186_(), 1e-6);
        assertFalse(TestHost.run("bradmin vehicles pad list").contains("tmp"));
    }

    @Test
    @Order(3)
    void spawnroundSummonsOnPadsAndClearpadsRemovesTheVehicles() {
        // The stray vehicle-mod entity is 10 blocks from pad g1 and the far one 1000 blocks away;
        // the pig is a plain mob 5 blocks away.
        String out = TestHost.run("summon superbwarfare:stray 10 64 0", "summon superbwarfare:far 1000 64 0",
                "summon minecraft:pig 5 64 0", "bradmin vehicles spawnround 1 1 1 0");
        // rock is the only plane template and has no summon id, so nothing spawns for plane.
        assertTrue(out.contains("Vehicle template rock has no summon id."), out);
        assertTrue(out.contains("Failed to spawn any vehicles for type plane."), out);
        assertTrue(out.contains("Vehicle pads spawned. ground=1, heli=1, plane=1, mixed=0"), out);
        Entity tank = entities("superbwarfare:m_1a2").get(0);
        assertTrue(tank.m_19880_().contains("br_vehicle"));
        // Ground vehicles start 0.1 above the pad's y of 64.
        assertEquals(64.1, tank.m_20186_(), 1e-6);
        // Air templates start 1.2 above the pad.
        assertEquals(65.2, entities("ashvehicle:mi_28").get(0).m_20186_(), 1e-6);
        // A vehicle-mod entity near a pad is swept, one far away and a plain mob stay.
        assertTrue(entities("superbwarfare:stray").isEmpty());
        assertEquals(1, entities("superbwarfare:far").size());

        out = TestHost.run("bradmin vehicles template delete rock", "bradmin vehicles spawnround 0 0 0 1");
        // One mixed vehicle is asked for with rock deleted. Exactly one vehicle of the two kinds
        // remains, so the earlier round's tank and mi_28 are gone.
        assertTrue(entities("superbwarfare:m_1a2").size() + entities("ashvehicle:mi_28").size() == 1, out);
        out = TestHost.run("bradmin vehicles clearpads");
        assertTrue(out.contains("Cleared spawned BR vehicles."), out);
        assertTrue(entities("superbwarfare:m_1a2").isEmpty() && entities("ashvehicle:mi_28").isEmpty());
        // clearpads leaves the plain mob.
        assertEquals(1, entities("minecraft:pig").size());
    }

    @Test
    @Order(4)
    void spawnroundReportsMissingPadsAndTemplates() {
        // Deleting jet1 leaves no heli template, and removing x1 leaves no plane pad.
        String out = TestHost.run("bradmin vehicles template delete jet1", "bradmin vehicles pad remove x1",
                "bradmin vehicles spawnround 0 1 1 0");
        assertTrue(out.contains("No vehicle templates found for type heli."), out);
        assertTrue(out.contains("No enabled plane pads found."), out);
    }

    @Test
    @Order(5)
    void roundRangesAreOrderedAndSaved() throws Exception {
        // A range given high-to-low is stored low-to-high, so 5 2 becomes 2-5, and an equal pair
        // for random shows as the single value 3. Ground and plane keep values this test does not
        // set.
        String out = TestHost.run("bradmin vehicles round set heli 5 2", "bradmin vehicles round set random 3 3");
        assertTrue(out.contains("Vehicle round config: ground=8-14, heli=2-5, plane=0-2, mixed=3"), out);
        assertTrue(Files.readString(TestHost.gameDir.resolve("config/brcontrol/vehicle_round.json")).contains("\"heliMin\": 2"));
    }

    @Test
    @Order(6)
    void spawnroundWithoutCountsRollsTheRoundRanges() {
        // Fixing every range makes the roll certain: one ground vehicle and nothing else.
        String out = TestHost.run("bradmin vehicles round set ground 1 1", "bradmin vehicles round set heli 0 0",
                "bradmin vehicles round set plane 0 0", "bradmin vehicles round set mixed 0 0", "bradmin vehicles spawnround");
        assertTrue(out.contains("Vehicle rolls this round: ground=1, heli=0, plane=0, mixed=0"), out);
        // Exactly one tank also shows that no vehicle from earlier tests is left.
        assertEquals(1, entities("superbwarfare:m_1a2").size());
    }

    @Test
    @Order(7)
    void unreadablePadsFileKeepsItsBytes() throws Exception {
        Path file = TestHost.gameDir.resolve("config/brcontrol/vehicle_pads.json");
        // A lone brace followed by 0xFF, a byte that never occurs in UTF-8, makes the file
        // unreadable as JSON.
        byte[] bad = {'{', (byte) 0xFF};
        Files.write(file, bad);
        // The reload loads no pads, and adding p9 still succeeds.
        String out = TestHost.run("bradmin vehicles reload", "bradmin vehicles pad list", "as Dev bradmin vehicles pad add p9 ground");
        assertTrue(out.contains("Vehicle pads: none") && out.contains("Added vehicle pad p9"), out);
        // The file must still hold exactly the bad bytes, so the failed load did not lead to the
        // file being overwritten.
        assertArrayEquals(bad, Files.readAllBytes(file));
    }
}
