// Stand-in for the host game: the mouse; a caller moves it, presses buttons and scrolls, and the game hands that to the open screen or the input events.
package net.minecraft.client;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos = -1, ypos = -1;
    private int held = -1;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    /** The cursor is a device; there is none to capture. */
    public void grabMouse() {}

    public void onMove(long window, double x, double y) {
        double dx = x - xpos, dy = y - ypos;
        xpos = x; ypos = y;
        if (minecraft.screen != null && held >= 0) minecraft.screen.mouseDragged(x, y, held, dx, dy);
    }

    /** action 1 presses the button, 0 releases it. */
    public void onPress(long window, int button, int action, int modifiers) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action)).isCanceled()) return;
        held = action == 1 ? button : -1;
        if (minecraft.screen == null) return;
        if (action == 1) minecraft.screen.mouseClicked(xpos, ypos, button);
        else minecraft.screen.mouseReleased(xpos, ypos, button);
    }

    public void onScroll(long window, double horizontal, double vertical) {
        if (minecraft.screen != null) minecraft.screen.mouseScrolled(xpos, ypos, horizontal, vertical);
        else if (minecraft.player != null) NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(vertical));
    }
}
