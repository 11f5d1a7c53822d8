// Stand-in for the host (Brigadier): not the real library.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
