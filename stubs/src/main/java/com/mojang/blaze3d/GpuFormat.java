package com.mojang.blaze3d;

/** Stand-in for the game's GPU texture formats (the ones the game and the mod use). */
public enum GpuFormat {
    RGBA8_UNORM,
    R8_UNORM,
    RG16_FLOAT,
    D32_FLOAT;

    public boolean hasColorAspect() {
        return this != D32_FLOAT;
    }
}
