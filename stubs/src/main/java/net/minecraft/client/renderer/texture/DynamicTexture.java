// Stand-in for the host game: a texture filled from an image in memory; upload does nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public DynamicTexture(int width, int height, boolean clear) { this(new NativeImage(width, height, clear)); }

    public NativeImage getPixels() { return pixels; }

    public void setFilter(boolean blur, boolean mipmap) {}

    public void upload() {}
}
