/*
 * Tests zone control through admin commands and the zone_phases.json file on one shared server, in
 * order. First, start is refused until an arena is saved; that arena (centre 0 0, radius 100) is
 * the one later tests shrink. Next, a two-phase plan from the file shrinks the radius over time,
 * hurts Gus outside it but not Hal in creative, then locks. After that, a single begin command
 * runs one shift. Finally, deleting the file yields a generated four-phase plan.
 */
package com.mivedex.brcontrol.zone;

import com.mivedex.brcontrol.TestHost;
import com.mivedex.brcontrol.zone.config.ZoneConfigManager;
import com.mivedex.brcontrol.zone.config.ZonePhaseDefinition;
import host.Start;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ZoneManagerTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot(null);
        TestHost.run("join Alex", "join Gus", "join Hal");
    }

    private static double radiusNow() {
        // The radius is worked out from the world time passed in, so the value read depends on how
        // many ticks have run so far.
        return ZoneManager.getActiveZone().radius(Start.server().m_129783_().m_46467_());
    }

    @Test
    @Order(1)
    void startNeedsArena() {
        String out = TestHost.run("as Alex bradmin zone configstart");
        assertTrue(out.contains("Arena zone is not configured yet. Use /bradmin zone setarena <radius> <margin>."), out);
        assertFalse(ZoneManager.isActive());
        out = TestHost.run("as Alex bradmin zone setarena 100 0");
        assertTrue(out.contains("Arena saved: center 0.0 0.0, radius 100.0, margin 0.0"), out);
    }

    @Test
    @Order(2)
    void configuredPhasesShrinkHurtOutsideAndLock() throws Exception {
        // Phase 1 goes from 100 to 50 with a 2-second (40-tick) hold and a 4-second (80-tick)
        // move. Phase 2 shrinks exactly 10 blocks, because its min and max are equal, with a
        // 1-second hold and a 1-second move.
        Files.writeString(TestHost.gameDir.resolve("config/brcontrol/zone_phases.json"), """
                {"autoGenerateFourPhasePlan": false, "phases": [
                 {"targetRadius": 50, "maxCenterShiftBlocks": 0, "countdownSeconds": 0, "holdSeconds": 2,
                  "moveSeconds": 4, "holdForeverIfLast": false, "damagePerSecond": 4.0},
                 {"minShrinkBlocks": 10, "maxShrinkBlocks": 10, "maxCenterShiftBlocks": 0, "countdownSeconds": 0,
                  "holdSeconds": 1, "moveSeconds": 1}]}""");
        TestHost.run("tp Gus 70 64 0", "tp Hal 70 64 0", "gamemode creative Hal", "bradmin zone reload");
        String out = TestHost.run("as Alex bradmin zone configstart", "tick 40");
        assertTrue(out.contains("Zone phase 1 hold started.") && out.contains("Zone phase 1 started moving."), out);
        TestHost.run("tick 40");
        // Forty ticks into the 80-tick move, the radius is 100 - 50 * 40/80 = 75. Gus at x 70 is
        // still inside.
        assertEquals(75.0, radiusNow(), 0.01);
        out = TestHost.run("tick 40");
        // The radius drops below 70 during these 40 ticks, so Gus is warned and damaged. Hal stays
        // at full health.
        assertTrue(out.contains("Zone phase 2 hold started.") && out.contains("[actionbar Gus] Outside the zone!"), out);
        assertEquals(50.0, radiusNow(), 0.01);
        assertTrue(Start.player("Gus").m_21223_() < 20.0F);
        assertEquals(20.0F, Start.player("Hal").m_21223_());
        out = TestHost.run("tick 60");
        assertTrue(out.contains("Zone phase 2 started moving.") && out.contains("Final zone locked."), out);
        // 50 less the fixed 10-block shrink gives 40, and the last phase then locks and stays in
        // HOLD.
        assertEquals(40.0, radiusNow(), 0.01);
        assertEquals(ZoneStageType.HOLD, ZoneManager.getActiveZone().stageType);
        out = TestHost.run("bradmin zone stop");
        assertTrue(out.contains("Zone stopped.") && !ZoneManager.isActive(), out);
    }

    @Test
    @Order(3)
    void beginRunsOneShiftThenLocks() {
        // Gus is moved to the centre before the shift. Only the resulting radius of 30 is checked.
        String out = TestHost.run("tp Gus 0 64 0", "as Alex bradmin zone begin 5 30 1", "tick 200");
        assertTrue(out.contains("Zone phase 1 hold started.") && out.contains("[actionbar Alex] Zone moves in 10s")
                && out.contains("Zone phase 1 started moving."), out);
        out = TestHost.run("tick 100");
        assertTrue(out.contains("Final zone locked."), out);
        assertEquals(30.0, radiusNow(), 0.01);
        TestHost.run("bradmin zone stop");
    }

    @Test
    @Order(4)
    void generatedPlanNarrowsToFinalRadius() throws Exception {
        // Once the file is gone, reload falls back to a generated plan. For radius 300, the
        // targets step down by 68, 66 and 66 to 100, and the fourth phase neither moves nor ends.
        // For radius 50, the third target is 47.
        Files.delete(TestHost.gameDir.resolve("config/brcontrol/zone_phases.json"));
        ZoneConfigManager.reload();
        List<ZonePhaseDefinition> plan = ZoneConfigManager.getPhases(300);
        assertEquals(4, plan.size());
        assertEquals(232.0, plan.get(0).targetRadius, 0.01);
        assertEquals(166.0, plan.get(1).targetRadius, 0.01);
        assertEquals(100.0, plan.get(2).targetRadius, 0.01);
        assertTrue(plan.get(3).noMove && plan.get(3).holdForeverIfLast);
        assertEquals(47.0, ZoneConfigManager.getPhases(50).get(2).targetRadius, 0.01);
    }
}
