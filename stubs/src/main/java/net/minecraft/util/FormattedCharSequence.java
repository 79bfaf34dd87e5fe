// Stand-in for the host game: one line of text ready to draw.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    /** The line's text without formatting. */
    String plainText();
}
