// Stand-in for the host game: posted while the camera's view is set up.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ViewportEvent extends Event {
    /** Posted for each frame; the frame is drawn with the field of view the handlers leave. */
    public static class ComputeFov extends ViewportEvent {
        private final boolean usedConfiguredFov;
        private double fov;

        public ComputeFov(double fov, boolean usedConfiguredFov) {
            this.fov = fov;
            this.usedConfiguredFov = usedConfiguredFov;
        }

        public boolean usedConfiguredFov() { return usedConfiguredFov; }

        public double getFOV() { return fov; }

        public void setFOV(double fov) { this.fov = fov; }
    }
}
