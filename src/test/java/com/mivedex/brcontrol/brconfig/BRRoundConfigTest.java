/*
 * Drives BRRoundConfigManager through console commands, menu clicks and direct calls, and reads
 * results from summary lines and the saved battle_royale_config.json. The three ordered tests
 * share state: test 2 starts from what test 1 set (sniper_only, ground 0-1, random 3, useZone on)
 * and test 3 overwrites the file by hand.
 */
package com.mivedex.brcontrol.brconfig;

import com.mivedex.brcontrol.TestHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BRRoundConfigTest {
    private static Path file;

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot("Dev");
        file = TestHost.gameDir.resolve("config/brcontrol/battle_royale_config.json");
    }

    @Test
    @Order(1)
    void configCommandsStoreSortedRangesAndValidateNames() throws Exception {
        // Both the brconfig and the br config spellings are used; chests 10 5 is given max first.
        String out = TestHost.run("bradmin brconfig show", "bradmin brconfig chests 10 5", "bradmin br config vehicles air 4 2",
                "bradmin brconfig vehicles random 3 3", "bradmin brconfig vehicles tank 1 0", "bradmin brconfig preset Sniper_Only",
                "bradmin brconfig preset foo", "bradmin br config zonepreset nope", "bradmin brconfig usezone on",
                "bradmin brconfig wallheight 60", "bradmin br config prepticks 2", "bradmin brconfig bus dropallowed set 12.34",
                "bradmin br config bus dropallowed get", "bradmin brconfig pool my:pool");
        // This first summary comes from show, before any change, so it lists the defaults.
        assertTrue(out.contains("BR setup: preset=default, pool=battle_royale:battle_royale_pool, zonePreset=auto_4phase, useZone=off,"
                + " respawn=off, zoneWallHeight=100, prep=8 chunk(s) / 1 tick(s), busDropAllowed=50, busCenterAlign=96,"
                + " chests=1400-2200, ground=8-14, heli=1-3, plane=0-2, random=0-2"), out);
        assertTrue(out.contains("Unknown preset. Valid: default, pistols_only, explosives_only, sniper_only"), out);
        assertTrue(out.contains("Unknown zone preset: nope"), out);
        assertTrue(out.contains("BR bus drop-allowed distance: 12.3 blocks"), out);
        // Traced: chests 10 5 gives 5-10, tank 1 0 gives ground 0-1, air 4 2 gives heli 2-4,
        // random 3 3 shows as 3, and 12.34 prints as 12.3; the rejected preset and zone preset
        // leave their values alone.
        assertTrue(out.contains("BR setup: preset=sniper_only, pool=my:pool, zonePreset=auto_4phase, useZone=on, respawn=off,"
                + " zoneWallHeight=60, prep=8 chunk(s) / 2 tick(s), busDropAllowed=12.3, busCenterAlign=96,"
                + " chests=5-10, ground=0-1, heli=2-4, plane=0-2, random=3"), out);
        String json = Files.readString(file);
        // The new pool becomes mainPool and is added as the last entry of the pools array.
        assertTrue(json.contains("\"mainPool\": \"my:pool\"") && json.contains("\"my:pool\"\n  ]"), json);
        // The file keeps full precision; only the display rounds.
        assertTrue(json.contains("\"busDropAllowedDistance\": 12.34"), json);
    }

    @Test
    @Order(2)
    void settingsMenuButtonsAdjustWithTheMaxNeverBelowTheMin() {
        // Ground is 0-1: two steps down on the max stop at the min; a step up on the min lifts the max with it.
        TestHost.run("as Dev brmenu", "click Battle Royale Settings", "click - #4", "click - #4", "click Respawn: OFF", "tick 1");
        String summary = BRRoundConfigManager.summary();
        assertTrue(summary.contains("ground=0,") && summary.contains("respawn=on"), summary);
        TestHost.run("click + #3", "tick 1");
        assertTrue(BRRoundConfigManager.summary().contains("ground=1,"), BRRoundConfigManager.summary());

        // From random 3-3, -10 on the max clamps to the min 3; chests_min -5 clamps to 0;
        // toggle_zone 1 leaves useZone on; the unknown key changes nothing.
        BRRoundConfigManager.adjust("random_max", -10);
        BRRoundConfigManager.setValue("chests_min", -5);
        BRRoundConfigManager.setValue("toggle_zone", 1);
        BRRoundConfigManager.adjust("unknown", 5);
        summary = BRRoundConfigManager.summary();
        assertTrue(summary.endsWith("random=3"), summary);
        assertTrue(summary.contains("chests=0-10") && summary.contains("useZone=on"), summary);

        // Cycling wraps both ways.
        BRRoundConfigManager.cyclePreset(1);
        // sniper_only is the last of the four presets, so +1 wraps to default and -1 wraps back.
        assertEquals("default", BRRoundConfigManager.snapshot().presetMode());
        BRRoundConfigManager.cyclePreset(-1);
        assertEquals("sniper_only", BRRoundConfigManager.snapshot().presetMode());
        BRRoundConfigManager.cyclePool(1);
        // my:pool is the last pool, so +1 wraps to the first.
        assertEquals("battle_royale:battle_royale_pool", BRRoundConfigManager.snapshot().mainPool());
    }

    @Test
    @Order(3)
    void reloadRepairsAHandEditedFile() throws Exception {
        // The file puts max below min, leaves the preset blank, names an unknown zone preset,
        // empties the pool list and zeroes prep chunks.
        Files.writeString(file, "{\"chestsMin\": 30, \"chestsMax\": 4, \"presetMode\": \" \", \"zonePresetId\": \"bogus\","
                + " \"availablePools\": [], \"mainPool\": \"x:y\", \"prepChunksPerStep\": 0, \"busMaxCenterAlignment\": 0}");
        String out = TestHost.run("bradmin brconfig reload", "bradmin br config show");
        assertTrue(out.contains("BR setup config reloaded."), out);
        // Traced: min 30 with max 4 becomes 30; the blank preset falls back to default and bogus
        // to auto_4phase; prep chunks 0 show as 8; center alignment 0 is kept; absent ground,
        // heli, plane and random show 0, while absent busDropAllowed and zoneWallHeight show 50
        // and 100.
        assertTrue(out.contains("BR setup: preset=default, pool=x:y, zonePreset=auto_4phase, useZone=off, respawn=off,"
                + " zoneWallHeight=100, prep=8 chunk(s) / 1 tick(s), busDropAllowed=50, busCenterAlign=0, chests=30,"
                + " ground=0, heli=0, plane=0, random=0"), out);
        // The empty pool list is refilled on reload, to 5 entries with mainPool x:y.
        assertEquals(5, BRRoundConfigManager.availablePools().size());
    }
}
