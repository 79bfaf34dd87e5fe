// Stand-in for the host game: an NBT double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * NBT double; Double.compare makes NaN equal itself and 0.0 differ from -0.0, unlike the host's ==
 * test.
 */
public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    public double getAsDouble() { return value; }
    @Override public long getAsLong() { return (long) Math.floor(value); }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public DoubleTag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeDouble(value); }
    @Override public String toString() { return value + "d"; }
    @Override public boolean equals(Object o) { return o instanceof DoubleTag other && Double.compare(value, other.value) == 0; }
    @Override public int hashCode() { return Double.hashCode(value); }
}
