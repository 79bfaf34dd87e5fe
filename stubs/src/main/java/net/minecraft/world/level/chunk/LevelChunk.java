// Stand-in for the host game: a 16x16 column of a flat world: its changed blocks, block entities and heights.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    /** The flat world: stone below this height, grass at it, air above. */
    public static final int GROUND_Y = 63;
    private final Level level;
    private final int chunkX;
    private final int chunkZ;
    /** Blocks that differ from the flat world, by packed position. */
    private final Map<Long, BlockState> changed = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** The highest changed y of each column. */
    private final int[] top = new int[256];

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        Arrays.fill(top, Integer.MIN_VALUE);
    }

    public int getX() { return chunkX; }
    public int getZ() { return chunkZ; }
    public Level getLevel() { return level; }

    private BlockState generated(int y) {
        if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight() || y > GROUND_Y) return Blocks.AIR.defaultBlockState();
        return y == GROUND_Y ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = changed.get(pos.asLong());
        return state != null ? state : generated(pos.getY());
    }

    /** Stores the state without any block hooks: for loading and for mirrors of another level. */
    public void store(BlockPos pos, BlockState state) {
        long key = pos.asLong();
        if (state == generated(pos.getY())) changed.remove(key);
        else changed.put(key, state);
        int column = (pos.getZ() & 15) << 4 | pos.getX() & 15;
        top[column] = Math.max(top[column], pos.getY());
    }

    /**
     * Sets the state: on the server the old block's onRemove and the new block's onPlace run, and a
     * block entity is made for an entity block. Null when nothing changed.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        BlockState old = getBlockState(pos);
        if (old == state) return null;
        store(pos, state);
        if (!level.isClientSide) old.onRemove(level, pos, state, moved);
        else if (!old.is(state.getBlock()) && old.hasBlockEntity()) removeBlockEntity(pos);
        if (!getBlockState(pos).is(state.getBlock())) return null;
        if (!level.isClientSide && !level.captureBlockSnapshots) state.onPlace(level, pos, old, moved);
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity == null) {
                blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) setBlockEntity(blockEntity);
            } else {
                blockEntity.setBlockState(state);
            }
        }
        return old;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    /** The blocks that differ from the flat world. */
    public Map<BlockPos, BlockState> getChangedBlocks() {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        changed.forEach((key, state) -> blocks.put(BlockPos.of(key), state));
        return blocks;
    }

    /** One above the highest non-air block of the column (local x and z). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int worldX = chunkX * 16 + (x & 15), worldZ = chunkZ * 16 + (z & 15);
        int y = Math.min(level.getMaxBuildHeight() - 1, Math.max(GROUND_Y, top[(z & 15) << 4 | x & 15]));
        for (; y >= level.getMinBuildHeight(); y--) {
            if (!getBlockState(new BlockPos(worldX, y, worldZ)).isAir()) return y + 1;
        }
        return level.getMinBuildHeight();
    }
}
