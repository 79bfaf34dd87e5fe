// Stand-in for the host game: an NBT long.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    /**
     * Allocates a new tag on each call, while the game caches tags for small values.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override public long getAsLong() { return value; }
    @Override public byte getId() { return TAG_LONG; }
    @Override public LongTag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeLong(value); }
}
