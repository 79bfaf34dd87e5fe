/*
 * Converts an engineering project to and from a Minecraft CompoundTag: header fields, terrain, and
 * three lists of styled regions, notes and routes. write chooses between inline terrain samples
 * (schema 1) and a UUID reference to persisted tiled terrain (schema 2). read requires a
 * TerrainStore for schema 2 and, for schema 1, optionally passes the decoded samples through the
 * store. Every compound read is checked for its exact key set and each field's tag type, and any
 * mismatch throws IllegalArgumentException. Styles sit in a nested "Style" compound built by style
 * and checked by readStyle, and the small public helpers at the end perform the per-field checks.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.EngineeringProjects;
import ai.ralbevik.measurement.core.RadioNotes;
import ai.ralbevik.measurement.core.SurveyData;
import ai.ralbevik.measurement.core.TabletMaps;
import ai.ralbevik.measurement.core.TerrainMap;
import ai.ralbevik.measurement.core.TerrainStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Strict NBT codec for engineering projects. */
public final class ProjectNbt {
    private ProjectNbt() {}

    /** Writes schema 1 with inline samples, or schema 2 with a terrain reference when the terrain is tiled. */
    public static CompoundTag write(EngineeringProjects.Project p, boolean includeTerrain) {
        CompoundTag t = new CompoundTag();
        // Schema starts at 1 and is overwritten with 2 only when a terrain reference replaces the
        // inline samples.
        t.putInt("Schema", 1);
        t.putUUID("Id", p.id());
        t.putUUID("Owner", p.owner());
        t.putString("Dimension", p.dimension());
        t.putString("Name", p.name());
        t.putLong("Revision", p.revision());
        t.putLong("SavedAt", p.savedAt());
        // With includeTerrain false, even tiled terrain is left out and an empty "Terrain" array is
        // written, so the schema 1 field set still matches on read.
        if (includeTerrain && p.terrain() instanceof TerrainMap tiled) {
            t.putInt("Schema", 2);
            // The UUID returned by persist is the only terrain data written in this branch; read
            // resolves it through TerrainStore.load.
            t.putUUID("TerrainRef", tiled.persist());
        } else {
            t.putIntArray("Terrain", samples(includeTerrain ? p.terrain() : Map.of()));
        }
        ListTag regions = new ListTag(), notes = new ListTag(), routes = new ListTag();
        for (EngineeringProjects.Region r : p.regions()) {
            // style returns a fresh compound that already holds the "Style" child, so every row
            // starts with that key and the other fields are added beside it, which is the layout
            // readStyle and exact expect.
            CompoundTag row = style(r.style());
            SurveyData.Area a = r.source();
            // The area's dimension is not written per row; read gives every area the project's
            // "Dimension" instead.
            row.putUUID("Id", a.id());
            row.putUUID("Owner", a.owner());
            row.putLong("Revision", a.revision());
            row.putString("Name", a.name());
            row.putString("Type", a.type());
            row.putString("Policy", a.policy().name());
            row.putBoolean("Tunnel", a.allowTunnel());
            row.putBoolean("Viaduct", a.allowViaduct());
            // Points are flattened x,z pairs, so a triangle becomes six ints; readPoints requires
            // at least three pairs for regions.
            row.putIntArray("Points", points(a.boundary()));
            regions.add(row);
        }
        for (EngineeringProjects.Note n : p.notes()) {
            CompoundTag row = style(n.style());
            RadioNotes.Entry e = n.source();
            RadioNotes.Capture c = e.capture();
            row.putUUID("Id", e.id());
            // Captures also omit their dimension and are rebuilt with the project's dimension on
            // read.
            row.putUUID("Author", c.authorId());
            row.putString("AuthorName", c.authorName());
            row.putInt("X", c.x());
            row.putInt("Y", c.y());
            row.putInt("Z", c.z());
            row.putLong("Time", c.gameTime());
            row.putString("Heading", c.heading().name());
            row.putString("Text", e.text());
            notes.add(row);
        }
        for (EngineeringProjects.Route r : p.routes()) {
            CompoundTag row = style(r.style());
            row.putUUID("Id", r.id());
            // Route nodes use the same pair encoding, and read requires at least two nodes.
            row.putIntArray("Points", points(r.nodes()));
            routes.add(row);
        }
        t.put("Regions", regions);
        t.put("Notes", notes);
        t.put("Routes", routes);
        return t;
    }

    /** Reads a project without a terrain store; schema 2 projects are rejected. */
    public static EngineeringProjects.Project read(CompoundTag t) {
        // With a null store, schema 2 input throws "Terrain store required" and schema 1 samples
        // are returned as decoded, without a copy.
        return read(t, null);
    }

    /** Reads a project, loading or copying its terrain through the supplied store when present. */
    public static EngineeringProjects.Project read(CompoundTag t, TerrainStore store) {
        // Schema is checked before exact because the expected key set depends on it: schema 1 must
        // carry "Terrain" and schema 2 must carry "TerrainRef", never both.
        int schema = integer(t, "Schema");
        if (schema != 1 && schema != 2) throw new IllegalArgumentException("project schema");
        exact(t, "Schema", "Id", "Owner", "Dimension", "Name", "Revision", "SavedAt", schema == 1 ? "Terrain" : "TerrainRef",
                "Regions", "Notes", "Routes");
        Map<Long, TabletMaps.Sample> terrain;
        if (schema == 2) {
            if (store == null) throw new IllegalArgumentException("Terrain store required");
            terrain = store.load(uuid(t, "TerrainRef"));
        } else {
            // exact only compares names, so the int-array type of the inline samples is checked
            // separately here.
            require(t, "Terrain", Tag.TAG_INT_ARRAY);
            terrain = readSamples(t.getIntArray("Terrain"));
            // When a store is supplied, its copy result replaces the decoded map.
            if (store != null) terrain = store.copy(terrain);
        }
        // Read once and shared by every area and capture, since rows don't store a dimension.
        String dim = string(t, "Dimension");
        List<EngineeringProjects.Region> regions = new ArrayList<>();
        List<EngineeringProjects.Note> notes = new ArrayList<>();
        List<EngineeringProjects.Route> routes = new ArrayList<>();
        for (Tag value : list(t, "Regions", EngineeringProjects.MAX_OBJECTS)) {
            // The cast holds because list rejects any non-empty list whose elements are not
            // compounds.
            CompoundTag r = (CompoundTag) value;
            exact(r, "Style", "Id", "Owner", "Revision", "Name", "Type", "Policy", "Tunnel", "Viaduct", "Points");
            // An unknown policy name makes valueOf throw, so the whole read fails rather than
            // substituting a default.
            SurveyData.Area a = new SurveyData.Area(uuid(r, "Id"), uuid(r, "Owner"), dim, longValue(r, "Revision"),
                    string(r, "Name"), string(r, "Type"), SurveyData.Policy.valueOf(string(r, "Policy")),
                    bool(r, "Tunnel"), bool(r, "Viaduct"), readPoints(r, 3));
            regions.add(new EngineeringProjects.Region(a, readStyle(r)));
        }
        for (Tag value : list(t, "Notes", EngineeringProjects.MAX_OBJECTS)) {
            CompoundTag n = (CompoundTag) value;
            exact(n, "Style", "Id", "Author", "AuthorName", "X", "Y", "Z", "Time", "Heading", "Text");
            RadioNotes.Capture c = new RadioNotes.Capture(dim, integer(n, "X"), integer(n, "Y"), integer(n, "Z"),
                    longValue(n, "Time"), uuid(n, "Author"), string(n, "AuthorName"), RadioNotes.Heading.valueOf(string(n, "Heading")));
            notes.add(new EngineeringProjects.Note(new RadioNotes.Entry(uuid(n, "Id"), c, string(n, "Text")), readStyle(n)));
        }
        for (Tag value : list(t, "Routes", EngineeringProjects.MAX_OBJECTS)) {
            CompoundTag r = (CompoundTag) value;
            exact(r, "Style", "Id", "Points");
            routes.add(new EngineeringProjects.Route(uuid(r, "Id"), readStyle(r), readPoints(r, 2)));
        }
        return new EngineeringProjects.Project(uuid(t, "Id"), uuid(t, "Owner"), dim, string(t, "Name"),
                longValue(t, "Revision"), longValue(t, "SavedAt"), terrain, regions, notes, routes);
    }

    private static CompoundTag style(EngineeringProjects.Style s) {
        CompoundTag row = new CompoundTag(), t = new CompoundTag();
        t.putString("Name", s.name()); t.putString("Type", s.type()); t.putString("Note", s.note());
        t.putInt("Color", s.color()); t.putBoolean("Locked", s.locked()); t.putBoolean("Visible", s.visible());
        row.put("Style", t);
        return row;
    }

    /**
     * The nested compound must be present with exactly the six style fields written by style.
     */
    private static EngineeringProjects.Style readStyle(CompoundTag row) {
        require(row, "Style", Tag.TAG_COMPOUND);
        CompoundTag s = row.getCompound("Style");
        exact(s, "Name", "Type", "Note", "Color", "Locked", "Visible");
        return new EngineeringProjects.Style(string(s, "Name"), string(s, "Type"), string(s, "Note"), integer(s, "Color"),
                bool(s, "Locked"), bool(s, "Visible"));
    }

    /**
     * Encodes each sample as five ints in map iteration order: x, z, rgb, height, flags; two
     * samples produce a ten-element array.
     */
    public static int[] samples(Map<Long, TabletMaps.Sample> samples) {
        int[] data = new int[samples.size() * 5];
        int i = 0;
        for (Map.Entry<Long, TabletMaps.Sample> e : samples.entrySet()) {
            data[i++] = TabletMaps.x(e.getKey()); data[i++] = TabletMaps.z(e.getKey());
            data[i++] = e.getValue().rgb(); data[i++] = e.getValue().height(); data[i++] = e.getValue().flags();
        }
        return data;
    }

    public static Map<Long, TabletMaps.Sample> readSamples(int[] data) {
        // The length must be a multiple of five and the sample count at most MAX_TERRAIN; for
        // example 12 ints is rejected, while 10 ints gives two samples.
        if (data.length % 5 != 0 || data.length / 5 > EngineeringProjects.MAX_TERRAIN) throw new IllegalArgumentException("terrain size");
        Map<Long, TabletMaps.Sample> map = new LinkedHashMap<>();
        for (int i = 0; i < data.length; i += 5) {
            // A position refused by validSamplePosition or flags outside 1 to 7 rejects the whole
            // array; within that range the cast to byte keeps the value unchanged.
            if (!TabletMaps.validSamplePosition(data[i], data[i + 1]) || data[i + 4] < 1 || data[i + 4] > 7)
                throw new IllegalArgumentException("sample");
            // put returns the previous value, so a second sample with the same x,z key is caught;
            // LinkedHashMap keeps array order for a later samples call.
            if (map.put(TabletMaps.key(data[i], data[i + 1]),
                    new TabletMaps.Sample(data[i + 2], data[i + 3], (byte) data[i + 4])) != null)
                throw new IllegalArgumentException("duplicate sample");
        }
        return map;
    }

    private static int[] points(List<SurveyData.Point> points) {
        int[] data = new int[points.size() * 2];
        int i = 0;
        for (SurveyData.Point p : points) { data[i++] = p.x(); data[i++] = p.z(); }
        return data;
    }

    private static List<SurveyData.Point> readPoints(CompoundTag t, int minimum) {
        require(t, "Points", Tag.TAG_INT_ARRAY);
        int[] data = t.getIntArray("Points");
        // The array must hold whole pairs, at least minimum of them, and at most 512 ints (256
        // points); a region with three points needs six ints.
        if (data.length % 2 != 0 || data.length < minimum * 2 || data.length > 512) throw new IllegalArgumentException("points");
        List<SurveyData.Point> points = new ArrayList<>();
        for (int i = 0; i < data.length; i += 2) points.add(new SurveyData.Point(data[i], data[i + 1]));
        return points;
    }

    /**
     * Compares the full key set, so both a missing and an extra field fail with the same message.
     */
    public static void exact(CompoundTag t, String... keys) { if (!t.getAllKeys().equals(Set.of(keys))) throw new IllegalArgumentException("unknown fields"); }
    public static void require(CompoundTag t, String key, int type) { if (!t.contains(key, type)) throw new IllegalArgumentException("field " + key); }
    public static String string(CompoundTag t, String k) { require(t, k, Tag.TAG_STRING); return t.getString(k); }
    public static int integer(CompoundTag t, String k) { require(t, k, Tag.TAG_INT); return t.getInt(k); }
    public static long longValue(CompoundTag t, String k) { require(t, k, Tag.TAG_LONG); return t.getLong(k); }
    public static UUID uuid(CompoundTag t, String k) { if (!t.hasUUID(k)) throw new IllegalArgumentException("uuid"); return t.getUUID(k); }
    /**
     * Booleans are stored as bytes and only 0 or 1 is accepted, so a stored 2 is rejected rather
     * than read as true.
     */
    public static boolean bool(CompoundTag t, String k) { require(t, k, Tag.TAG_BYTE); byte b = t.getByte(k); if (b < 0 || b > 1) throw new IllegalArgumentException("boolean"); return b == 1; }
    /**
     * Fails when the field is absent, is not a list, exceeds max, or holds non-compound elements;
     * an empty list passes whatever its element type.
     */
    public static ListTag list(CompoundTag t, String k, int max) { if (!(t.get(k) instanceof ListTag l) || l.size() > max || !l.isEmpty() && l.getElementType() != Tag.TAG_COMPOUND) throw new IllegalArgumentException("list " + k); return l; }
}
