/*
 * Places, redraws and removes the battle royale rules display, a column of tagged armor stands,
 * through the bradmin brrulesdisplay commands. The tests check the stands in the world and the
 * saved JSON file. The three tests run in order on the same display: set, then refresh, then
 * clear.
 */
package com.mivedex.brcontrol.util;

import com.mivedex.brcontrol.TestHost;
import host.Start;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BRRulesDisplayManagerTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot(null);
        TestHost.run("join Alex", "tp Alex 5 80 5");
    }

    private static List<Entity> stands() {
        // Counts only armor stands tagged br_rules_display, taken from every entity in the level
        // from m_129783_.
        return Start.server().m_129783_().allEntities().stream()
                .filter(e -> e instanceof ArmorStand && e.m_19880_().contains("br_rules_display")).toList();
    }

    @Test
    @Order(1)
    void setHereShowsTheRulesAndSavesThePlace() throws Exception {
        String out = TestHost.run("as Alex bradmin brrulesdisplay sethere", "bradmin brrulesdisplay status");
        assertTrue(out.contains("[to Alex] BR rules display set here."), out);
        // Alex was moved to 5 80 5, and the status reports 5.5, 80.0, 5.5.
        assertTrue(out.contains("BR rules display: minecraft:overworld @ 5.5, 80.0, 5.5"), out);
        List<Entity> stands = stands();
        // Thirteen lines: the title at index 0 and the zone line at index 3.
        assertEquals(13, stands.size());
        assertEquals("Battle Royale Rules", stands.get(0).getCustomName().getString());
        assertEquals("Zone: OFF", stands.get(3).getCustomName().getString());
        // Each line sits 0.28 below the one before, so the last one, index 12, is at 80.0 - 3.36 =
        // 76.64.
        assertEquals(80.0 - 12 * 0.28, stands.get(12).m_20186_(), 1e-9);
        String json = Files.readString(TestHost.gameDir.resolve("config/brcontrol/battle_royale_rules_display.json"));
        assertTrue(json.contains("\"enabled\": true") && json.contains("\"y\": 80.0"), json);
    }

    @Test
    @Order(2)
    void configChangesAndRefreshRedrawWithoutDuplicates() {
        // Turning the zone on changes the text of the zone line.
        TestHost.run("bradmin brconfig usezone on");
        assertTrue(TestHost.run("as Alex bradmin brrulesdisplay refresh").contains("BR rules display refreshed."));
        List<Entity> stands = stands();
        // Still 13 after the refresh, so the old stands are replaced rather than added to.
        assertEquals(13, stands.size());
        assertEquals("Zone: ON \u2022 phases=4", stands.get(3).getCustomName().getString());
        // The zone setting is switched off again, as it was before this test.
        TestHost.run("bradmin brconfig usezone off");
    }

    @Test
    @Order(3)
    void clearRemovesTheStandsAndDisables() throws Exception {
        String out = TestHost.run("as Alex bradmin brrulesdisplay clear", "bradmin brrulesdisplay status");
        assertTrue(out.contains("BR rules display cleared."), out);
        assertTrue(out.contains("BR rules display: disabled"), out);
        assertEquals(0, stands().size());
        // A disabled display stays away on later refreshes.
        TestHost.run("as Alex bradmin brrulesdisplay refresh");
        assertEquals(0, stands().size());
        String json = Files.readString(TestHost.gameDir.resolve("config/brcontrol/battle_royale_rules_display.json"));
        // The file keeps enabled false, which is what keeps the display away on refresh.
        assertTrue(json.contains("\"enabled\": false"), json);
    }
}
