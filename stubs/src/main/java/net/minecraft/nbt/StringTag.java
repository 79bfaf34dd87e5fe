// Stand-in for the host game: an NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeUTF(value); }
    @Override public String getAsString() { return value; }
    /**
     * Wraps the value in double quotes without escaping, so quotes or backslashes inside it stay
     * as they are, while the game escapes them.
     */
    @Override public String toString() { return '"' + value + '"'; }
    @Override public boolean equals(Object o) { return o instanceof StringTag other && value.equals(other.value); }
    @Override public int hashCode() { return value.hashCode(); }
}
