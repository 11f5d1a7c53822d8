/*
 * Holds the current MatchMode in one static field that starts at HUB. Any value, including null,
 * is accepted.
 */
package com.mivedex.brcontrol.util;

public final class ServerRuntime {
    private static MatchMode currentMode = MatchMode.HUB;

    private ServerRuntime() {
    }

    public static MatchMode getCurrentMode() {
        return currentMode;
    }

    public static void setCurrentMode(MatchMode mode) {
        currentMode = mode;
    }
}
