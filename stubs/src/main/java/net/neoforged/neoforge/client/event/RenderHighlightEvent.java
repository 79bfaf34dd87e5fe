// Stand-in for the host game: posted before the outline of the block looked at is drawn.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderHighlightEvent extends Event {
    public static class Block extends RenderHighlightEvent implements ICancellableEvent {}
}
