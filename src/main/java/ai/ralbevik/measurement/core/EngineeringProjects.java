/*
 * Builds immutable project records whose compact constructors check every field: labels, colours,
 * the dimension pattern, capacities, coordinates and ID uniqueness. Each edit, whether named,
 * saved, withoutTerrain, styled or merge, builds a new Project, so every check runs again on the
 * result. merge folds source areas and notes into a project while keeping edited styles. maySave
 * compares owner, identity and revision before a draft may replace what is stored.
 */
package ai.ralbevik.measurement.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Immutable, fully validated measurement-world engineering drawing model. */
public final class EngineeringProjects {
    public static final int MAX_PROJECTS = 128;
    public static final int MAX_DESK_PROJECTS = 12;
    /**
     * This limit applies to regions, notes and routes separately, not to their total.
     */
    public static final int MAX_OBJECTS = 64;
    public static final int MAX_TERRAIN = 65_536;
    public static final int MAX_WORLD_TERRAIN = 1_048_576;

    private EngineeringProjects() {}

    public record Style(String name, String type, String note, int color, boolean locked, boolean visible) {
        public Style {
            name = label(name, 64, false);
            type = label(type, 64, false);
            // Only the note may be empty, and it may be up to 256 chars long.
            note = label(note, 256, true);
            // The colour must fit in 24 bits: 0xd2af69 passes, while any value with a bit set in
            // the top byte, such as 0x01000000, throws.
            if ((color & 0xFF000000) != 0) throw new IllegalArgumentException("color");
        }
    }

    public record Region(SurveyData.Area source, Style style) {
        public Region {
            Objects.requireNonNull(source);
            Objects.requireNonNull(style);
            if (source.boundary().size() > Geometry.MAX_POINTS) throw new IllegalArgumentException("vertices");
        }
    }

    public record Note(RadioNotes.Entry source, Style style) {
        public Note {
            Objects.requireNonNull(source);
            Objects.requireNonNull(style);
        }
    }

    public record Route(UUID id, Style style, List<SurveyData.Point> nodes) {
        public Route {
            Objects.requireNonNull(id);
            Objects.requireNonNull(style);
            // Copying makes the node list unmodifiable and rejects null elements; a route needs 2
            // to 256 nodes.
            nodes = List.copyOf(nodes);
            if (nodes.size() < 2 || nodes.size() > 256)
                throw new IllegalArgumentException("route nodes");
            for (SurveyData.Point point : nodes) coordinate(point.x(), point.z());
        }
    }

    public record Project(UUID id, UUID owner, String dimension, String name, long revision, long savedAt,
                          Map<Long, TabletMaps.Sample> terrain, List<Region> regions,
                          List<Note> notes, List<Route> routes) {
        public Project {
            Objects.requireNonNull(id);
            Objects.requireNonNull(owner);
            // The dimension must have the form namespace:path, using lowercase letters, digits and
            // the listed punctuation, in at most 128 chars.
            if (dimension == null || dimension.length() > 128 || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))
                throw new IllegalArgumentException("dimension");
            name = label(name, 64, false);
            if (revision < 0 || savedAt < 0) throw new IllegalArgumentException("revision/time");
            terrain = TerrainMap.freeze(terrain);
            regions = List.copyOf(regions);
            notes = List.copyOf(notes);
            routes = List.copyOf(routes);
            // The size cap and the per-key position check apply only when the frozen terrain is
            // not a TerrainMap.
            if ((!(terrain instanceof TerrainMap) && terrain.size() > MAX_TERRAIN) || regions.size() > MAX_OBJECTS
                || notes.size() > MAX_OBJECTS || routes.size() > MAX_OBJECTS) {
                throw new IllegalArgumentException("project capacity");
            }
            if (!(terrain instanceof TerrainMap)) {
                for (long key : terrain.keySet()) {
                    if (!TabletMaps.validSamplePosition(TabletMaps.x(key), TabletMaps.z(key)))
                        throw new IllegalArgumentException("sample position");
                }
            }
            // One ID set is shared by regions, notes and routes, so a UUID used by a region and
            // also by a note makes the project invalid.
            Set<UUID> ids = new HashSet<>();
            for (Region region : regions) {
                // Every region and every note must belong to the project's dimension. Routes have
                // no dimension, but their nodes are range-checked in the Route constructor.
                if (!dimension.equals(region.source().dimension()) || !ids.add(region.source().id()))
                    throw new IllegalArgumentException("region");
                for (SurveyData.Point point : region.source().boundary()) coordinate(point.x(), point.z());
            }
            for (Note note : notes) {
                if (!dimension.equals(note.source().capture().dimension()) || !ids.add(note.source().id()))
                    throw new IllegalArgumentException("note");
                coordinate(note.source().capture().x(), note.source().capture().z());
            }
            for (Route route : routes) if (!ids.add(route.id())) throw new IllegalArgumentException("route id");
        }

        public Project named(String newName) {
            return new Project(id, owner, dimension, newName, revision, savedAt, terrain, regions, notes, routes);
        }

        public Project saved(long tick) {
            // Increments the revision and stores the tick as savedAt. A negative tick throws in
            // the constructor.
            if (revision == Long.MAX_VALUE) throw new IllegalArgumentException("revision overflow");
            return new Project(id, owner, dimension, name, revision + 1, tick, terrain, regions, notes, routes);
        }

        public Project withoutTerrain() {
            return new Project(id, owner, dimension, name, revision, savedAt, Map.of(), regions, notes, routes);
        }

        public Project styled(UUID object, Style style) {
            boolean found = false;
            List<Region> styledRegions = new ArrayList<>();
            List<Note> styledNotes = new ArrayList<>();
            List<Route> styledRoutes = new ArrayList<>();
            // All lock checks run before any list is built, so a locked match throws before any
            // work is done. IDs are unique, so at most one object matches.
            for (Region region : regions) if (region.source().id().equals(object)) checkLock(region.style(), style);
            for (Note note : notes) if (note.source().id().equals(object)) checkLock(note.style(), style);
            for (Route route : routes) if (route.id().equals(object)) checkLock(route.style(), style);
            for (Region region : regions) {
                boolean hit = region.source().id().equals(object); found |= hit;
                styledRegions.add(hit ? new Region(region.source(), style) : region);
            }
            for (Note note : notes) {
                boolean hit = note.source().id().equals(object); found |= hit;
                styledNotes.add(hit ? new Note(note.source(), style) : note);
            }
            for (Route route : routes) {
                boolean hit = route.id().equals(object); found |= hit;
                styledRoutes.add(hit ? new Route(route.id(), style, route.nodes()) : route);
            }
            // Throws when the ID matches no region, note or route.
            if (!found) throw new IllegalArgumentException("missing object");
            return new Project(id, owner, dimension, name, revision, savedAt, terrain, styledRegions, styledNotes,
                styledRoutes);
        }
    }

    public static Project empty(UUID owner, String dimension, String name) {
        // A new project gets a random ID, and its revision and savedAt both start at 0.
        return new Project(UUID.randomUUID(), owner, dimension, name, 0, 0,
            Map.of(), List.of(), List.of(), List.of());
    }

    /** Copies source-owned areas/notes into the project while preserving edited styles. */
    public static Project merge(Project base, Map<Long, TabletMaps.Sample> terrain,
                                List<SurveyData.Area> areas, List<RadioNotes.Entry> notes) {
        Map<Long, TabletMaps.Sample> merged = TerrainMap.merge(base.terrain(), terrain);
        // LinkedHashMap keeps the base order. Putting an ID that already exists keeps its
        // position, while new areas go at the end.
        Map<UUID, Region> regions = new LinkedHashMap<>();
        for (Region region : base.regions()) regions.put(region.source().id(), region);
        for (SurveyData.Area area : areas) {
            if (!base.dimension().equals(area.dimension())) throw new IllegalArgumentException("cross dimension region");
            Region existing = regions.get(area.id());
            // An existing region takes the new source geometry but keeps its edited style. A new
            // region gets a default style built from the area's name and type.
            regions.put(area.id(), new Region(area, existing == null
                ? new Style(area.name(), area.type(), "", 0xd2af69, false, true) : existing.style()));
        }
        Map<UUID, Note> noted = new LinkedHashMap<>();
        for (Note note : base.notes()) noted.put(note.source().id(), note);
        for (RadioNotes.Entry note : notes) {
            if (!base.dimension().equals(note.capture().dimension())) throw new IllegalArgumentException("cross dimension note");
            // The style name is the note text cut to its first 24 code points.
            noted.putIfAbsent(note.id(), new Note(note, new Style(
                note.text().substring(0, note.text().offsetByCodePoints(0,
                    Math.min(note.text().codePointCount(0, note.text().length()), 24))).strip(),
                "record", "", 0xe6b76b, false, true)));
        }
        // Routes, revision and savedAt carry over from base unchanged, so a merge does not count
        // as a save.
        return new Project(base.id(), base.owner(), base.dimension(), base.name(), base.revision(), base.savedAt(),
            merged, new ArrayList<>(regions.values()), new ArrayList<>(noted.values()), base.routes());
    }

    public static boolean maySave(Project stored, Project draft, UUID actor, long expectedRevision) {
        // A new project can be saved only with expected revision 0. For a stored project at
        // revision 3, a draft at revision 3 with expected 3 passes; once the stored copy reaches
        // 4, a second draft still at 3 fails.
        return draft.owner().equals(actor) && draft.revision() == expectedRevision
            && (stored == null ? expectedRevision == 0 : stored.owner().equals(actor)
            && stored.id().equals(draft.id()) && stored.dimension().equals(draft.dimension())
            && stored.revision() == expectedRevision);
    }

    public static String label(String value, int max, boolean allowEmpty) {
        // Length is counted in UTF-16 chars. Leading or trailing whitespace is rejected rather
        // than stripped, and a passing value is returned as given.
        if (value == null || value.length() > max || (!allowEmpty && value.isBlank())
            || !value.equals(value.strip())) throw new IllegalArgumentException("text");
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            // ISO control characters and the section sign are both rejected.
            if (Character.isISOControl(ch) || ch == '§') throw new IllegalArgumentException("text control");
            if (Character.isHighSurrogate(ch)) {
                // A high surrogate must be followed by a low one, and the index skips over that
                // pair. A lone low surrogate fails in the next branch.
                if (++index >= value.length() || !Character.isLowSurrogate(value.charAt(index)))
                    throw new IllegalArgumentException("unicode");
            } else if (Character.isLowSurrogate(ch)) throw new IllegalArgumentException("unicode");
        }
        return value;
    }

    private static void coordinate(int x, int z) {
        // The cast to long comes before abs because Math.abs(Integer.MIN_VALUE) stays negative as
        // an int.
        if (Math.abs((long) x) > TabletMaps.WORLD_LIMIT || Math.abs((long) z) > TabletMaps.WORLD_LIMIT)
            throw new IllegalArgumentException("coordinate");
    }

    private static void checkLock(Style before, Style after) {
        // Throws only when a locked style would stay locked but change, so unlocking a style or
        // editing an unlocked one is allowed.
        if (before.locked() && after.locked() && !before.equals(after))
            throw new IllegalArgumentException("unlock object before editing");
    }
}
