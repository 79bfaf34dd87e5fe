// Stand-in for the host game: mouse input posted on the game bus before the game acts on it.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public abstract static class MouseButton extends InputEvent {
        private final int button, action;

        protected MouseButton(int button, int action) { this.button = button; this.action = action; }

        public int getButton() { return button; }

        public int getAction() { return action; }

        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action) { super(button, action); }
        }
    }

    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaY) { this.scrollDeltaY = scrollDeltaY; }

        public double getScrollDeltaY() { return scrollDeltaY; }
    }

    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        /** No arm swings on the stand-in. */
        public void setSwingHand(boolean swingHand) {}
    }
}
