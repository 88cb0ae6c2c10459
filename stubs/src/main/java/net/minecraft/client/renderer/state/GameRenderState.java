package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Stand-in for the game's per-frame render state. */
public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
}
