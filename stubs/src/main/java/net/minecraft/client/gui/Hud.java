package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/** Stand-in for the game's HUD; the stand-in game has no HUD elements of its own to draw. */
public class Hud {
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }
}
