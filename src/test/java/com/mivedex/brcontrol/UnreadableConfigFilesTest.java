/*
 * Seeds six config files with the same two bad bytes before boot, then drives each affected
 * manager through a command or a direct call, and finally compares every file byte for byte with
 * the seed. The test sets TestHost.gameDir itself, so boot uses the prepared folder instead of
 * making a fresh one.
 */
package com.mivedex.brcontrol;

import com.mivedex.brcontrol.stats.MatchLeaderboardManager;
import com.mivedex.brcontrol.stats.MatchLeaderboardManager.RoundPlayer;
import com.mivedex.brcontrol.zonepreset.ZonePresetManager;
import host.Start;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Config files that can't be read at server start: each manager runs on its defaults and leaves its file alone. */
class UnreadableConfigFilesTest {
    // Not valid UTF-8, so reading fails; the same path takes malformed JSON.
    private static final byte[] BAD = {'{', (byte) 0xFF};
    /**
     * Each name here is read and checked again at the end; a manager added to this list needs a
     * matching command or call below.
     */
    private static final String[] FILES = {"match_leaderboards.json", "discord_sync.json", "battle_royale_config.json",
            "zone_presets.json", "battle_royale_rules_display.json", "zone_phases.json"};

    @Test
    void managersRunOnDefaultsAndKeepTheFiles() throws Exception {
        TestHost.gameDir = Files.createTempDirectory("brcontrol-test");
        Path dir = Files.createDirectories(TestHost.gameDir.resolve("config/brcontrol"));
        for (String name : FILES) {
            Files.write(dir.resolve(name), BAD);
        }
        TestHost.boot(null);
        // Each line writes through a different manager; the phase 1 hold message after one tick
        // shows zone phases working from defaults.
        String out = TestHost.run("join Alex", "bradmin brconfig chests 5 5", "discordsync bind Alex 1001",
                "as Alex bradmin brrulesdisplay sethere", "bradmin zone reload", "as Alex bradmin zone setarena 100 0", "as Alex bradmin zone begin 5 30 1", "tick 1");
        assertTrue(out.contains("chests=5") && out.contains("Bound ") && out.contains("BR rules display set here.")
                && out.contains("Zone phase 1 hold started."), out);
        MatchLeaderboardManager.recordDeathmatchRound(Start.server(),
                List.of(new RoundPlayer(Start.player("Alex").m_20148_(), "Alex", 2, 0, true)));
        // The row comes from the one round recorded above, so the leaderboard works even though
        // its file was unreadable.
        assertTrue(TestHost.run("as Alex matchleaderboard dm view").contains("1. Alex  1 | 2 | 1 | 0"));
        assertTrue(ZonePresetManager.createPreset("mine", "Mine", "auto_4phase") && ZonePresetManager.contains("mine"));
        // Unchanged bytes show no manager replaced its file, even after the saves the commands
        // above trigger.
        for (String name : FILES) {
            assertArrayEquals(BAD, Files.readAllBytes(dir.resolve(name)), name);
        }
    }
}
