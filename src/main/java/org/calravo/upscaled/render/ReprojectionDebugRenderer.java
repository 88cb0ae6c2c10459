/*
 * Draws one screen pass into the given colour target, with the given depth attached. The pass
 * samples the current and previous colour alongside the depth-based and rotation-only motion
 * fields. It binds no uniform block of its own beyond the defaults.
 */
package org.calravo.upscaled.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Debug view of the reprojection error between the current and previous frame. */
public final class ReprojectionDebugRenderer {
    /**
     * These names must match the samplers declared by the debug_reprojection fragment shader and
     * the bindTexture calls below.
     */
    private static final BindGroupLayout INPUTS = BindGroupLayout.builder()
            .withSampler("CurrentColor")
            .withSampler("PreviousColor")
            .withSampler("DepthMotionVectors")
            .withSampler("RotationMotionVectors")
            .build();
    private static final RenderPipeline PIPELINE = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("upscaled", "pipeline/debug_reprojection"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Identifier.fromNamespaceAndPath("upscaled", "core/debug_reprojection"))
            .withBindGroupLayout(INPUTS)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build());

    private ReprojectionDebugRenderer() {
    }

    public static void draw(
            GpuTextureView currentColor,
            GpuTextureView previousColor,
            GpuTextureView depthMotionVectors,
            GpuTextureView rotationMotionVectors,
            GpuTextureView output,
            GpuTextureView outputDepth) {
        // Empty clear values are passed for both colour and depth.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Upscaled reprojection error debug view",
                output,
                Optional.empty(),
                outputDepth,
                OptionalDouble.empty())) {
            pass.setPipeline(PIPELINE);
            RenderSystem.bindDefaultUniforms(pass);
            // Colour is sampled with linear filtering, while the two motion fields use nearest so
            // each pixel reads its own vector instead of a blend.
            pass.bindTexture("CurrentColor", currentColor,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.bindTexture("PreviousColor", previousColor,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.bindTexture("DepthMotionVectors", depthMotionVectors,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.bindTexture("RotationMotionVectors", rotationMotionVectors,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            // Three vertices, one instance, no vertex buffer bound.
            pass.draw(3, 1, 0, 0);
        }
    }
}
