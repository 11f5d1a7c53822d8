// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static float m_14036_(float v, float lo, float hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    public static double m_14008_(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    public static double m_14139_(double t, double a, double b) {
        return a + t * (b - a);
    }
}
