package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** Stand-in for a GPU buffer: its bytes live on the heap; writes past its size fail as on the GPU. */
public class GpuBuffer implements AutoCloseable {
    public final String label;
    private final byte[] data;
    private boolean closed;

    public GpuBuffer(String label, int usage, long size) {
        this.label = label;
        this.data = new byte[Math.toIntExact(size)];
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, data.length);
    }

    public void write(long offset, ByteBuffer source) {
        if (closed) throw new IllegalStateException("Buffer " + label + " is closed");
        if (offset + source.remaining() > data.length) {
            throw new IllegalArgumentException("Write of " + source.remaining() + " bytes overflows " + label + " (" + data.length + " bytes)");
        }
        source.duplicate().get(data, (int) offset, source.remaining());
    }

    @Override
    public void close() {
        closed = true;
    }
}
