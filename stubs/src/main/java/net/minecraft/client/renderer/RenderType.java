// Stand-in for the host game: a way of drawing, named by its texture.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private final ResourceLocation texture;

    private RenderType(ResourceLocation texture) { this.texture = texture; }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType(texture); }
}
