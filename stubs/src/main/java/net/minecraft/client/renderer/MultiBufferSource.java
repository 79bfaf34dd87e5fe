// Stand-in for the host game: vertex consumers by render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    /** Swallows every vertex. */
    MultiBufferSource NONE = type -> new VertexConsumer() {};

    VertexConsumer getBuffer(RenderType type);
}
