/*
 * Keeps the world's saved engineering projects and, per tablet id, the project copies synced to
 * that tablet, persisted as one SavedData entry. Edits go through saveProject and sync, which
 * report short status strings instead of throwing, and view renders terrain samples into a fixed
 * tile grid. Loading validates the whole tag. On any failure it keeps the raw tag and turns
 * read-only, so the data is written back untouched. A failed disk write also switches the instance
 * to read-only.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.EngineeringProjects;
import ai.ralbevik.measurement.core.TabletMaps;
import ai.ralbevik.measurement.core.TerrainStore;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.LoggerFactory;

public final class EngineeringWorldData extends SavedData {
    /**
     * Insertion order is kept, so save writes projects and tablets back in the order they were
     * loaded or first added.
     */
    private final Map<UUID, EngineeringProjects.Project> projects = new LinkedHashMap<>();
    private final Map<UUID, Map<UUID, EngineeringProjects.Project>> tablets = new LinkedHashMap<>();
    /**
     * Raw copy of a tag that failed to load; while it is set, save returns it verbatim and edits
     * are refused.
     */
    private CompoundTag unsupported;
    private RuntimeException storageFailure;

    public static EngineeringWorldData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                EngineeringWorldData::new,
                (tag, lookup) -> load(tag, lookup, TabletWorldData.get(level).store())),
                "haibaras_traverse_projects");
    }

    public boolean editable() {
        return unsupported == null && storageFailure == null;
    }

    public EngineeringProjects.Project project(UUID id) {
        return projects.get(id);
    }

    public List<EngineeringProjects.Project> tabletProjects(UUID tablet) {
        return List.copyOf(tablets.getOrDefault(tablet, Map.of()).values());
    }

    /**
     * Counts terrain entries across saved projects and every tablet copy, so a project synced to
     * two tablets is counted three times.
     */
    private long samples() {
        return projects.values().stream().mapToLong(project -> project.terrain().size()).sum()
                + tablets.values().stream().flatMap(map -> map.values().stream())
                .mapToLong(project -> project.terrain().size()).sum();
    }

    /**
     * Returns "read_only", "conflict", "capacity" or "saved". The project cap applies only to new
     * ids, so an existing project can still be saved when the world already holds MAX_PROJECTS.
     */
    public String saveProject(EngineeringProjects.Project project, UUID actor,
            long expectedRevision, long tick) {
        if (!editable()) return "read_only";
        var previous = projects.get(project.id());
        if (!EngineeringProjects.maySave(previous, project, actor, expectedRevision)) {
            return "conflict";
        }
        if (previous == null && projects.size() >= EngineeringProjects.MAX_PROJECTS) return "capacity";
        // What gets stored is the result of saved(tick), not the caller's instance, and sync's
        // identity check depends on that.
        projects.put(project.id(), project.saved(tick));
        setDirty();
        return "saved";
    }

    public String sync(UUID tablet, EngineeringProjects.Project project) {
        if (!editable()) return "read_only";
        // The comparison is by reference: only the exact instance that saveProject stored passes,
        // so a stale or edited copy with the same id gets "save_first".
        if (project.revision() < 1L || projects.get(project.id()) != project) return "save_first";
        var copies = tablets.getOrDefault(tablet, Map.of());
        var previous = copies.get(project.id());
        // Reads as (new tablet and device table full) or (new project and this tablet already
        // holding 4 copies), so replacing an existing copy on a full tablet still succeeds.
        if (!tablets.containsKey(tablet) && tablets.size() >= TabletMaps.MAX_DEVICES
                || previous == null && copies.size() >= 4) {
            return "capacity";
        }
        tablets.computeIfAbsent(tablet, ignored -> new LinkedHashMap<>())
                .put(project.id(), project);
        setDirty();
        return "synced";
    }

    public static TabletWorldData.View view(Map<Long, TabletMaps.Sample> terrain,
            int centerX, int centerZ, int step) {
        if (!TabletMaps.validView(centerX, centerZ, step)) throw new IllegalArgumentException("viewport");
        // 96 x 96 tiles centred on the view position
        int[] colors = new int[TabletMaps.CELLS];
        int[] heights = new int[colors.length];
        byte[] flags = new byte[colors.length];
        // Integer.MIN_VALUE marks tiles with no sample, and their colour and flags stay 0.
        Arrays.fill(heights, Integer.MIN_VALUE);
        for (int i = 0; i < colors.length; i++) {
            // Tile i sits at column i % GRID and row i / GRID, shifted by 48 so the centre tile
            // lands on the view position. With GRID 96, i = 97 gives tile (-47, -47), sampled at
            // centerX - 47 * step, centerZ - 47 * step.
            int tileX = i % TabletMaps.GRID - 48;
            int tileZ = i / TabletMaps.GRID - 48;
            var sample = TabletMaps.aggregate(terrain, centerX + tileX * step,
                    centerZ + tileZ * step, step);
            if (sample == null) continue;
            colors[i] = sample.rgb();
            heights[i] = sample.height();
            flags[i] = sample.flags();
        }
        return new TabletWorldData.View(colors, heights, flags);
    }

    /**
     * Loading without a resolver applies the world-wide terrain-sample cap.
     */
    public static EngineeringWorldData load(CompoundTag tag, HolderLookup.Provider lookup) {
        return load(tag, lookup, null);
    }

    public static EngineeringWorldData load(CompoundTag tag, HolderLookup.Provider lookup,
            TerrainStore resolver) {
        var data = new EngineeringWorldData();
        try {
            // Any RuntimeException in this block is caught below, including a ClassCastException
            // from a list entry that is not a compound.
            ProjectNbt.exact(tag, "Schema", "Projects", "Tablets");
            if (ProjectNbt.integer(tag, "Schema") != 1) {
                throw new IllegalArgumentException("schema");
            }
            for (var entry : ProjectNbt.list(tag, "Projects", EngineeringProjects.MAX_PROJECTS)) {
                var project = ProjectNbt.read((CompoundTag) entry, resolver);
                // Revisions must be at least 1 and ids must be unique; put returning an earlier
                // value means the id was a duplicate.
                if (project.revision() < 1L || data.projects.put(project.id(), project) != null) {
                    throw new IllegalArgumentException("project");
                }
            }
            for (var entry : ProjectNbt.list(tag, "Tablets", TabletMaps.MAX_DEVICES)) {
                var publication = (CompoundTag) entry;
                ProjectNbt.exact(publication, "Id", "Projects");
                var id = ProjectNbt.uuid(publication, "Id");
                var copies = new LinkedHashMap<UUID, EngineeringProjects.Project>();
                if (data.tablets.put(id, copies) != null) throw new IllegalArgumentException("tablet");
                for (var copyTag : ProjectNbt.list(publication, "Projects", 4)) {
                    var copy = ProjectNbt.read((CompoundTag) copyTag, resolver);
                    if (copy.revision() < 1L
                            || copies.put(copy.id(), copy) != null) {
                        throw new IllegalArgumentException("publication");
                    }
                }
            }
            // The cap is checked only when no resolver is given.
            if (resolver == null && data.samples() > EngineeringProjects.MAX_WORLD_TERRAIN) {
                throw new IllegalArgumentException("capacity");
            }
        } catch (RuntimeException invalid) {
            // On failure the partial results are discarded and the original tag is copied, so save
            // writes it back exactly and editable() reports false.
            data.projects.clear();
            data.tablets.clear();
            data.unsupported = tag.copy();
        }
        // A successful load with a resolver is marked dirty, so the next world save rewrites it
        // even with no edits.
        if (resolver != null && data.editable()) {
            data.setDirty();
        }
        return data;
    }

    @Override
    public void save(File file, HolderLookup.Provider lookup) {
        try {
            super.save(file, lookup);
        } catch (RuntimeException failure) {
            storageFailure = failure;
            setDirty();
            LoggerFactory.getLogger(EngineeringWorldData.class)
                    .error("Could not save terrain references; previous world data retained", failure);
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        // Returns the preserved raw tag and ignores the tag passed in.
        if (unsupported != null) return unsupported.copy();
        tag.putInt("Schema", 1);
        var saved = new ListTag();
        var publications = new ListTag();
        for (var project : projects.values()) saved.add(ProjectNbt.write(project, true));
        for (var entry : tablets.entrySet()) {
            var publication = new CompoundTag();
            publication.putUUID("Id", entry.getKey());
            var copies = new ListTag();
            for (var copy : entry.getValue().values()) copies.add(ProjectNbt.write(copy, true));
            publication.put("Projects", copies);
            publications.add(publication);
        }
        tag.put("Projects", saved);
        tag.put("Tablets", publications);
        return tag;
    }
}
