/*
 * Holds the shared page layout (96×96 cells), the sample flag bits and the coordinate rules for
 * terrain samples. Samples are kept sparsely in maps keyed by a long that packs x and z.
 * Positions, zoom steps and views are checked against the world limit and the step grid. aggregate
 * averages the base-step samples under a coarser cell and returns null unless every one is
 * present.
 */
package ai.ralbevik.measurement.core;

import java.util.Map;

/**
 * Pure LOD rules, sparse coordinate helpers, and bounded sample aggregation.
 */
public final class TabletMaps {
    public static final int GRID = 96;
    /**
     * 96 × 96 = 9216 cells per page.
     */
    public static final int CELLS = GRID * GRID;
    public static final int BASE_STEP = 2;
    public static final int RADIUS = 64;
    public static final int MAX_SAMPLES = 65_536;
    public static final int MAX_DEVICES = 128;
    public static final int MAX_TOTAL_SAMPLES = 1_048_576;
    public static final int WORLD_LIMIT = 29_999_800;
    /**
     * This lies outside the short range, so TabletMapStyle treats a cell holding it as unknown.
     */
    public static final int UNKNOWN_HEIGHT = Integer.MIN_VALUE;

    // Sample flag bits.
    public static final byte KNOWN = 1;
    public static final byte WATER = 2;
    public static final byte MARKER = 4;

    public record Sample(int rgb, int height, byte flags) {
        public Sample {
            // A sample must fit in 24 colour bits, have a height in the short range, have KNOWN
            // set and have no other flag bits.
            if ((rgb & ~0xffffff) != 0 || height < Short.MIN_VALUE
                    || height > Short.MAX_VALUE
                    || (flags & KNOWN) == 0 || (flags & ~(KNOWN | WATER | MARKER)) != 0) {
                throw new IllegalArgumentException("Invalid terrain sample");
            }
        }
    }

    private TabletMaps() {
    }

    public static long key(int x, int z) {
        // x fills the high 32 bits. z is masked to its low 32 bits so that a negative z cannot
        // sign-fill over x. Example: key(-1, -2) is 0xFFFFFFFF_FFFFFFFE.
        return ((long) x << 32) | (z & 0xffff_ffffL);
    }

    public static int x(long key) {
        // The arithmetic shift restores the sign of x, and the int cast in z keeps only the low 32
        // bits.
        return (int) (key >> 32);
    }

    public static int z(long key) {
        return (int) key;
    }

    public static int align(int coordinate, int step) {
        // Rounds toward negative infinity: align(-3, 4) is -4, where plain division would give 0.
        return Math.floorDiv(coordinate, step) * step;
    }

    public static boolean validStep(int step) {
        return step == 2 || step == 4 || step == 8;
    }

    public static boolean validSamplePosition(int x, int z) {
        // The long cast keeps abs of Integer.MIN_VALUE positive. The % 2 test also works for
        // negatives, since -4 % 2 is 0.
        return Math.abs((long) x) <= WORLD_LIMIT && Math.abs((long) z) <= WORLD_LIMIT
                && x % 2 == 0 && z % 2 == 0;
    }

    public static boolean validView(int x, int z, int step) {
        return validStep(step) && Math.abs((long) x) <= WORLD_LIMIT
                && Math.abs((long) z) <= WORLD_LIMIT && x % step == 0 && z % step == 0;
    }

    public static boolean nearby(int x, int z, double playerX, double playerZ) {
        // Distance is measured from the block centre to the player, within 64 blocks. A non-finite
        // player coordinate returns false.
        double deltaX = x + 0.5 - playerX;
        double deltaZ = z + 0.5 - playerZ;
        return Double.isFinite(deltaX) && Double.isFinite(deltaZ)
                && deltaX * deltaX + deltaZ * deltaZ <= RADIUS * RADIUS;
    }

    /** Aggregates a step-sized cell from its base-step terrain samples. */
    public static Sample aggregate(Map<Long, Sample> samples, int startX, int startZ, int step) {
        if (!validStep(step) || startX % step != 0 || startZ % step != 0) {
            throw new IllegalArgumentException("Invalid map cell");
        }
        int red = 0;
        int green = 0;
        int blue = 0;
        int height = 0;
        int flags = KNOWN;
        int count = 0;
        // A cell covers (step/2)² base samples: 1 for step 2, 16 for step 8.
        for (int z = 0; z < step; z += BASE_STEP) {
            for (int x = 0; x < step; x += BASE_STEP) {
                // A missing sample makes the whole aggregate unknown.
                Sample sample = samples.get(key(startX + x, startZ + z));
                if (sample == null)
                    return null;
                red += (sample.rgb() >> 16) & 255;
                green += (sample.rgb() >> 8) & 255;
                blue += sample.rgb() & 255;
                height += sample.height();
                flags |= sample.flags();
                ++count;
            }
        }
        // Channel averages are truncated. The height uses floorDiv, so a sum of -3 over 2 samples
        // gives -2. OR-ing the flags marks the cell as water or marker if any sample is.
        return new Sample((red / count << 16) | (green / count << 8) | (blue / count),
                Math.floorDiv(height, count), (byte) flags);
    }
}
