// Stand-in for the host game: posted before an item is used on a block.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class UseItemOnBlockEvent extends Event implements ICancellableEvent {
    private final UseOnContext context;
    private final UsePhase phase;
    private ItemInteractionResult cancellationResult = ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

    public enum UsePhase { ITEM_BEFORE_BLOCK, BLOCK, ITEM_AFTER_BLOCK }

    public UseItemOnBlockEvent(UseOnContext context, UsePhase phase) {
        this.context = context;
        this.phase = phase;
    }

    public UseOnContext getUseOnContext() { return context; }
    public UsePhase getUsePhase() { return phase; }
    public ItemInteractionResult getCancellationResult() { return cancellationResult; }

    public void cancelWithResult(ItemInteractionResult result) {
        setCanceled(true);
        cancellationResult = result;
    }
}
