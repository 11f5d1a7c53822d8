// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat f_85815_ = new VertexFormat();
}
