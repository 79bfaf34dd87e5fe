// Stand-in for the host game: the game window, of a fixed size in pixels and a fixed GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width, height, guiScale;

    public Window(int width, int height, int guiScale) { this.width = width; this.height = height; this.guiScale = guiScale; }

    public long getWindow() { return 1L; }

    public int getGuiScaledWidth() { return width / guiScale; }

    public int getGuiScaledHeight() { return height / guiScale; }
}
