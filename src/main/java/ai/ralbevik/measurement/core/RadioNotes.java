/*
 * Validates radio notes bound to a place in a dimension. Capture and Entry check their fields in
 * compact constructors, so invalid instances cannot be built; normalizeText strips raw input and
 * applies the same plain-text rule, so its result is accepted by Entry. Heading maps a yaw to one
 * of eight compass sectors whose lowercase name is a translation suffix.
 */
package ai.ralbevik.measurement.core;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/** Geography-bound radio-note contract. */
public final class RadioNotes
{
    public static final int MAX_NOTES = 32, MAX_TEXT = 256, MAX_DIMENSION = 128, MAX_AUTHOR = 64;
    /**
     * Lowercase namespace, colon and path; overall length is capped separately by MAX_DIMENSION.
     */
    private static final Pattern DIMENSION =
        Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    private RadioNotes()
    {
    }

    /** Compass classification. */
    public enum Heading
    {
        SOUTH,
        SOUTH_WEST,
        WEST,
        NORTH_WEST,
        NORTH,
        NORTH_EAST,
        EAST,
        SOUTH_EAST;

        /** Minecraft south is zero degrees and yaw increases toward the west. */
        public static Heading fromYaw(float yaw)
        {
            if (!Float.isFinite(yaw)) throw new IllegalArgumentException("Invalid yaw");
            // Folds any yaw into 0..360, so -90 becomes 270.
            double normalized = ((yaw % 360.0) + 360.0) % 360.0;
            // Adding 22.5 centres each 45-degree sector on its heading and % 8 wraps 337.5 and
            // above back to SOUTH; 270 gives floor(292.5 / 45) = 6, EAST.
            return values()[(int)Math.floor((normalized + 22.5) / 45.0) % 8];
        }

        public String translationSuffix()
        {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Complete immutable capture metadata. */
    public record Capture(String dimension, int x, int y, int z, long gameTime, UUID authorId,
        String authorName, Heading heading)
    {
        public Capture
        {
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(authorId);
            Objects.requireNonNull(heading);
            // Length is checked first so oversized strings never reach the regex.
            if (dimension.length() > MAX_DIMENSION || !DIMENSION.matcher(dimension).matches())
                throw new IllegalArgumentException("Invalid dimension");
            if (gameTime < 0) throw new IllegalArgumentException("Invalid game time");
            if (!validPlainText(authorName, MAX_AUTHOR))
                throw new IllegalArgumentException("Invalid author");
        }
    }

    /** Immutable note. */
    public record Entry(UUID id, Capture capture, String text)
    {
        public Entry
        {
            Objects.requireNonNull(id);
            Objects.requireNonNull(capture);
            // Text must already be stripped; raw input goes through normalizeText.
            if (!validPlainText(text, MAX_TEXT) || !text.equals(text.strip()))
                throw new IllegalArgumentException("Invalid note text");
        }
    }

    public static String normalizeText(String raw)
    {
        // The cap applies before stripping, so a short note wrapped in 300 chars of padding is
        // rejected.
        if (raw == null || raw.length() > MAX_TEXT)
            throw new IllegalArgumentException("Invalid note text");
        String text = raw.strip();
        if (!validPlainText(text, MAX_TEXT)) throw new IllegalArgumentException("Invalid note text");
        return text;
    }

    private static boolean validPlainText(String text, int maximum)
    {
        // Lengths count UTF-16 chars, so a supplementary character uses two of the limit.
        if (text == null || text.isBlank() || text.length() > maximum) return false;
        for (int index = 0; index < text.length(); index++)
        {
            char value = text.charAt(index);
            if (Character.isISOControl(value) || value == '\u00A7') return false;
            // A high surrogate must be followed by a low one, consumed with it; a lone low
            // surrogate fails.
            if (Character.isHighSurrogate(value))
            {
                index++;
                if (index >= text.length() || !Character.isLowSurrogate(text.charAt(index))) return false;
            }
            else if (Character.isLowSurrogate(value)) return false;
        }
        return true;
    }
}
