// Stand-in for the host game: an NBT long array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] values;

    public LongArrayTag(long[] values) {
        this.values = values;
    }

    public long[] getAsLongArray() { return values; }

    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public LongArrayTag copy() { return new LongArrayTag(values.clone()); }
    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(values.length);
        for (long value : values) output.writeLong(value);
    }
    /**
     * Gives [L;[1, 2]] for the longs 1 and 2, while the game prints [L;1L,2L].
     */
    @Override public String toString() { return "[L;" + Arrays.toString(values) + "]"; }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag other && Arrays.equals(values, other.values); }
    @Override public int hashCode() { return Arrays.hashCode(values); }
}
