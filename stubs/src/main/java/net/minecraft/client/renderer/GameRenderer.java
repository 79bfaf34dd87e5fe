// Stand-in for the host game: the shaders the mod names; there is no GPU, so there are none.
package net.minecraft.client.renderer;

public final class GameRenderer {
    private GameRenderer() {}

    public static Object getPositionColorShader() { return null; }
}
