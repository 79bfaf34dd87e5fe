// Stand-in for the host game: an NBT int array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] values;

    public IntArrayTag(int[] values) {
        this.values = values;
    }

    public int[] getAsIntArray() { return values; }
    public int size() { return values.length; }

    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag copy() { return new IntArrayTag(values.clone()); }
    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(values.length);
        for (int value : values) output.writeInt(value);
    }
    /**
     * Gives [I;[1, 2, 3]] for the ints 1, 2 and 3, while the game prints [I;1,2,3].
     */
    @Override public String toString() { return "[I;" + Arrays.toString(values) + "]"; }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag other && Arrays.equals(values, other.values); }
    @Override public int hashCode() { return Arrays.hashCode(values); }
}
