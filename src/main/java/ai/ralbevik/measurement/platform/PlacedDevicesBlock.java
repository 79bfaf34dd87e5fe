/*
 * Holds a small pile of device items whose contents live in PlacedDevicesBlockEntity, while the
 * block state keeps only the facing and a count of at least one. Outline shape, survival,
 * breaking, explosions and hand use all ask the block entity first, and a pile it reports as not
 * editable cannot be mined, blown up, destroyed by entities or removed for lack of support.
 * Right-clicking with an empty main hand hands back the last device. Replacing the block with a
 * different block drops the remaining devices through the block entity.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.DeviceLayout;
import ai.ralbevik.measurement.core.DeviceStacks;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PlacedDevicesBlock extends Block implements EntityBlock {
    public static final MapCodec<PlacedDevicesBlock> CODEC = simpleCodec(PlacedDevicesBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The entity writes the list size here after each insert or partial removal; the lower bound
     * is one because an emptied pile is removed rather than set to zero.
     */
    public static final IntegerProperty COUNT = IntegerProperty.create("count", 1, DeviceStacks.MAX_DEVICES);

    public PlacedDevicesBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(COUNT, 1));
    }

    @Override
    public MapCodec<PlacedDevicesBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PlacedDevicesBlockEntity(pos, state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, COUNT);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is turned into a rotation of the facing, so only FACING changes and COUNT is
        // kept.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (level.getBlockEntity(pos) instanceof PlacedDevicesBlockEntity blockEntity) {
            // Kinds come from copies of the stored stacks; on a client these are the stacks
            // rebuilt from the update tag.
            List<DeviceStacks.Kind> placed = blockEntity.items().stream().map(DevicePlacement::kind).toList();
            if (!placed.isEmpty()) {
                VoxelShape shape = Shapes.empty();
                // Each layout box is rotated by the negated Y rotation of the facing, grown by
                // 0.25 on every side and clamped to the 0–16 cell, then unioned into the outline;
                // for example minX 2.0 becomes 1.75, while maxX 16.0 stays 16.0.
                for (DeviceLayout.Bounds bounds : DeviceLayout.bounds(placed, -state.getValue(FACING).toYRot())) {
                    shape = Shapes.or(shape, box(
                            Math.max(0.0, bounds.minX() - 0.25),
                            Math.max(0.0, bounds.minY() - 0.25),
                            Math.max(0.0, bounds.minZ() - 0.25),
                            Math.min(16.0, bounds.maxX() + 0.25),
                            Math.min(16.0, bounds.maxY() + 0.25),
                            Math.min(16.0, bounds.maxZ() + 0.25)));
                }
                return shape;
            }
        }
        // Fallback thin plate used when there is no block entity or the pile is empty.
        return box(3.0, 0.0, 3.0, 13.0, 2.0, 13.0);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Entities pass through the pile; the outline above only serves targeting and selection.
        return Shapes.empty();
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        // If the chunk below isn't loaded the block reports that it cannot survive, without
        // reading that block's state.
        return level.hasChunkAt(below) && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change from below can remove support; the removal is deferred by one tick to
        // tick() instead of returning air here.
        if (direction == Direction.DOWN && !state.canSurvive(level, pos)) {
            level.scheduleTick(pos, this, 1);
        }
        return state;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A read-only pile stays even when unsupported; otherwise the block is destroyed with
        // drops, and onRemove spills the devices.
        if (editable(level, pos) && !state.canSurvive(level, pos)) {
            level.destroyBlock(pos, true);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // Any item in the main hand passes, so the held item's own interaction can run.
        if (!player.getMainHandItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof PlacedDevicesBlockEntity blockEntity
                && !blockEntity.takeLast(player)) {
            player.displayClientMessage(Component.translatable(blockEntity.editable()
                            ? "message.haibaras_traverse.device_take_failed"
                            : "message.haibaras_traverse.devices_read_only"), true);
        }
        // Reports success on both sides even when nothing was taken, so the click is consumed
        // either way.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // Skipped when the block stays the same and only its state changes, as when the entity
        // rewrites COUNT with setBlock, so the devices are not dropped then.
        if (!state.is(replacement.getBlock())
                && level.getBlockEntity(pos) instanceof PlacedDevicesBlockEntity blockEntity) {
            blockEntity.dropContents();
        }
        super.onRemove(state, level, pos, replacement, moved);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        // removeBlock fires onRemove, which drops the devices as items; willHarvest is not
        // consulted here.
        if (editable(level, pos) && DevicePlacement.mayChange(level, pos, player)) {
            return level.removeBlock(pos, false);
        }
        // The read-only message is also sent when mayChange refuses an otherwise editable pile.
        if (!level.isClientSide && player != null) {
            player.displayClientMessage(Component.translatable("message.haibaras_traverse.devices_read_only"), true);
        }
        // Returning false leaves the block in place.
        return false;
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Zero progress means a read-only pile can never be mined.
        return editable(level, pos) ? super.getDestroyProgress(state, player, level, pos) : 0.0F;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return editable(level, pos);
    }

    @Override
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        // A read-only pile ignores the explosion entirely; an editable one is set to air, which
        // drops the devices through onRemove.
        if (editable(level, pos)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
            wasExploded(level, pos, explosion);
        }
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block yields nothing for this block.
        return ItemStack.EMPTY;
    }

    /**
     * Also false when no matching block entity is present, so a missing entity is handled as not
     * editable.
     */
    private static boolean editable(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof PlacedDevicesBlockEntity blockEntity && blockEntity.editable();
    }
}
