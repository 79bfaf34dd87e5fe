// Stand-in for the host game: text measuring with every character 6 pixels wide; drawing does nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    /**
     * Every code point advances 6 pixels; the game's font uses each glyph's own advance, so widths
     * here differ from real ones.
     */
    private static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) { return text.codePointCount(0, text.length()) * ADVANCE; }

    public int width(Component text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) { return width(text.plainText()); }

    public String plainSubstrByWidth(String text, int width) {
        int count = Math.max(0, Math.min(width / ADVANCE, text.codePointCount(0, text.length())));
        return text.substring(0, text.offsetByCodePoints(0, count));
    }

    /** Wraps at spaces where it can, and at line breaks. */
    public List<FormattedCharSequence> split(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String rest : text.getString().split("\n", -1)) {
            while (width(rest) > width) {
                int fit = Math.max(1, plainSubstrByWidth(rest, width).length());
                int space = rest.lastIndexOf(' ', fit);
                String line = rest.substring(0, space > 0 ? space : fit);
                lines.add(() -> line);
                rest = rest.substring(space > 0 ? space + 1 : fit);
            }
            String last = rest;
            lines.add(() -> last);
        }
        return lines;
    }

    /**
     * Draws nothing here, unlike the game's font.
     */
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text);
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
