// Stand-in for the host game: an integer position.
package net.minecraft.core;

/**
 * Integer position, equal and hashed by its x, y and z.
 */
public class Vec3i {
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    @Override public boolean equals(Object o) {
        return o instanceof Vec3i other && x == other.getX() && y == other.getY() && z == other.getZ();
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }
}
