/*
 * Adjusts the backend's conversion of texture usage flags to Vulkan image usage flags, acting
 * after that conversion returns.
 */
package org.calravo.upscaled.mixin;

import static org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_STORAGE_BIT;

import com.mojang.blaze3d.GpuFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.mojang.blaze3d.vulkan.VulkanConst")
public class VulkanTextureUsageMixin {
    // Every COLOR texture gets VK_IMAGE_USAGE_STORAGE_BIT so it can be written directly as a
    // compute shader output.
    @Inject(method = "textureUsageToVk", at = @At("RETURN"), cancellable = true)
    private static void upscaled$allowStorageImages(int usage, GpuFormat format, CallbackInfoReturnable<Integer> cir) {
        // Formats without a color aspect, such as depth formats, keep the returned flags
        // unchanged; for color formats the bit is OR-ed onto whatever the original method
        // computed.
        if (format.hasColorAspect()) {
            cir.setReturnValue(cir.getReturnValue() | VK_IMAGE_USAGE_STORAGE_BIT);
        }
    }
}
