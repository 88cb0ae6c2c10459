package org.calravo.upscaled.upscaler;

/**
 * Per-frame inputs for an upscaler dispatch. All handles are raw Vulkan object handles.
 *
 * <p>{@code frameTimeMillis} and the camera fields are only used by FSR 3; DLSS ignores them.</p>
 */
public record UpscaleDispatch(
		long commandBuffer,
		long colorImage, long colorImageView,
		long depthImage, long depthImageView,
		long motionVectorImage, long motionVectorImageView,
		long temporalMaskImage, long temporalMaskImageView,
		long outputImage, long outputImageView,
		int renderWidth, int renderHeight,
		int outputWidth, int outputHeight,
		float jitterX, float jitterY,
		float frameTimeMillis,
		float cameraNear, float cameraFar, float verticalFovRadians,
		boolean resetHistory) {
}
