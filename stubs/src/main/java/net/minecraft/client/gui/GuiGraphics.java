// Stand-in for the host game: GUI drawing; it keeps the strings drawn and the textures blitted, in order, and draws nothing else.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final List<String> strings = new ArrayList<>();
    private final List<ResourceLocation> textures = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft) {}

    /** The strings drawn so far, tooltips included. */
    public List<String> strings() { return strings; }

    /** The textures blitted so far. */
    public List<ResourceLocation> textures() { return textures; }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        strings.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return drawString(font, text.getString(), x, y, color, shadow); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return drawString(font, text.plainText(), x, y, color, shadow); }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color, true); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }

    /**
     * x and y are ignored here; the game draws the tooltip box near them.
     */
    public void renderTooltip(Font font, Component text, int x, int y) { strings.add(text.getString()); }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) { for (FormattedCharSequence line : lines) strings.add(line.plainText()); }

    /**
     * These do nothing here, whereas the game fills, outlines, clips, draws items and flushes
     * buffers.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void renderOutline(int x, int y, int width, int height, int color) {}

    public void enableScissor(int x0, int y0, int x1, int y1) {}

    public void disableScissor() {}

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) { textures.add(texture); }

    public void renderItem(ItemStack stack, int x, int y) {}

    public void flush() {}
}
