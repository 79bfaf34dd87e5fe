// Stand-in for the host game: posted while the camera's view is set up.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ViewportEvent extends Event {
    public static class ComputeFov extends ViewportEvent {
        private final boolean usedConfiguredFov;

        public ComputeFov(boolean usedConfiguredFov) { this.usedConfiguredFov = usedConfiguredFov; }

        public boolean usedConfiguredFov() { return usedConfiguredFov; }

        /** No view is drawn here, so the field of view goes nowhere. */
        public void setFOV(double fov) {}
    }
}
