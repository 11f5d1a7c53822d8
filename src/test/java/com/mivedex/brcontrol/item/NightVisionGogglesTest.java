package com.mivedex.brcontrol.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivedex.brcontrol.TestHost;
import com.mivedex.brcontrol.client.NightVisionClientController;
import host.Start;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import net.minecraft.world.item.CreativeModeTabs;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The goggles worn by the local client Dev and switched with the night vision key. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NightVisionGogglesTest {
    private static final String KEY = "key key.brcontrol.toggle_night_vision";

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot("Dev");
    }

    /** The message keys a line printed must all have text in the mod's English lang file. */
    private static void assertTranslated(String out, String... keys) throws Exception {
        JsonObject lang;
        try (var in = NightVisionGogglesTest.class.getResourceAsStream("/assets/brcontrol/lang/en_us.json")) {
            lang = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (String key : keys) {
            assertTrue(out.contains(key) && lang.has(key), key + " in " + out);
        }
    }

    @Test
    @Order(1)
    void registeredInTheCreativeTabWithACurioRenderer() {
        Object goggles = ModItems.NIGHT_VISION_GOGGLES.get();
        assertTrue(Start.creativeTabs().get(CreativeModeTabs.f_256869_).stream().anyMatch(s -> s.m_41720_() == goggles));
        assertTrue(CuriosRendererRegistry.getRenderer(ModItems.NIGHT_VISION_GOGGLES.get()).isPresent());
    }

    @Test
    @Order(2)
    void onlyGogglesInTheHeadSlotCount() throws Exception {
        String out = TestHost.run(KEY, "curios replace back 0 Dev with brcontrol:night_vision_goggles", "tick 1", KEY);
        assertEquals(2, out.split("\\[actionbar\\] message.brcontrol.night_vision.not_equipped", -1).length - 1, out);
        assertTranslated(out, "message.brcontrol.night_vision.not_equipped");
        assertFalse(out.contains("[actionbar Dev]"), "nothing is sent to the server: " + out);
    }

    @Test
    @Order(3)
    void keySwitchesTheWornGogglesOnTheServerAndTheEffectOnTheClient() throws Exception {
        String out = TestHost.run("curios clear Dev", "curios replace head 0 Dev with brcontrol:night_vision_goggles", "tick 1", KEY, "tick 1");
        assertTrue(out.contains("[actionbar Dev] message.brcontrol.night_vision.enabled"), out);
        assertTrue(out.contains("[client] post effect on: brcontrol:shaders/post/night_vision.json"), out);
        assertTrue(NightVisionGogglesItem.isEnabled(CuriosApi.inventory(Start.player("Dev")).curios().get("head").get(0)));
        assertTrue(NightVisionClientController.isActive());

        String off = TestHost.run(KEY, "tick 1");
        assertTrue(off.contains("[actionbar Dev] message.brcontrol.night_vision.disabled") && off.contains("[client] post effect off"), off);
        assertFalse(NightVisionClientController.isActive());
        assertTranslated(out + off, "message.brcontrol.night_vision.enabled", "message.brcontrol.night_vision.disabled");
    }

    @Test
    @Order(4)
    void aServerSideSwitchReachesTheClientThroughCuriosSync() {
        NightVisionGogglesItem.toggleEquipped(Start.player("Dev"));
        String out = TestHost.run("tick 1");
        assertTrue(out.contains("[client] post effect on") && NightVisionClientController.isActive(), out);
        out = TestHost.run("curios clear Dev", "tick 1");
        assertTrue(out.contains("[client] post effect off") && !NightVisionClientController.isActive(), out);
    }
}
