// Stand-in for the host game: an NBT byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    /**
     * Allocates a new tag on each call, while the game hands out cached instances.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    @Override public long getAsLong() { return value; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public ByteTag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeByte(value); }
}
