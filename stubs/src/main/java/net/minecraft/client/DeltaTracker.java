// Stand-in for the host interface net.minecraft.client.DeltaTracker.
package net.minecraft.client;

/** How far the current frame lies between two game ticks. */
@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
