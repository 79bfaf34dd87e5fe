/*
 * Holds terrain cells that arrive in batches for a map view and turns them into an ARGB pixel
 * raster. Each cell is keyed by its step size and its step-aligned corner. accept checks and
 * merges a batch, evicts the cells written longest ago once a fixed limit is passed, records the
 * distinct steps present, and bumps a version counter when anything changed. raster paints cells
 * of every step so that the requested step wins, colouring each cell from its own sample and from
 * the heights of its neighbours at the same or the nearest step. at resolves a point at the step
 * of the last raster call.
 */
package ai.ralbevik.measurement.core;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TerrainWindowCache {
    private final LinkedHashMap<Key, TerrainWindow.Cell> cells = new LinkedHashMap<>();
    private String source = "";
    /**
     * Incremented only when accept changes the source, the height range or a stored cell, so an
     * unchanged value means the content is the same.
     */
    private long version;
    private int low;
    private int high;
    /**
     * Step used by at; each raster call sets it, and it is 2 until the first call.
     */
    private int currentStep = 2;
    /**
     * Distinct steps present in cells, in ascending order; rebuilt at the end of each accept and
     * read by find and raster.
     */
    private int[] levels = new int[0];

    public long version() {
        return this.version;
    }

    public int size() {
        return this.cells.size();
    }

    /**
     * Each cell takes six ints in rows: x, z, two values passed to the Sample, flags and coverage.
     * minHeight and maxHeight set the range used for elevation colouring.
     */
    public void accept(String source, int step, int[] rows, int minHeight, int maxHeight) {
        if (!ExploredMap.validStep(step) || rows.length % 6 != 0
            || rows.length / 6 > TerrainWindow.BATCH || minHeight > maxHeight
            || minHeight < Short.MIN_VALUE || maxHeight > Short.MAX_VALUE) {
            throw new IllegalArgumentException("window");
        }
        // The whole batch is parsed into this map before any field changes, so a rejected row
        // throws and leaves the cache untouched. A key repeated within the batch keeps its last
        // row.
        var changed = new LinkedHashMap<Key, TerrainWindow.Cell>();
        for (int i = 0; i < rows.length; i += 6) {
            int x = rows[i];
            int z = rows[i + 1];
            int flags = rows[i + 4];
            int coverage = rows[i + 5];
            // Flags and coverage must be zero together; a zero pair stores a cell with no sample,
            // which raster paints transparent.
            if (x % step != 0 || z % step != 0 || Math.abs((long) x) > TabletMaps.WORLD_LIMIT + (long) TerrainWindow.SPAN * step
                || Math.abs((long) z) > TabletMaps.WORLD_LIMIT + (long) TerrainWindow.SPAN * step || flags < 0
                || flags > 7 || coverage < 0 || coverage > 65535
                || (flags == 0) != (coverage == 0)) {
                throw new IllegalArgumentException("window cell");
            }
            changed.put(new Key(step, x, z), new TerrainWindow.Cell(flags == 0 ? null :
                new TabletMaps.Sample(rows[i + 2], rows[i + 3], (byte) flags), coverage));
        }
        boolean differs = !source.equals(this.source) || this.low != minHeight || this.high != maxHeight;
        // A new source discards every stored cell before the merge.
        if (!source.equals(this.source)) {
            this.cells.clear();
            this.source = source;
        }
        this.low = minHeight;
        this.high = maxHeight;
        for (var e : changed.entrySet()) {
            // Removing before putting moves an updated key to the end of the insertion order, so
            // the eviction below drops the least recently written cells first.
            var old = this.cells.remove(e.getKey());
            this.cells.put(e.getKey(), e.getValue());
            differs |= !e.getValue().equals(old);
        }
        // Evict the oldest entries once the cache grows past its limit.
        while (this.cells.size() > TerrainWindow.CACHE_CELLS) {
            this.cells.remove(this.cells.keySet().iterator().next());
            differs = true;
        }
        this.levels = this.cells.keySet().stream().mapToInt(Key::step).distinct().sorted().toArray();
        if (differs) {
            this.version++;
        }
    }

    /**
     * Looks up the cell that holds point (x, z): first at the given step, then at finer steps from
     * the nearest downward, then at coarser steps from the nearest upward. Returns null when no
     * cell holds it. Corners snap by floor, so with step 8, x = -3 maps to -8.
     */
    private Key find(double x, double z, int step) {
        var exact = new Key(step, (int) Math.floor(x / step) * step, (int) Math.floor(z / step) * step);
        if (this.cells.containsKey(exact)) {
            return exact;
        }
        for (int i = this.levels.length - 1; i >= 0; i--) {
            if (this.levels[i] < step) {
                int s = this.levels[i];
                exact = new Key(s, (int) Math.floor(x / s) * s, (int) Math.floor(z / s) * s);
                if (this.cells.containsKey(exact)) {
                    return exact;
                }
            }
        }
        for (int s : this.levels) {
            if (s > step) {
                exact = new Key(s, (int) Math.floor(x / s) * s, (int) Math.floor(z / s) * s);
                if (this.cells.containsKey(exact)) {
                    return exact;
                }
            }
        }
        return null;
    }

    public TabletMaps.Sample at(int x, int z) {
        var key = find(x, z, this.currentStep);
        return key == null ? null : this.cells.get(key).sample();
    }

    /**
     * Returns PIXELS by PIXELS ARGB values centred on (cx, cz), each pixel spanning step / 4 world
     * units, so the view reaches 48 steps on each side of the centre. Pixels that nothing paints
     * stay 0.
     */
    public int[] raster(int cx, int cz, int step, int mode) {
        if (!ExploredMap.validView(cx, cz, step)) {
            throw new IllegalArgumentException("view");
        }
        // Kept so that later at calls resolve points at this view's step.
        this.currentStep = step;
        int size = ExploredMap.PIXELS;
        var argb = new int[size * size];
        double scale = step / 4.0;
        double left = cx - step * 48.0;
        double top = cz - step * 48.0;
        // Paint coarser levels first, then finer ones, and the requested level last.
        int[] order = new int[this.levels.length];
        int count = 0;
        for (int i = this.levels.length - 1; i >= 0; i--) {
            if (this.levels[i] > step) {
                order[count++] = this.levels[i];
            }
        }
        for (int s : this.levels) {
            if (s < step) {
                order[count++] = s;
            }
        }
        for (int s : this.levels) {
            if (s == step) {
                order[count++] = s;
            }
        }
        // Later levels overwrite earlier ones, so the requested step wins wherever it has a cell,
        // and among finer steps the one closest to the requested step wins.
        for (int s : order) {
            for (var entry : this.cells.entrySet()) {
                var key = entry.getKey();
                if (key.step != s) {
                    continue;
                }
                // A pixel belongs to a cell when its centre falls inside the cell. With step 4
                // (scale 1), a cell at key.x = left gives x0 = ceil(-0.5) = 0 and x1 = ceil(3.5) =
                // 4, which covers pixels 0 to 3. Bounds are clipped to the raster, and cells off
                // the view are skipped.
                int x0 = Math.max(0, (int) Math.ceil((key.x - left) / scale - 0.5));
                int y0 = Math.max(0, (int) Math.ceil((key.z - top) / scale - 0.5));
                int x1 = Math.min(size, (int) Math.ceil((key.x + key.step - left) / scale - 0.5));
                int y1 = Math.min(size, (int) Math.ceil((key.z + key.step - top) / scale - 0.5));
                if (x0 >= x1 || y0 >= y1) {
                    continue;
                }
                var cell = entry.getValue();
                // A cell with no sample keeps colour 0, which paints transparent over any coarser
                // level drawn earlier.
                int color = 0;
                if (cell.sample() != null) {
                    // Full coverage is opaque; partial coverage rounds into 1..254, so it never
                    // reads as empty or as full. Coverage 32768 gives 127.5, which rounds to 128.
                    int alpha = cell.coverage() == 65535 ? 0xff
                        : Math.min(0xfe, Math.max(1, (int) Math.round(cell.coverage() * 255d / 65535d)));
                    color = (alpha << 24) | color(key, cell.sample(), mode);
                }
                for (int y = y0; y < y1; y++) {
                    Arrays.fill(argb, y * size + x0, y * size + x1, color);
                }
            }
        }
        return argb;
    }

    /**
     * Height of the cell that find returns for (x, z), or fallback when there is no such cell or
     * it has no sample.
     */
    private int height(int x, int z, int step, int fallback) {
        var key = find(x, z, step);
        var cell = key == null ? null : this.cells.get(key);
        return cell == null || cell.sample() == null ? fallback : cell.sample().height();
    }

    /**
     * A missing neighbour falls back to the cell's own height, so that side reads as flat. Mode 3
     * splits land from water, 4 shows steepness bands, 1 shows elevation with contours, and 2
     * shows grey relief with flat water. Any other mode gives the sample colour with relief.
     */
    private int color(Key key, TabletMaps.Sample sample, int mode) {
        int h = sample.height();
        int w = height(key.x - key.step, key.z, key.step, h);
        int e = height(key.x + key.step, key.z, key.step, h);
        int n = height(key.x, key.z - key.step, key.step, h);
        int s = height(key.x, key.z + key.step, key.step, h);
        boolean water = (sample.flags() & TabletMaps.WATER) != 0;
        if (mode == 3) {
            return water ? TabletMapStyle.REGION_WATER_RGB : TabletMapStyle.REGION_LAND_RGB;
        }
        if (mode == 4) {
            // Steepest neighbour difference per world unit, times two. Step 4 with a largest
            // difference of 2 gives 1.0, which selects the second band.
            double gradient = Math.max(Math.max(Math.abs(e - h), Math.abs(w - h)),
                Math.max(Math.abs(n - h), Math.abs(s - h))) * 2.0 / key.step;
            return gradient == 0 ? 0x9cad81 : gradient <= 1 ? 0xcac68c
                : gradient <= 2 ? 0xc39868 : 0x996251;
        }
        if (mode == 1) {
            int range = this.high - this.low;
            double ratio = range == 0 ? 0.5 : (h - this.low) / (double) range;
            int c = TabletMapStyle.elevationColor(ratio);
            // Contour spacing grows with the height range. Range 100 gives 20, and h = 41 with w =
            // 39 darkens the cell because 39 / 20 = 1 is below 41 / 20 = 2. Only the west and
            // north neighbours are checked, so each line is drawn on one side only.
            int contour = range < 8 ? 0 : range < 64 ? 8 : range < 160 ? 20 : 40;
            if (contour > 0 && (Math.floorDiv(w, contour) < Math.floorDiv(h, contour)
                || Math.floorDiv(n, contour) < Math.floorDiv(h, contour))) {
                return shade(c, 0.78);
            }
            return c;
        }
        // Slope along east-west plus south-north, scaled by step and clamped to 0.8..1.1. Step 4
        // with e - w + s - n = 10 gives 1.06.
        double relief = Math.max(0.8, Math.min(1.1,
            1 + (e - w + s - n) * 0.024 / key.step));
        int c = shade(sample.rgb(), relief);
        if (mode == 2) {
            if (water) {
                return TabletMapStyle.WATER_RGB;
            }
            // The weights 54, 183 and 19 sum to 256, so luma stays in 0..255 and the grey factor
            // 0.5 + luma / 510 stays in 0.5..1.0.
            int luma = ((c >> 16 & 255) * 54 + (c >> 8 & 255) * 183 + (c & 255) * 19) / 256;
            return shade(0xc4c8c8, 0.5 + luma / 510.0);
        }
        return c;
    }

    /**
     * Scales each channel, then rounds and clamps it to 0..255; any alpha bits in c are dropped.
     */
    private static int shade(int c, double value) {
        int r = clamp((c >> 16 & 255) * value);
        int g = clamp((c >> 8 & 255) * value);
        int b = clamp((c & 255) * value);
        return r << 16 | g << 8 | b;
    }

    private static int clamp(double value) {
        return Math.max(0, Math.min(255, (int) Math.round(value)));
    }

    private record Key(int step, int x, int z) {
    }
}
