// Stand-in for the host game: posted before an item is used on a block.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class UseItemOnBlockEvent extends Event implements ICancellableEvent {
    public enum UsePhase { ITEM_BEFORE_BLOCK, BLOCK, ITEM_AFTER_BLOCK }

    /** Only a listener's cancelling is read here. */
    public UseItemOnBlockEvent(UseOnContext context, UsePhase phase) {
    }
}
