// Stand-in for the host game: a level of loaded flat chunks with blocks, block entities, entities and time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike the game, which loads chunks on demand, this stub holds a fixed 16 by 16 chunk grid, so
 * positions outside it read as air and cannot be set.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    /** Chunks -8..7 on both axes are loaded: blocks -128 to 127 around the origin. */
    public static final int LOADED_CHUNKS = 8;
    public final boolean isClientSide;
    public boolean captureBlockSnapshots;
    public boolean restoringBlockSnapshots;
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Holder<Biome> biome = Holder.direct(new Biome(0x3F76E4, 0x91BD59, 0x77AB2F));
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final RandomSource random = RandomSource.create();
    protected long gameTime;
    protected long dayTime;

    private record ScheduledTick(BlockPos pos, Block block, long due) {
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        for (int x = -LOADED_CHUNKS; x < LOADED_CHUNKS; x++) {
            for (int z = -LOADED_CHUNKS; z < LOADED_CHUNKS; z++) chunks.put(chunkKey(x, z), new LevelChunk(this, x, z));
        }
    }

    private static long chunkKey(int x, int z) { return (long) x << 32 | z & 0xFFFFFFFFL; }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    public MinecraftServer getServer() { return null; }
    /**
     * The game returns the level's registries; this stub always returns the empty access.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    /**
     * Fixed here; the game takes build limits from the dimension type.
     */
    @Override public int getMinBuildHeight() { return -64; }
    @Override public int getMaxBuildHeight() { return 320; }
    /**
     * One biome everywhere, unlike the game's lookup by position.
     */
    @Override public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    public abstract List<? extends Player> players();

    /** Null when the chunk is not loaded. */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return chunks.get(chunkKey(chunkX, chunkZ)); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public Iterable<LevelChunk> getLoadedChunks() { return chunks.values(); }
    @Override public boolean hasChunkAt(BlockPos pos) { return getChunkAt(pos) != null; }

    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunk(x >> 4, z >> 4);
        return chunk == null ? getMinBuildHeight() : chunk.getHeight(type, x & 15, z & 15);
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = getChunkAt(pos);
        // The game gives void air, not plain air, outside the build height.
        return chunk == null || isOutsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunkAt(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunkAt(pos);
        if (chunk != null) chunk.removeBlockEntity(pos);
    }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Sets the block (the old block's onRemove runs), then by flag: 2 sends it to the client, 1
     * notifies neighbours, and unless 16 each neighbour's updateShape answers for itself.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        if (chunk == null) return false;
        BlockState old = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        if (getBlockState(pos) == state) {
            blockChanged(pos, state);
            // The game skips this on the client when UPDATE_INVISIBLE is set; the stub ignores
            // that flag.
            if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) blockUpdated(pos, old.getBlock());
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
                state.updateNeighbourShapes(this, pos, flags & ~(Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
            }
        }
        return true;
    }

    /** Every change of a block, whatever the flags; the server passes it on to the client. */
    protected void blockChanged(BlockPos pos, BlockState state) {
    }

    public boolean removeBlock(BlockPos pos, boolean moved) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (moved ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity entity) { return destroyBlock(pos, drop, entity, 512); }

    /** Replaces the block by its fluid's block, dropping its loot when drop is true. */
    @Override public boolean destroyBlock(BlockPos pos, boolean drop, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        if (drop) Block.dropResources(state, this, pos, state.hasBlockEntity() ? getBlockEntity(pos) : null, entity, ItemStack.EMPTY);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Sends the block entity's update to clients; only the server has clients. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Neighbours would be told of the change; no block here reacts to it. */
    public void blockUpdated(BlockPos pos, Block block) {
    }

    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    /** True unless a player stands where the state's collision shape would be. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        // The game counts every entity that blocks building, such as mobs, not only players.
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        for (AABB box : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
            for (Player player : players()) if (player.isAlive() && !player.isSpectator() && player.getBoundingBox().intersects(box)) return false;
        }
        return true;
    }

    @Override public void scheduleTick(BlockPos pos, Block block, int delay) {
        // The game keeps one pending tick per position and block; this stub keeps repeats too.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    /** Runs the scheduled block ticks that are due, for blocks that are still there. */
    protected void runScheduledTicks(ServerLevel level) {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick tick = it.next();
            if (tick.due() <= gameTime) {
                due.add(tick);
                it.remove();
            }
        }
        // Runs in scheduling order, where the game sorts due ticks by time and priority.
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) state.tick(level, tick.pos(), random);
        }
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    /** Sounds are not played on the stand-in. */
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Level effects such as particles are not shown on the stand-in. */
    public void levelEvent(int type, BlockPos pos, int data) {
    }
}
