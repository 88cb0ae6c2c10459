/*
 * Exposes GpuDevice's private backend field through a mixin accessor, so other code can read the
 * device backend.
 */
package org.calravo.upscaled.mixin;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.GpuDeviceBackend;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GpuDevice.class)
public interface GpuDeviceAccessor {
    @Accessor("backend")
    GpuDeviceBackend upscaled$getBackend();
}
