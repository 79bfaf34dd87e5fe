// Stand-in for the host game: a sprite in a texture atlas covering the whole atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(ResourceLocation name) { contents = new SpriteContents(name); }

    public SpriteContents contents() { return contents; }

    public float getU(float u) { return u; }

    public float getV(float v) { return v; }
}
