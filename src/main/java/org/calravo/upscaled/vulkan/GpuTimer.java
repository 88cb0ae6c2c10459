package org.calravo.upscaled.vulkan;

import java.nio.LongBuffer;
import java.util.Arrays;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkQueryPoolCreateInfo;
import org.calravo.upscaled.Upscaled;

/**
 * Timestamp-query bracket around the upscale evaluate.
 */
public final class GpuTimer {

	/**
	 * Each slot owns two queries, begin and end. Slot i uses queries 2i and 2i+1, giving 8 queries
	 * in the pool.
	 */
	private static final int SLOTS = 4;

	private static long queryPool = 0L;
	private static VkDevice device;
	private static double nanosPerTick;
	private static boolean unavailable;

	private static int slot;
	/**
	 * Set by end and cleared by harvest once both timestamps are readable.
	 */
	private static final boolean[] pending = new boolean[SLOTS];
	private static float lastMillis = Float.NaN;

	private GpuTimer() {
	}

	/** Most recent measured evaluate time, or NaN before the first result lands. */
	public static float lastMillis() {
		return lastMillis;
	}

	/** Start a timed region on {@code commandBuffer}. False when unsupported or all slots busy. */
	public static boolean begin(VulkanBackendAccess vk, VkCommandBuffer commandBuffer) {
		if (unavailable) {
			return false;
		}
		// The pool is created lazily on first use. A failed init sets unavailable, and destroy
		// never clears that flag.
		if (queryPool == 0L && !init(vk)) {
			return false;
		}
		// Harvesting runs before the busy check, so a slot whose results have arrived can be
		// reused this frame.
		harvest();
		if (pending[slot]) {
			return false; // ring wrapped onto a slot not yet read back
		}
		// Queries must be reset before they are written again. The reset is recorded into the same
		// command buffer, ahead of the timestamp.
		VK10.vkCmdResetQueryPool(commandBuffer, queryPool, slot * 2, 2);
		VK10.vkCmdWriteTimestamp(commandBuffer, VK10.VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT, queryPool, slot * 2);
		return true;
	}

	/** Close the region opened by the matching {@link #begin}. */
	public static void end(VkCommandBuffer commandBuffer) {
		// Call this only after begin returned true, since it writes into the current slot without
		// checking it.
		VK10.vkCmdWriteTimestamp(commandBuffer, VK10.VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT, queryPool, slot * 2 + 1);
		pending[slot] = true;
		slot = (slot + 1) % SLOTS;
	}

	/** Non-blocking readback; results arrive once the queue reaches their submission. */
	private static void harvest() {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// two queries per slot, each a timestamp followed by its availability word
			LongBuffer results = stack.mallocLong(4);
			for (int i = 0; i < SLOTS; i++) {
				if (!pending[i]) {
					continue;
				}
				// The stride is 16 bytes: one 64-bit value plus one availability word per query.
				// Layout: [t0, avail0, t1, avail1].
				int result = VK10.vkGetQueryPoolResults(device, queryPool, i * 2, 2, results,
						16L, VK10.VK_QUERY_RESULT_64_BIT | VK10.VK_QUERY_RESULT_WITH_AVAILABILITY_BIT);
				if (result != VK10.VK_SUCCESS || results.get(1) == 0L || results.get(3) == 0L) {
					continue; // failed or not available yet
				}
				long deltaTicks = results.get(2) - results.get(0);
				// A negative delta is discarded, but the slot is still freed so the ring keeps
				// moving.
				if (deltaTicks >= 0) {
					// timestampPeriod is nanoseconds per tick. For example, 3,000,000 ticks at 0.5
					// ns per tick gives 1.5 ms.
					lastMillis = (float) (deltaTicks * nanosPerTick / 1_000_000.0);
				}
				pending[i] = false;
			}
		}
	}

	private static boolean init(VulkanBackendAccess vk) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkDevice dev = vk.lwjglDevice();
			VkPhysicalDeviceProperties properties = VkPhysicalDeviceProperties.malloc(stack);
			VK10.vkGetPhysicalDeviceProperties(dev.getPhysicalDevice(), properties);
			float period = properties.limits().timestampPeriod();
			// A period of zero marks timestamps as unsupported, so timing is disabled for good.
			if (period <= 0.0f) {
				Upscaled.LOGGER.info("[Upscaled] GPU timestamps unsupported; overlay omits upscale timing.");
				unavailable = true;
				return false;
			}

			VkQueryPoolCreateInfo createInfo = VkQueryPoolCreateInfo.calloc(stack)
					.sType(VK10.VK_STRUCTURE_TYPE_QUERY_POOL_CREATE_INFO)
					.queryType(VK10.VK_QUERY_TYPE_TIMESTAMP)
					.queryCount(SLOTS * 2);
			LongBuffer pPool = stack.mallocLong(1);
			if (VK10.vkCreateQueryPool(dev, createInfo, null, pPool) != VK10.VK_SUCCESS) {
				Upscaled.LOGGER.warn("[Upscaled] vkCreateQueryPool failed; overlay omits upscale timing.");
				unavailable = true;
				return false;
			}
			queryPool = pPool.get(0);
			device = dev;
			nanosPerTick = period;
			return true;
		}
	}

	/** Destroys the query pool and resets all timing state. */
	public static void destroy() {
		if (queryPool != 0L && device != null) {
			VK10.vkDestroyQueryPool(device, queryPool, null);
		}
		queryPool = 0L;
		device = null;
		Arrays.fill(pending, false);
		// unavailable is left untouched, so a device without timestamps is not probed again.
		slot = 0;
		lastMillis = Float.NaN;
	}
}
