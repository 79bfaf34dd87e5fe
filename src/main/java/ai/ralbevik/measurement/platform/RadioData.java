/*
 * Keeps a field radio's identity, revision counter and notes under one key of an ItemStack's
 * custom-data component. ensure creates that state on first use, read decodes it with exact key
 * and type checks and throws instead of repairing, and append is a compare-and-set: the caller
 * passes the id and revision it last saw, and a mismatch throws before anything is written. write
 * replaces only this key inside a copy of the custom data. The State record enforces the note
 * limit and unique note ids for every state it builds.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.RadioNotes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Custom-data codec for field-radio state and its bounded notes. */
public final class RadioData {
    public static final String KEY = "haibaras_traverse_radio";
    private static final int SCHEMA = 1;
    /**
     * Both key sets are compared with equals, so a missing or extra field rejects the data.
     */
    private static final Set<String> ROOT_KEYS = Set.of("schema", "id", "revision", "notes");
    private static final Set<String> NOTE_KEYS = Set.of("id", "dimension", "x", "y", "z", "time", "author",
            "author_name", "heading", "text");

    private RadioData() {}

    /** One radio identity, optimistic-concurrency revision, and ordered notes. */
    public record State(UUID id, int revision, List<RadioNotes.Entry> notes) {
        /**
         * Rejects a null id or note list, a negative revision, or too many notes, then stores an
         * unmodifiable copy of the list.
         */
        public State {
            if (id == null || revision < 0 || notes == null || notes.size() > RadioNotes.MAX_NOTES)
                throw new IllegalArgumentException("Invalid radio state");
            notes = List.copyOf(notes);
            Set<UUID> ids = new HashSet<>();
            // HashSet.add returns false on a repeat, so two entries with the same id reject the
            // state.
            for (RadioNotes.Entry entry : notes)
                if (!ids.add(entry.id())) throw new IllegalArgumentException("Duplicate note");
        }
    }

    /** Returns an existing radio state or adds a fresh identity to a single stack. */
    public static State ensure(ItemStack stack) {
        requireSingleRadio(stack);
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Only the key's presence is checked here; read validates its contents, so a corrupt entry
        // makes ensure throw instead of being overwritten.
        if (custom.contains(KEY)) return read(stack);
        // A new radio gets a random id, revision 0 and no notes.
        State initial = new State(UUID.randomUUID(), 0, List.of());
        write(stack, initial);
        return initial;
    }

    /** Reads exact root/note schemas and rejects partial or corrupt state instead of repairing it. */
    public static State read(ItemStack stack) {
        requireSingleRadio(stack);
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        requireType(custom, KEY, Tag.TAG_COMPOUND);
        CompoundTag root = custom.getCompound(KEY);
        if (!root.getAllKeys().equals(ROOT_KEYS)) throw new IllegalArgumentException("Unknown radio fields");
        requireType(root, "schema", Tag.TAG_INT);
        requireType(root, "revision", Tag.TAG_INT);
        // UUIDs are stored as int arrays; hasUUID below also checks the array's shape.
        requireType(root, "id", Tag.TAG_INT_ARRAY);
        requireType(root, "notes", Tag.TAG_LIST);
        if (root.getInt("schema") != SCHEMA || !root.hasUUID("id"))
            throw new IllegalArgumentException("Unsupported radio schema");
        // The cast holds because "notes" was just required to be a list tag.
        ListTag rawNotes = (ListTag) root.get("notes");
        // An empty list passes whatever its element type; a non-empty one must hold compounds.
        if (rawNotes.size() > RadioNotes.MAX_NOTES || !rawNotes.isEmpty()
                && rawNotes.getElementType() != Tag.TAG_COMPOUND)
            throw new IllegalArgumentException("Invalid radio notes");
        List<RadioNotes.Entry> entries = new ArrayList<>(rawNotes.size());
        for (int i = 0; i < rawNotes.size(); i++) entries.add(readEntry(rawNotes.getCompound(i)));
        // The State constructor adds the negative-revision and duplicate-id checks.
        return new State(root.getUUID("id"), root.getInt("revision"), entries);
    }

    /** Appends one note only when the caller's expected identity and revision are current. */
    public static State append(ItemStack stack, UUID expectedId, int expectedRevision, RadioNotes.Entry entry) {
        // read checks the stack and decodes the stored state before the expected values are
        // compared.
        State previous = read(stack);
        if (!previous.id().equals(expectedId) || previous.revision() != expectedRevision)
            throw new IllegalStateException("Radio changed");
        // Stopping at Integer.MAX_VALUE keeps the increment below from overflowing to a negative
        // revision that State would reject.
        if (previous.notes().size() >= RadioNotes.MAX_NOTES || previous.revision() == Integer.MAX_VALUE)
            throw new IllegalStateException("Radio full");
        List<RadioNotes.Entry> notes = new ArrayList<>(previous.notes());
        notes.add(entry);
        // Each append raises the revision by exactly one: a caller that read revision 4 writes 5,
        // and a second caller still expecting 4 then gets "Radio changed".
        State next = new State(previous.id(), previous.revision() + 1, notes);
        write(stack, next);
        return next;
    }

    private static void requireSingleRadio(ItemStack stack) {
        // The stack must hold exactly one FieldRadioItem; a stack of two radios is rejected.
        if (stack.getCount() != 1 || !(stack.getItem() instanceof FieldRadioItem))
            throw new IllegalArgumentException("A single radio is required");
    }

    private static RadioNotes.Entry readEntry(CompoundTag tag) {
        if (!tag.getAllKeys().equals(NOTE_KEYS)) throw new IllegalArgumentException("Unknown note fields");
        // Types are checked first so the getters below read stored values rather than falling back
        // to defaults.
        for (String key : List.of("dimension", "author_name", "heading", "text")) requireType(tag, key, Tag.TAG_STRING);
        for (String key : List.of("x", "y", "z")) requireType(tag, key, Tag.TAG_INT);
        requireType(tag, "time", Tag.TAG_LONG);
        requireType(tag, "id", Tag.TAG_INT_ARRAY);
        requireType(tag, "author", Tag.TAG_INT_ARRAY);
        if (!tag.hasUUID("id") || !tag.hasUUID("author")) throw new IllegalArgumentException("Invalid note identity");
        // An unknown heading name makes valueOf throw and rejects the note.
        RadioNotes.Capture capture = new RadioNotes.Capture(tag.getString("dimension"), tag.getInt("x"), tag.getInt("y"),
                tag.getInt("z"), tag.getLong("time"), tag.getUUID("author"), tag.getString("author_name"),
                RadioNotes.Heading.valueOf(tag.getString("heading")));
        return new RadioNotes.Entry(tag.getUUID("id"), capture, tag.getString("text"));
    }

    /**
     * Rebuilds the root from scratch, writing notes in list order so read returns them in the same
     * order.
     */
    private static void write(ItemStack stack, State state) {
        CompoundTag root = new CompoundTag();
        root.putInt("schema", SCHEMA);
        root.putUUID("id", state.id());
        root.putInt("revision", state.revision());
        ListTag notes = new ListTag();
        for (RadioNotes.Entry entry : state.notes()) {
            RadioNotes.Capture capture = entry.capture();
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", entry.id());
            tag.putString("dimension", capture.dimension());
            tag.putInt("x", capture.x());
            tag.putInt("y", capture.y());
            tag.putInt("z", capture.z());
            tag.putLong("time", capture.gameTime());
            tag.putUUID("author", capture.authorId());
            tag.putString("author_name", capture.authorName());
            tag.putString("heading", capture.heading().name());
            tag.putString("text", entry.text());
            notes.add(tag);
        }
        root.put("notes", notes);
        // Other custom-data entries on the stack are kept; only KEY is replaced before the
        // component is set again.
        CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        custom.put(KEY, root);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
    }

    private static void requireType(CompoundTag tag, String key, int type) {
        if (!tag.contains(key, type)) throw new IllegalArgumentException("Invalid radio field: " + key);
    }
}
