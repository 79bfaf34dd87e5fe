// Stand-in for the host game: GPU state switches; with no GPU they do nothing.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void enableDepthTest() {}

    public static void depthMask(boolean write) {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void setShader(Supplier<?> shader) {}
}
