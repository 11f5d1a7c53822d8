/*
 * Boots the mod once with Dev as local client and checks three results of boot: the goggles item
 * is registered under brcontrol:night_vision_goggles, one root from each command class answers,
 * and four config files exist in the game folder.
 */
package com.mivedex.brcontrol;

import com.mivedex.brcontrol.item.NightVisionGogglesItem;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModLoadTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot("Dev");
    }

    @Test
    void bootRegistersGogglesCommandsAndWritesConfig() {
        assertInstanceOf(NightVisionGogglesItem.class,
                BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.parse("brcontrol:night_vision_goggles")));
        // One command of each command class: an unregistered root would print Brigadier's error.
        String out = TestHost.run("brhelp", "dmqueue", "vaqueue", "matchleaderboard view", "discordsync status");
        assertFalse(out.contains("Unknown or incomplete command"), out);
        // isRegularFile is false for a missing path or a directory; the file name is the failure
        // message.
        for (String file : new String[] {"kits.json", "zone_phases.json", "deathmatch_config.json", "vehicle_arena.json"}) {
            assertTrue(Files.isRegularFile(TestHost.gameDir.resolve("config/brcontrol").resolve(file)), file);
        }
    }
}
