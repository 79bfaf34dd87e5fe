// Stand-in for the host game: a yes/no question; each button hands its answer to the callback.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.yes"), b -> callback.accept(true)).bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.no"), b -> callback.accept(false)).bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
        // Draws the message as one centred line with no wrapping, where the game splits long
        // messages over several lines.
        graphics.drawCenteredString(font, message, width / 2, 90, 0xFFFFFF);
    }
}
