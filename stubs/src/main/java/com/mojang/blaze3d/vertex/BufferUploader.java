// Stand-in for the host game: sends a mesh to the GPU; there is none, so it does nothing.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) {}
}
