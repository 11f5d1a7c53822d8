// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.client.model.geom;

/**
 * Unlike the game, only a zero pose exists.
 */
public final class PartPose {
    public static final PartPose f_171404_ = new PartPose(0, 0, 0, 0, 0, 0);

    final float x;
    final float y;
    final float z;
    final float xRot;
    final float yRot;
    final float zRot;

    private PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }
}
