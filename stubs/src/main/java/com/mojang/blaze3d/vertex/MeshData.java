// Stand-in for the host game: built vertices ready to draw; here only their count.
package com.mojang.blaze3d.vertex;

public record MeshData(int vertexCount) {}
