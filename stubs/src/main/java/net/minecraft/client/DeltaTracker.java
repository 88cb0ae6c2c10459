package net.minecraft.client;

/** Stand-in for the game's frame time tracker; the stand-in game runs fixed frames. */
public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {};
}
