// Stand-in for the host game: the fraction of a tick between frames; frames here fall on ticks.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = paused -> 1F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
