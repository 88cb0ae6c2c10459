/*
 * Forwards each Upscaler call to the static FsrBridge methods, converting quality modes with
 * fsrValue() and flipping the projection Y jitter sign to -1.
 */
package org.calravo.upscaled.upscaler;

import org.calravo.upscaled.config.UpscaleQualityMode;
import org.calravo.upscaled.vulkan.FsrBridge;

/**
 * {@link Upscaler} adapter for AMD FSR 3 via {@link FsrBridge}. Thin delegation only.
 */
public final class Fsr3Upscaler implements Upscaler {

	@Override
	public String name() {
		return "FSR 3";
	}

	/**
	 * Only this backend overrides the interface default of 1.0.
	 */
	@Override
	public float projectionJitterYSign() {
		// FSR expects the projection's Y jitter offset negated.
		return -1.0f;
	}

	@Override
	public boolean ensureLoaded() {
		return FsrBridge.ensureLoaded();
	}

	@Override
	public boolean init(long vkInstance, long vkPhysicalDevice, long vkDevice) {
		return FsrBridge.init(vkInstance, vkPhysicalDevice, vkDevice);
	}

	@Override
	public long optimalRenderSize(int outputWidth, int outputHeight, UpscaleQualityMode quality) {
		return FsrBridge.getOptimalRenderSize(outputWidth, outputHeight, quality.fsrValue());
	}

	@Override
	public boolean prepare(long commandBuffer, int renderWidth, int renderHeight, int outputWidth, int outputHeight, UpscaleQualityMode quality) {
		// The command buffer and quality are dropped, because FsrBridge.prepare takes only the
		// render and output sizes.
		return FsrBridge.prepare(renderWidth, renderHeight, outputWidth, outputHeight);
	}

	@Override
	public boolean evaluate(UpscaleDispatch d) {
		// Only raw images go across, without views or the temporal mask, but frame time and camera
		// near, far and vertical field of view are added.
		return FsrBridge.evaluate(
				d.commandBuffer(),
				d.colorImage(),
				d.depthImage(),
				d.motionVectorImage(),
				d.outputImage(),
				d.renderWidth(), d.renderHeight(),
				d.outputWidth(), d.outputHeight(),
				d.jitterX(), d.jitterY(),
				d.frameTimeMillis(),
				d.cameraNear(), d.cameraFar(), d.verticalFovRadians(),
				d.resetHistory());
	}

	@Override
	public void shutdown() {
		// Clears the loaded flag, so the next ensureLoaded extracts and loads the library again.
		FsrBridge.shutdownIfLoaded();
	}
}
