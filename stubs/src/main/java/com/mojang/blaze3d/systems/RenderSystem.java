package com.mojang.blaze3d.systems;

/** Stand-in for the game's render system: holds the device once the game has made it. */
public final class RenderSystem {
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static GpuDevice device;

    private RenderSystem() {
    }

    public static void initRenderer(GpuDevice gpuDevice) {
        device = gpuDevice;
    }

    public static GpuDevice tryGetDevice() {
        return device;
    }

    public static GpuDevice getDevice() {
        if (device == null) throw new IllegalStateException("Can't getDevice() before it was initialized");
        return device;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    /** The stand-in pipelines declare no default uniform blocks, so there is nothing to bind. */
    public static void bindDefaultUniforms(RenderPass pass) {
    }
}
