package ai.ralbevik.measurement.core;

/** Plain-text name contract for survey markers. */
public final class MarkerNames
{
    public static final int MAX_LENGTH = 64;

    private MarkerNames()
    {
    }

    /** Trims one marker name and rejects control characters and formatting codes. */
    public static String normalize(String raw)
    {
        // The length is checked before stripping, so surrounding whitespace counts toward the 64
        // limit. The section sign is rejected as a formatting code.
        if (raw == null || raw.length() > MAX_LENGTH
            || raw.codePoints().anyMatch(character -> Character.isISOControl(character)
                || character == '\u00A7'))
            throw new IllegalArgumentException("Invalid marker name");
        return raw.strip();
    }
}
