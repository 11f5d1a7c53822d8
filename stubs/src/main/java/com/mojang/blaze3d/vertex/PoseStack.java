// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose());
    }

    /**
     * Pushes a fresh identity pose, where the game's push copies the current top pose.
     */
    public void m_85836_() {
        poses.addLast(new Pose());
    }

    public void m_85849_() {
        poses.removeLast();
    }

    public Pose m_85850_() {
        return poses.getLast();
    }

    public void m_252931_(Matrix4f matrix) {
    }

    public static final class Pose {
        private final Matrix4f pose = new Matrix4f();

        public Matrix4f m_252922_() {
            return pose;
        }
    }
}
