// Stand-in for the host game: where vertices go; here every call does nothing unless overridden.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;

public interface VertexConsumer {
    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) { return this; }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }

    default VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }

    default VertexConsumer setUv(float u, float v) { return this; }

    default VertexConsumer setOverlay(int overlay) { return this; }

    default VertexConsumer setLight(int light) { return this; }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }

    /**
     * Writes nothing here, whereas the game's putBulkData emits the quad's four vertices into this
     * consumer.
     */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha, int light, int overlay, boolean readExistingColor) {}
}
