// Stand-in for the host game: builds a mesh; it only counts the vertices added.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    private int vertices;

    @Override
    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) { vertices++; return this; }

    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(vertices);
    }
}
