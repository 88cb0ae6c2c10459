package com.mojang.blaze3d.textures;

/** Stand-in for a view of a whole texture. */
public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        // The game's getter does not throw like this.
        if (closed || texture.isClosed()) throw new IllegalStateException("Use of a closed texture view of " + texture.label);
        return texture;
    }

    @Override
    public void close() {
        closed = true;
    }
}
