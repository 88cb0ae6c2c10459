package org.calravo.upscaled.upscaler;

import org.calravo.upscaled.config.UpscaleQualityMode;

/**
 * Backend seam for a temporal upscaler (DLSS via NGX, FSR 3). Concrete implementations are thin
 * delegations onto the corresponding {@code ...Bridge} native entry points.
 */
public interface Upscaler {

	String name();

	/** Sign applied to the projection Y jitter for this backend. */
	default float projectionJitterYSign() {
		// Most backends use +1. Fsr3Upscaler overrides this with -1.
		return 1.0f;
	}

	/** Load the backend's native library. */
	boolean ensureLoaded();

	/** ({@code vkInstance}, {@code vkPhysicalDevice}, {@code vkDevice}) as raw Vulkan handles. */
	boolean init(long vkInstance, long vkPhysicalDevice, long vkDevice);

	/** Recommended render size for the given output resolution and quality mode. */
	long optimalRenderSize(int outputWidth, int outputHeight, UpscaleQualityMode quality);

	/** Prepare the backend for the given render and output sizes. */
	boolean prepare(long commandBuffer, int renderWidth, int renderHeight, int outputWidth, int outputHeight, UpscaleQualityMode quality);

	/** Evaluate one frame. Returns true if the upscale evaluate succeeded. */
	boolean evaluate(UpscaleDispatch dispatch);

	/**
	 * Both implementations delegate to shutdownIfLoaded, so calling this on a backend that never
	 * loaded does nothing.
	 */
	void shutdown();
}
