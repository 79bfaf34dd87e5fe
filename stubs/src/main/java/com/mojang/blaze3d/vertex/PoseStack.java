// Stand-in for the host game: the stack of transforms used while drawing.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public void pushPose() { Pose top = last(); poses.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal))); }

    public void popPose() { poses.pop(); }

    public Pose last() { return poses.peek(); }

    public void translate(double x, double y, double z) { last().pose.translate((float) x, (float) y, (float) z); }

    public void scale(float x, float y, float z) { last().pose.scale(x, y, z); }

    public void mulPose(Quaternionf rotation) { last().pose.rotate(rotation); last().normal.rotate(rotation); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }

        public Matrix4f pose() { return pose; }
    }
}
