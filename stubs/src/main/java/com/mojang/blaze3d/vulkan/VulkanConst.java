package com.mojang.blaze3d.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;

/** Stand-in for the game's Vulkan constant mapping: texture usage flags to VkImageUsageFlags. */
final class VulkanConst {
    private VulkanConst() {
    }

    static int textureUsageToVk(int usage, GpuFormat format) {
        int vk = 0;
        if ((usage & GpuTexture.USAGE_COPY_SRC) != 0) vk |= VK_IMAGE_USAGE_TRANSFER_SRC_BIT;
        if ((usage & GpuTexture.USAGE_COPY_DST) != 0) vk |= VK_IMAGE_USAGE_TRANSFER_DST_BIT;
        if ((usage & GpuTexture.USAGE_TEXTURE_BINDING) != 0) vk |= VK_IMAGE_USAGE_SAMPLED_BIT;
        if ((usage & GpuTexture.USAGE_RENDER_ATTACHMENT) != 0) {
            vk |= format.hasColorAspect() ? VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT : VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT;
        }
        return vk;
    }
}
