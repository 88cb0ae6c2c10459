package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for the graphics API behind a GpuDevice (Vulkan, or the GL-like one with --opengl). */
public interface GpuDeviceBackend {
    CommandEncoder createCommandEncoder();

    GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height);

    GpuTextureView createTextureView(GpuTexture texture);

    /** Submits the frame's recorded work and waits for it. */
    void endFrame();

    void close();
}
