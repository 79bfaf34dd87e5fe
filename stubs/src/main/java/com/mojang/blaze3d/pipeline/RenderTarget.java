// Stand-in for the host game: a frame buffer, here only its size.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width, height;
    public int frameBufferId;

    protected RenderTarget(int width, int height) { this.width = width; this.height = height; }

    public void bindWrite(boolean setViewport) {}

    public void destroyBuffers() {}
}
