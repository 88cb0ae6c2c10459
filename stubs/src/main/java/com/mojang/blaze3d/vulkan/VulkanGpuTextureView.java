package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for a Vulkan texture view: a distinct non-zero VkImageView number. */
public class VulkanGpuTextureView extends GpuTextureView {
    private final long view = VulkanGpuTexture.HANDLES.incrementAndGet();

    VulkanGpuTextureView(VulkanGpuTexture texture) {
        super(texture);
    }

    public long vkImageView() {
        return view;
    }
}
