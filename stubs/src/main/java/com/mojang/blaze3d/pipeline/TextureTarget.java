package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

/** Stand-in for the game's off-screen render target, created at its size. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
        super(label, useDepth, format);
        createBuffers(width, height);
    }
}
