// Stand-in for the host game: a part of a screen that takes mouse and keyboard input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double x, double y, int button) { return false; }

    default boolean mouseReleased(double x, double y, int button) { return false; }

    default boolean mouseDragged(double x, double y, int button, double dragX, double dragY) { return false; }

    default boolean mouseScrolled(double x, double y, double horizontal, double vertical) { return false; }

    default boolean keyPressed(int key, int scanCode, int modifiers) { return false; }

    default boolean charTyped(char character, int modifiers) { return false; }

    default boolean isMouseOver(double x, double y) { return false; }

    void setFocused(boolean focused);

    boolean isFocused();
}
