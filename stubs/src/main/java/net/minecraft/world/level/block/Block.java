// Stand-in for the host game: a block kind with its states, placement, breaking and drops.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        registerDefaultState(stateDefinition.any());
        synchronized (STATE_IDS) {
            STATE_IDS.addAll(stateDefinition.getPossibleStates());
        }
    }

    @Override public MapCodec<? extends Block> codec() { return CODEC; }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public static int getId(BlockState state) { return STATE_IDS.indexOf(state); }

    /** A box in sixteenths of a block. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    @Override public Item asItem() { return Item.byBlock(this); }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /**
     * The game also spawns break particles and emits a game event here; this stub only returns the
     * state.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    /**
     * The game also awards the block-mined statistic and food exhaustion before dropping.
     */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    /** Removes the block for a player: the fluid's block takes its place. */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        return level.setBlock(pos, fluid.createLegacyBlock(), level.isClientSide ? UPDATE_ALL_IMMEDIATE : UPDATE_ALL);
    }

    /**
     * The game refuses the ender dragon on dragon-immune blocks; this stub always allows.
     */
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return true; }

    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
        wasExploded(level, pos, explosion);
    }

    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(this); }

    /** The drops of the block's loot table, dropped as item entities. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        // The game passes the tool and entity into the loot context, so enchantments such as silk
        // touch apply; this stub ignores both.
        if (level instanceof ServerLevel serverLevel) {
            for (ItemStack drop : LootTable.blockDrops(state, serverLevel, blockEntity)) popResource(level, pos, drop);
        }
    }

    /** Drops the stack as an item entity at the block's centre. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // The game also checks the tile-drop game rule and adds a small random offset; here the
        // stack lands at the exact centre.
        if (level.isClientSide || stack.isEmpty()) return;
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    /** Sets the neighbour's new shape, or destroys it when the new shape is air. */
    public static void updateOrDestroy(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        if (newState == oldState) return;
        if (newState.isAir()) {
            if (!level.isClientSide()) level.destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
        } else {
            level.setBlock(pos, newState, flags & ~UPDATE_SUPPRESS_DROPS, recursionLeft);
        }
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
