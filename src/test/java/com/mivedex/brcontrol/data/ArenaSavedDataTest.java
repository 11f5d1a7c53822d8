/*
 * Sets the hub, arena and reset region through commands, shuts the server down and boots it again
 * on the same game directory. It then checks the reloaded arena data field by field and through
 * the doctor and hub commands. The restart must yield a new data object, so the values can only
 * come from the saved brcontrol_arena.dat.
 */
package com.mivedex.brcontrol.data;

import com.mivedex.brcontrol.TestHost;
import host.Start;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArenaSavedDataTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot(null);
    }

    @Test
    void hubArenaAndRegionSurviveRestart() {
        TestHost.run("join Alex");
        // Puts Alex at fractional coordinates with a set yaw so the values stored by sethub can be
        // compared after the restart.
        Start.player("Alex").m_8999_(Start.server().m_129783_(), 12.5, 70, -7.5, 90.0F, 10.0F);
        // A tp with whole numbers places Alex at block centres, so the arena centre reads 100.5
        // while the reset corner keeps block z 200.
        TestHost.run("as Alex bradmin sethub", "tp Alex 100 64 200", "as Alex bradmin zone setarena 250 12", "as Alex bradmin resetregion set1");
        ArenaSavedData before = ArenaSavedData.get(Start.server().m_129783_());
        assertTrue(before.hasHub() && before.hasArena() && before.hasResetRegion());

        Start.shutdown();
        assertTrue(Files.isRegularFile(TestHost.gameDir.resolve("world/data/brcontrol_arena.dat")));
        Start.boot(TestHost.gameDir, null);

        ArenaSavedData data = ArenaSavedData.get(Start.server().m_129783_());
        assertFalse(data == before);
        // hubPos holds block x 12, while the later hub teleport lands on the exact stored 12.5 and
        // -7.5.
        assertEquals(12, data.hubPos().m_123341_());
        assertEquals(90.0F, data.hubYaw());
        assertEquals(250.0, data.arenaRadius());
        assertEquals(12.0, data.zoneMargin());
        assertEquals(100.5, data.arenaCenterX());
        assertEquals(200, data.resetPos1().m_123343_());
        String out = TestHost.run("bradmin doctor", "join Alex", "as Alex hub");
        assertTrue(out.contains("[OK] Hub spawn configured.") && out.contains("[OK] Battle Royale arena configured.")
                && out.contains("[OK] Reset region configured.") && out.contains("Sent to hub."), out);
        ServerPlayer alex = Start.player("Alex");
        assertEquals(12.5, alex.m_20185_());
        assertEquals(-7.5, alex.m_20189_());
    }
}
