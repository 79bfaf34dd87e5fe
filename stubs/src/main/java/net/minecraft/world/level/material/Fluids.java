// Stand-in for the host game: no fluid, and water.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(() -> Blocks.AIR);
    public static final Fluid WATER = new Fluid(() -> Blocks.WATER);

    static {
        FluidTags.WATER.add(WATER);
    }

    private Fluids() {}
}
