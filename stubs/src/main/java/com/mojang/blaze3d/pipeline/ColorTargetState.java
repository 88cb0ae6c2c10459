package com.mojang.blaze3d.pipeline;

import java.util.Optional;

import com.mojang.blaze3d.GpuFormat;

/** Stand-in for a pipeline's colour target: blend, format and write mask. */
public record ColorTargetState(Optional<?> blend, GpuFormat format, int writeMask) {
}
