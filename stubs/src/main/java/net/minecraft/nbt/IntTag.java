// Stand-in for the host game: an NBT int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    /**
     * Allocates a new tag on each call, while the game caches tags for small values.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public long getAsLong() { return value; }
    @Override public byte getId() { return TAG_INT; }
    @Override public IntTag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeInt(value); }
}
