// Stand-in for the host game: a way of drawing; nothing is drawn here.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private RenderType() {}

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType(); }
}
