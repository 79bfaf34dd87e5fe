// Stand-in for the host game: block properties and the block hooks a block may override.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;

import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return new MapCodec<>(factory);
    }

    public abstract MapCodec<? extends Block> codec();

    public Properties properties() { return properties; }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** Called after the block at pos changed; removes the block entity when the block itself changes. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** The share of the block broken per tick: 1 / (30 x destroy time). */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        if (properties.destroyTime < 0) return 0.0F;
        // The player is ignored. The game divides the player's dig speed by the destroy time and
        // by 30, or by 100 when the tool cannot harvest the block. Here it is as if the speed were
        // 1 with a fitting tool, so stone at 1.5 gives 1/45 per tick.
        return properties.destroyTime == 0 ? 1.0F : 1.0F / properties.destroyTime / 30.0F;
    }

    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }

    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return properties.replaceable && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(state.getBlock().asItem()));
    }

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        boolean hasCollision = true;
        boolean replaceable;
        boolean air;
        float destroyTime;
        PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of() { return new Properties(); }

        public Properties mapColor(MapColor color) { mapColor = color; return this; }
        public Properties noCollission() { hasCollision = false; return this; }
        /**
         * Occlusion is not tracked; the game marks the block as not hiding its neighbours' faces.
         */
        public Properties noOcclusion() { return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { air = true; return this; }
        public Properties strength(float strength) { destroyTime = strength; return this; }
        /**
         * The explosion resistance is dropped; the game keeps it.
         */
        public Properties strength(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; return this; }
        public Properties instabreak() { destroyTime = 0; return this; }
        public Properties pushReaction(PushReaction reaction) { pushReaction = reaction; return this; }
        /** No light is drawn here. */
        public Properties lightLevel(ToIntFunction<BlockState> emission) { return this; }
    }
}
