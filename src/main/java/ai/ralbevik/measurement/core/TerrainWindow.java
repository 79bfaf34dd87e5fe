/*
 * Builds a square window of SPAN by SPAN cells, each step blocks wide, around a view position by
 * averaging samples from a base map and an overlay that wins where both hold a sample, and reports
 * an altitude band. query uses tile summaries for coarse steps and decoded tiles for fine ones,
 * and emits six ints per cell ordered from the centre outwards. Sender remembers the last value
 * sent per cell and returns at most BATCH changed rows per call, re-querying when the source,
 * step, maps or window origin change.
 */
package ai.ralbevik.measurement.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Aggregates terrain samples into a square window of cells at a given step and sends changed cells in batches.
 */
public final class TerrainWindow {
    /**
     * Each row is six ints: x and z in blocks, rgb, height, flags and coverage.
     */
    public static final int SPAN = 144, CACHE_CELLS = 65_536, BATCH = 4096;
    public record Cell(TabletMaps.Sample sample, int coverage) {}
    public record Result(int step, int[] rows, int low, int high) {}

    private static final class Sum {
        /**
         * n is the sample weight; channel and height sums are weighted by n, and flags are ORed
         * together.
         */
        long n, r, g, b, h; int flags;
        void add(int n, int rgb, int height, int flags) {
            this.n += n; r += (long) (rgb >> 16 & 255) * n; g += (long) (rgb >> 8 & 255) * n;
            b += (long) (rgb & 255) * n; h += (long) height * n; this.flags |= flags;
        }
    }


    /**
     * Window origin in cells: the view snaps to a 16-cell block with 64 cells before it and 64
     * after within SPAN. Example: coordinate 1000, step 4 gives floorDiv(1000, 64) = 15, so 15 *
     * 16 - 64 = 176, covering cells 176 to 319, blocks 704 to 1279.
     */
    private static int start(int coordinate, int step) {
        return Math.floorDiv(coordinate, step * 16) * 16 - 64;
    }

    public static Result query(Map<Long, TabletMaps.Sample> base, Map<Long, TabletMaps.Sample> overlay,
                               int cx, int cz, int step) {
        if (!ExploredMap.validView(cx, cz, step)) throw new IllegalArgumentException("view");
        int sx = start(cx, step), sz = start(cz, step);
        Sum[] sums = new Sum[SPAN * SPAN]; int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        // Half-open block bounds of the window, so only tiles touching it are visited.
        Map<Long, TerrainMap.Ref> baseTiles = tiles(base, sx * step, sz * step,
                (sx + SPAN) * step, (sz + SPAN) * step);
        Map<Long, TerrainMap.Ref> overlayTiles = tiles(overlay, sx * step, sz * step,
                (sx + SPAN) * step, (sz + SPAN) * step);
        // The altitude band covers the whole map, not only the requested window.
        if (base instanceof TerrainMap map && !map.isEmpty()) { low = Math.min(low, map.low()); high = Math.max(high, map.high()); }
        if (overlay instanceof TerrainMap map && !map.isEmpty()) { low = Math.min(low, map.low()); high = Math.max(high, map.high()); }
        Set<Long> keys = new LinkedHashSet<>(baseTiles.keySet());
        keys.addAll(overlayTiles.keySet());
        for (long key : keys) {
            var baseRef = baseTiles.get(key); var overlayRef = overlayTiles.get(key);
            int tx = TabletMaps.x(key), tz = TabletMaps.z(key);
            // Tile summaries suffice for coarse steps; tiles present in both maps with different contents are
            // decoded and merged.
            int[] summary; TabletMaps.Sample[] detail = null;
            // Decoded tiles come from the store cache, so the base tile is cloned before overlay
            // samples overwrite it.
            if (baseRef != null && overlayRef != null && !baseRef.id.equals(overlayRef.id)) {
                detail = ((TerrainMap) base).store.tile(baseRef).clone();
                var over = ((TerrainMap) overlay).store.tile(overlayRef);
                for (int i = 0; i < detail.length; i++) if (over[i] != null) detail[i] = over[i];
                summary = TerrainMap.summarize(detail);
            } else {
                // Otherwise one map alone supplies the tile, the overlay first, and it is decoded
                // only when step is below 8.
                var ref = overlayRef == null ? baseRef : overlayRef; var map = (TerrainMap) (overlayRef == null ? base : overlay);
                summary = ref.summary;
                if (step < 8) detail = map.store.tile(ref);
            }
            // The last two summary entries hold the tile's altitude band.
            low = Math.min(low, summary[324]); high = Math.max(high, summary[325]);
            // Each five-int summary group covers an 8 by 8 block square and is added once at its
            // corner, weighted by its sample count; empty groups are skipped.
            if (step >= 8) for (int i = 0; i < 64; i++) {
                    int p = i * 5; if (summary[p] <= 0) continue;
                    add(sums, sx, sz, step, tx + (i % 8) * 8, tz + (i / 8) * 8,
                            summary[p], summary[p + 1], summary[p + 2], summary[p + 3]);
                }
            else for (int i = 0; i < detail.length; i++) if (detail[i] != null) {
                    // Fine steps add each sample at weight 1.
                    var s = detail[i]; add(sums, sx, sz, step, tx + (i % TerrainStore.SIDE) * 2,
                            tz + (i / TerrainStore.SIDE) * 2, 1, s.rgb(), s.height(), s.flags());
                }
        }
        // Plain maps are summed point by point, overlay entries put last so they win on equal
        // keys. Mixing a plain map with a TerrainMap is rejected only when the plain map has
        // entries, since the check runs inside the loop.
        if (!(base instanceof TerrainMap) || !(overlay instanceof TerrainMap)) {
            Map<Long, TabletMaps.Sample> legacy = new HashMap<>();
            if (!(base instanceof TerrainMap)) legacy.putAll(base);
            if (!(overlay instanceof TerrainMap)) legacy.putAll(overlay);
            for (var entry : legacy.entrySet()) {
                int x = TabletMaps.x(entry.getKey()), z = TabletMaps.z(entry.getKey());
                if (base instanceof TerrainMap || overlay instanceof TerrainMap) throw new IllegalArgumentException("Nonempty mixed storage must be migrated");
                var s = entry.getValue(); add(sums, sx, sz, step, x, z, 1, s.rgb(), s.height(), s.flags());
                low = Math.min(low, s.height()); high = Math.max(high, s.height());
            }
        }
        // full is the sample count of a fully covered cell, one sample per 2 by 2 blocks; step 8
        // gives 16.
        int[] rows = new int[SPAN * SPAN * 6]; long full = (long) step * step / 4;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < sums.length; i++) order.add(i);
        // Ring distance from the centre cell (72, 72); the sort is stable, so each ring keeps
        // row-major order.
        order.sort(Comparator.comparingInt(i -> Math.max(Math.abs(i % SPAN - SPAN / 2), Math.abs(i / SPAN - SPAN / 2))));
        int n = 0;
        for (int i : order) {
            int p = n++ * 6; rows[p] = (sx + i % SPAN) * step; rows[p + 1] = (sz + i / SPAN) * step;
            var s = sums[i];
            if (s != null && s.n > 0) {
                // Averages truncate; height uses floorDiv so negatives round down, e.g. heights -3
                // and 0 average to -2.
                rows[p + 2] = (int) (s.r / s.n) << 16 | (int) (s.g / s.n) << 8 | (int) (s.b / s.n);
                rows[p + 3] = (int) Math.floorDiv(s.h, s.n); rows[p + 4] = s.flags;
                // Non-empty cells get coverage at least 1, so 0 marks an empty cell; step 8 with 4
                // samples gives 4 * 65535 / 16 = 16383.
                rows[p + 5] = (int) Math.min(65_535, Math.max(1, s.n * 65_535 / full));
            }
        }
        return new Result(step, rows, low == Integer.MAX_VALUE ? 0 : low, high == Integer.MIN_VALUE ? 0 : high);
    }

    private static void add(Sum[] out, int sx, int sz, int step, int x, int z,
                            int n, int rgb, int h, int flags) {
        // Block coordinates become a cell index within the window; anything outside is dropped.
        int xx = Math.floorDiv(x, step) - sx, zz = Math.floorDiv(z, step) - sz;
        if (xx < 0 || xx >= SPAN || zz < 0 || zz >= SPAN) return;
        int i = zz * SPAN + xx; if (out[i] == null) out[i] = new Sum();
        out[i].add(n, rgb, h, flags);
    }

    private static Map<Long, TerrainMap.Ref> tiles(Map<Long, TabletMaps.Sample> map, int minX, int minZ, int maxX, int maxZ) {
        if (map instanceof TerrainMap terrain) {
            Map<Long, TerrainMap.Ref> out = new LinkedHashMap<>();
            // Rough count of tile positions in the bounds; when it is small beside the ref count,
            // positions are probed directly, otherwise all refs are scanned. Example: step 4 spans
            // 576 blocks, giving 10 * 703 / 64 = 109.
            long cells = ((long) maxX - minX + 127L) / TerrainStore.TILE * ((long) maxZ - minZ + 127L) / TerrainStore.TILE;
            if (cells <= terrain.refs.size() * 2L + 32) for (int zz = TabletMaps.align(minZ, TerrainStore.TILE); zz < maxZ; zz += TerrainStore.TILE)
                for (int xx = TabletMaps.align(minX, TerrainStore.TILE); xx < maxX; xx += TerrainStore.TILE) {
                        long k = TabletMaps.key(xx, zz); var r = terrain.refs.get(k);
                        if (r != null) out.put(k, r);
                    }
            else for (var entry : terrain.refs.entrySet()) {
                    int xx = TabletMaps.x(entry.getKey()), zz = TabletMaps.z(entry.getKey());
                    // Half-open overlap between tile [xx, xx + 64) and bounds [minX, maxX), and likewise
                    // for z.
                    if (xx < maxX && zz < maxZ && xx + TerrainStore.TILE > minX && zz + TerrainStore.TILE > minZ) out.put(entry.getKey(), entry.getValue());
                }
            return out;
        }
        return Map.of();
    }

    public static final class Sender {
        private String source = ""; private int step, sx, sz;
        private Map<Long, TabletMaps.Sample> lastBase, lastOverlay; private Result window;
        /**
         * Last cell sent per block key, kept in send order.
         */
        private final LinkedHashMap<Long, Cell> sent = new LinkedHashMap<>();
        public record Batch(int[] rows, boolean complete, int low, int high) {}

        /**
         * Call repeatedly until complete; each call returns only cells whose value differs from
         * what was last sent, nearest first.
         */
        public Batch next(String source, Map<Long, TabletMaps.Sample> base, Map<Long, TabletMaps.Sample> overlay,
                          int x, int z, int step) {
            // A new source or step discards the sent cells and forces a new query.
            if (!this.source.equals(source) || this.step != step) { sent.clear(); this.source = source; window = null; }
            // Maps are compared by identity, so changed contents must arrive as a new instance to
            // trigger a re-query.
            if (window == null || base != lastBase || overlay != lastOverlay
                    || sx != start(x, step) || sz != start(z, step)) {
                // A moved window clears the sent cells; new map contents keep them, so only
                // changed cells go out again.
                if (window == null || sx != start(x, step) || sz != start(z, step)) sent.clear();
                window = query(base, overlay, x, z, step);
                lastBase = base; lastOverlay = overlay; sx = start(x, step); sz = start(z, step); this.step = step;
            }
            int[] out = new int[BATCH * 6]; int n = 0; boolean complete = true;
            for (int p = 0; p < window.rows.length; p += 6) {
                var v = window.rows; long k = TabletMaps.key(v[p], v[p + 1]);
                // Flags 0 reads as an empty cell, matching the zeros query leaves in rows without
                // samples.
                var c = new Cell(v[p + 4] == 0 ? null : new TabletMaps.Sample(v[p + 2], v[p + 3], (byte) v[p + 4]), v[p + 5]);
                if (c.equals(sent.get(k))) continue;
                // A full batch ends the scan as incomplete; remaining cells go out on a later
                // call.
                if (n == BATCH) { complete = false; break; }
                // Removing before putting moves the key to the end, so trimming to CACHE_CELLS
                // drops the longest-unrefreshed cells, which would then be sent again.
                System.arraycopy(v, p, out, n++ * 6, 6); sent.remove(k); sent.put(k, c);
            }
            while (sent.size() > CACHE_CELLS) sent.remove(sent.keySet().iterator().next());
            return new Batch(Arrays.copyOf(out, n * 6), complete, window.low, window.high);
        }
    }
}
