// Stand-in for the game's DeltaTracker: the stand-in draws on whole ticks, so the partial tick
// is always 0.
package net.minecraft.client;

public final class DeltaTracker {
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return 0.0F;
    }
}
