package com.mivedex.brcontrol;

import host.Start;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Boots the mod in the host stand-in the way the start does, in a fresh game folder, and runs
 * console lines, returning what they printed. Each test class runs in its own JVM.
 */
public final class TestHost {
    public static Path gameDir;

    private TestHost() {
    }

    /** Boots in gameDir when a test has set it up beforehand, else in a fresh folder. */
    public static void boot(String clientPlayer) throws IOException {
        if (gameDir == null) {
            gameDir = Files.createTempDirectory("brcontrol-test");
        }
        run(() -> Start.boot(gameDir, clientPlayer));
    }

    public static String run(String... lines) {
        return run(() -> {
            for (String line : lines) {
                Start.console(line);
            }
        });
    }

    private static String run(Runnable work) {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            work.run();
        } finally {
            System.setOut(old);
        }
        String text = buffer.toString(StandardCharsets.UTF_8);
        old.print(text);
        return text;
    }
}
