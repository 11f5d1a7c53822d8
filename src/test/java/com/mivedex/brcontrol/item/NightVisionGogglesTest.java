/*
 * Checks the night vision goggles with Dev booted as the local client. It covers their place in a
 * creative tab with a Curios renderer, the toggle key that acts only on goggles in the head slot,
 * and the client post effect that follows the goggles' state. The cases run in order, and case 4
 * starts from the goggles that case 3 left switched off in the head slot.
 */
package com.mivedex.brcontrol.item;

import com.mivedex.brcontrol.TestHost;
import com.mivedex.brcontrol.client.NightVisionClientController;
import host.Start;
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
    /**
     * Command that presses the toggle key on the local client.
     */
    private static final String KEY = "key key.brcontrol.toggle_night_vision";

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot("Dev");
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
    void onlyGogglesInTheHeadSlotCount() {
        // The key is pressed once with nothing worn and once with goggles in the back slot. Both
        // presses give only the untargeted action bar line, which is counted by splitting with
        // limit -1 so a match at the very end still counts.
        String out = TestHost.run(KEY, "curios replace back 0 Dev with brcontrol:night_vision_goggles", "tick 1", KEY);
        // The text comes from the mod's lang file.
        assertEquals(2, out.split("\\[actionbar\\] Wear night vision goggles first.", -1).length - 1, out);
        assertFalse(out.contains("[actionbar Dev]"), "nothing is sent to the server: " + out);
    }

    @Test
    @Order(3)
    void keySwitchesTheWornGogglesOnTheServerAndTheEffectOnTheClient() {
        // With goggles in head slot 0, the key turns them on for the server player, who is told,
        // and the client starts the night vision post shader.
        String out = TestHost.run("curios clear Dev", "curios replace head 0 Dev with brcontrol:night_vision_goggles", "tick 1", KEY, "tick 1");
        assertTrue(out.contains("[actionbar Dev] Night vision on."), out);
        assertTrue(out.contains("[client] post effect on: brcontrol:shaders/post/night_vision.json"), out);
        // The enabled state is read from the stack in head slot 0 of the server player's curios.
        assertTrue(NightVisionGogglesItem.isEnabled(CuriosApi.inventory(Start.player("Dev")).curios().get("head").get(0)));
        assertTrue(NightVisionClientController.isActive());

        String off = TestHost.run(KEY, "tick 1");
        assertTrue(off.contains("[actionbar Dev] Night vision off.") && off.contains("[client] post effect off"), off);
        assertFalse(NightVisionClientController.isActive());
    }

    @Test
    @Order(4)
    void aServerSideSwitchReachesTheClientThroughCuriosSync() {
        // The switch happens directly on the server, without the key. One tick later the client
        // effect is on, and clearing the curios turns it off.
        NightVisionGogglesItem.toggleEquipped(Start.player("Dev"));
        String out = TestHost.run("tick 1");
        assertTrue(out.contains("[client] post effect on") && NightVisionClientController.isActive(), out);
        out = TestHost.run("curios clear Dev", "tick 1");
        assertTrue(out.contains("[client] post effect off") && !NightVisionClientController.isActive(), out);
    }
}
