/*
 * Keeps terrain as fixed 64-block tiles of 32 by 32 samples, each written once to its own deflated
 * file under a fresh random UUID, plus index files mapping tile keys to tile references. A Builder
 * copies a base map's references, decodes and clones the tiles it edits, holds at most eight
 * edited tiles in memory and writes the least recently touched one out when that cap is exceeded;
 * freeze writes the rest and yields a TerrainMap. persist and load write and read indexes, and
 * tile decodes tile files through a 128-entry LRU cache. Tile and index reads and writes run in
 * synchronized methods, sharing the cache and counters under the store's lock.
 */
package ai.ralbevik.measurement.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Store of immutable sparse terrain tiles with a bounded decoded LRU cache and an 8-tile dirty cap.
 */
public final class TerrainStore {
    /**
     * A tile spans TILE blocks per side with a sample every second block, so SIDE is TILE / 2 and
     * a tile has 1024 slots; MAX_INDEX_TILES caps both loaded indexes and builders.
     */
    public static final int TILE = 64, SIDE = 32, CACHE_TILES = 128, DIRTY_TILES = 8, MAX_INDEX_TILES = 1_000_000;
    private static final int MAGIC = 0x48545232;

    private final Path directory;
    /**
     * Access-ordered, so iteration starts at the least recently used tile; arrays held here are
     * shared with every caller of tile and must not be changed in place.
     */
    private final LinkedHashMap<UUID, TabletMaps.Sample[]> cache = new LinkedHashMap<>(CACHE_TILES, .75f, true);
    /**
     * reads counts tiles decoded from disk, not cache hits; writes counts tile files written.
     */
    private long reads, writes;
    /**
     * Weak references let a load of a still-reachable map return the same instance without
     * rereading the file.
     */
    private final Map<UUID, WeakReference<TerrainMap>> indexes = new HashMap<>();

    public TerrainStore(Path directory) { this.directory = directory; }
    public Path directory() { return directory; }
    public long reads() { return reads; }
    public long writes() { return writes; }
    public int cachedTiles() { return cache.size(); }
    public TerrainMap empty() { return new TerrainMap(this, Map.of(), null); }
    public Builder builder() { return new Builder(empty()); }

    private Path file(UUID id, String kind) { return directory.resolve(id + kind); }

    /**
     * Inserting makes the entry most recent; the oldest entries are then evicted one by one until
     * at most CACHE_TILES remain.
     */
    private void cached(UUID id, TabletMaps.Sample[] tile) {
        cache.put(id, tile);
        while (cache.size() > CACHE_TILES) cache.remove(cache.keySet().iterator().next());
    }

    /**
     * On a miss the file is decoded, its checksum, end of stream and summary are checked against
     * the reference, and only then is the array cached; any failure surfaces as
     * UncheckedIOException and caches nothing.
     */
    synchronized TabletMaps.Sample[] tile(TerrainMap.Ref ref) {
        var found = cache.get(ref.id);
        if (found != null) return found;
        try (var input = new DataInputStream(new InflaterInputStream(Files.newInputStream(file(ref.id, ".tile"))))) {
            if (input.readInt() != MAGIC) throw new IOException("Unsupported terrain tile");
            var values = new TabletMaps.Sample[SIDE * SIDE];
            var crc = new CRC32();
            for (int i = 0; i < values.length; i++) {
                // A zero flag byte marks an empty slot with no further bytes, so that slot stays
                // null.
                int flags = input.readUnsignedByte();
                crc.update(flags);
                if (flags == 0) continue;
                int rgb = input.readInt(), height = input.readInt();
                update(crc, rgb); update(crc, height);
                values[i] = new TabletMaps.Sample(rgb, height, (byte) flags);
            }
            if (input.readLong() != crc.getValue() || input.read() != -1) throw new IOException("Damaged terrain tile");
            // A tile whose contents disagree with the summary in its reference is rejected even
            // when its checksum holds.
            if (!Arrays.equals(ref.summary, TerrainMap.summarize(values))) throw new IOException("Terrain index mismatch");
            reads++;
            cached(ref.id, values);
            return values;
        } catch (IOException error) { throw new UncheckedIOException(error); }
    }

    /**
     * Feeds the int's four bytes high byte first, the order DataOutputStream.writeInt uses, so the
     * checksum covers the same bytes as the file; 0x01020304 feeds 1, 2, 3, 4.
     */
    private static void update(CRC32 crc, int value) {
        for (int i = 24; i >= 0; i -= 8) crc.update((value >>> i) & 0xff);
    }

    /**
     * Writes the array under a fresh UUID and caches that same array, so the caller must not
     * change it afterwards; a null slot is written as the single flag byte 0.
     */
    synchronized TerrainMap.Ref writeTile(TabletMaps.Sample[] values) {
        var id = UUID.randomUUID();
        atomic(file(id, ".tile"), raw -> {
            raw.writeInt(MAGIC);
            var crc = new CRC32();
            for (var sample : values) {
                int flags = sample == null ? 0 : sample.flags();
                raw.writeByte(flags); crc.update(flags);
                if (sample != null) {
                    raw.writeInt(sample.rgb()); raw.writeInt(sample.height());
                    update(crc, sample.rgb()); update(crc, sample.height());
                }
            }
            raw.writeLong(crc.getValue());
        });
        writes++;
        cached(id, values);
        return new TerrainMap.Ref(id, TerrainMap.summarize(values));
    }

    /**
     * A map already persisted or loaded returns its existing id, so one map yields one index file.
     * Each entry holds the tile key, the tile UUID as two longs and the summary ints; the tile
     * files must already exist, which load checks.
     */
    public synchronized UUID persist(TerrainMap map) {
        if (map.store != this) throw new IllegalArgumentException("Different world terrain store");
        if (map.manifest != null) return map.manifest;
        var id = UUID.randomUUID();
        atomic(file(id, ".index"), raw -> {
            raw.writeInt(MAGIC); raw.writeInt(map.refs.size());
            for (var entry : map.refs.entrySet()) {
                raw.writeLong(entry.getKey());
                raw.writeLong(entry.getValue().id.getMostSignificantBits());
                raw.writeLong(entry.getValue().id.getLeastSignificantBits());
                for (int value : entry.getValue().summary) raw.writeInt(value);
            }
        });
        map.manifest = id;
        indexes.put(id, new WeakReference<>(map));
        return id;
    }

    /**
     * A live registered map is returned as is. Otherwise the index is checked: count within
     * 0..MAX_INDEX_TILES, each key tile-aligned and within ±29,999,864, no duplicate key, each
     * tile file present and no trailing bytes. Tile contents are read only later, through tile.
     */
    public synchronized TerrainMap load(UUID id) {
        var existing = indexes.get(id);
        var live = existing == null ? null : existing.get();
        if (live != null) return live;
        try (var input = new DataInputStream(new InflaterInputStream(Files.newInputStream(file(id, ".index"))))) {
            if (input.readInt() != MAGIC) throw new IOException("Unsupported terrain index");
            int count = input.readInt();
            if (count < 0 || count > MAX_INDEX_TILES) throw new IOException("Invalid terrain index size");
            var refs = new LinkedHashMap<Long, TerrainMap.Ref>();
            for (int i = 0; i < count; i++) {
                long key = input.readLong();
                int x = TabletMaps.x(key), z = TabletMaps.z(key);
                if (x % TILE != 0 || z % TILE != 0 || Math.abs((long) x) > 29_999_864L
                        || Math.abs((long) z) > 29_999_864L) throw new IOException("Invalid terrain tile position");
                var tile = new UUID(input.readLong(), input.readLong());
                var summary = new int[TerrainMap.SUMMARY_INTS];
                for (int j = 0; j < summary.length; j++) summary[j] = input.readInt();
                var ref = new TerrainMap.Ref(tile, summary);
                if (refs.put(key, ref) != null || !Files.isRegularFile(file(tile, ".tile")))
                    throw new IOException("Missing/duplicate terrain tile");
            }
            if (input.read() != -1) throw new IOException("Trailing terrain index data");
            var map = new TerrainMap(this, refs, id);
            // Cleared weak entries are purged here, before the new map is registered.
            indexes.entrySet().removeIf(entry -> entry.getValue().get() == null);
            indexes.put(id, new WeakReference<>(map));
            return map;
        } catch (IOException error) { throw new UncheckedIOException(error); }
    }

    @FunctionalInterface private interface Write { void write(DataOutputStream output) throws IOException; }

    /**
     * The stream is finished and forced to disk before the move, so the target is either absent or
     * complete. Without atomic moves it falls back to a plain move without REPLACE_EXISTING, which
     * relies on targets being new random names; finally removes the temporary file if no move
     * happened.
     */
    private void atomic(Path target, Write writer) {
        Path temporary = null;
        try {
            Files.createDirectories(directory);
            temporary = Files.createTempFile(directory, "terrain-", ".tmp");
            try (var file = new FileOutputStream(temporary.toFile());
                 var zip = new DeflaterOutputStream(file); var raw = new DataOutputStream(zip)) {
                // finish writes the remaining compressed data before sync, so the synced file
                // holds the whole stream.
                writer.write(raw); raw.flush(); zip.finish(); file.getFD().sync();
            }
            try { Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException error) { Files.move(temporary, target); }
        } catch (IOException error) { throw new UncheckedIOException(error); }
        finally { if (temporary != null) try { Files.deleteIfExists(temporary); } catch (IOException ignored) {} }
    }

    public Builder builder(TerrainMap base) {
        if (base.store != this) throw new IllegalArgumentException("world");
        return new Builder(base);
    }

    /**
     * A map already owned by this store is returned unchanged; any other map is re-encoded into
     * new tiles.
     */
    public TerrainMap copy(Map<Long, TabletMaps.Sample> source) {
        if (source instanceof TerrainMap terrain && terrain.store == this) return terrain;
        var builder = builder();
        builder.importMap(source);
        return builder.freeze();
    }

    public final class Builder {
        private final Map<Long, TerrainMap.Ref> refs;
        /**
         * Access-ordered decoded copies of tiles edited since their last flush; the first key is
         * the least recently touched.
         */
        private final LinkedHashMap<Long, TabletMaps.Sample[]> dirty = new LinkedHashMap<>(16, .75f, true);
        /**
         * Last map returned by freeze, reset to null by any change so the next freeze builds a new
         * one.
         */
        private TerrainMap frozen;
        /**
         * Number of non-null samples across indexed and dirty tiles.
         */
        private long count;

        private Builder(TerrainMap base) {
            this.refs = new LinkedHashMap<>(base.refs);
            frozen = base;
            count = base.count();
        }

        public long count() { return count; }
        public int dirtyTiles() { return dirty.size(); }

        /**
         * Returns true only if the stored sample changed. Example: x = 70, z = -3 give column 6 /
         * 2 = 3 and row floorMod(-3, 64) / 2 = 30, so offset 30 * 32 + 3 = 963.
         */
        public boolean observe(int x, int z, TabletMaps.Sample sample) {
            if (!TabletMaps.validSamplePosition(x, z)) throw new IllegalArgumentException("sample position");
            Objects.requireNonNull(sample);
            long key = TerrainMap.tileKey(x, z);
            int offset = (Math.floorMod(z, TILE) / 2) * SIDE + Math.floorMod(x, TILE) / 2;
            var values = dirty.get(key);
            var ref = refs.get(key);
            // A sample in a tile neither indexed nor dirty adds a tile, so indexed tiles plus
            // dirty-only tiles must stay below MAX_INDEX_TILES.
            if (values == null && ref == null && refs.size() + dirty.keySet().stream()
                    .filter(existing -> !refs.containsKey(existing)).count() >= MAX_INDEX_TILES)
                throw new IllegalArgumentException("Terrain index safety limit");
            if (values == null) {
                // Cached arrays are shared, so the tile is cloned before editing; an unchanged
                // sample returns early without marking the tile dirty.
                var original = ref == null ? new TabletMaps.Sample[SIDE * SIDE] : tile(ref);
                if (Objects.equals(sample, original[offset])) return false;
                values = original.clone();
                dirty.put(key, values);
            }
            if (Objects.equals(sample, values[offset])) return false;
            // Replacing a sample keeps count; only filling an empty slot raises it.
            if (values[offset] == null) count++;
            values[offset] = sample;
            // Any change voids the frozen map; then least recently touched dirty tiles are written
            // out until eight remain, and the tile just touched stays dirty.
            frozen = null;
            while (dirty.size() > DIRTY_TILES) flush(dirty.keySet().iterator().next());
            return true;
        }

        /**
         * After the write the array belongs to the store cache, and later edits reach it only
         * through a fresh clone.
         */
        private void flush(long key) {
            var values = dirty.get(key);
            var ref = writeTile(values);
            refs.put(key, ref);
            dirty.remove(key);
        }

        public TerrainMap freeze() {
            if (frozen != null) return frozen;
            // Keys are copied because flush removes entries during the loop.
            for (long key : List.copyOf(dirty.keySet())) flush(key);
            return frozen = new TerrainMap(TerrainStore.this, refs, null);
        }

        /**
         * Maps of this store merge tile by tile: an absent tile is adopted by reference without
         * decoding, an equal tile id is skipped, and a differing tile is decoded and written over
         * this builder's samples. Any other map, including a TerrainMap of another store, goes
         * through observe one sample at a time.
         */
        public void importMap(Map<Long, TabletMaps.Sample> incoming) {
            if (incoming instanceof TerrainMap tiled && tiled.store == TerrainStore.this) {
                for (var entry : tiled.refs.entrySet()) {
                    long key = entry.getKey();
                    // Flushing first makes refs hold this builder's current tile, so the id
                    // comparison below sees its edits.
                    if (dirty.containsKey(key)) flush(key);
                    var prior = refs.get(key);
                    if (prior == entry.getValue() || (prior != null && prior.id.equals(entry.getValue().id))) continue;
                    if (prior == null) {
                        // Adopted tiles bypass observe, so the limit is checked here.
                        if (refs.size() >= MAX_INDEX_TILES) throw new IllegalArgumentException("Terrain index safety limit");
                        refs.put(key, entry.getValue());
                        count += entry.getValue().count();
                        frozen = null;
                        continue;
                    }
                    // Differing tiles at the same position are merged sample by sample rather than replacing
                    // the whole destination tile.
                    var values = tile(entry.getValue());
                    // Slot i lies at column i % 32 and row i / 32, each doubled into block offsets
                    // from the tile origin.
                    int x = TabletMaps.x(key), z = TabletMaps.z(key);
                    for (int i = 0; i < values.length; i++)
                        if (values[i] != null) observe(x + (i % SIDE) * 2, z + (i / SIDE) * 2, values[i]);
                }
            } else {
                // Point maps are imported in tile order to limit dirty-tile churn.
                var entries = new ArrayList<>(incoming.entrySet());
                entries.sort(Comparator.comparingLong(entry -> TerrainMap.tileKey(
                        TabletMaps.x(entry.getKey()), TabletMaps.z(entry.getKey()))));
                for (var entry : entries)
                    observe(TabletMaps.x(entry.getKey()), TabletMaps.z(entry.getKey()), entry.getValue());
            }
        }
    }
}
