package com.mojang.blaze3d.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.systems.CommandEncoder;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;

/** Stand-in for the game's Vulkan command encoder; its commands go to the device's frame command buffer. */
public class VulkanCommandEncoder extends CommandEncoder {
    private final VulkanDevice device;

    VulkanCommandEncoder(VulkanDevice device) {
        this.device = device;
    }

    /** The frame's command buffer, begun here when it isn't recording yet. */
    private VkCommandBuffer commandBuffer() {
        if (!device.recording) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                VkCommandBufferBeginInfo begin = VkCommandBufferBeginInfo.calloc(stack)
                        .sType(VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO)
                        .flags(VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
                VulkanDevice.check(vkBeginCommandBuffer(device.commandBuffer, begin), "vkBeginCommandBuffer");
            }
            device.recording = true;
        }
        return device.commandBuffer;
    }
}
