package com.mojang.blaze3d.vulkan;

import java.util.concurrent.atomic.AtomicLong;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;

/** Stand-in for a Vulkan texture: no memory, a distinct non-zero VkImage number and the usage it was created with. */
public class VulkanGpuTexture extends GpuTexture {
    static final AtomicLong HANDLES = new AtomicLong(0x1000);
    private final long image = HANDLES.incrementAndGet();
    public final int vkUsage;

    VulkanGpuTexture(String label, GpuFormat format, int width, int height, int vkUsage) {
        super(label, format, width, height);
        this.vkUsage = vkUsage;
    }

    public long vkImage() {
        return image;
    }

    @Override
    public String toString() {
        return super.toString() + " vkUsage=0x" + Integer.toHexString(vkUsage)
                + ((vkUsage & org.lwjgl.vulkan.VK10.VK_IMAGE_USAGE_STORAGE_BIT) != 0 ? " STORAGE" : "");
    }
}
