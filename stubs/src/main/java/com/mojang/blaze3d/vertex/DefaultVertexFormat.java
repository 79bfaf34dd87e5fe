// Stand-in for the host game: the vertex layouts the mod names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat();

    private DefaultVertexFormat() {}
}
