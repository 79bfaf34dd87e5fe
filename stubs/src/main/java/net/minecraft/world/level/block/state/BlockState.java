// Stand-in for the host game: one state of a block, passing the calls on to the block.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return tag.contains(owner); }
    public boolean isAir() { return owner.properties().air; }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties().mapColor; }
    public boolean canBeReplaced() { return owner.properties().replaceable; }
    public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(this, context); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(this, level, pos, context); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    /** Sturdy when the collision shape is the whole block. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // The face is ignored: only a collision shape that is exactly one full cube counts. The
        // game checks whether the given face of the support shape is full, so a bottom slab's
        // lower face is sturdy there but no face of it is sturdy here.
        var boxes = getCollisionShape(level, pos).toAabbs();
        return boxes.size() == 1 && boxes.get(0).equals(new AABB(0, 0, 0, 1, 1, 1));
    }

    public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return owner.updateShape(this, direction, neighborState, level, pos, neighborPos);
    }

    public final void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
        updateNeighbourShapes(level, pos, flags, 512);
    }

    /** Asks each neighbour for its shape after this change, replacing or destroying it as it answers. */
    public final void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        // Neighbours are visited in Direction.values() order; the game uses a fixed west, east,
        // north, south, down, up order.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            BlockState neighbor = level.getBlockState(neighborPos);
            BlockState updated = neighbor.updateShape(direction.getOpposite(), this, level, neighborPos, pos);
            Block.updateOrDestroy(neighbor, updated, level, neighborPos, flags, recursionLeft);
        }
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) { owner.onRemove(this, level, pos, newState, moved); }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean moved) { owner.onPlace(this, level, pos, oldState, moved); }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(this, player, level, pos); }

    public boolean onDestroyedByPlayer(Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        return owner.onDestroyedByPlayer(this, level, pos, player, willHarvest, fluid);
    }

    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }
    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }
}
