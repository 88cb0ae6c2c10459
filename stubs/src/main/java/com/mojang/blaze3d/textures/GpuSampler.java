package com.mojang.blaze3d.textures;

/** Stand-in for a sampler: clamp-to-edge with the given filter. */
public record GpuSampler(FilterMode filter) {
}
