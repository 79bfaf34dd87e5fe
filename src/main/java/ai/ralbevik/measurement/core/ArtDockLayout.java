/*
 * Holds three fixed dock entries, each an anchor point with its bounds, and maps a position to a
 * dock slot through hard-coded boxes. Callers working in placed coordinates go through
 * slotAtPlaced, which mirrors x with placedX before running the same box tests as slotAt.
 */
package ai.ralbevik.measurement.core;

/** Dock geometry and dock hit areas for the art desk. */
public final class ArtDockLayout {
    private ArtDockLayout() {}

    public record Dock(double x, double y, double z, DeviceLayout.Bounds bounds) {}

    private static final Dock[] DOCKS = {
        new Dock(5.45, 19.8265, 14.184, new DeviceLayout.Bounds(0.926, 16.115, 11.506, 9.974, 23.538, 14.184)),
        new Dock(2.3, 21.54925, 10.3185, new DeviceLayout.Bounds(0.760, 16.195, 7.6015, 3.840, 26.9035, 10.3185)),
        new Dock(1.3, 19.525, 5.85625, new DeviceLayout.Bounds(0.61875, 15.750, 4.74375, 1.98125, 23.300, 5.85625))
    };

    public static Dock dock(int slot) {
        // Only slots 0 to 2 exist; any other index throws instead of returning null.
        if (slot < 0 || slot >= DOCKS.length) throw new IllegalArgumentException("Invalid dock");
        return DOCKS[slot];
    }

    public static double placedX(double sourceX) {
        // Mirrors x around 32, so applying it twice gives back the input: 10 becomes 22, and 22
        // becomes 10 again.
        return 32.0 - sourceX;
    }

    public static int slotAtPlaced(double x, double y, double z) {
        return slotAt(placedX(x), y, z);
    }

    /** Returns the dock slot whose hit area contains the position, or -1 if none does. */
    public static int slotAt(double x, double y, double z) {
        // Summing the three values lets one check catch a NaN or infinite value in any of them,
        // and anything below y 15.5 is rejected before the box tests.
        if (!Double.isFinite(x + y + z) || y < 15.5) return -1;
        // Each slot has a large box followed by a small box capped at y 17.4. The tests run in
        // order and the first match wins, so at z 11 and x 30, where the slot 0 and slot 1 boxes
        // meet, the result is 0.
        if (x >= 21.400 && x <= 32.0 && z >= 11.000 && z <= 14.590 && y <= 23.688) return 0;
        if (x >= 21.540 && x <= 22.540 && z >= 10.660 && z <= 10.980 && y <= 17.400) return 0;
        if (x >= 27.500 && x <= 32.0 && z >= 7.000 && z <= 11.000 && y <= 27.0535) return 1;
        if (x >= 27.840 && x <= 28.840 && z >= 6.740 && z <= 7.060 && y <= 17.400) return 1;
        if (x >= 29.500 && x <= 32.0 && z >= 4.000 && z <= 6.500 && y <= 23.450) return 2;
        if (x >= 29.840 && x <= 30.840 && z >= 3.860 && z <= 4.180 && y <= 17.400) return 2;
        return -1;
    }
}
