/*
 * Throttles view requests by ticks: request hands out increasing ids only when not dragging, once
 * INTERVAL ticks have passed, and when no earlier request is outstanding unless that one has
 * waited TIMEOUT ticks.
 */
package ai.ralbevik.measurement.core;

public final class TabletViewRequests {
    public static final int INTERVAL = 20;
    public static final int TIMEOUT = 200;

    private int nextRequest;
    private int pendingRequest = -1;
    private int acceptedRequest = -1;
    private int elapsed = INTERVAL;

    public void tick() {
        elapsed = Math.min(TIMEOUT, elapsed + 1);
    }

    public boolean pending() {
        return pendingRequest >= 0;
    }

    public int request(boolean dragging) {
        if (!dragging && elapsed >= INTERVAL && (!pending() || elapsed >= TIMEOUT)
                && nextRequest != Integer.MAX_VALUE) {
            pendingRequest = nextRequest++;
            elapsed = 0;
            return pendingRequest;
        }
        return -1;
    }

    public boolean accept(int id) {
        // Refuses stale, duplicate or never-issued ids; accepting an older reply leaves a newer
        // pending request in place.
        if (id < 0 || id >= nextRequest || id <= acceptedRequest) {
            return false;
        }
        acceptedRequest = id;
        if (id == pendingRequest) {
            pendingRequest = -1;
        }
        return true;
    }
}
