/*
 * Forwards each Upscaler call to the static NgxBridge methods, so all DLSS state lives on the
 * native side rather than in this object. Quality modes cross as their ngxValue(), and the
 * projection Y jitter sign keeps the interface default of 1.0.
 */
package org.calravo.upscaled.upscaler;

import org.calravo.upscaled.config.UpscaleQualityMode;
import org.calravo.upscaled.vulkan.NgxBridge;

/**
 * {@link Upscaler} adapter for NVIDIA DLSS via {@link NgxBridge}. Thin delegation only.
 */
public final class DlssUpscaler implements Upscaler {

	@Override
	public String name() {
		return "DLSS";
	}

	@Override
	public boolean ensureLoaded() {
		return NgxBridge.ensureLoaded();
	}

	@Override
	public boolean init(long vkInstance, long vkPhysicalDevice, long vkDevice) {
		return NgxBridge.init(vkInstance, vkPhysicalDevice, vkDevice);
	}

	@Override
	public long optimalRenderSize(int outputWidth, int outputHeight, UpscaleQualityMode quality) {
		return NgxBridge.getOptimalRenderSize(outputWidth, outputHeight, quality.ngxValue());
	}

	@Override
	public boolean prepare(long commandBuffer, int renderWidth, int renderHeight, int outputWidth, int outputHeight, UpscaleQualityMode quality) {
		// Feature creation is recorded on the command buffer, so the buffer is passed through
		// here, unlike in the FSR 3 adapter.
		return NgxBridge.createFeature(commandBuffer, renderWidth, renderHeight, outputWidth, outputHeight, quality.ngxValue());
	}

	@Override
	public boolean evaluate(UpscaleDispatch d) {
		// Image views and the temporal mask are forwarded, while frame time and the camera fields
		// are dropped.
		return NgxBridge.evaluate(
				d.commandBuffer(),
				d.colorImage(), d.colorImageView(),
				d.depthImage(), d.depthImageView(),
				d.motionVectorImage(), d.motionVectorImageView(),
				d.temporalMaskImage(), d.temporalMaskImageView(),
				d.outputImage(), d.outputImageView(),
				d.renderWidth(), d.renderHeight(),
				d.outputWidth(), d.outputHeight(),
				d.jitterX(), d.jitterY(),
				d.resetHistory());
	}

	@Override
	public void shutdown() {
		// A no-op when the library never loaded, so Upscalers can call it for both backends at any
		// time.
		NgxBridge.shutdownIfLoaded();
	}
}
