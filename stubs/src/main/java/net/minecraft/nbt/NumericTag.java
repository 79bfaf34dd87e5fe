// Stand-in for the host game: an NBT number.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract long getAsLong();
    public int getAsInt() { return (int) getAsLong(); }
    public byte getAsByte() { return (byte) getAsLong(); }
    /**
     * Prints the bare number with no type suffix, while the game prints, for example, 1b for a
     * byte and 5L for a long.
     */
    @Override public String toString() { return Long.toString(getAsLong()); }
    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsLong() == getAsLong();
    }
    @Override public int hashCode() { return Long.hashCode(getAsLong()) * 31 + getId(); }
}
