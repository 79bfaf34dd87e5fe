/*
 * Keeps each tablet's terrain samples, keyed by device UUID, as per-dimension saved data. Loading
 * accepts schema 2, where each device row points to terrain in a TerrainStore, or schema 1, where
 * samples are stored inline, and moves schema-1 samples into store builders. observe writes
 * samples into the builders, while snapshot and view read them back. Malformed input, or a storage
 * failure, makes the object read-only: a rejected tag is written back unchanged, and after a
 * storage failure saving throws.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.TabletMaps;
import ai.ralbevik.measurement.core.TerrainStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public final class TabletWorldData extends SavedData {
	private static final String FILE = "haibaras_traverse_tablets";
	/**
	 * Schema-1 roots must have exactly these keys; a missing or extra key rejects the whole tag.
	 */
	private static final Set<String> ROOT_KEYS = Set.of("SchemaVersion", "Devices");
	private static final Set<String> DEVICE_KEYS = Set.of("Id", "Samples");
	/**
	 * Schema-1 samples keyed by TabletMaps.key(x, z); emptied once migrated into tiled when a
	 * store exists.
	 */
	private final Map<UUID, Map<Long, TabletMaps.Sample>> devices = new LinkedHashMap<>();
	/**
	 * Counted only while reading schema 1, to enforce MAX_TOTAL_SAMPLES across all devices.
	 */
	private int totalSamples;
	private TerrainStore store;
	/**
	 * Per-device builders; when a device has one, sampleCount and snapshot read it instead of
	 * devices.
	 */
	private final Map<UUID, TerrainStore.Builder> tiled = new LinkedHashMap<>();
	/**
	 * Latched on any store or file-save failure; it makes editable false and save(tag) throw.
	 */
	private RuntimeException storageFailure;
	/**
	 * Copy of a tag that failed to load; save returns it so rejected data is written back rather
	 * than lost.
	 */
	private CompoundTag unsupported;

	public TerrainStore store() {
		return store;
	}

	public TabletWorldData() {
	}

	private TabletWorldData(TerrainStore store) {
		this.store = store;
	}

	/**
	 * The folder name is a name-based UUID of the dimension id's UTF-8 bytes, so the same
	 * dimension reopens the same folder.
	 */
	private static TerrainStore newStore(ServerLevel level) {
		var dim = level.dimension().location().toString();
		return new TerrainStore(level.getServer().getWorldPath(LevelResource.ROOT)
				.resolve("haibaras_traverse_maps")
				.resolve(UUID.nameUUIDFromBytes(dim.getBytes(StandardCharsets.UTF_8)).toString()));
	}

	final TabletSampler.Schedule schedule = new TabletSampler.Schedule();

	/**
	 * Creates fresh data with a new store, or loads the existing tag with a new store for this
	 * level.
	 */
	public static TabletWorldData get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(() -> new TabletWorldData(newStore(level)),
				(tag, registries) -> load(tag, registries, newStore(level))), FILE);
	}

	public boolean editable() {
		return unsupported == null && storageFailure == null;
	}

	/**
	 * Builder counts are clamped so very large totals still fit an int.
	 */
	public int sampleCount(UUID id) {
		return (int) Math.min(Integer.MAX_VALUE,
				tiled.containsKey(id) ? tiled.get(id).count() : devices.getOrDefault(id, Map.of()).size());
	}

	/**
	 * Unknown ids give store.empty() when a store exists, otherwise an immutable copy of the
	 * (empty) legacy map.
	 */
	public Map<Long, TabletMaps.Sample> snapshot(UUID id) {
		if (!editable())
			throw new IllegalArgumentException("Unreadable tablet data");
		return tiled.containsKey(id) ? tiled.get(id).freeze()
				: store == null ? Map.copyOf(devices.getOrDefault(id, Map.of())) : store.empty();
	}

	public Map<Long, TabletMaps.Sample> known(UUID id) {
		return snapshot(id);
	}

	/**
	 * Only new ids are refused once the combined device count reaches MAX_DEVICES; known devices
	 * keep recording.
	 */
	public boolean full(UUID id) {
		return !tiled.containsKey(id) && !devices.containsKey(id) && tiled.size() + devices.size() >= TabletMaps.MAX_DEVICES;
	}

	/**
	 * Samples are dropped silently when read-only, out of range or full; setDirty only fires when
	 * the builder reports a change.
	 */
	public void observe(UUID id, int x, int z, TabletMaps.Sample sample) {
		if (!editable() || !TabletMaps.validSamplePosition(x, z) || full(id))
			return;
		try {
			if (store == null)
				throw new IllegalStateException("Terrain storage unavailable");
			if (tiled.computeIfAbsent(id, ignored -> store.builder()).observe(x, z, sample))
				setDirty();
		} catch (RuntimeException failure) {
			// Any runtime failure latches storageFailure, so later edits stop and save(tag)
			// refuses to overwrite terrain.
			storageFailure = failure;
			LoggerFactory.getLogger(TabletWorldData.class)
					.error("Terrain storage failed; keeping existing map data read-only", failure);
		}
	}
	/**
	 * Non-editable data yields all-zero colors and flags with every height at Integer.MIN_VALUE.
	 */
	public View view(UUID id, int centerX, int centerZ, int step) {
		if (!TabletMaps.validView(centerX, centerZ, step))
			throw new IllegalArgumentException("Invalid viewport");
		int[] colors = new int[TabletMaps.CELLS], heights = new int[colors.length];
		var flags = new byte[colors.length];
		// Integer.MIN_VALUE marks cells that no sample filled.
		Arrays.fill(heights, Integer.MIN_VALUE);
		var samples = editable() ? snapshot(id) : Map.<Long, TabletMaps.Sample>of();
		if (!editable())
			return new View(colors, heights, flags);
		// 96 x 96 grid centred on the requested position
		for (int i = 0; i < colors.length; i++) {
			// Column offsets run from -48; for cell 0 with step 4, x = centerX - 192, and z uses
			// the row i / GRID the same way.
			int x = centerX + (i % TabletMaps.GRID - 48) * step;
			int z = centerZ + (i / TabletMaps.GRID - 48) * step;
			// Cells where aggregate finds nothing keep their default values.
			var sample = TabletMaps.aggregate(samples, x, z, step);
			if (sample != null) {
				colors[i] = sample.rgb();
				heights[i] = sample.height();
				flags[i] = sample.flags();
			}
		}
		return new View(colors, heights, flags);
	}

	public record View(int[] colors, int[] heights, byte[] flags) {
	}

	public static TabletWorldData load(CompoundTag tag, HolderLookup.Provider registries, TerrainStore store) {
		var data = new TabletWorldData(store);
		// Only an int SchemaVersion equal to 2 takes this path; everything else is validated as
		// schema 1.
		if (tag.contains("SchemaVersion", Tag.TAG_INT) && tag.getInt("SchemaVersion") == 2) {
			try {
				ProjectNbt.exact(tag, "SchemaVersion", "Devices");
				for (var value : ProjectNbt.list(tag, "Devices", TabletMaps.MAX_DEVICES)) {
					var row = (CompoundTag) value;
					ProjectNbt.exact(row, "Id", "TerrainRef");
					var id = ProjectNbt.uuid(row, "Id");
					// A missing store or a repeated Id throws, which is caught below and marks the
					// tag unsupported.
					if (store == null || data.tiled.put(id, store.builder(store.load(ProjectNbt.uuid(row,
							"TerrainRef")))) != null)
						throw new IllegalArgumentException("tablet index");
				}
			} catch (RuntimeException invalid) {
				// Partly loaded builders are dropped so only the copied tag survives.
				data.tiled.clear();
				data.unsupported = tag.copy();
			}
			return data;
		}
		try {
			// Rejects wrong root keys, non-1 versions, a non-compound list or more than
			// MAX_DEVICES rows.
			if (!tag.getAllKeys().equals(ROOT_KEYS) || !tag.contains("SchemaVersion", Tag.TAG_INT)
					|| tag.getInt("SchemaVersion") != 1 || !(tag.get("Devices") instanceof ListTag deviceTags)
					|| (!deviceTags.isEmpty() && deviceTags.getElementType() != Tag.TAG_COMPOUND)
					|| deviceTags.size() > TabletMaps.MAX_DEVICES)
				throw new IllegalArgumentException("Unsupported tablet world data");
			for (int i = 0; i < deviceTags.size(); i++) {
				var row = deviceTags.getCompound(i);
				if (!row.getAllKeys().equals(DEVICE_KEYS) || !row.hasUUID("Id") || !row.contains("Samples",
						Tag.TAG_INT_ARRAY))
					throw new IllegalArgumentException("Invalid device map");
				var values = row.getIntArray("Samples");
				// Five ints per sample: x, z, rgb, height, flags; 10 ints mean 2 samples, and 11
				// is rejected.
				if (values.length % 5 != 0 || values.length / 5 > TabletMaps.MAX_SAMPLES)
					throw new IllegalArgumentException("Map capacity exceeded");
				var id = row.getUUID("Id");
				var samples = new LinkedHashMap<Long, TabletMaps.Sample>();
				if (data.devices.put(id, samples) != null)
					throw new IllegalArgumentException("Duplicate tablet");
				for (int p = 0; p < values.length; p += 5) {
					int x = values[p], z = values[p + 1], flags = values[p + 4];
					// Flags must lie in 1..7.
					if (!TabletMaps.validSamplePosition(x, z) || flags < 1 || flags > 7)
						throw new IllegalArgumentException("Invalid map coordinate or flags");
					var sample = new TabletMaps.Sample(values[p + 2], values[p + 3], (byte) flags);
					if (samples.put(TabletMaps.key(x, z), sample) != null)
						throw new IllegalArgumentException("Duplicate map sample");
					if (++data.totalSamples > TabletMaps.MAX_TOTAL_SAMPLES)
						throw new IllegalArgumentException("World map capacity exceeded");
				}
			}
		} catch (RuntimeException invalid) {
			// Any invalid row discards all devices and keeps the original tag read-only.
			data.devices.clear();
			data.totalSamples = 0;
			data.unsupported = tag.copy();
		}
		// Move legacy per-device samples into tiled terrain storage
		if (data.unsupported == null && store != null) {
			try {
				for (var e : data.devices.entrySet())
					data.tiled.put(e.getKey(), store.builder(store.copy(e.getValue())));
				data.devices.clear();
				data.totalSamples = 0;
				data.setDirty();
			} catch (RuntimeException invalid) {
				// If copying fails, the data reverts to read-only with the original tag kept.
				data.tiled.clear();
				data.devices.clear();
				data.unsupported = tag.copy();
			}
		}
		return data;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		// The passed tag is ignored; the rejected original is written back.
		if (unsupported != null)
			return unsupported.copy();
		if (storageFailure != null)
			throw new IllegalStateException("Refusing to overwrite terrain after I/O failure", storageFailure);
		if (store != null) {
			tag.putInt("SchemaVersion", 2);
			var rows = new ListTag();
			for (var e : tiled.entrySet()) {
				var row = new CompoundTag();
				row.putUUID("Id", e.getKey());
				// freeze().persist() stores the terrain and returns the reference that load later
				// passes to store.load.
				row.putUUID("TerrainRef", e.getValue().freeze().persist());
				rows.add(row);
			}
			tag.put("Devices", rows);
			return tag;
		}
		// Schema 1 is written only when no store exists.
		tag.putInt("SchemaVersion", 1);
		var rows = new ListTag();
		for (var device : devices.entrySet()) {
			var row = new CompoundTag();
			row.putUUID("Id", device.getKey());
			var values = new int[device.getValue().size() * 5];
			int p = 0;
			for (var entry : device.getValue().entrySet()) {
				values[p++] = TabletMaps.x(entry.getKey());
				values[p++] = TabletMaps.z(entry.getKey());
				values[p++] = entry.getValue().rgb();
				values[p++] = entry.getValue().height();
				values[p++] = entry.getValue().flags();
			}
			row.putIntArray("Samples", values);
			rows.add(row);
		}
		tag.put("Devices", rows);
		return tag;
	}

	@Override
	public void save(File file, HolderLookup.Provider registries) {
		try {
			super.save(file, registries);
		} catch (RuntimeException failure) {
			storageFailure = failure;
			setDirty();
			LoggerFactory.getLogger(TabletWorldData.class)
					.error("Could not save terrain references; previous world data retained", failure);
		}
	}
}
