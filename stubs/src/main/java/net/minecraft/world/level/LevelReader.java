// Stand-in for the host game: reads a level: blocks, loaded chunks, height limits, biomes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public interface LevelReader extends BlockGetter {
    boolean hasChunkAt(BlockPos pos);

    int getMinBuildHeight();

    int getMaxBuildHeight();

    default boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }

    Holder<Biome> getBiome(BlockPos pos);

    boolean isClientSide();
}
