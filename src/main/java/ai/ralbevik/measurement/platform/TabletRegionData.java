/*
 * Keeps, per level, the list of region ids each tablet has imported, and resolves them against a
 * SurveyWorldData registry to give areas or map-window regions in one dimension. Imports are added
 * through importRegions, which merges and caps them and marks the data dirty only on a real
 * change. Loading checks the stored layout strictly. On any mismatch the raw tag is kept and the
 * store turns read-only: queries then return empty lists, imports throw, and save writes the kept
 * tag back unchanged.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.SurveyData;
import ai.ralbevik.measurement.core.TabletMaps;
import ai.ralbevik.measurement.core.TabletRegions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class TabletRegionData extends SavedData {
    /**
     * Tablet id to its imported region ids in import order; the insertion order of tablets is also
     * the order in which rows are saved.
     */
    private final Map<UUID, List<UUID>> imports = new LinkedHashMap<>();
    private CompoundTag unsupported;

    public static TabletRegionData get(ServerLevel level) {
        // Reads existing data through load when the storage holds this key, otherwise starts from
        // an empty instance.
        return level.getDataStorage().computeIfAbsent(new Factory<>(
                TabletRegionData::new, TabletRegionData::load), "haibaras_traverse_tablet_regions");
    }

    public boolean editable() {
        return unsupported == null;
    }

    public boolean hasImports(UUID device) {
        return !imports.getOrDefault(device, List.of()).isEmpty();
    }

    public List<SurveyData.Area> importedAreas(UUID device, SurveyWorldData registry, String dimension) {
        // Both stores must be writable, so a read-only registry yields no areas even when imports
        // exist.
        if (!editable() || !registry.editable()) return List.of();
        // Ids no longer found in the registry are skipped here but stay in the import list.
        return imports.getOrDefault(device, List.of()).stream().map(registry::get)
                .filter(Objects::nonNull).map(SurveyWorldData.Entry::area)
                .filter(area -> area.dimension().equals(dimension)).toList();
    }

    public int importRegions(UUID device, List<UUID> regions) {
        if (!editable()) throw new IllegalArgumentException("Read-only region imports");
        // A tablet already present can always be extended; only a new tablet is refused once
        // MAX_DEVICES tablets are stored.
        if (!imports.containsKey(device) && imports.size() >= TabletMaps.MAX_DEVICES) {
            throw new IllegalArgumentException("Too many tablets");
        }
        // Existing ids keep their position and new ones are appended without repeats, so importing
        // [A, B] onto [B, C] gives [B, C, A] and returns 3.
        Set<UUID> merged = new LinkedHashSet<>(imports.getOrDefault(device, List.of()));
        merged.addAll(regions);
        // The cap is checked before anything is stored, so a rejected import leaves the previous
        // list untouched.
        if (merged.size() > TabletRegions.MAX_REGIONS) throw new IllegalArgumentException("Too many regions");
        // An empty result is never stored, so importing nothing for an unknown tablet returns 0
        // without creating an entry, and an unchanged list skips setDirty.
        if (!merged.isEmpty() && !List.copyOf(merged).equals(imports.get(device))) {
            imports.put(device, List.copyOf(merged));
            setDirty();
        }
        return merged.size();
    }

    public List<TabletRegions.Region> view(UUID device, SurveyWorldData registry, String dimension, int x, int z,
                                           int step) {
        // validView decides which window origins and steps are accepted; anything else gives an
        // empty result.
        if (!editable() || !registry.editable() || !TabletMaps.validView(x, z, step)) return List.of();
        List<TabletRegions.Region> result = new ArrayList<>();
        for (UUID id : imports.getOrDefault(device, List.of())) {
            SurveyWorldData.Entry entry = registry.get(id);
            if (entry == null || !entry.area().dimension().equals(dimension)) continue;
            List<SurveyData.Point> boundary = entry.area().boundary();
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (SurveyData.Point p : boundary) {
                minX = Math.min(minX, p.x()); minZ = Math.min(minZ, p.z());
                maxX = Math.max(maxX, p.x()); maxZ = Math.max(maxZ, p.z());
            }
            // Keep regions whose bounding box overlaps the viewed window
            if (minX <= x + 20 * step && maxX >= x - 20 * step
                    && minZ <= z + 20 * step && maxZ >= z - 20 * step) {
                // The window reaches 20 steps each way, so with x = 100 and step = 4 it spans X
                // 20..180, and a region spanning X 170..200 is kept while one spanning 181..200 is
                // not.
                result.add(new TabletRegions.Region(id, entry.area().name(), boundary));
            }
        }
        return List.copyOf(result);
    }

    private static TabletRegionData load(CompoundTag tag, HolderLookup.Provider registries) {
        TabletRegionData data = new TabletRegionData();
        try {
            // Requires exactly these two keys, an int version of 1, at most MAX_DEVICES rows and
            // compound rows; an extra key or another version counts as unsupported.
            if (!tag.getAllKeys().equals(Set.of("SchemaVersion", "Devices"))
                    || !tag.contains("SchemaVersion", Tag.TAG_INT) || tag.getInt("SchemaVersion") != 1
                    || !(tag.get("Devices") instanceof ListTag rows) || rows.size() > TabletMaps.MAX_DEVICES
                    || (!rows.isEmpty() && rows.getElementType() != Tag.TAG_COMPOUND)) {
                throw new IllegalArgumentException("Unsupported imports");
            }
            for (int i = 0; i < rows.size(); i++) {
                CompoundTag row = rows.getCompound(i);
                // Each row needs exactly Id and Regions, with at most MAX_REGIONS compound
                // references.
                if (!row.getAllKeys().equals(Set.of("Id", "Regions")) || !row.hasUUID("Id")
                        || !(row.get("Regions") instanceof ListTag refs) || refs.size() > TabletRegions.MAX_REGIONS
                        || (!refs.isEmpty() && refs.getElementType() != Tag.TAG_COMPOUND)) {
                    throw new IllegalArgumentException("Invalid import row");
                }
                Set<UUID> ids = new LinkedHashSet<>();
                for (int j = 0; j < refs.size(); j++) {
                    CompoundTag ref = refs.getCompound(j);
                    // A repeated region id within one tablet fails the load rather than being
                    // merged.
                    if (!ref.getAllKeys().equals(Set.of("Id")) || !ref.hasUUID("Id") || !ids.add(ref.getUUID("Id"))) {
                        throw new IllegalArgumentException("Invalid import reference");
                    }
                }
                // put returns the previous list, so a second row for the same tablet fails the
                // whole load.
                if (data.imports.put(row.getUUID("Id"), List.copyOf(ids)) != null) {
                    throw new IllegalArgumentException("Duplicate tablet");
                }
            }
        } catch (RuntimeException invalid) {
            // Unreadable data is kept verbatim and the store becomes read-only
            data.imports.clear();
            // Rows read before the failure were cleared just above, so a read-only store never
            // serves part of the stored data.
            data.unsupported = tag.copy();
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The kept tag replaces the passed one, so unreadable data is written back exactly as it
        // was read.
        if (unsupported != null) return unsupported.copy();
        // Writes the same layout load accepts: version 1 and Devices rows of Id plus Regions
        // references.
        tag.putInt("SchemaVersion", 1);
        ListTag rows = new ListTag();
        for (var entry : imports.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("Id", entry.getKey());
            ListTag refs = new ListTag();
            for (UUID id : entry.getValue()) {
                CompoundTag ref = new CompoundTag();
                ref.putUUID("Id", id);
                refs.add(ref);
            }
            row.put("Regions", refs);
            rows.add(row);
        }
        tag.put("Devices", rows);
        return tag;
    }
}
