package com.mojang.blaze3d.buffers;

/** Stand-in for a range of a GPU buffer. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
