// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text == null ? "" : text);
    }

    // Translatable: prints with the text of assets/<namespace>/lang/en_us.json on the class path, or the key.
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key, true);
    }

    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }

    @Override
    String getString();
}
