package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDeviceBackend;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for the game's OpenGL backend (--opengl): plain textures, no Vulkan handles. */
public class GlDevice implements GpuDeviceBackend {
    @Override
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    @Override
    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height) {
        return new GpuTexture(label, format, width, height);
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    @Override
    public void endFrame() {
    }

    @Override
    public void close() {
    }
}
