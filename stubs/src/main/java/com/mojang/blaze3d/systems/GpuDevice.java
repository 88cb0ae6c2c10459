package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for the game's GPU device, which hands its work to its backend. */
public class GpuDevice {
    private final GpuDeviceBackend backend;

    public GpuDevice(GpuDeviceBackend backend) {
        this.backend = backend;
    }

    public CommandEncoder createCommandEncoder() {
        return backend.createCommandEncoder();
    }

    /**
     * depthOrLayers and mipLevels are dropped in this stub, while the game creates textures with
     * them.
     */
    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return backend.createTexture(label.get(), usage, format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return backend.createTextureView(texture);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label.get(), usage, size);
    }

    public void endFrame() {
        backend.endFrame();
        CommandEncoder.endFrame();
    }

    public void close() {
        backend.close();
    }
}
