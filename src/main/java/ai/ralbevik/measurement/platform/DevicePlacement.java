/*
 * Handles sneak-use of a single pen, tablet or radio item against a block, either adding it to an
 * existing pile of placed devices or creating a new pile and inserting it. place runs its
 * permission checks on both sides and returns SUCCESS on the client before any change, so only the
 * server changes the world. A new pile is set first and then confirmed through the block-place
 * event, and the old block is put back if anything fails afterward. Refusals go through deny.
 */
package ai.ralbevik.measurement.platform;

import ai.ralbevik.measurement.MeasurementMod;
import ai.ralbevik.measurement.core.DeviceStacks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;

public final class DevicePlacement {
    private DevicePlacement() {
    }

    /**
     * Sorts a stack into a device kind by its item class; a null or empty stack and any other item
     * give null, which place passes on.
     */
    public static DeviceStacks.Kind kind(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        if (stack.getItem() instanceof SurveyPenItem) return DeviceStacks.Kind.PEN;
        if (stack.getItem() instanceof MapTabletItem) return DeviceStacks.Kind.TABLET;
        if (stack.getItem() instanceof FieldRadioItem) return DeviceStacks.Kind.NOTEBOOK;
        return null;
    }

    /**
     * Every condition must hold: a living non-spectator who may build, a loaded position inside
     * build height and the world border, and reach measured squared from the block centre. So 64
     * allows 8 blocks, while a player 8.1 blocks away gives about 65.6 and is refused.
     */
    public static boolean mayChange(Level level, BlockPos pos, Player player) {
        return player != null && !player.isSpectator() && player.isAlive() && player.mayBuild()
                && level.hasChunkAt(pos) && !level.isOutsideBuildHeight(pos)
                && level.getWorldBorder().isWithinBounds(pos)
                && player.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) <= 64
                && level.mayInteract(player, pos);
    }

    public static InteractionResult place(UseOnContext context) {
        Player player = context.getPlayer();
        Level level = context.getLevel();
        ItemStack held = context.getItemInHand();
        if (player == null || !player.isShiftKeyDown() || kind(held) == null) return InteractionResult.PASS;
        if (held.getCount() != 1) return deny(level, player, "device_place_failed");
        BlockPos clicked = context.getClickedPos();
        if (!mayChange(level, clicked, player)) return deny(level, player, "device_place_failed");

        // Clicking the top face of the block beneath a pile targets the pile itself.
        BlockPos pilePos = clicked;
        boolean redirected = false;
        if (!(level.getBlockEntity(clicked) instanceof PlacedDevicesBlockEntity)
                && context.getClickedFace() == Direction.UP
                && level.hasChunkAt(clicked.above())
                && level.getBlockEntity(clicked.above()) instanceof PlacedDevicesBlockEntity) {
            pilePos = clicked.above();
            redirected = true;
        }
        // pilePos is the clicked block or, after a redirect, the one above it; the checks below
        // repeat for it because the earlier ones covered only the clicked block.
        if (level.getBlockEntity(pilePos) instanceof PlacedDevicesBlockEntity pile) {
            if (!mayChange(level, pilePos, player)
                    || !player.mayUseItemAt(pilePos, context.getClickedFace(), held)
                    || !pile.getBlockState().canSurvive(level, pilePos)) {
                return deny(level, player, "device_place_failed");
            }
            if (redirected) {
                // The game fired its right-click and use-item events for the block below, so both
                // are raised again for the pile position; a cancel or a denied item use refuses
                // the insert.
                BlockHitResult hit = new BlockHitResult(context.getClickLocation(), Direction.UP, pilePos, false);
                PlayerInteractEvent.RightClickBlock clickPermission =
                        CommonHooks.onRightClickBlock(player, context.getHand(), pilePos, hit);
                if (clickPermission.isCanceled() || clickPermission.getUseItem() == TriState.FALSE) {
                    return deny(level, player, "device_place_failed");
                }
                UseItemOnBlockEvent itemPermission = new UseItemOnBlockEvent(
                        new UseOnContext(player, context.getHand(), hit),
                        UseItemOnBlockEvent.UsePhase.ITEM_BEFORE_BLOCK);
                if (NeoForge.EVENT_BUS.post(itemPermission).isCanceled()) {
                    return deny(level, player, "device_place_failed");
                }
                // Recheck the held stack and the pile after the events have run.
                if (player.getItemInHand(context.getHand()) != held
                        || level.getBlockEntity(pilePos) != pile
                        || !mayChange(level, pilePos, player)
                        || !pile.getBlockState().canSurvive(level, pilePos)) {
                    return deny(level, player, "device_place_failed");
                }
            }
            if (!pile.editable()) return deny(level, player, "devices_read_only");
            if (!pile.canInsert(held)) return deny(level, player, "device_stack_full");
            // The client stops here with SUCCESS after the same checks, leaving the insert and the
            // sound to the server.
            if (level.isClientSide) return InteractionResult.SUCCESS;
            if (pile.insert(player, context.getHand())) {
                placedSound(level, pilePos);
                return InteractionResult.CONSUME;
            }
            return deny(level, player, "device_place_failed");
        }

        // BlockPlaceContext moves the target to the neighbour on the clicked face unless the
        // clicked block itself can be replaced.
        BlockPlaceContext placement = new BlockPlaceContext(context);
        BlockPos target = placement.getClickedPos();
        if (!mayChange(level, target, player) || !player.mayUseItemAt(target, context.getClickedFace(), held)) {
            return deny(level, player, "device_place_failed");
        }
        BlockState previous = level.getBlockState(target);
        // Refuses any block entity or fluid at the target, even a replaceable one, so setBlock
        // never overwrites them.
        if (previous.hasBlockEntity() || !previous.getFluidState().isEmpty() || !previous.canBeReplaced(placement)) {
            return deny(level, player, "device_place_failed");
        }
        BlockState placed = MeasurementMod.PLACED_DEVICES.get().defaultBlockState()
                .setValue(PlacedDevicesBlock.FACING, player.getDirection().getOpposite());
        if (!placed.canSurvive(level, target)) return deny(level, player, "device_place_failed");
        if (level.isClientSide) return InteractionResult.SUCCESS;

        // The snapshot is taken before setBlock so the old block can be put back if the placement
        // is cancelled or the insert fails.
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, target);
        if (!level.setBlock(target, placed, Block.UPDATE_ALL)) return deny(level, player, "device_place_failed");
        // onBlockPlace returns true when a handler cancelled the placement; the checks after it
        // catch handlers that changed the stack, the block or the permissions.
        boolean cancelled = EventHooks.onBlockPlace(player, snapshot, context.getClickedFace());
        if (cancelled
                || !mayChange(level, target, player)
                || player.getItemInHand(context.getHand()) != held
                || !level.getBlockState(target).is(placed.getBlock())
                || !placed.canSurvive(level, target)
                || !(level.getBlockEntity(target) instanceof PlacedDevicesBlockEntity targetPile)
                || !targetPile.insert(player, context.getHand())) {
            // The old block comes back only while the new pile is still empty and editable, so a
            // pile that already holds items is left in place.
            if (level.getBlockEntity(target) instanceof PlacedDevicesBlockEntity empty
                    && empty.items().isEmpty() && empty.editable()) {
                // Put the previous block back while flagged as a snapshot restore.
                boolean restoring = level.restoringBlockSnapshots;
                level.restoringBlockSnapshots = true;
                try {
                    snapshot.restore(Block.UPDATE_ALL);
                } finally {
                    // Restoring the saved value in finally keeps an enclosing restore marked even
                    // if restore throws.
                    level.restoringBlockSnapshots = restoring;
                }
            }
            return deny(level, player, "device_place_failed");
        }
        placedSound(level, target);
        return InteractionResult.CONSUME;
    }

    /**
     * Shows message.haibaras_traverse plus the suffix in the action bar. sidedSuccess gives
     * SUCCESS on the client and CONSUME on the server, so a refused click still counts as handled.
     */
    private static InteractionResult deny(Level level, Player player, String suffix) {
        if (!level.isClientSide) {
            player.displayClientMessage(Component.translatable("message.haibaras_traverse." + suffix), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * With a null player the server sends the sound to all nearby players, the placer included.
     */
    private static void placedSound(Level level, BlockPos pos) {
        level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 0.6F, 1.0F);
    }
}
