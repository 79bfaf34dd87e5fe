// Stand-in for the host game: the fluid in a block.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }

    /** The surface of a still fluid block: 8/9 of the block. */
    public float getHeight(BlockGetter level, BlockPos pos) { return isEmpty() ? 0F : 8F / 9F; }
    public boolean is(TagKey<Fluid> tag) { return tag.contains(type); }

    /** The block that holds this fluid: air for no fluid. */
    public BlockState createLegacyBlock() { return type.legacyBlock().defaultBlockState(); }
}
