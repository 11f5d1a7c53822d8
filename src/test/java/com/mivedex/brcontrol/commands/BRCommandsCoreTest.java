/*
 * Checks the core player and admin commands on a server with admin Alex and permission-0 Guest.
 * The hub tests save a hub in the nether, change Alex's position, mode, tags and inventory, and
 * expect "hub" to reset all of them and to force adventure mode again a few ticks later. The help
 * test compares what admins and guests see, and runs every admin subcommand the help names. The
 * doctor test builds a datapack and a TACZ gun index on disk and checks each report line against
 * that setup, along with the warning total in the summary line.
 */
package com.mivedex.brcontrol.commands;

import com.mivedex.brcontrol.TestHost;
import host.Start;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BRCommandsCoreTest {
    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot(null);
        // Guest is set to permission 0 before joining and serves as the non-admin player.
        Start.server().m_6846_().setPermissionLevel("Guest", 0);
        TestHost.run("join Alex", "join Guest");
    }

    @Test
    void hubTakesPlayerToSavedHubAndResetsState() {
        // The hub is saved in the nether at 10 70 -5; Alex is then moved to the overworld and set
        // to creative so "hub" has things to undo.
        TestHost.run("execute in minecraft:the_nether run tp Alex 10 70 -5", "as Alex bradmin sethub",
                "execute in minecraft:overworld run tp Alex 100 64 100", "gamemode creative Alex");
        ServerPlayer alex = Start.player("Alex");
        alex.m_20049_("teamred");
        alex.m_150109_().m_36054_(new ItemStack(Items.f_42009_));
        String out = TestHost.run("as Alex hub");
        assertTrue(out.contains("[to Alex] Sent to hub."), out);
        // x and z are the block centre (10 + 0.5, -5 + 0.5), while y stays 70.
        assertEquals(10.5, alex.m_20185_());
        assertEquals(70.0, alex.m_20186_());
        assertEquals(-4.5, alex.m_20189_());
        // Alex ends up in the dimension the hub was saved in, and the respawn point is moved to
        // the hub block there.
        assertEquals(Level.f_46429_, alex.m_9236_().m_46472_());
        assertEquals(new BlockPos(10, 70, -5), alex.getRespawnPosition());
        assertEquals(Level.f_46429_, alex.getRespawnDimension());
        assertEquals(GameType.ADVENTURE, alex.f_8941_.getGameModeForPlayer());
        assertFalse(alex.m_19880_().contains("teamred"));
        // The whole main inventory is empty, so the item given above was removed.
        assertTrue(alex.m_150109_().f_35974_.stream().allMatch(ItemStack::m_41619_));
        assertEquals("Member", Start.server().m_129896_().m_83500_("Alex").m_5758_());
        // Adventure is forced again a few ticks later, over a mode set in between.
        TestHost.run("gamemode creative Alex", "tick 3");
        assertEquals(GameType.ADVENTURE, alex.f_8941_.getGameModeForPlayer());
    }

    @Test
    void hubAndSethubNeedAPlayerAndHubLeavesSpectating() {
        // Run from the console with no player: "hub" does not parse at all, while sethub parses
        // and then rejects the missing player.
        String out = TestHost.run("hub", "bradmin sethub");
        assertTrue(out.contains("Unknown or incomplete command"), out);
        assertTrue(out.contains("A player is required"), out);
        ServerPlayer guest = Start.player("Guest");
        // A leftover spectator tag is cleared by "hub".
        guest.m_20049_("br_spectator");
        out = TestHost.run("as Guest hub");
        assertTrue(out.contains("[to Guest] Sent to hub."), out);
        assertFalse(guest.m_19880_().contains("br_spectator"));
    }

    @Test
    void helpShowsAdminPartsOnlyToAdmins() {
        String admin = TestHost.run("as Alex brhelp");
        // Admins get exactly 12 help lines addressed to them.
        assertEquals(12, admin.lines().filter(l -> l.startsWith("[to Alex]")).count(), admin);
        assertTrue(admin.contains("[to Alex] Admin: /kit give <id>"), admin);
        String guest = TestHost.run("as Guest cobhelp");
        assertTrue(guest.contains("[to Guest] Call of Block help"), guest);
        assertTrue(guest.contains("[to Guest] Discord: run /linkminecraft"), guest);
        assertFalse(guest.contains("Admin:"), guest);
        String adminHelp = TestHost.run("as Alex brhelp admin");
        assertTrue(adminHelp.contains("[to Alex] Doctor: /bradmin doctor"), adminHelp);
        // Every admin subcommand the help names exists.
        Matcher named = Pattern.compile("/bradmin (\\w+)").matcher(adminHelp);
        while (named.find()) {
            String out = TestHost.run("bradmin " + named.group(1));
            assertFalse(out.contains("Incorrect argument"), out);
        }
        for (String cmd : new String[] {"brhelp admin", "bradmin mode hub", "bradmin doctor"}) {
            String out = TestHost.run("as Guest " + cmd);
            // For a guest each admin command fails to parse, shown by the "<--[HERE]" marker, and
            // none of them runs.
            assertTrue(out.contains("<--[HERE]") && !out.contains("admin help") && !out.contains("Mode set"), out);
        }
    }

    @Test
    void doctorReportsSetupAndPoolIntegrity() throws Exception {
        Path world = TestHost.gameDir.resolve("world/datapacks");
        // Builds the live datapack with its pool folder, a leftover zip, and a TACZ index with
        // three guns.
        Path pools = world.resolve("battle_royale/data/battle_royale/loot_tables/pools");
        Path index = TestHost.gameDir.resolve("tacz/tacz_default_gun/data/tacz/index");
        Files.createDirectories(pools.resolve("rifles"));
        Files.createDirectories(index.resolve("guns"));
        Files.writeString(world.resolve("battle_royale/pack.mcmeta"), "{}");
        Files.writeString(world.resolve("battle_royale.zip"), "");
        for (String gun : new String[] {"m4", "ak47", "glock"}) {
            Files.writeString(index.resolve("guns/" + gun + ".json"), "{}");
        }
        // The pool names ak47 and old, and the index has m4, ak47 and glock, so glock and m4 are
        // missing from the pool and old is missing from TACZ.
        Files.writeString(pools.resolve("rifles/a.json"), "{\"tag\":\"{GunId:\\\"tacz:ak47\\\"}\",\"t\":\"{GunId:\\\"tacz:old\\\"}\"}");
        // The zone is switched on only for the doctor run, so the unset-arena warning appears, and
        // then it is switched back off.
        TestHost.run("bradmin brconfig usezone on");
        String out = TestHost.run("bradmin doctor");
        TestHost.run("bradmin brconfig usezone off");
        assertTrue(out.contains("[server] [WARN] BR zone is enabled but arena bounds are not configured."), out);
        assertTrue(out.contains("[server] [OK] Live battle_royale datapack has pack.mcmeta."), out);
        assertTrue(out.contains("[server] [WARN] Stale battle_royale.zip is still present"), out);
        assertTrue(out.contains("[server] [OK] TACZ gun index found: 3 guns."), out);
        assertTrue(out.contains("[server] [WARN] TACZ guns need pool attention: missing from pool: glock, m4; pooled but missing from TACZ: old"), out);
        assertTrue(out.contains("[server] [WARN] TACZ attachment index was not found or is empty."), out);
        assertTrue(out.contains("[server] [INFO] Discord sync:"), out);
        // The summary comes first and counts every warning line.
        String summary = out.lines().filter(l -> l.contains("BRControl doctor:")).findFirst().orElse("");
        long warnings = out.lines().filter(l -> l.startsWith("[server] [WARN]")).count();
        // The summary count has to equal the number of WARN lines in the same output.
        assertEquals("[server] BRControl doctor: " + warnings + " warning(s)", summary);
    }
}
