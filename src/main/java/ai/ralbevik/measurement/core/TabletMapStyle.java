/*
 * Colours one page of packed 0xRRGGBB terrain samples for one display mode. colors first builds a
 * legend of the known height range, then colours each known cell. Unknown cells stay 0. Terrain
 * shading brightens or darkens the base colour from the height slope to the neighbouring cells.
 * Elevation mode places each height on a five-stop ramp relative to the page range and darkens
 * cells on contour lines. shade, mix, gray and channel all work on 8-bit channels and clamp each
 * channel to 0..255.
 */
package ai.ralbevik.measurement.core;

/**
 * Pure colour rules for tablet map pages.
 *
 * Cells without a known sample are left as 0.
 */
public final class TabletMapStyle {
    public enum Mode {
        TERRAIN,
        ELEVATION,
        WATER,
        REGIONS
    }

    public record Legend(int minHeight, int maxHeight, int contourInterval, int knownCells) {
    }

    public static final int WATER_RGB = 0x428bd0;
    public static final int REGION_LAND_RGB = 0xc6bd9c;
    public static final int REGION_WATER_RGB = 0x598495;

    public static final int ELEVATION_LOW_RGB = 0x447988;
    public static final int ELEVATION_HIGH_RGB = 0xf2e7ca;
    /**
     * The five stops are evenly spaced: fraction 0 gives ELEVATION_LOW_RGB, 0.25 gives the second
     * stop, and 1 gives ELEVATION_HIGH_RGB.
     */
    private static final int[] ELEVATION_RAMP = {
            ELEVATION_LOW_RGB, 0x82a47a, 0xc7bb80, 0xba845d, ELEVATION_HIGH_RGB
    };

    private TabletMapStyle() {
    }

    /** Styles one RGB page using the page's own known height range. */
    public static int[] colors(int[] rgb, int[] heights, byte[] flags, Mode mode) {
        if (rgb == null || heights == null || flags == null || mode == null
                || rgb.length != TabletMaps.CELLS || heights.length != TabletMaps.CELLS
                || flags.length != TabletMaps.CELLS) {
            throw new IllegalArgumentException("Invalid map style page");
        }
        Legend legend = legend(heights, flags);
        int[] styled = new int[TabletMaps.CELLS];
        // With no known cell, the legend holds sentinel values, so the all-zero page is returned
        // before they are used.
        if (legend.knownCells() == 0) {
            return styled;
        }
        int min = legend.minHeight();
        // known() limits heights to the short range, so span is at most 65535 and cannot overflow.
        int span = legend.maxHeight() - min;
        for (int i = 0; i < styled.length; i++) {
            if (!known(heights, flags, i)) {
                continue;
            }
            // The mask drops any bits above the 24 colour bits of the input.
            int base = rgb[i] & 0xffffff;
            double relief = relief(heights, flags, i);
            int terrain = shade(base, relief);
            styled[i] = switch (mode) {
                case TERRAIN -> terrain;
                // Water cells become flat blue; land is greyed by luminance and mixed 35% toward a
                // light grey so that water stands out.
                case WATER -> (flags[i] & TabletMaps.WATER) != 0
                        ? WATER_RGB
                        : mix(gray(terrain), 0xc4c8c8, 0.35);
                case REGIONS -> (flags[i] & TabletMaps.WATER) != 0
                        ? REGION_WATER_RGB
                        : REGION_LAND_RGB;
                case ELEVATION -> {
                    // A flat page maps every cell to the ramp's middle. Example: min 60, max 100,
                    // height 70 gives 0.25, which is exactly the second ramp stop 0x82a47a.
                    int color = elevationColor(span == 0 ? 0.5 : (heights[i] - min) / (double) span);
                    if (legend.contourInterval() > 0
                            && crossesContour(heights, flags, i, legend.contourInterval())) {
                        // Contour cells are darkened to 77% of the ramp colour.
                        color = shade(color, 0.77);
                    }
                    yield color;
                }
            };
        }
        return styled;
    }

    public static Legend legend(int[] heights, byte[] flags) {
        if (heights == null || flags == null || heights.length != TabletMaps.CELLS
                || flags.length != TabletMaps.CELLS) {
            throw new IllegalArgumentException("Invalid map legend page");
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int known = 0;
        for (int i = 0; i < heights.length; i++) {
            if (!known(heights, flags, i)) {
                continue;
            }
            min = Math.min(min, heights[i]);
            max = Math.max(max, heights[i]);
            ++known;
        }
        if (known == 0) {
            // The MIN_VALUE heights together with zero cells mark an empty page; callers must
            // check knownCells before using the range.
            return new Legend(Integer.MIN_VALUE, Integer.MIN_VALUE, 0, 0);
        }
        int span = max - min;
        // Spans under 8 get no contours. Example: span 100 gives a target of 13 in contourStep, so
        // the interval is 20.
        return new Legend(min, max, span < 8 ? 0 : contourStep(span), known);
    }

    /**
     * A cell counts only if its KNOWN bit is set and its height fits a short. That excludes
     * TabletMaps.UNKNOWN_HEIGHT.
     */
    private static boolean known(int[] heights, byte[] flags, int index) {
        return (flags[index] & TabletMaps.KNOWN) != 0
                && heights[index] >= Short.MIN_VALUE
                && heights[index] <= Short.MAX_VALUE;
    }

    private static double relief(int[] heights, byte[] flags, int index) {
        int x = index % TabletMaps.GRID;
        int z = index / TabletMaps.GRID;
        // Edge cells and unknown neighbours fall back to the centre height, so that side adds no
        // slope.
        double west = neighborHeight(heights, flags, index, x > 0 ? index - 1 : index);
        double east = neighborHeight(heights, flags, index,
                x + 1 < TabletMaps.GRID ? index + 1 : index);
        double north = neighborHeight(heights, flags, index,
                z > 0 ? index - TabletMaps.GRID : index);
        double south = neighborHeight(heights, flags, index,
                z + 1 < TabletMaps.GRID ? index + TabletMaps.GRID : index);
        double gradient = east - west + south - north;
        // A rise toward the east or south brightens the cell, and the factor is clamped to
        // 0.76..1.14. Example: a gradient of 4 gives 1.07, and 10 gives 1.175, which is clamped to
        // 1.14.
        return Math.max(0.76, Math.min(1.14, 1.0 + gradient * 0.0175));
    }

    private static int neighborHeight(int[] heights, byte[] flags, int center, int neighbor) {
        return known(heights, flags, neighbor) ? heights[neighbor] : heights[center];
    }

    private static boolean crossesContour(int[] heights, byte[] flags, int index, int step) {
        // floorDiv keeps bands consistent below zero: height -1 with step 10 falls in band -1, not
        // 0.
        int band = Math.floorDiv(heights[index], step);
        int x = index % TabletMaps.GRID;
        // Only a known neighbour in a strictly lower band marks the cell, so each boundary is
        // drawn once, on its higher side. The x checks keep row ends from wrapping, and the index
        // checks guard the first and last rows.
        return (x > 0 && lowerBand(heights, flags, index - 1, band, step))
                || (x + 1 < TabletMaps.GRID
                && lowerBand(heights, flags, index + 1, band, step))
                || (index >= TabletMaps.GRID
                && lowerBand(heights, flags, index - TabletMaps.GRID, band, step))
                || (index + TabletMaps.GRID < TabletMaps.CELLS
                && lowerBand(heights, flags, index + TabletMaps.GRID, band, step));
    }

    private static boolean lowerBand(int[] heights, byte[] flags, int neighbor,
                                     int band, int step) {
        return known(heights, flags, neighbor)
                && band > Math.floorDiv(heights[neighbor], step);
    }

    private static int contourStep(int span) {
        // The target is about span/8, rounded up and at least 4. The result is the smallest value
        // of the form 1, 2 or 5 times a power of ten that is at least the target. Example: span
        // 100 gives target 13, and 10 < 13 ≤ 20 gives 20.
        int target = Math.max(4, (span + 7) / 8);
        for (int magnitude = 1; magnitude <= 10_000; magnitude *= 10) {
            for (int multiplier : new int[]{1, 2, 5}) {
                if (magnitude * multiplier >= target) {
                    return magnitude * multiplier;
                }
            }
        }
        return 10_000;
    }

    /** Maps a page-relative height fraction onto the elevation colour ramp. */
    public static int elevationColor(double fraction) {
        if (!Double.isFinite(fraction)) {
            throw new IllegalArgumentException("Invalid elevation fraction");
        }
        // Clamping makes out-of-range fractions use the end colours. lower is capped at 3, so
        // fraction 1.0 mixes stops 3 and 4 with amount 1.
        double clamped = Math.max(0.0, Math.min(1.0, fraction));
        double scaled = clamped * (ELEVATION_RAMP.length - 1);
        int lower = Math.min(ELEVATION_RAMP.length - 2, (int) scaled);
        return mix(ELEVATION_RAMP[lower], ELEVATION_RAMP[lower + 1], scaled - lower);
    }

    private static int gray(int rgb) {
        int red = (rgb >>> 16) & 0xff;
        int green = (rgb >>> 8) & 0xff;
        int blue = rgb & 0xff;
        // The weights 54, 183 and 19 sum to 256, so white stays 255. The luminance is copied into
        // all three channels.
        int luminance = (red * 54 + green * 183 + blue * 19) / 256;
        return luminance * 0x010101;
    }

    private static int shade(int rgb, double factor) {
        int red = channel(((rgb >>> 16) & 0xff) * factor);
        int green = channel(((rgb >>> 8) & 0xff) * factor);
        int blue = channel((rgb & 0xff) * factor);
        return (red << 16) | (green << 8) | blue;
    }

    private static int mix(int first, int second, double amount) {
        int red = channel(((first >>> 16) & 0xff) * (1.0 - amount)
                + ((second >>> 16) & 0xff) * amount);
        int green = channel(((first >>> 8) & 0xff) * (1.0 - amount)
                + ((second >>> 8) & 0xff) * amount);
        int blue = channel((first & 0xff) * (1.0 - amount) + (second & 0xff) * amount);
        return (red << 16) | (green << 8) | blue;
    }

    private static int channel(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
