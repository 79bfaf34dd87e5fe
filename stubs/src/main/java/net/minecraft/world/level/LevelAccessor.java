// Stand-in for the host game: reads and changes a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Here scheduleTick is abstract, where the game gives it a default body.
 */
public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    boolean destroyBlock(BlockPos pos, boolean drop, Entity entity, int recursionLeft);

    void scheduleTick(BlockPos pos, Block block, int delay);
}
