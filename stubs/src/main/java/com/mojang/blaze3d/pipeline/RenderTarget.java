package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for the game's render target: a colour texture and an optional depth texture of one size. */
public abstract class RenderTarget {
    private static final int USAGE = GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_COPY_SRC
            | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT;
    public int width;
    public int height;
    private final String label;
    private final boolean useDepth;
    private final GpuFormat format;
    private GpuTexture colorTexture;
    private GpuTextureView colorTextureView;
    private GpuTexture depthTexture;
    private GpuTextureView depthTextureView;

    protected RenderTarget(String label, boolean useDepth, GpuFormat format) {
        this.label = label;
        this.useDepth = useDepth;
        this.format = format;
    }

    public void resize(int width, int height) {
        destroyBuffers();
        createBuffers(width, height);
    }

    /**
     * Sizes are not checked in this stub; the game's createBuffers throws for a width or height of
     * zero or beyond the device's maximum texture size.
     */
    public void createBuffers(int width, int height) {
        var device = RenderSystem.getDevice();
        this.width = width;
        this.height = height;
        colorTexture = device.createTexture(() -> label + " / Color", USAGE, format, width, height, 1, 1);
        colorTextureView = device.createTextureView(colorTexture);
        if (useDepth) {
            depthTexture = device.createTexture(() -> label + " / Depth", USAGE, GpuFormat.D32_FLOAT, width, height, 1, 1);
            depthTextureView = device.createTextureView(depthTexture);
        }
    }

    public void destroyBuffers() {
        if (colorTextureView != null) colorTextureView.close();
        if (colorTexture != null) colorTexture.close();
        if (depthTextureView != null) depthTextureView.close();
        if (depthTexture != null) depthTexture.close();
        colorTexture = depthTexture = null;
        colorTextureView = depthTextureView = null;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
