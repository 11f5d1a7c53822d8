package com.mivedex.brcontrol;

import com.mivedex.brcontrol.item.NightVisionGogglesItem;
import host.Start;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
        var root = Start.server().m_129892_().m_82094_().getRoot();
        for (String command : new String[] {"bradmin", "joindm", "vajoin", "vaadmin", "matchleaderboard", "discordsync"}) {
            assertNotNull(root.getChild(command), command);
        }
        for (String file : new String[] {"kits.json", "zone_phases.json", "deathmatch_config.json", "vehicle_arena.json"}) {
            assertTrue(Files.isRegularFile(TestHost.gameDir.resolve("config/brcontrol").resolve(file)), file);
        }
    }
}
