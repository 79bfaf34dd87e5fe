// Stand-in for the host game: one posable part of a model.
package net.minecraft.client.model.geom;

public final class ModelPart {
    public float xRot, yRot, zRot;

    public void copyFrom(ModelPart other) { xRot = other.xRot; yRot = other.yRot; zRot = other.zRot; }
}
