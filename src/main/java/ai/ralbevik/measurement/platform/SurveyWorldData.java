/*
 * Keeps a registry of surveyed regions for one server level, keyed by region id and saved as NBT
 * with schema version 1. Loading checks every row; if any check fails, the registry stays empty
 * and becomes read-only. It keeps a copy of the raw tag and writes that copy back on save, so
 * unreadable data is never overwritten. Each change first checks editable and then marks the data
 * dirty. The LinkedHashMap keeps regions in the order they were added or loaded, and save writes
 * them in that order.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.MarkerNames;
import ai.ralbevik.measurement.core.RegionUpdates;
import ai.ralbevik.measurement.core.SurveyData;
import ai.ralbevik.measurement.core.SurveySelection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class SurveyWorldData extends SavedData {
  /**
   * updateMetadata converts RegionUpdates.Status by name with valueOf, so every status name must
   * also exist here or that call throws.
   */
  public enum UpdateResult {
    SAVED, READ_ONLY, MISSING, NOT_OWNER, CONFLICT, INVALID
  }

  private final Map<UUID, Entry> entries = new LinkedHashMap<>();
  /**
   * Holds a copy of the tag that failed to load; while it is non-null, the registry is read-only.
   */
  private CompoundTag unsupported;

  public record Entry(SurveyData.Area area, List<BlockPos> stakes, long savedAt) {
    public Entry {
      // List.copyOf makes the stake list immutable and rejects null elements.
      stakes = List.copyOf(stakes);
    }
  }

  public static SurveyWorldData get(ServerLevel level) {
    // The stored data named "haibaras_measurement_regions" is loaded through load if it exists;
    // otherwise an empty registry is created.
    return level.getDataStorage().computeIfAbsent(new Factory<>(
            SurveyWorldData::new, SurveyWorldData::load), "haibaras_measurement_regions");
  }

  public boolean editable() {
    return unsupported == null;
  }

  public boolean hasCapacity() {
    // The same 4096 limit is applied when loading.
    return entries.size() < 4096;
  }

  public Entry get(UUID id) {
    return entries.get(id);
  }

  public Collection<Entry> entries() {
    // The view follows the map as it changes but cannot be modified through it.
    return Collections.unmodifiableCollection(entries.values());
  }

  public void add(Entry entry) {
    // The checks run in this order: read-only throws IllegalStateException, then null, duplicate
    // id and the capacity limit.
    if (!editable()) {
      throw new IllegalStateException("read-only region registry");
    }
    Objects.requireNonNull(entry);
    if (entries.containsKey(entry.area().id())) {
      throw new IllegalArgumentException("duplicate region id");
    }
    if (!hasCapacity()) {
      throw new IllegalArgumentException("registry limit");
    }
    entries.put(entry.area().id(), entry);
    setDirty();
  }

  public void remove(UUID id) {
    if (!editable()) {
      throw new IllegalStateException("read-only region registry");
    }
    // The data is marked dirty only when an entry was actually removed.
    if (entries.remove(id) != null) {
      setDirty();
    }
  }

  public UpdateResult updateMetadata(
      UUID id, UUID actor, long expectedRevision, String name, String type,
      SurveyData.Policy policy, boolean tunnel, boolean viaduct) {
    if (!editable()) {
      return UpdateResult.READ_ONLY;
    }
    Entry current = entries.get(id);
    if (current == null) {
      return UpdateResult.MISSING;
    }
    RegionUpdates.Result result = RegionUpdates.update(
        current.area(), actor, expectedRevision, name, type, policy, tunnel, viaduct);
    if (result.status() == RegionUpdates.Status.SAVED) {
      // Only the area is replaced; the stakes and savedAt of the existing entry are kept.
      entries.put(id, new Entry(result.area(), current.stakes(), current.savedAt()));
      setDirty();
    }
    return UpdateResult.valueOf(result.status().name());
  }

  private static SurveyWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
    SurveyWorldData data = new SurveyWorldData();
    try {
      // Only schema version 1 is loaded.
      if (!tag.contains("SchemaVersion", Tag.TAG_INT) || tag.getInt("SchemaVersion") != 1) {
        throw new IllegalArgumentException("unsupported registry schema");
      }
      // An empty list has no element type, so it is allowed.
      if (!(tag.get("Areas") instanceof ListTag rows) || (!rows.isEmpty() && rows.getElementType() != Tag.TAG_COMPOUND)) {
        throw new IllegalArgumentException("invalid region list");
      }
      if (rows.size() > 4096) {
        throw new IllegalArgumentException("registry limit");
      }
      for (int i = 0; i < rows.size(); i++) {
        // getCompound is safe here because the element type was checked above.
        CompoundTag row = rows.getCompound(i);
        validateRow(row);
        long[] values = row.getLongArray("Stakes");
        // Each region needs at least 3 stakes and at most SurveySelection.MAX_STAKES.
        if (values.length < 3 || values.length > SurveySelection.MAX_STAKES) {
          throw new IllegalArgumentException("vertex limit");
        }
        // BlockPos.of unpacks the longs written by asLong in save; the boundary keeps only x and z
        // and drops y.
        List<BlockPos> stakes = Arrays.stream(values).mapToObj(BlockPos::of).toList();
        List<SurveyData.Point> boundary = stakes.stream()
            .map(p -> new SurveyData.Point(p.getX(), p.getZ())).toList();
        // Policy.valueOf throws IllegalArgumentException for an unknown name, and the catch below
        // handles it.
        SurveyData.Area area = new SurveyData.Area(
            row.getUUID("Id"), row.getUUID("Owner"), row.getString("Dimension"),
            row.getLong("Revision"), row.getString("Name"), row.getString("Type"),
            SurveyData.Policy.valueOf(row.getString("Policy")), row.getBoolean("Tunnel"),
            row.getBoolean("Viaduct"), boundary);
        // A non-null return from put means the same id appeared twice in the list.
        if (data.entries.put(area.id(), new Entry(area, stakes, row.getLong("SavedAt"))) != null) {
          throw new IllegalArgumentException("duplicate region id");
        }
      }
    } catch (RuntimeException invalid) {
      // Entries loaded before the failure are cleared so that no partial registry is used.
      data.entries.clear();
      data.unsupported = tag.copy();
    }
    return data;
  }

  private static void validateRow(CompoundTag row) {
    if (!row.hasUUID("Id") || !row.hasUUID("Owner") || !row.contains("Dimension", Tag.TAG_STRING)
        || !row.contains("Revision", Tag.TAG_LONG) || !row.contains("Name", Tag.TAG_STRING)
        || !row.contains("Type", Tag.TAG_STRING) || !row.contains("Policy", Tag.TAG_STRING)
        || !row.contains("Tunnel", Tag.TAG_BYTE) || !row.contains("Viaduct", Tag.TAG_BYTE)
        || !row.contains("SavedAt", Tag.TAG_LONG) || !row.contains("Stakes", Tag.TAG_LONG_ARRAY)) {
      throw new IllegalArgumentException("invalid region fields");
    }
    String dimension = row.getString("Dimension");
    // The length is capped before parsing. The round-trip check rejects text that parses but is
    // not in full form; for example, "overworld" parses as "minecraft:overworld" and fails the
    // check.
    ResourceLocation location = dimension.length() <= 256
        ? ResourceLocation.tryParse(dimension) : null;
    if (location == null || !location.toString().equals(dimension)) {
      throw new IllegalArgumentException("invalid region dimension");
    }
    for (String key : List.of("Name", "Type")) {
      String value = row.getString(key);
      // Labels must be non-empty and already equal to their MarkerNames.normalize form.
      if (value.isEmpty() || !MarkerNames.normalize(value).equals(value)) {
        throw new IllegalArgumentException("invalid region label");
      }
    }
    for (String key : List.of("Tunnel", "Viaduct")) {
      // putBoolean writes 0 or 1, so any other byte is treated as corrupt.
      byte value = row.getByte(key);
      if (value != 0 && value != 1) {
        throw new IllegalArgumentException("invalid region boolean");
      }
    }
  }

  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    if (unsupported != null) {
      // The incoming tag is ignored, and the rejected data is written back unchanged.
      return unsupported.copy();
    }
    tag.putInt("SchemaVersion", 1);
    ListTag rows = new ListTag();
    for (Entry entry : entries.values()) {
      SurveyData.Area area = entry.area();
      CompoundTag row = new CompoundTag();
      row.putUUID("Id", area.id());
      row.putUUID("Owner", area.owner());
      row.putString("Dimension", area.dimension());
      row.putLong("Revision", area.revision());
      row.putString("Name", area.name());
      row.putString("Type", area.type());
      row.putString("Policy", area.policy().name());
      row.putBoolean("Tunnel", area.allowTunnel());
      row.putBoolean("Viaduct", area.allowViaduct());
      row.putLong("SavedAt", entry.savedAt());
      // asLong packs x, y and z together, so y is stored even though the boundary does not use it.
      row.putLongArray("Stakes", entry.stakes().stream().mapToLong(BlockPos::asLong).toArray());
      rows.add(row);
    }
    tag.put("Areas", rows);
    return tag;
  }
}
