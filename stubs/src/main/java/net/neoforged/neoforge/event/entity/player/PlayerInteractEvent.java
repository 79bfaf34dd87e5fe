// Stand-in for the host game: posted when a player interacts.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.TriState;

public abstract class PlayerInteractEvent extends Event {
    private final Player player;
    private final InteractionHand hand;
    private final BlockPos pos;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos) {
        this.player = player;
        this.hand = hand;
        this.pos = pos;
    }

    public Player getEntity() { return player; }
    public InteractionHand getHand() { return hand; }
    public BlockPos getPos() { return pos; }
    public Level getLevel() { return player.level(); }

    /** A right click on a block; cancelling it denies both the block's and the item's use. */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        /**
         * This stub has no setters, unlike NeoForge's setUseBlock and setUseItem, so only
         * cancelling changes these.
         */
        private TriState useBlock = TriState.DEFAULT;
        private TriState useItem = TriState.DEFAULT;
        private InteractionResult cancellationResult = InteractionResult.PASS;

        /**
         * The hit result is ignored here; NeoForge's event keeps it for getHitVec.
         */
        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
            super(player, hand, pos);
        }

        public TriState getUseBlock() { return useBlock; }
        public TriState getUseItem() { return useItem; }
        public InteractionResult getCancellationResult() { return cancellationResult; }

        @Override public void setCanceled(boolean canceled) {
            ICancellableEvent.super.setCanceled(canceled);
            if (canceled) {
                useBlock = TriState.FALSE;
                useItem = TriState.FALSE;
            }
        }
    }
}
