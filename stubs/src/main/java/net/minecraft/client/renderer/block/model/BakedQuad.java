// Stand-in for the host game: one quad of an item or block model.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    private final int[] vertices;
    private final int tintIndex;
    private final TextureAtlasSprite sprite;

    /** vertices: 8 ints per vertex, the first three x, y, z as float bits; tintIndex -1 for none. */
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.vertices = vertices; this.tintIndex = tintIndex; this.sprite = sprite;
    }

    public int[] getVertices() { return vertices; }

    public boolean isTinted() { return tintIndex != -1; }

    public int getTintIndex() { return tintIndex; }

    public TextureAtlasSprite getSprite() { return sprite; }
}
