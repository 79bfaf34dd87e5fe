/*
 * Keeps one source's surveyed samples and renders them into a square ARGB raster. accept decodes
 * five-int wire records into the map, bumps version and refreshes the height range that elevation
 * mode reads, while Sender builds those records on the other side as deltas. After acceptWindow,
 * version, size, at and raster answer from the TerrainWindowCache, and nothing here switches back.
 * raster reuses lazily allocated buffers, so the array it returns is overwritten by the next call.
 */
package ai.ralbevik.measurement.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class ExploredMap {

    public static final int BATCH = 4_096, MAX = 131_072, PIXELS = 384, MAX_STEP = 1_048_576;

    private final Map<Long, TabletMaps.Sample> samples = new LinkedHashMap<>();
    private String source = "";
    private long version;
    /**
     * Recomputed after each change; with no samples they stay at Integer.MAX_VALUE and
     * Integer.MIN_VALUE.
     */
    private int minHeight, maxHeight;
    private float[] weight, red, green, blue;
    private int[] pixels;
    private final TerrainWindowCache windows = new TerrainWindowCache();
    private boolean windowMode;

    public void acceptWindow(String source, int step, int[] data, int minHeight, int maxHeight)
    { windows.accept(source, step, data, minHeight, maxHeight); windowMode = true; }
    public long version() { return windowMode ? windows.version() : version; }
    public int size() { return windowMode ? windows.size() : samples.size(); }
    public Map<Long, TabletMaps.Sample> samples() { return Collections.unmodifiableMap(samples); }

    /**
     * Accepts powers of two from 2 to MAX_STEP: 8 & 7 is 0 and passes, 6 & 5 is 4 and fails, and
     * the lower bound rules out 0 and 1.
     */
    public static boolean validStep(int step)
    { return step >= 2 && step <= MAX_STEP && (step & step - 1) == 0; }

    /**
     * Widened to long first because Math.abs(Integer.MIN_VALUE) stays negative as an int and would
     * pass the limit.
     */
    public static boolean validView(int cx, int cz, int step)
    { return validStep(step) && Math.abs((long)cx) <= TabletMaps.WORLD_LIMIT && Math.abs((long)cz) <= TabletMaps.WORLD_LIMIT; }

    public void accept(String source, int[] wire)
    {
        // Each record is x, z, rgb, height, flags; flags 0 removes the key and 1 to 7 store a
        // sample.
        if (wire.length % 5 != 0 || wire.length / 5 > BATCH) throw new IllegalArgumentException("map batch");
        Map<Long, TabletMaps.Sample> updates = new LinkedHashMap<>();
        for (int i = 0; i < wire.length; i += 5)
        {
            int x = wire[i], z = wire[i + 1], flags = wire[i + 4];
            if (!TabletMaps.validSamplePosition(x, z) || flags < 0 || flags > 7)
                throw new IllegalArgumentException("sample");
            updates.put(TabletMaps.key(x, z), flags == 0 ? null :
                new TabletMaps.Sample(wire[i + 2], wire[i + 3], (byte)flags));
        }
        // Capacity is checked on the projected size before anything changes, so a rejected batch
        // leaves map and source untouched; removing an absent key does not lower the count.
        // Example: 131,070 stored plus three new keys gives 131,073 and throws.
        int count = source.equals(this.source) ? samples.size() : 0;
        for (var update : updates.entrySet())
        {
            boolean existing = source.equals(this.source) && samples.containsKey(update.getKey());
            if (update.getValue() == null) { if (existing) count--; }
            else if (!existing) count++;
        }
        if (count > MAX) throw new IllegalArgumentException("map capacity");
        // A new source counts as a change even for an empty batch, so the version still moves.
        boolean changed = !source.equals(this.source);
        if (changed) { samples.clear(); this.source = source; }
        for (var update : updates.entrySet())
        {
            var previous = update.getValue() == null ? samples.remove(update.getKey())
                : samples.put(update.getKey(), update.getValue());
            // Removing an absent key yields null, equal to the null update, so it is not a change.
            changed |= !Objects.equals(previous, update.getValue());
        }
        if (!changed) return;
        version++;
        minHeight = Integer.MAX_VALUE;
        maxHeight = Integer.MIN_VALUE;
        for (TabletMaps.Sample sample : samples.values())
        { minHeight = Math.min(minHeight, sample.height()); maxHeight = Math.max(maxHeight, sample.height()); }
    }

    /**
     * values holds whole five-int records for accept; complete is false when BATCH records filled
     * before every difference was written.
     */
    public record Batch(int[] values, boolean complete)
    {
    }

    /**
     * Remembers what was last sent for one source so each call emits only differences; call next
     * until complete is true.
     */
    public static final class Sender
    {
        private String source = "";
        private final Map<Long, TabletMaps.Sample> sent = new LinkedHashMap<>();

        public Batch next(String source, Map<Long, TabletMaps.Sample> current)
        {
            if (current.size() > MAX) throw new IllegalArgumentException("map capacity");
            if (!source.equals(this.source)) { this.source = source; sent.clear(); }
            int[] data = new int[BATCH * 5];
            int count = 0;
            boolean complete = true;
            // Removals go first: keys no longer in current are written with zero fields, which
            // accept reads as flags 0, and leave sent only once written.
            Iterator<Map.Entry<Long, TabletMaps.Sample>> deleted = sent.entrySet().iterator();
            while (deleted.hasNext())
            {
                var entry = deleted.next();
                if (current.containsKey(entry.getKey())) continue;
                if (count == BATCH) { complete = false; break; }
                write(data, count++, entry.getKey(), null);
                deleted.remove();
            }
            // An entry equal to what was sent is skipped, so an unchanged map yields an empty,
            // complete batch.
            for (var entry : current.entrySet())
            {
                if (entry.getValue().equals(sent.get(entry.getKey()))) continue;
                if (count == BATCH) { complete = false; break; }
                write(data, count++, entry.getKey(), entry.getValue());
                sent.put(entry.getKey(), entry.getValue());
            }
            return new Batch(Arrays.copyOf(data, count * 5), complete);
        }

        private void write(int[] data, int index, long key, TabletMaps.Sample sample)
        {
            int offset = index * 5;
            data[offset] = TabletMaps.x(key);
            data[offset + 1] = TabletMaps.z(key);
            if (sample != null) { data[offset + 2] = sample.rgb(); data[offset + 3] = sample.height(); data[offset + 4] = sample.flags(); }
        }
    }

    /**
     * Max bounds are exclusive, adding 2 for each sample's two-block span: x 0 and 10 give 0 and
     * 12. An empty map gives a zero-length array.
     */
    public static int[] bounds(Map<Long, TabletMaps.Sample> samples)
    {
        if (samples instanceof TerrainMap terrain) return terrain.bounds();
        if (samples.isEmpty()) return new int[0];
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (long key : samples.keySet())
        {
            minX = Math.min(minX, TabletMaps.x(key));
            minZ = Math.min(minZ, TabletMaps.z(key));
            maxX = Math.max(maxX, TabletMaps.x(key) + 2);
            maxZ = Math.max(maxZ, TabletMaps.z(key) + 2);
        }
        return new int[]{ minX, minZ, maxX, maxZ };
    }

    /**
     * Doubles step until both sizes fit, capped at MAX_STEP: width 500, height 300, aspect 1
     * reject 172 and 344, then stop at step 8 with 688.
     */
    public static int overviewStep(double width, double height, double mapAspect)
    {
        int step = 2;
        while (step < MAX_STEP && (width > 86.0 * step || height > 86.0 * step * mapAspect)) step *= 2;
        return step;
    }

    /**
     * Ceiling of the overflow over rowHeight, which must be nonzero: content 250, viewport 100,
     * row 40 gives (150 + 39) / 40 = 4.
     */
    public static int maxScroll(int contentHeight, int viewportHeight, int rowHeight)
    { return Math.max(0, (contentHeight - viewportHeight + rowHeight - 1) / rowHeight); }

    public TabletMaps.Sample at(int x, int z)
    { return windowMode ? windows.at(x, z) : samples.get(TabletMaps.key(TabletMaps.align(x, TabletMaps.BASE_STEP), TabletMaps.align(z, TabletMaps.BASE_STEP))); }

    public int[] raster(int cx, int cz, int step, int mode)
    {
        if (windowMode) return windows.raster(cx, cz, step, mode);
        if (!validView(cx, cz, step)) throw new IllegalArgumentException("view");
        if (pixels == null)
        {
            int count = PIXELS * PIXELS;
            pixels = new int[count];
            weight = new float[count];
            red = new float[count];
            green = new float[count];
            blue = new float[count];
        }
        int count = PIXELS * PIXELS;
        float[] wSum = weight, rSum = red, gSum = green, bSum = blue;
        Arrays.fill(wSum, 0F); Arrays.fill(rSum, 0F); Arrays.fill(gSum, 0F); Arrays.fill(bSum, 0F);
        Arrays.fill(pixels, 0);

        // The view spans 96 steps across the raster; each sample covers 2 blocks.
        double scale = (double)PIXELS / (96L * step);
        double left = cx - 96.0 * step / 2.0, top = cz - 96.0 * step / 2.0;
        for (var item : samples.entrySet())
        {
            int x = TabletMaps.x(item.getKey()), z = TabletMaps.z(item.getKey());
            double x0 = (x - left) * scale, z0 = (z - top) * scale;
            double x1 = x0 + 2.0 * scale, z1 = z0 + 2.0 * scale;
            if (x1 <= 0 || z1 <= 0 || x0 >= PIXELS || z0 >= PIXELS) continue;
            int color = color(x, z, item.getValue(), mode);
            int r = color >> 16 & 0xFF, g = color >> 8 & 0xFF, b = color & 0xFF;
            int yStart = Math.max(0, (int) Math.floor(z0)), yEnd = Math.min(PIXELS, (int) Math.ceil(z1));
            int xStart = Math.max(0, (int) Math.floor(x0)), xEnd = Math.min(PIXELS, (int) Math.ceil(x1));
            for (int py = yStart; py < yEnd; py++)
                for (int px = xStart; px < xEnd; px++)
                {
                    // Overlap area of this pixel and the sample's footprint, so clipped edges get
                    // fractional weight.
                    float weight = (float) ((Math.min(px + 1, x1) - Math.max(px, x0)) * (Math.min(py + 1, z1) - Math.max(py, z0)));
                    int index = py * PIXELS + px;
                    wSum[index] += weight;
                    rSum[index] += r * weight;
                    gSum[index] += g * weight;
                    bSum[index] += b * weight;
                }
        }
        int[] images = pixels;
        for (int i = 0; i < count; i++)
            if (wSum[i] > 0F)
            {
                // Alpha is summed coverage clamped to 1..255: four quarter-pixel samples give 255,
                // half coverage gives 128; colors are the coverage-weighted average, and uncovered
                // pixels stay 0.
                int alpha = Math.min(255, Math.max(1, Math.round(wSum[i] * 255F)));
                images[i] = alpha << 24 | Math.round(rSum[i] / wSum[i]) << 16
                    | Math.round(gSum[i] / wSum[i]) << 8 | Math.round(bSum[i] / wSum[i]);
            }
        return images;
    }

    /**
     * mode 3 is flat land or water, 4 slope classes, 1 elevation with contours, 2 a gray tint, any
     * other value the sample color shaded by relief.
     */
    private int color(int x, int z, TabletMaps.Sample sample, int mode)
    {
        int height = sample.height();
        // Missing neighbours read as this sample's own height, so edges look flat.
        int west = height(x - 2, z, height), east = height(x + 2, z, height);
        int north = height(x, z - 2, height), south = height(x, z + 2, height);
        // Brightens slopes rising east and south: east 10 above west gives 1.12, clamped to 1.10.
        double relief = Math.max(0.80, Math.min(1.10, 1.0 + (east - west + south - north) * 0.012));
        boolean water = (sample.flags() & TabletMaps.WATER) != 0;
        if (mode == 3) return water ? TabletMapStyle.REGION_WATER_RGB : TabletMapStyle.REGION_LAND_RGB;
        if (mode == 4)
        {
            int delta = Math.max(Math.max(Math.abs(east - height), Math.abs(west - height)),
                Math.max(Math.abs(north - height), Math.abs(south - height)));
            return delta == 0 ? 0x9CAD81 : delta <= 1 ? 0xCAC68C : delta <= 2 ? 0xC39868 : 0x996251;
        }
        if (mode == 1)
        {
            // Normalised to the stored height range; the contour interval grows with range, and a
            // cell darkens where its west or north neighbour sits in a lower band. Range 100 gives
            // interval 20, so height 41 beside west 39 is shaded 0.78.
            int range = maxHeight - minHeight;
            int elevated = TabletMapStyle.elevationColor(range == 0 ? 0.5 : (height - minHeight) / (double)range);
            int interval = range < 8 ? 0 : range < 64 ? 8 : range < 160 ? 20 : 40;
            if (interval > 0 && (Math.floorDiv(west, interval) < Math.floorDiv(height, interval)
                    || Math.floorDiv(north, interval) < Math.floorDiv(height, interval)))
                return shade(elevated, 0.78);
            return elevated;
        }

        int base = shade(sample.rgb(), relief);
        if (mode == 2)
        {
            if (water) return TabletMapStyle.WATER_RGB;
            // Weights sum to 256, giving 0..255 and a shade factor from 0.50 to 1.00.
            int lightness = ((base >> 16 & 255) * 54 + (base >> 8 & 255) * 183 + (base & 255) * 19) / 256;
            return shade(0xC4C8C8, 0.50 + lightness / 510.0);
        }
        return base;
    }

    private int height(int x, int z, int fallback)
    { TabletMaps.Sample sample = at(x, z); return sample == null ? fallback : sample.height(); }
    private static int shade(int color, double factor)
    { return clamp((color >> 16 & 255) * factor) << 16 | clamp((color >> 8 & 255) * factor) << 8 | clamp((color & 255) * factor); }
    private static int clamp(double value) { return Math.max(0, Math.min(255, (int) Math.round(value))); }
}
