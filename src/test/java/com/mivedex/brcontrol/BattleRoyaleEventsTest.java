/*
 * Checks that while a battle royale round is running, an explosion keeps its block list, so the
 * blocks can break. Setup joins Alex and Bob, sets an arena, queues both, starts a round and ticks
 * until the runtime reports running.
 */
package com.mivedex.brcontrol;

import com.mivedex.brcontrol.brconfig.BRLobbyManager;
import com.mivedex.brcontrol.brruntime.BRRuntimeManager;
import host.Start;
import net.minecraft.core.BlockPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BattleRoyaleEventsTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot(null);
        TestHost.run("join Alex", "join Bob", "as Alex bradmin zone setarena 100 10");
        BRLobbyManager.join(Start.player("Alex"));
        BRLobbyManager.join(Start.player("Bob"));
        TestHost.run("as Alex bradmin br start");
        // Waits at most 100 steps of 5 ticks, 500 ticks in all, before the assertion below fails.
        for (int i = 0; i < 100 && !BRRuntimeManager.isRunning(); i++) {
            TestHost.run("tick 5");
        }
        assertTrue(BRRuntimeManager.isRunning());
    }

    @Test
    void explosionsBreakBlocksWhileARoundRuns() {
        List<BlockPos> blocks = new ArrayList<>(List.of(new BlockPos(1, 64, 1)));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(Start.server().m_129783_(), blocks, new ArrayList<>()));
        // With no round running, the same event empties the list; here the one position stays.
        assertEquals(1, blocks.size());
    }
}
