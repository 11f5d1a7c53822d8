/*
 * Checks deathmatch setup through bradmin commands and the JSON files under config/brcontrol that
 * store it. It covers config values and the floors applied on reload, lobbies, maps with team
 * spawns and a lobby link, and unreadable files. The cases have no fixed order but share one
 * server and directory, so each one uses its own lobby and map names.
 */
package com.mivedex.brcontrol.dm;

import com.mivedex.brcontrol.TestHost;
import host.Start;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Deathmatch config, lobbies, maps and spawns, each through its admin commands. */
class DMSetupTest {
    /**
     * Set in boot; every case reads and writes files here.
     */
    static Path dir;

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot(null);
        TestHost.run("join Alex");
        dir = TestHost.gameDir.resolve("config/brcontrol");
    }

    @Test
    void configSettersSaveAndReloadAppliesFloors() throws Exception {
        // Both spellings, dmconfig and dm config, reach the same setter. The reply prints the
        // whole config, with the untouched values at their defaults.
        String out = TestHost.run("bradmin dmconfig kills 5", "bradmin dm config blockdamage on");
        assertTrue(out.contains("DM config: time=900s, kills=5, celebration=8s, vote=60s, blockDamage=on"), out);
        assertTrue(Files.readString(dir.resolve("deathmatch_config.json")).contains("\"killLimit\": 5"));
        // The file sets a 5-second time limit and a 3-second vote and leaves out the other keys.
        // After reload these are raised to 60s and 10s, kills and celebration come out as 1
        // instead of the earlier 5, and blockDamage reads on.
        Files.writeString(dir.resolve("deathmatch_config.json"), "{\"timeLimitSeconds\": 5, \"voteDurationSeconds\": 3}");
        out = TestHost.run("bradmin dmconfig reload", "bradmin dmconfig show");
        assertTrue(out.contains("DM config: time=60s, kills=1, celebration=1s, vote=10s, blockDamage=on"), out);
    }

    @Test
    void lobbiesCreateSetSpawnShowTeleportAndDelete() throws Exception {
        // The second create of hall is refused, and the display name Great Hall comes from the
        // first.
        String out = TestHost.run("bradmin dmlobby create hall Great Hall", "bradmin dmlobby create hall", "bradmin dmlobby create bare");
        assertTrue(out.contains("Created DM lobby: hall") && out.contains("DM lobby already exists: hall"), out);
        TestHost.run("tp Alex 12.5 80 -3.5", "as Alex bradmin dmlobby setspawn hall", "tp Alex 0.5 64 0.5");
        out = TestHost.run("bradmin dmlobby list", "bradmin dmlobby show hall");
        // Bare has neither a display name nor a spawn and is listed as unset.
        assertTrue(out.contains("DM lobbies: bare(unset), hall(Great Hall)"), out);
        assertTrue(out.contains("DM lobby hall [Great Hall] @ 12.5, 80.0, -3.5 in minecraft:overworld"), out);
        assertTrue(Files.readString(dir.resolve("deathmatch_lobbies.json")).contains("\"dimension\": \"minecraft:overworld\""));
        // A lobby teleport from creative lands Alex at the lobby spawn in adventure mode.
        TestHost.run("gamemode creative Alex", "as Alex bradmin dmlobby tp hall");
        assertEquals(-3.5, Start.player("Alex").m_20189_());
        assertEquals(GameType.ADVENTURE, Start.player("Alex").f_8941_.getGameModeForPlayer());
        assertTrue(TestHost.run("as Alex bradmin dmlobby tp bare").contains("DM lobby has no spawn: bare"));
        // After the first delete, both the second delete and show report an unknown lobby.
        out = TestHost.run("bradmin dmlobby delete bare", "bradmin dmlobby delete bare", "bradmin dmlobby show bare");
        assertTrue(out.contains("Deleted DM lobby: bare") && out.contains("Unknown DM lobby: bare"), out);
    }

    @Test
    void mapsKeepTeamSpawnsAndLobbyLink() throws Exception {
        String out = TestHost.run("bradmin dmmap create yard Old Yard", "bradmin dmmap create yard",
                "bradmin dmlobby create yard_hall", "bradmin dmmap setlobby yard nope", "bradmin dmmap setlobby yard yard_hall");
        assertTrue(out.contains("DM map already exists: yard") && out.contains("Unknown DM lobby: nope"), out);
        assertTrue(out.contains("DM map yard lobby set to yard_hall"), out);
        // Adds one team 1 spawn at x 50.5 and two identical team 2 spawns at x -50.5.
        TestHost.run("tp Alex 50.5 64 0.5", "as Alex bradmin dmmap addspawn yard 1",
                "tp Alex -50.5 64 0.5", "as Alex bradmin dmmap addspawn yard 2", "as Alex bradmin dmmap addspawn yard 2");
        assertTrue(TestHost.run("bradmin dmmap list").contains("yard(T1=1,T2=2,lobby=yard_hall)"));
        // Only a spawn of the asked team within 8 blocks is removed.
        TestHost.run("tp Alex -58 64 0.5");
        assertTrue(TestHost.run("as Alex bradmin dmmap removenearestspawn yard 1").contains("No team 1 spawn found nearby on map yard"));
        // Only one of the two duplicates goes, leaving one spawn per team.
        assertTrue(TestHost.run("as Alex bradmin dmmap removenearestspawn yard 2").contains("Removed nearest team 2 spawn from map yard"));
        out = TestHost.run("bradmin dmmap clearlobby yard", "bradmin dmmap show yard");
        assertTrue(out.contains("DM map yard [Old Yard] team1=1 spawns, team2=1 spawns, lobby=none"), out);
        // With a single team 1 spawn, the random pick always lands at x 50.5.
        TestHost.run("as Alex bradmin dmmap tprandom yard 1");
        assertEquals(50.5, Start.player("Alex").m_20185_());
        // The remaining team 2 spawn is still saved in the maps file.
        assertTrue(Files.readString(dir.resolve("deathmatch_maps.json")).contains("\"x\": -50.5"));
        out = TestHost.run("bradmin dmmap delete yard", "bradmin dmmap delete yard", "bradmin dmmap list");
        assertTrue(out.contains("Deleted DM map: yard") && out.contains("Unknown DM map: yard") && out.contains("DM maps: none"), out);
    }

    // Each unreadable-file case deletes the file and reloads at the end, so the other cases get
    // fresh defaults.
    @Test
    void unreadableConfigFileKeepsDefaultsAndItsText() throws Exception {
        Path file = dir.resolve("deathmatch_config.json");
        Files.writeString(file, "{");
        // The kill count set after the failed reload applies on top of the defaults, and the file
        // text must survive the save.
        String out = TestHost.run("bradmin dmconfig reload", "bradmin dmconfig kills 7");
        assertTrue(out.contains("DM config: time=900s, kills=7, celebration=8s"), out);
        assertEquals("{", Files.readString(file));
        Files.delete(file);
        DMConfigManager.reload();
    }

    @Test
    void unreadableMapsFileKeepsItsBytes() throws Exception {
        Path file = dir.resolve("deathmatch_maps.json");
        // A brace followed by a byte that does not form readable JSON text.
        byte[] bad = {'{', (byte) 0xFF};
        Files.write(file, bad);
        DeathmatchMapManager.reload();
        // The failed load leaves no maps, yet creating one still works and the bytes stay as
        // written.
        String out = TestHost.run("bradmin dmmap list", "bradmin dmmap create m9");
        assertTrue(out.contains("DM maps: none") && out.contains("Created DM map: m9"), out);
        assertArrayEquals(bad, Files.readAllBytes(file));
        Files.delete(file);
        DeathmatchMapManager.reload();
    }

    @Test
    void unreadableLobbiesFileKeepsItsText() throws Exception {
        Path file = dir.resolve("deathmatch_lobbies.json");
        Files.writeString(file, "{");
        DMLobbyManager.reload();
        // Creating a lobby after the failed load still works and must not replace the text.
        assertTrue(TestHost.run("bradmin dmlobby create l9").contains("Created DM lobby: l9"));
        assertEquals("{", Files.readString(file));
        Files.delete(file);
        DMLobbyManager.reload();
    }
}
