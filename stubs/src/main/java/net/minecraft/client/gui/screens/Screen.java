// Stand-in for the host game: a screen with its widgets; input goes to the widget under the mouse or in focus.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging, initialized;

    protected Screen(Component title) { this.title = title; }

    /** The first opening runs init(); a later one (a resize, or the same screen set again) rebuilds the widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft; this.font = minecraft.font; this.width = width; this.height = height;
        if (initialized) rebuildWidgets(); else init();
        initialized = true;
    }

    protected void init() {}

    protected void rebuildWidgets() { clearWidgets(); setFocused(null); init(); }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget); children.add(widget);
        return widget;
    }

    protected void clearWidgets() { renderables.clear(); children.clear(); }

    public List<? extends GuiEventListener> children() { return children; }

    protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    public void setDragging(boolean dragging) { this.dragging = dragging; }

    public void tick() {}

    public void removed() {}

    public void onClose() { minecraft.setScreen(null); }

    public boolean isPauseScreen() { return true; }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws nothing here, where the game darkens or blurs whatever lies behind the screen.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Escape closes every screen here, with no shouldCloseOnEsc check, and Tab or arrow keys
        // move no focus, unlike the game's screen.
        if (key == 256) { onClose(); return true; }
        return focused != null && focused.keyPressed(key, scanCode, modifiers);
    }

    public boolean charTyped(char character, int modifiers) { return focused != null && focused.charTyped(character, modifiers); }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) dragging = false;
        return focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        for (GuiEventListener child : children) if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, horizontal, vertical)) return true;
        return false;
    }
}
