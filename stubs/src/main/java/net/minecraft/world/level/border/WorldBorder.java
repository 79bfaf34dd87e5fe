// Stand-in for the host game: the square the world ends at.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private static final double SIZE = 59999968.0;

    public boolean isWithinBounds(BlockPos pos) {
        double half = SIZE / 2.0;
        return pos.getX() + 1 > -half && pos.getX() < half && pos.getZ() + 1 > -half && pos.getZ() < half;
    }
}
