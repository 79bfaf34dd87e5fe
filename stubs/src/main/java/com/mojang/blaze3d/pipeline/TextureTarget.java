// Stand-in for the host game: an off-screen frame buffer.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) { super(width, height); }
}
