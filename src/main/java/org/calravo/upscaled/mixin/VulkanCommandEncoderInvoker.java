/*
 * Mixin accessor interface that lets other code call the encoder's non-public commandBuffer method
 * and get its Vulkan command buffer.
 */
package org.calravo.upscaled.mixin;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(VulkanCommandEncoder.class)
public interface VulkanCommandEncoderInvoker {
    @Invoker("commandBuffer")
    VkCommandBuffer upscaled$getOrCreateCommandBuffer();
}
