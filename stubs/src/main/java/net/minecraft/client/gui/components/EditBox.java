// Stand-in for the host game: a one-line text field; typing appends at the end, Backspace removes the last character.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) { value = value.substring(0, length); changed(); }
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setEditable(boolean editable) { this.editable = editable; }

    /**
     * Border and text colour are ignored here, though the game's box uses them when drawing.
     */
    public void setBordered(boolean bordered) {}

    public void setTextColor(int color) {}

    public void setVisible(boolean visible) { this.visible = visible; }

    /** Characters the chat refuses (section sign, control characters) are dropped; the rest is cut at the maximum length. */
    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) if (c != '\u00a7' && c >= ' ' && c != 127) allowed.append(c);
        String added = allowed.substring(0, Math.min(allowed.length(), Math.max(0, maxLength - value.length())));
        if (added.isEmpty()) return;
        value += added;
        changed();
    }

    private void changed() { if (responder != null) responder.accept(value); }

    private boolean canConsumeInput() { return visible && isFocused() && editable; }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!canConsumeInput()) return false;
        insertText(Character.toString(character));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Only Backspace is handled, always at the end; the game's box also handles a cursor,
        // selection, Delete and navigation keys.
        if (!canConsumeInput() || key != 259) return false;
        if (!value.isEmpty()) { value = value.substring(0, value.length() - 1); changed(); }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xE0E0E0, true);
    }
}
