/*
 * Presents terrain samples stored tile by tile in a TerrainStore as a read-only Map keyed by
 * TabletMaps position keys. Each tile is a Ref, an id plus a summary built by summarize. The
 * constructor folds these summaries into a count, world bounds and a height range without loading
 * any tile. get and the entry iterator load tile arrays through store.tile only when they need a
 * sample, and equals compares tile ids first. freeze and merge let callers keep TerrainMap values
 * instead of copying them into plain maps.
 */
package ai.ralbevik.measurement.core;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

public final class TerrainMap extends AbstractMap<Long, TabletMaps.Sample> {
    /**
     * A summary holds 64 groups of five ints, one group per 4 by 4 block of samples, starting with
     * count, average colour, floored average height and OR of flags. After the groups come min x,
     * min z, max x and max z relative to the tile, then the lowest and highest height.
     */
    static final int SUMMARY_INTS = 64 * 5 + 6;

    final TerrainStore store;
    final Map<Long, Ref> refs;
    UUID manifest;
    private final long count;
    private final int[] bounds;
    private final int low;
    private final int high;

    TerrainMap(TerrainStore store, Map<Long, Ref> refs, UUID manifest) {
        this.store = store;
        // Copied in insertion order and wrapped unmodifiable, so later changes to the caller's map
        // do not reach this view.
        this.refs = Collections.unmodifiableMap(new LinkedHashMap<>(refs));
        this.manifest = manifest;
        long n = 0;
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (var e : refs.entrySet()) {
            var r = e.getValue();
            int tx = TabletMaps.x(e.getKey()), tz = TabletMaps.z(e.getKey());
            n += r.count();
            minX = Math.min(minX, tx + r.summary[320]);
            minZ = Math.min(minZ, tz + r.summary[321]);
            maxX = Math.max(maxX, tx + r.summary[322]);
            maxZ = Math.max(maxZ, tz + r.summary[323]);
            lo = Math.min(lo, r.summary[324]);
            hi = Math.max(hi, r.summary[325]);
        }
        count = n;
        // An empty map reports no bounds and a height range of 0 to 0, instead of the sentinel
        // extremes left in the locals.
        bounds = n == 0 ? new int[0] : new int[]{minX, minZ, maxX, maxZ};
        low = n == 0 ? 0 : lo;
        high = n == 0 ? 0 : hi;
    }

    public long count() {
        return count;
    }

    public int[] bounds() {
        return bounds.clone();
    }

    public int low() {
        return low;
    }

    public int high() {
        return high;
    }

    public UUID persist() {
        return store.persist(this);
    }

    public int tiles() {
        return refs.size();
    }

    @Override
    public int size() {
        // Map.size must return an int, so a count beyond Integer.MAX_VALUE is capped.
        return (int) Math.min(Integer.MAX_VALUE, count);
    }

    static long tileKey(int x, int z) {
        // Key of the tile holding a position, built from both coordinates aligned to TILE by
        // TabletMaps.align.
        return TabletMaps.key(TabletMaps.align(x, TerrainStore.TILE),
                TabletMaps.align(z, TerrainStore.TILE));
    }

    @Override
    public TabletMaps.Sample get(Object key) {
        if (!(key instanceof Long k)) {
            return null;
        }
        int x = TabletMaps.x(k), z = TabletMaps.z(k);
        if (!TabletMaps.validSamplePosition(x, z)) {
            return null;
        }
        var ref = refs.get(tileKey(x, z));
        if (ref == null) {
            return null;
        }
        var values = store.tile(ref);
        // Samples sit on every second coordinate, so the offset within the tile is halved;
        // floorMod keeps that offset non-negative for negative coordinates.
        return values[(Math.floorMod(z, TerrainStore.TILE) / 2) * TerrainStore.SIDE + Math.floorMod(x, TerrainStore.TILE) / 2];
    }

    @Override
    public Set<Map.Entry<Long, TabletMaps.Sample>> entrySet() {
        return new AbstractSet<>() {
            @Override
            public int size() {
                return TerrainMap.this.size();
            }

            @Override
            public Iterator<Map.Entry<Long, TabletMaps.Sample>> iterator() {
                return new Iterator<>() {
                    final Iterator<Map.Entry<Long, Ref>> tiles = refs.entrySet().iterator();
                    TabletMaps.Sample[] values;
                    long key;
                    // A value of 1024 marks the current tile as used up, so the first seek loads a
                    // tile; null slots are skipped, and next holds one entry between hasNext and
                    // next.
                    int i = 1024;
                    Map.Entry<Long, TabletMaps.Sample> next;

                    private void seek() {
                        while (next == null) {
                            if (i == 1024) {
                                if (!tiles.hasNext()) {
                                    return;
                                }
                                var e = tiles.next();
                                key = e.getKey();
                                values = store.tile(e.getValue());
                                i = 0;
                            }
                            int p = i++;
                            var value = values[p];
                            if (value != null) {
                                // Rebuilds the position key from the tile origin plus twice the
                                // slot's column and row.
                                next = Map.entry(TabletMaps.key(
                                        TabletMaps.x(key) + (p % TerrainStore.SIDE) * 2,
                                        TabletMaps.z(key) + (p / TerrainStore.SIDE) * 2), value);
                            }
                        }
                    }

                    @Override
                    public boolean hasNext() {
                        seek();
                        return next != null;
                    }

                    @Override
                    public Map.Entry<Long, TabletMaps.Sample> next() {
                        seek();
                        if (next == null) {
                            throw new NoSuchElementException();
                        }
                        var result = next;
                        next = null;
                        return result;
                    }
                };
            }
        };
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof TerrainMap other)) {
            return super.equals(object);
        }
        if (refs.size() != other.refs.size() || count != other.count) {
            return false;
        }
        for (var e : refs.entrySet()) {
            var b = other.refs.get(e.getKey());
            // Equal tile ids are taken as equal content, so no tile is loaded. When the ids
            // differ, the entry-by-entry comparison of AbstractMap decides, since different tiles
            // can still hold equal samples.
            if (b == null || !b.id.equals(e.getValue().id)) {
                return super.equals(object);
            }
        }
        return true;
    }

    public static Map<Long, TabletMaps.Sample> freeze(Map<Long, TabletMaps.Sample> source) {
        return source instanceof TerrainMap ? source : Map.copyOf(source);
    }

    public static Map<Long, TabletMaps.Sample> merge(Map<Long, TabletMaps.Sample> base,
                                                     Map<Long, TabletMaps.Sample> incoming) {
        // When either side is store-backed, the base is copied into that store's builder and the
        // incoming entries are imported; otherwise incoming entries replace base ones in a
        // LinkedHashMap.
        var store = base instanceof TerrainMap a ? a.store
                : incoming instanceof TerrainMap b ? b.store : null;
        if (store != null) {
            var builder = store.builder(store.copy(base));
            builder.importMap(incoming);
            return builder.freeze();
        }
        var result = new LinkedHashMap<>(base);
        result.putAll(incoming);
        return result;
    }

    static int[] summarize(TabletMaps.Sample[] values) {
        int[] summary = new int[SUMMARY_INTS];
        // Minimums start at TILE and maximums at 0, so a tile with no samples ends with min not
        // below max, which Ref rejects.
        summary[321] = TerrainStore.TILE;
        summary[320] = TerrainStore.TILE;
        summary[324] = Integer.MAX_VALUE;
        summary[325] = Integer.MIN_VALUE;
        for (int gz = 0; gz < 8; gz++) {
            for (int gx = 0; gx < 8; gx++) {
                int red = 0, green = 0, blue = 0, height = 0, flags = 0, count = 0,
                        p = (gz * 8 + gx) * 5;
                for (int dz = 0; dz < 4; dz++) {
                    for (int dx = 0; dx < 4; dx++) {
                        int x = gx * 4 + dx, z = gz * 4 + dz;
                        var value = values[z * TerrainStore.SIDE + x];
                        if (value == null) {
                            continue;
                        }
                        count++;
                        red += value.rgb() >> 16 & 0xff;
                        green += value.rgb() >> 8 & 0xff;
                        blue += value.rgb() & 0xff;
                        height += value.height();
                        flags |= value.flags();
                        // A sample at column x covers x*2 up to x*2+2 in the tile, so a lone
                        // sample at x = 3 gives bounds 6 to 8.
                        summary[320] = Math.min(summary[320], x * 2);
                        summary[321] = Math.min(summary[321], z * 2);
                        summary[322] = Math.max(summary[322], x * 2 + 2);
                        summary[323] = Math.max(summary[323], z * 2 + 2);
                        summary[324] = Math.min(summary[324], value.height());
                        summary[325] = Math.max(summary[325], value.height());
                    }
                }
                if (count > 0) {
                    summary[p] = count;
                    // Each channel is averaged separately with truncation and then packed back as
                    // 0xRRGGBB.
                    summary[p + 1] = red / count << 16 | green / count << 8 | blue / count;
                    // floorDiv rounds negative averages down: a height sum of -7 over 2 samples
                    // gives -4, not -3.
                    summary[p + 2] = Math.floorDiv(height, count);
                    summary[p + 3] = flags;
                }
            }
        }
        return summary;
    }

    /**
     * Pairs a stored tile's id with its summary and checks the summary on construction; the array
     * is kept as given.
     */
    static final class Ref {
        final UUID id;
        final int[] summary;

        Ref(UUID id, int[] summary) {
            this.id = id;
            this.summary = summary;
            if (summary.length != SUMMARY_INTS) {
                throw new IllegalArgumentException("summary length");
            }
            for (int i = 0; i < 64; i++) {
                int p = i * 5, count = summary[p];
                // A group covers 4 by 4 samples, so its count must be 0 to 16.
                if (count < 0 || count > 16) {
                    throw new IllegalArgumentException("coverage");
                }
                if (count > 0) {
                    // Building a Sample from the group's stored colour, height and flags lets any
                    // exception from its constructor reject the summary; the object itself is
                    // discarded.
                    new TabletMaps.Sample(summary[p + 1], summary[p + 2], (byte) summary[p + 3]);
                }
            }
            // The tile must hold at least one sample, its bounds must lie within 0..TILE with min
            // below max, and low must not exceed high.
            if (count() == 0 || summary[320] < 0 || summary[321] < 0
                    || summary[322] > TerrainStore.TILE || summary[323] > TerrainStore.TILE
                    || summary[320] >= summary[322] || summary[321] >= summary[323]
                    || summary[324] > summary[325]) {
                throw new IllegalArgumentException("tile bounds");
            }
        }

        int count() {
            int n = 0;
            for (int i = 0; i < 64; i++) {
                n += summary[i * 5];
            }
            return n;
        }
    }
}
