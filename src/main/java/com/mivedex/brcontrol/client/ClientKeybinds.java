/*
 * Holds the client key mappings for opening the main menu and toggling night vision, both active
 * in game and grouped under one category. ClientModBusEvents registers them, and ClientEvents
 * polls them each tick.
 */
package com.mivedex.brcontrol.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

public final class ClientKeybinds
{
    public static final String CATEGORY = "key.categories.brcontrol";

    public static final KeyMapping OPEN_MENU = new KeyMapping(
            "key.brcontrol.open_menu",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(),
            CATEGORY);

    /**
     * Defaults to the N key.
     */
    public static final KeyMapping TOGGLE_NIGHT_VISION = new KeyMapping(
            "key.brcontrol.toggle_night_vision",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N,
            CATEGORY);

    private ClientKeybinds()
    {
    }
}
