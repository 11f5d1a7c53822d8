/*
 * Tests the zone preset store through a click-driven settings menu and through its static methods,
 * checking both the stored presets and the zone_presets.json text. The first test creates a preset
 * from the menu, edits its first phase, deletes it, and finds that a built-in preset cannot be
 * deleted. The second test loads a handwritten file to check how ids are sorted and filtered, what
 * defaults empty presets get, how out-of-range phase values are normalised, and the rules for
 * removal, cycling, duplicates and deletion.
 */
package com.mivedex.brcontrol.zonepreset;

import com.mivedex.brcontrol.TestHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ZonePresetManagerTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot("Dev");
    }

    private static Path file() {
        return TestHost.gameDir.resolve("config/brcontrol/zone_presets.json");
    }

    @Test
    @Order(1)
    void editorCreatesEditsAndDeletesPreset() throws Exception {
        TestHost.run("as Dev brmenu", "click Battle Royale Settings", "click Edit Zone Preset", "click New");
        // New presets follow the four already listed, so the new id is at index 4. It is saved to
        // the file at once.
        String id = ZonePresetManager.ids().get(4);
        assertTrue(id.startsWith("custom_") && Files.readString(file()).contains(id));
        // From the first preset, "<" wraps to the new one, the last.
        String out = TestHost.run("click < #1", "click + #1", "click Add Phase", "click Toggle #2", "screen");
        assertTrue(out.contains("Preset ID: " + id) && out.contains("Phase 1/5"), out);
        // Reloading before reading shows that the menu edits were written to the file, not only
        // held in memory.
        ZonePresetManager.reload();
        ZonePresetManager.PhaseData first = ZonePresetManager.getPresetCopy(id).phases.get(0);
        assertEquals(360, first.holdSeconds);
        assertTrue(first.holdForeverIfLast);
        assertEquals(300, ZonePresetManager.getPresetCopy("auto_4phase").phases.get(0).holdSeconds);

        // Deleting removes the preset from memory and from the file, and the menu moves on to
        // auto_4phase.
        out = TestHost.run("click Delete", "screen");
        assertFalse(ZonePresetManager.contains(id));
        assertFalse(Files.readString(file()).contains(id));
        assertTrue(out.contains("Preset ID: auto_4phase"), out);
        // Built-ins stay.
        TestHost.run("click Delete");
        assertEquals(4, ZonePresetManager.ids().size());
    }

    @Test
    @Order(2)
    void phaseRemovalAndNormalisationRules() throws Exception {
        Files.writeString(file(), """
                {"presets": [{"id": "zz", "phases": [{"holdSeconds": -5, "minShrinkBlocks": 30, "maxShrinkBlocks": 10,
                  "moveSpeedBlocksPerSecond": 0.05, "damagePerSecond": 0}]}, {"id": "aa"}, {"id": ""}]}""");
        ZonePresetManager.reload();
        // Ids come back sorted, and the blank id is dropped.
        assertEquals(java.util.List.of("aa", "zz"), ZonePresetManager.ids());
        // A preset with no phases gets four phases, and with no display name it shows its id.
        assertEquals(4, ZonePresetManager.getPresetCopy("aa").phases.size());
        assertEquals("aa", ZonePresetManager.displayName("aa"));
        ZonePresetManager.PhaseData p = ZonePresetManager.getPresetCopy("zz").phases.get(0);
        // Each phase value is normalised: hold -5 becomes 0, max shrink 10 is raised to the min of
        // 30, speed 0.05 becomes 2.0, and damage 0 becomes 1.0.
        assertEquals(0, p.holdSeconds);
        assertEquals(30, p.maxShrinkBlocks);
        assertEquals(2.0, p.moveSpeedBlocksPerSecond);
        assertEquals(1.0f, p.damagePerSecond);
        // A preset's only phase cannot be removed.
        assertFalse(ZonePresetManager.removeLastPhase("zz"));
        // Cycling forward from the last id wraps to the first.
        assertEquals("aa", ZonePresetManager.cycle("zz", 1));
        assertFalse(ZonePresetManager.createPreset("aa", "Again", null));
        assertTrue(ZonePresetManager.deletePreset("aa") && ZonePresetManager.ids().equals(java.util.List.of("zz")));
    }
}
