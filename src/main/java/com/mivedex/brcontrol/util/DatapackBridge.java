/*
 * Runs a datapack function by dispatching a "function <id>" command, and tells the player in chat
 * when the command result is zero or negative. Both methods raise the source to permission level
 * 4. runFunction uses the server's source, while runFunctionAs builds the source from the player,
 * so the function runs as that player.
 */
package com.mivedex.brcontrol.util;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DatapackBridge {
    private DatapackBridge() {
    }

    /**
     * Unlike runFunctionAs, this method has no null or blank checks on its arguments.
     */
    public static void runFunction(ServerPlayer sender, String functionId) {
        MinecraftServer server = sender.m_20194_();
        int result = server.m_129892_().m_230957_(
                server.m_129893_().m_81324_().m_81325_(4),
                "function " + functionId
        );

        if (result <= 0) {
            sender.m_5661_(Component.m_237113_("Function not found or failed: " + functionId), false);
        }
    }

    public static void runFunctionAs(ServerPlayer player, String functionId) {
        if (player == null || player.m_20194_() == null || functionId == null || functionId.isBlank()) {
            return;
        }

        int result = player.m_20194_().m_129892_().m_230957_(
                player.m_20203_().m_81324_().m_81325_(4),
                "function " + functionId
        );

        if (result <= 0) {
            player.m_5661_(Component.m_237113_("Function not found or failed: " + functionId), false);
        }
    }
}
