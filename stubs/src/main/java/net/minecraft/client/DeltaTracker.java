// Stand-in for Minecraft's DeltaTracker: the stand-in client draws whole ticks only.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() { };
}
