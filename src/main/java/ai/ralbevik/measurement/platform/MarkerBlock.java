/*
 * Defines the boundary marker block, a block with a horizontal facing that owns a
 * MarkerBlockEntity. On placement it turns toward the placer, and on the server it records them as
 * author. Using it with an empty hand opens MarkerMenu and sends the marker's position, id,
 * revision and label, so the client side can build its own copy of the menu.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.core.MarkerNames;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A boundary marker facing the player who placed it. Using it opens the rename menu for its block
 * entity.
 */
public final class MarkerBlock extends Block implements EntityBlock {
    /**
     * simpleCodec rebuilds the block from its properties alone, which is all the constructor
     * takes.
     */
    public static final MapCodec<MarkerBlock> CODEC = simpleCodec(MarkerBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public MarkerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the fallback; getStateForPlacement overrides it for blocks a player
        // places.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public MapCodec<MarkerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be added here, or setting it in the default or placement state would fail.
        builder.add(FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MarkerBlockEntity(pos, state);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // This is the opposite of the placer's horizontal look direction: a player looking north
        // gets a marker whose front faces south, back toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Only the first placement records an author; MarkerBlockEntity ignores later calls.
        if (!level.isClientSide && placer != null && level.getBlockEntity(pos) instanceof MarkerBlockEntity marker) {
            marker.recordPlacement(placer.getUUID());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // Only the server opens the menu; the pattern checks also skip a position whose block
        // entity is missing or of another type.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof MarkerBlockEntity marker) {
            // Written in the order the MarkerMenu buffer constructor reads: pos, id, revision, name.
            serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) -> new MarkerMenu(id, marker),
                    Component.translatable("screen.haibaras_traverse.marker_title")), buffer -> {
                buffer.writeBlockPos(pos);
                buffer.writeUUID(marker.markerId());
                buffer.writeLong(marker.revision());
                // writeUtf with a cap refuses a longer label, so the label must fit
                // MarkerNames.MAX_LENGTH to be sent.
                buffer.writeUtf(marker.label(), MarkerNames.MAX_LENGTH);
            });
        }
        // Gives SUCCESS on the client, so the hand swings, and CONSUME on the server, whether or
        // not a menu opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
