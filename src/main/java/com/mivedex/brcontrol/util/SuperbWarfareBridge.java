/*
 * Changes the SuperbWarfare mod's destruction settings by running "sbw config" commands from the
 * server's source at permission level 4. A null server is ignored, and command results are not
 * checked. forceBattleRoyaleDestruction turns explosion, block and collision destruction fully on.
 * forceSafeDefaults turns all three off, and PlayerStateUtil.sendPlayerToHub calls it by default.
 */
package com.mivedex.brcontrol.util;

import net.minecraft.server.MinecraftServer;

public final class SuperbWarfareBridge {
    private SuperbWarfareBridge() {
    }

    public static void setExplosionDestroy(MinecraftServer server, boolean enabled) {
        if (server == null) {
            return;
        }

        // Sends "sbw config explosionDestroy true" or "... false".
        server.m_129892_().m_230957_(
                server.m_129893_().m_81325_(4).m_81324_(),
                "sbw config explosionDestroy " + (enabled ? "true" : "false")
        );
    }

    public static void setBlockDestroy(MinecraftServer server, boolean enabled) {
        if (server == null) {
            return;
        }

        server.m_129892_().m_230957_(
                server.m_129893_().m_81325_(4).m_81324_(),
                "sbw config blockDestroy " + (enabled ? "true" : "false")
        );
    }

    public static void setCollisionDestroyNone(MinecraftServer server) {
        setCollisionDestroy(server, "none");
    }

    public static void setCollisionDestroyBeastly(MinecraftServer server) {
        setCollisionDestroy(server, "beastly");
    }

    /**
     * Turns on explosion and block destruction and sets collision destruction to "beastly", in
     * that order.
     */
    public static void forceBattleRoyaleDestruction(MinecraftServer server) {
        setExplosionDestroy(server, true);
        setBlockDestroy(server, true);
        setCollisionDestroyBeastly(server);
    }

    private static void setCollisionDestroy(MinecraftServer server, String mode) {
        if (server == null) {
            return;
        }

        server.m_129892_().m_230957_(
                server.m_129893_().m_81325_(4).m_81324_(),
                "sbw config collisionDestroy " + mode
        );
    }

    /**
     * Turns off explosion and block destruction and sets collision destruction to "none".
     */
    public static void forceSafeDefaults(MinecraftServer server) {
        setExplosionDestroy(server, false);
        setBlockDestroy(server, false);
        setCollisionDestroyNone(server);
    }
}
