package com.mojang.blaze3d.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import java.nio.IntBuffer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDeviceBackend;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.*;

/**
 * Stand-in for the game's Vulkan backend: a real instance, device, graphics queue, command pool and
 * one frame command buffer on the machine's Vulkan driver. Textures get no GPU memory.
 */
public class VulkanDevice implements GpuDeviceBackend {
    private final VulkanInstance instance;
    private final VkDevice device;
    private final VulkanQueue graphicsQueue;
    private final long commandPool;
    final VkCommandBuffer commandBuffer;
    boolean recording;

    public record VulkanInstance(VkInstance vkInstance) {
    }

    public record VulkanQueue(VkQueue vkQueue, int queueFamilyIndex) {
    }

    /**
     * Creates the instance and device with no layers or extensions, so there is no surface or
     * swapchain; the game's backend presents to the window through a swapchain.
     */
    public VulkanDevice() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkApplicationInfo app = VkApplicationInfo.calloc(stack).sType(VK_STRUCTURE_TYPE_APPLICATION_INFO)
                    .pApplicationName(stack.UTF8("Minecraft")).apiVersion(VK_API_VERSION_1_0);
            VkInstanceCreateInfo instanceInfo = VkInstanceCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO).pApplicationInfo(app);
            PointerBuffer pointer = stack.mallocPointer(1);
            check(vkCreateInstance(instanceInfo, null, pointer), "vkCreateInstance");
            VkInstance vkInstance = new VkInstance(pointer.get(0), instanceInfo);
            instance = new VulkanInstance(vkInstance);

            IntBuffer count = stack.mallocInt(1);
            check(vkEnumeratePhysicalDevices(vkInstance, count, null), "vkEnumeratePhysicalDevices");
            if (count.get(0) == 0) throw new IllegalStateException("No Vulkan physical device");
            PointerBuffer devices = stack.mallocPointer(count.get(0));
            check(vkEnumeratePhysicalDevices(vkInstance, count, devices), "vkEnumeratePhysicalDevices");
            VkPhysicalDevice physical = new VkPhysicalDevice(devices.get(0), vkInstance);

            vkGetPhysicalDeviceQueueFamilyProperties(physical, count, null);
            VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.malloc(count.get(0), stack);
            vkGetPhysicalDeviceQueueFamilyProperties(physical, count, families);
            int family = 0;
            while ((families.get(family).queueFlags() & VK_QUEUE_GRAPHICS_BIT) == 0) family++;

            VkDeviceQueueCreateInfo.Buffer queueInfo = VkDeviceQueueCreateInfo.calloc(1, stack)
                    .sType(VK_STRUCTURE_TYPE_DEVICE_QUEUE_CREATE_INFO).queueFamilyIndex(family)
                    .pQueuePriorities(stack.floats(1.0f));
            VkDeviceCreateInfo deviceInfo = VkDeviceCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_DEVICE_CREATE_INFO).pQueueCreateInfos(queueInfo);
            check(vkCreateDevice(physical, deviceInfo, null, pointer), "vkCreateDevice");
            device = new VkDevice(pointer.get(0), physical, deviceInfo);
            vkGetDeviceQueue(device, family, 0, pointer);
            graphicsQueue = new VulkanQueue(new VkQueue(pointer.get(0), device), family);

            VkCommandPoolCreateInfo poolInfo = VkCommandPoolCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_COMMAND_POOL_CREATE_INFO)
                    .flags(VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT).queueFamilyIndex(family);
            var pool = stack.mallocLong(1);
            check(vkCreateCommandPool(device, poolInfo, null, pool), "vkCreateCommandPool");
            commandPool = pool.get(0);
            VkCommandBufferAllocateInfo allocInfo = VkCommandBufferAllocateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO).commandPool(commandPool)
                    .level(VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(1);
            check(vkAllocateCommandBuffers(device, allocInfo, pointer), "vkAllocateCommandBuffers");
            commandBuffer = new VkCommandBuffer(pointer.get(0), device);
        }
    }

    static void check(int result, String call) {
        if (result != VK_SUCCESS) throw new IllegalStateException(call + " failed: " + result);
    }

    public VulkanInstance instance() {
        return instance;
    }

    public VkDevice vkDevice() {
        return device;
    }

    public VulkanQueue graphicsQueue() {
        return graphicsQueue;
    }

    @Override
    public VulkanCommandEncoder createCommandEncoder() {
        return new VulkanCommandEncoder(this);
    }

    @Override
    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height) {
        return new VulkanGpuTexture(label, format, width, height, VulkanConst.textureUsageToVk(usage, format));
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture) {
        return new VulkanGpuTextureView((VulkanGpuTexture) texture);
    }

    @Override
    public void endFrame() {
        if (!recording) return;
        recording = false;
        check(vkEndCommandBuffer(commandBuffer), "vkEndCommandBuffer");
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkSubmitInfo submit = VkSubmitInfo.calloc(stack).sType(VK_STRUCTURE_TYPE_SUBMIT_INFO)
                    .pCommandBuffers(stack.pointers(commandBuffer));
            check(vkQueueSubmit(graphicsQueue.vkQueue(), submit, VK_NULL_HANDLE), "vkQueueSubmit");
        }
        check(vkQueueWaitIdle(graphicsQueue.vkQueue()), "vkQueueWaitIdle");
    }

    @Override
    public void close() {
        endFrame();
        vkDestroyCommandPool(device, commandPool, null);
        vkDestroyDevice(device, null);
        vkDestroyInstance(instance.vkInstance(), null);
    }
}
