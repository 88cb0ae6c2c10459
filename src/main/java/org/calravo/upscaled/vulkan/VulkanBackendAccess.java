package org.calravo.upscaled.vulkan;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.GpuDeviceBackend;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanGpuTexture;
import com.mojang.blaze3d.vulkan.VulkanGpuTextureView;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDevice;
import org.calravo.upscaled.mixin.GpuDeviceAccessor;
import org.calravo.upscaled.mixin.VulkanCommandEncoderInvoker;

/**
 * Access point into Mojang's Vulkan backend, exposing its objects as raw Vulkan handles.
 */
public final class VulkanBackendAccess {

	private final VulkanDevice device;

	private VulkanBackendAccess(VulkanDevice device) {
		this.device = device;
	}

	/** The current Vulkan backend, or null when there is no device or it is not Vulkan. */
	public static VulkanBackendAccess current() {
		// Without a device there are no Vulkan handles to expose, so callers get null.
		GpuDevice gpu = RenderSystem.tryGetDevice();
		if (gpu == null) {
			return null;
		}
		// The backend field is reached through the mixin accessor rather than a public getter.
		GpuDeviceBackend backend = ((GpuDeviceAccessor) gpu).upscaled$getBackend();
		if (backend instanceof VulkanDevice vulkanDevice) {
			return new VulkanBackendAccess(vulkanDevice);
		}
		return null;
	}

	public long vkInstance() {
		// address() yields the raw handle as a long, which is the form the JNI bridges take.
		return device.instance().vkInstance().address();
	}

	public long vkPhysicalDevice() {
		// The physical device is taken from the logical device's LWJGL wrapper.
		return device.vkDevice().getPhysicalDevice().address();
	}

	public long vkDevice() {
		return device.vkDevice().address();
	}

	public long graphicsQueue() {
		return device.graphicsQueue().vkQueue().address();
	}

	public int graphicsQueueFamilyIndex() {
		return device.graphicsQueue().queueFamilyIndex();
	}

	/** Mojang's own (LWJGL) device wrapper. */
	public VkDevice lwjglDevice() {
		return device.vkDevice();
	}

	/**
	 * The command buffer of a new command encoder, obtained through
	 * {@code VulkanCommandEncoderInvoker}.
	 */
	public VkCommandBuffer lwjglCommandBuffer() {
		// Each call goes through createCommandEncoder again before the command buffer is fetched.
		return ((VulkanCommandEncoderInvoker) device.createCommandEncoder()).upscaled$getOrCreateCommandBuffer();
	}

	public long commandBuffer() {
		return lwjglCommandBuffer().address();
	}

	// Raw handles of Vulkan-backed textures and views; 0 for any other implementation.

	public static long image(GpuTexture texture) {
		// Zero is the null Vulkan handle. Any texture that is not a Vulkan one yields 0.
		return texture instanceof VulkanGpuTexture vk ? vk.vkImage() : 0L;
	}

	public static long imageView(GpuTextureView view) {
		return view instanceof VulkanGpuTextureView vk ? vk.vkImageView() : 0L;
	}
}
