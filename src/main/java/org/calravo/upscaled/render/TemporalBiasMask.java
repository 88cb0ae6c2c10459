/*
 * Renders a single-channel R8 mask in one screen pass from the current and previous colour, the
 * current and previous depth, and a motion-vector texture, all supplied by the caller. The pass
 * uses only the default uniforms and writes the output with no depth attachment and an empty clear
 * value.
 */
package org.calravo.upscaled.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class TemporalBiasMask {
	/**
	 * Sampler names must match the temporal_bias_mask fragment shader and the bindTexture calls in
	 * render.
	 */
	private static final BindGroupLayout INPUTS = BindGroupLayout.builder()
			.withSampler("CurrentColor")
			.withSampler("PreviousColor")
			.withSampler("CurrentDepth")
			.withSampler("PreviousDepth")
			.withSampler("MotionVectors")
			.build();
	/**
	 * R8_UNORM stores one channel in the 0 to 1 range.
	 */
	private static final RenderPipeline PIPELINE = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
			.withLocation(Identifier.fromNamespaceAndPath("upscaled", "pipeline/temporal_bias_mask"))
			.withVertexShader("core/screenquad")
			.withFragmentShader(Identifier.fromNamespaceAndPath("upscaled", "core/temporal_bias_mask"))
			.withBindGroupLayout(INPUTS)
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.R8_UNORM, 1))
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.build());

	private TemporalBiasMask() {
	}

	public static void render(
			GpuTextureView output,
			GpuTextureView currentColor,
			GpuTextureView previousColor,
			GpuTextureView currentDepth,
			GpuTextureView previousDepth,
			GpuTextureView motionVectors) {
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
				() -> "Upscaled temporal bias mask", output, Optional.empty())) {
			pass.setPipeline(PIPELINE);
			RenderSystem.bindDefaultUniforms(pass);
			// Colour inputs are filtered linearly.
			pass.bindTexture("CurrentColor", currentColor, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
			pass.bindTexture("PreviousColor", previousColor, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
			// Depth and motion are read with nearest filtering so values from different surfaces
			// are not averaged together.
			pass.bindTexture("CurrentDepth", currentDepth, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			pass.bindTexture("PreviousDepth", previousDepth, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			pass.bindTexture("MotionVectors", motionVectors, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			// Three vertices, one instance, no vertex buffer bound.
			pass.draw(3, 1, 0, 0);
		}
	}
}
