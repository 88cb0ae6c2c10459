package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;

/** Stand-in for the game's shared bind group layouts. */
public final class BindGroupLayouts {
    public static final BindGroupLayout IN_SAMPLER = BindGroupLayout.builder().withSampler("InSampler").build();

    private BindGroupLayouts() {
    }
}
