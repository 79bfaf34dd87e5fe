// Stand-in for the host game: the stack of transforms used while drawing.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Pose(new Matrix4f())); }

    public void pushPose() { Pose top = last(); poses.push(new Pose(new Matrix4f(top.pose))); }

    public void popPose() { poses.pop(); }

    public Pose last() { return poses.peek(); }

    public void translate(double x, double y, double z) { last().pose.translate((float) x, (float) y, (float) z); }

    public void scale(float x, float y, float z) { last().pose.scale(x, y, z); }

    /**
     * Keeps only a position matrix; the game's Pose also holds a normal matrix that rotations and
     * scaling update.
     */
    public void mulPose(Quaternionf rotation) { last().pose.rotate(rotation); }

    public static final class Pose {
        final Matrix4f pose;

        Pose(Matrix4f pose) { this.pose = pose; }

        public Matrix4f pose() { return pose; }
    }
}
