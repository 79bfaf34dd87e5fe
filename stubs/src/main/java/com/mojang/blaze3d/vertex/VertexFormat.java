// Stand-in for the host game: a vertex layout.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    public enum Mode { QUADS }
}
