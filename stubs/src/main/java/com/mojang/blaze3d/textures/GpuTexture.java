package com.mojang.blaze3d.textures;

import java.util.LinkedHashSet;
import java.util.Set;

import com.mojang.blaze3d.GpuFormat;

/** Stand-in for a GPU texture. Allocates no memory; the live ones are listed by the host's textures command. */
public class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;
    public static final Set<GpuTexture> LIVE = new LinkedHashSet<>();

    public final String label;
    public final GpuFormat format;
    public final int width;
    public final int height;
    private boolean closed;

    /**
     * Allocates no GPU memory, unlike the game's textures; it only joins LIVE until close.
     */
    public GpuTexture(String label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        LIVE.add(this);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        LIVE.remove(this);
    }

    @Override
    public String toString() {
        return label + " " + format + " " + width + "x" + height;
    }
}
