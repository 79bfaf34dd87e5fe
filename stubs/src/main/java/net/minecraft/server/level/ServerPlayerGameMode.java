// Stand-in for the host game: a player's interactions with blocks and items, in the host's order.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    /**
     * Unlike the game, which returns false at once when the mode is unchanged and also tells the
     * clients, this stub always stores the mode, updates the abilities and sends nothing.
     */
    public boolean changeGameModeForPlayer(GameType type) {
        boolean changed = type != gameModeForPlayer;
        gameModeForPlayer = type;
        type.updatePlayerAbilities(player.getAbilities());
        return changed;
    }

    public boolean isCreative() { return gameModeForPlayer.isCreative(); }

    /**
     * A right click on a block: the right-click event, the item's onItemUseFirst, then (unless the
     * player sneaks with something in hand) the block's useItemOn and, on PASS_TO_DEFAULT with the
     * main hand, its useWithoutItem, and last the item's useOn.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
                                       BlockHitResult hitResult) {
        BlockPos pos = hitResult.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // The game opens a spectator's block menu when the block has one, but this stub always
        // passes.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(player, hand, pos, hitResult);
        if (event.isCanceled()) return event.getCancellationResult();
        UseOnContext context = new UseOnContext(player, hand, hitResult);
        if (event.getUseItem() != TriState.FALSE) {
            InteractionResult first = stack.onItemUseFirst(context);
            if (first != InteractionResult.PASS) return first;
        }
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean skipBlock = player.isSecondaryUseActive() && holding;
        if (event.getUseBlock().isTrue() || !event.getUseBlock().isFalse() && !skipBlock) {
            ItemInteractionResult onBlock = state.useItemOn(player.getItemInHand(hand), level, player, hand, hitResult);
            if (onBlock.consumesAction()) return onBlock.result();
            if (onBlock == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult withoutItem = state.useWithoutItem(level, player, hitResult);
                if (withoutItem.consumesAction()) return withoutItem;
            }
        }
        // No item cooldown is checked here, unlike the game.
        if (stack.isEmpty() || event.getUseItem() == TriState.FALSE) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult result = stack.useOn(context);
        if (isCreative()) stack.setCount(count);
        return result;
    }

    /** A right click in the air, or after a click on a block passed: the item's use. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> holder = stack.use(level, player, hand);
        ItemStack result = holder.getObject();
        if (result != stack) player.setItemInHand(hand, result);
        else if (result.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return holder.getResult();
    }

    /**
     * Breaking a block: the block's onDestroyedByPlayer, then, when removed and not in creative,
     * its drops.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !player.mayBuild()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState destroyed = block.playerWillDestroy(level, pos, state, player);
        // Harvest depends only on the game mode here, while the game asks whether the player can
        // harvest the block, wears the tool and fires a break event first.
        boolean harvest = !isCreative();
        boolean removed = destroyed.onDestroyedByPlayer(level, pos, player, harvest, level.getFluidState(pos));
        if (removed) block.destroy(level, pos, destroyed);
        if (removed && harvest) block.playerDestroy(level, player, pos, destroyed, blockEntity, player.getMainHandItem().copy());
        return removed;
    }
}
