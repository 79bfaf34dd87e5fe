package ai.ralbevik.measurement.core;

/** Invisible interaction boundaries for the desk. */
public final class DeskHitAreas {
    private DeskHitAreas() {}

    /** Whether a placed position lies within the desk's drawing area. */
    public static boolean drawing(double placedX, double y, double z) {
        // placedX is its own inverse, so this gives back the unmirrored X that the bounds below
        // are written in.
        double sourceX = ArtDockLayout.placedX(placedX);
        return Double.isFinite(sourceX + y + z)
                && sourceX >= 1.3 && sourceX <= 20.5 && z >= 1.0 && z <= 15.0 && y >= 14.0 && y <= 20.75;
    }
}
