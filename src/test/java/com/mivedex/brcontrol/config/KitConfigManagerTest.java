/*
 * Drives kit commands through TestHost command strings and checks chat output, the player's
 * inventory and the kits.json file on disk. The cases share one booted server and one kits file,
 * so their order matters. Case 1 saves, overwrites and deletes a kit named sniper, which leaves
 * only the built-in rifleman that cases 2 to 4 use. Case 5 then replaces the file with a
 * hand-written one and case 6 with unreadable bytes. Dana, who joins in case 5, is reused in case
 * 6.
 */
package com.mivedex.brcontrol.config;

import com.mivedex.brcontrol.TestHost;
import host.Start;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KitConfigManagerTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot(null);
    }

    /**
     * Looks up the registry key of the stack's item and returns it as namespaced text such as
     * minecraft:bow, so assertions compare item ids rather than stack objects.
     */
    private static String id(ItemStack stack) {
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
    }

    /**
     * This is the file the kit commands write under the test game directory; the cases assert on
     * its raw text and bytes.
     */
    private static Path kitsFile() {
        return TestHost.gameDir.resolve("config/brcontrol/kits.json");
    }

    @Test
    @Order(1)
    void saveOverwriteGiveDeleteRoundTripsItems() throws Exception {
        // The sword carries tag data so the round trip checks NBT as well as item and count, and
        // the 16 arrows check stack size.
        TestHost.run("join Alex", "give Alex minecraft:diamond_sword{Damage:5,display:{Name:'\"Blade\"'}} 1",
                "give Alex minecraft:arrow 16");
        ServerPlayer alex = Start.player("Alex");
        alex.m_8061_(EquipmentSlot.HEAD, new ItemStack(BuiltInRegistries.f_257033_.m_7745_(
                net.minecraft.resources.ResourceLocation.parse("minecraft:iron_helmet"))));
        // Sets an inventory field to 1 before saving; after the later give the same field must
        // read 1 again, so the value is stored with the kit.
        alex.m_150109_().f_35977_ = 1;
        // The second save of the same id must be refused instead of replacing; the words after the
        // id are the display name that ends up in the file.
        String out = TestHost.run("as Alex kit save sniper Sniper Kit", "as Alex kit save sniper");
        assertTrue(out.contains("Saved kit: sniper") && out.contains("Kit already exists: sniper"), out);
        assertTrue(Files.readString(kitsFile()).contains("Sniper Kit"));

        // Clearing first means everything found afterwards came from the kit. Giving an unknown id
        // only reports an error.
        out = TestHost.run("clear Alex", "as Alex kit give sniper", "as Alex kit give nope");
        assertTrue(out.contains("Gave kit: sniper") && out.contains("Unknown kit: nope"), out);
        Inventory inv = Start.player("Alex").m_150109_();
        // The tag text must match exactly, including the nested display name.
        assertEquals("{Damage:5,display:{Name:'\"Blade\"'}}", inv.f_35974_.get(0).m_41783_().toString());
        assertEquals(16, inv.f_35974_.get(1).m_41613_());
        assertEquals("minecraft:iron_helmet", id(inv.f_35975_.get(3)));
        assertEquals(1, inv.f_35977_);
        // Giving a kit also records it as the player's selection, read back through the
        // ServerPlayer reference captured before the save.
        assertEquals("sniper", KitConfigManager.getSelectedKitId(alex));

        // Overwrite replaces the whole saved content. The helmet worn at the first save is not
        // worn now, so its slot comes back empty after the give, and the list shows the default
        // rifleman next to sniper.
        out = TestHost.run("clear Alex", "give Alex minecraft:bow 1", "as Alex kit overwrite sniper",
                "as Alex kit list", "as Alex kit give sniper");
        assertTrue(out.contains("Saved over kit: sniper") && out.contains("Kits: rifleman, sniper"), out);
        assertEquals("minecraft:bow", id(inv.f_35974_.get(1)));
        assertTrue(inv.f_35975_.get(3).m_41619_());

        // Deleting twice makes the second call report an unknown kit. The trailing newline after
        // rifleman rules out any further id on the line, and the file must lose every mention of
        // sniper.
        out = TestHost.run("as Alex kit delete sniper", "as Alex kit delete sniper", "as Alex kit list");
        assertTrue(out.contains("Deleted kit: sniper") && out.contains("Unknown kit: sniper")
                && out.contains("Kits: rifleman\n"), out);
        assertFalse(Files.readString(kitsFile()).contains("sniper"));
    }

    @Test
    @Order(2)
    void defaultKitKeepsMainHandAndInventoryItems() {
        // Cara holds only the default rifleman kit, so its contents are checked by position:
        // crossbow, arrows and beef first, then boots at index 0 of the list where the helmet was
        // found in case 1.
        TestHost.run("join Cara", "as Cara kit give rifleman");
        Inventory inv = Start.player("Cara").m_150109_();
        assertEquals("minecraft:crossbow", id(inv.f_35974_.get(0)));
        assertEquals("minecraft:arrow", id(inv.f_35974_.get(1)));
        assertEquals("minecraft:cooked_beef", id(inv.f_35974_.get(2)));
        assertEquals("minecraft:iron_boots", id(inv.f_35975_.get(0)));
    }

    @Test
    @Order(3)
    void nonAdminsCannotSaveDeleteOrGive() {
        TestHost.run("join Bob");
        // Bob drops to level 0 after joining. Save and delete answer with the level-2 message, and
        // the give must not hand out a kit.
        Start.server().m_6846_().setPermissionLevel("Bob", 0);
        String out = TestHost.run("as Bob kit save mine", "as Bob kit delete rifleman", "as Bob kit give rifleman");
        assertTrue(out.contains("You need permission level 2 to save kits.")
                && out.contains("You need permission level 2 to delete kits."), out);
        assertFalse(out.contains("Gave kit"), out);
        // The state is checked directly: the refused save created no kit named mine and the
        // refused delete kept rifleman.
        assertTrue(KitConfigManager.getById("rifleman") != null && KitConfigManager.getById("mine") == null);
    }

    @Test
    @Order(4)
    void selectInDeathmatchKeepsSelectionOverRespawn() {
        // Eve's first pick comes before any round and is refused. Map m1 then gets one spawn per
        // team, both players queue and the round starts, and the same pick is accepted and applied
        // at once.
        String out = TestHost.run("join Eve", "join Finn", "as Eve kit rifleman",
                "bradmin dmmap create m1", "as Eve bradmin dmmap addspawn m1 1", "as Eve bradmin dmmap addspawn m1 2",
                "as Eve joindm", "as Finn joindm", "bradmin dm runtime start m1", "as Eve kit rifleman");
        assertTrue(out.contains("[to Eve] Kits can only be changed during an active deathmatch round.")
                && out.contains("Kit selected: rifleman"), out);
        assertEquals("minecraft:crossbow", id(Start.player("Eve").m_150109_().f_35974_.get(0)));
        // Death and respawn must not clear the selection.
        TestHost.run("kill Eve");
        assertEquals("rifleman", KitConfigManager.getSelectedKitId(Start.player("Eve")));
        // Battle royale mode blocks picks with its own message, and the mode goes back to hub
        // afterwards.
        out = TestHost.run("bradmin mode battle_royale", "as Finn kit rifleman", "bradmin mode hub");
        assertTrue(out.contains("Kits are blocked while battle royale is running."), out);
    }

    @Test
    @Order(5)
    void reloadReadsHandEditedFile() throws Exception {
        // This entry lists only item and count, with no slot data, and has no rifleman, so after
        // the reload medic is the only kit.
        Files.writeString(kitsFile(), "{\"kits\":[{\"id\":\"medic\",\"items\":[{\"item\":\"minecraft:apple\",\"count\":3}]}]}");
        // Dana joins after the reload, so her list shows only medic.
        String out = TestHost.run("bradmin reloadkits", "join Dana", "as Dana kit list", "as Dana kit give medic");
        assertTrue(out.contains("Kit config reloaded.") && out.contains("Kits: medic"), out);
        assertEquals(3, Start.player("Dana").m_150109_().f_35974_.get(0).m_41613_());
        // The legacy entry was migrated into slots and written back.
        assertTrue(Files.readString(kitsFile()).contains("\"slotType\": \"inventory\""));
    }

    @Test
    @Order(6)
    void unreadableFileKeepsDefaultsInMemoryAndIsNotRewritten() throws Exception {
        // A brace followed by a byte that does not form readable JSON text.
        byte[] bad = {'{', (byte) 0xFF};
        Files.write(kitsFile(), bad);
        // The reload fails and the in-memory list falls back to rifleman alone, and the save of k1
        // must not write that state over the file.
        String out = TestHost.run("bradmin reloadkits", "as Dana kit list", "as Dana kit save k1");
        assertTrue(out.contains("Kits: rifleman\n"), out);
        // A byte-for-byte comparison shows the file was left untouched.
        assertArrayEquals(bad, Files.readAllBytes(kitsFile()));
    }
}
