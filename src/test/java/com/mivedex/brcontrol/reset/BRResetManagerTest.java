/*
 * Exercises the bradmin resetregion commands end to end: selecting a region, saving a chunk
 * snapshot, then restoring it, first with a cancelled run and then with a full run. Commands and
 * ticks go through TestHost.run. Blocks are changed directly on the level between the save and the
 * restore so the restore can be checked.
 */
package com.mivedex.brcontrol.reset;

import com.mivedex.brcontrol.TestHost;
import host.Start;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BRResetManagerTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot(null);
        TestHost.run("join Alex");
    }

    @Test
    void regionSnapshotRestoreCancelAndStatus() throws Exception {
        // Before any region exists, show and save report that nothing is selected, and status and
        // start report the missing snapshot meta file.
        String out = TestHost.run("as Alex bradmin resetregion show", "as Alex bradmin resetregion save",
                "bradmin resetregion status", "bradmin resetregion start");
        assertTrue(out.contains("No reset region selected yet.") && out.contains("No reset region selected.")
                && out.contains("BR reset idle | snapshot missing")
                && out.contains("Failed to load BR reset snapshot: snapshot meta file is missing"), out);

        out = TestHost.run("tp Alex 20 70 -5", "as Alex bradmin resetregion set1", "tp Alex -3 64 2",
                "as Alex bradmin resetregion set2", "as Alex bradmin resetregion show");
        // The shown region is the min and max of the two corners, x -3..20, y 64..70 and z -5..2.
        // Its volume is 24 × 7 × 8 = 1344.
        assertTrue(out.contains("Reset region pos1 set: 20, 70, -5") && out.contains("Reset region pos2 set: -3, 64, 2")
                && out.contains("Reset region: -3, 64, -5 -> 20, 70, 2 | volume 1344"), out);

        ServerLevel level = Start.server().m_129783_();
        BlockPos chest = new BlockPos(5, 65, 0);
        BlockPos inside = new BlockPos(-3, 70, -5);
        BlockPos outside = new BlockPos(21, 64, 0);
        // A container with a stack of 7 in slot 4 is placed inside the region, so the snapshot
        // must carry block entity data as well as block states.
        level.m_7731_(chest, Blocks.f_50540_.m_49966_(), 3);
        ((RandomizableContainerBlockEntity) level.m_7702_(chest)).m_6836_(4, new ItemStack(Blocks.f_50330_, 7));

        out = TestHost.run("as Alex bradmin resetregion save 2 1", "tick 10");
        assertTrue(out.contains("BR snapshot save started.") && out.contains("BR snapshot save finished."), out);
        assertFalse(out.contains("cancelled"), out);
        Path chunks = TestHost.gameDir.resolve("world/brcontrol/br_map_snapshot/chunks");
        try (var files = Files.list(chunks)) {
            // With 16-block chunks the region spans chunk x -1 to 1 and chunk z -1 to 0, so 3 × 2
            // = 6 chunks, one file each.
            assertEquals(6, files.count());
        }

        // After the save, the chest is replaced and a corner block inside the region is changed. A
        // block at x 21, one past the region's max x, is changed too.
        level.m_7731_(chest, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(inside, Blocks.f_50330_.m_49966_(), 3);
        level.m_7731_(outside, Blocks.f_50330_.m_49966_(), 3);
        out = TestHost.run("bradmin resetregion start 1 5", "tick 1", "bradmin resetregion status",
                "bradmin resetregion cancel", "bradmin resetregion cancel", "bradmin resetregion status");
        // One tick with these arguments restores 1 of 6 chunks, shown as 16.667%. The second
        // cancel comes with the run already stopped, and status still finds the snapshot.
        assertTrue(out.contains("BR map reset started.") && out.contains("BR reset running: 16.667% | 1/6 chunks")
                && out.contains("BR map reset cancelled.") && out.contains("BR reset idle | snapshot present"), out);

        // With 6 as the first argument, a single tick restores all 6 chunks.
        out = TestHost.run("bradmin resetregion start 6 1", "tick 1");
        assertTrue(out.contains("BR map reset complete."), out);
        assertEquals(Blocks.f_50540_, level.m_8055_(chest).m_60734_());
        // The restored chest holds its slot-4 stack of 7 again and the inside corner is back to
        // its saved state, while the block outside the region keeps its change.
        assertTrue(level.m_7702_(chest).m_187480_().toString().contains("{Count:7b,Slot:4b,id:\"minecraft:redstone_block\"}"));
        assertTrue(level.m_8055_(inside).m_60795_());
        assertEquals(Blocks.f_50330_, level.m_8055_(outside).m_60734_());
    }
}
