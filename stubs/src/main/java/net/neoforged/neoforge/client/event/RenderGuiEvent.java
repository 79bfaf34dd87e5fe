// Stand-in for the host game: posted on the game bus before the in-game HUD is drawn; cancelling skips it.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiEvent extends Event {
    private final GuiGraphics guiGraphics;

    protected RenderGuiEvent(GuiGraphics guiGraphics) { this.guiGraphics = guiGraphics; }

    public GuiGraphics getGuiGraphics() { return guiGraphics; }

    public static class Pre extends RenderGuiEvent implements ICancellableEvent {
        public Pre(GuiGraphics guiGraphics) { super(guiGraphics); }
    }
}
