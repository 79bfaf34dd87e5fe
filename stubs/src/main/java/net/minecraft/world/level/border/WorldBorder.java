// Stand-in for the host game: the square the world ends at.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double size = 59999968.0;

    public void setSize(double size) { this.size = size; }
    public double getSize() { return size; }

    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2.0;
        return pos.getX() + 1 > -half && pos.getX() < half && pos.getZ() + 1 > -half && pos.getZ() < half;
    }
}
