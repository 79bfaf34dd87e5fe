// Stand-in for the host game: an NBT compound, typed values by key.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CompoundTag implements Tag {
    /**
     * Keeps insertion order, so entries are written and printed in the order they were put, while
     * the game's compound uses a hash map with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) {
        if (tag == null) throw new NullPointerException("Null tag for " + key);
        return tags.put(key, tag);
    }

    public void putByte(String key, byte value) { put(key, ByteTag.valueOf(value)); }
    public void putBoolean(String key, boolean value) { putByte(key, (byte) (value ? 1 : 0)); }
    public void putInt(String key, int value) { put(key, IntTag.valueOf(value)); }
    public void putLong(String key, long value) { put(key, LongTag.valueOf(value)); }
    public void putDouble(String key, double value) { put(key, DoubleTag.valueOf(value)); }
    public void putString(String key, String value) { put(key, StringTag.valueOf(value)); }
    public void putIntArray(String key, int[] value) { put(key, new IntArrayTag(value)); }
    public void putLongArray(String key, long[] value) { put(key, new LongArrayTag(value)); }

    /** A UUID is one int-array tag of four ints, most significant first. */
    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits(), least = value.getLeastSignificantBits();
        putIntArray(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public Tag get(String key) { return tags.get(key); }
    public Tag remove(String key) { return tags.remove(key); }
    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }

    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? 0 : tag.getId();
    }

    public boolean contains(String key, int type) {
        int actual = getTagType(key);
        return actual == type || type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.size() == 4;
    }

    public UUID getUUID(String key) {
        if (!hasUUID(key)) throw new IllegalArgumentException("Expected UUID-Tag for " + key);
        int[] v = ((IntArrayTag) tags.get(key)).getAsIntArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    private long number(String key) { return tags.get(key) instanceof NumericTag n ? n.getAsLong() : 0L; }

    public byte getByte(String key) { return tags.get(key) instanceof NumericTag n ? n.getAsByte() : 0; }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public int getInt(String key) { return tags.get(key) instanceof NumericTag n ? n.getAsInt() : 0; }
    public long getLong(String key) { return number(key); }
    public double getDouble(String key) { return tags.get(key) instanceof DoubleTag d ? d.getAsDouble() : number(key); }

    public String getString(String key) {
        return contains(key, TAG_STRING) ? tags.get(key).getAsString() : "";
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag array ? array.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag array ? array.getAsLongArray() : new long[0];
    }

    /** A missing or non-compound value gives a new empty compound that is not attached. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** A missing value, or a list of another element type, gives a new empty list. */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) return list;
        return new ListTag();
    }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    @Override public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(TAG_END);
    }

    /**
     * Prints as a Java map, for example {Name="x"}, while the game's text form uses a colon, as in
     * {Name:"x"}.
     */
    @Override public String toString() { return tags.toString(); }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag other && tags.equals(other.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
}
