// Stand-in for the host game: a block and its block entity data, to put back later.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;
    private final CompoundTag blockEntityTag;

    private BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState state, CompoundTag blockEntityTag) {
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.blockEntityTag = blockEntityTag;
    }

    /**
     * The dimension argument is ignored in this stub; NeoForge's BlockSnapshot keeps it.
     */
    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return new BlockSnapshot(level, pos, level.getBlockState(pos), blockEntity == null ? null
                : blockEntity.saveWithFullMetadata(((Level) level).registryAccess()));
    }

    public BlockPos getPos() { return pos; }

    /** Sets the block back and reloads its block entity data. */
    public boolean restore(int flags) {
        if (!level.setBlock(pos, state, flags) && level.getBlockState(pos) != state) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntityTag != null && blockEntity != null) blockEntity.loadWithComponents(blockEntityTag, ((Level) level).registryAccess());
        return true;
    }
}
