/*
 * Draws one of three fullscreen debug views by sampling a source texture into an output colour and
 * depth target. Three pipelines are built and registered when the class is first initialized. They
 * share the core/screenquad vertex shader and the IN_SAMPLER layout, and differ only in their
 * fragment shader. Each public draw method passes its pipeline to one shared routine. That routine
 * opens a render pass, binds the default uniforms and the source texture, and issues a single
 * draw.
 */
package org.calravo.upscaled.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Fullscreen debug views of the temporal inputs. */
public final class TemporalDebugRenderer {
    private static final RenderPipeline MOTION = create("motion", "debug_motion");
    private static final RenderPipeline DEPTH = create("depth", "debug_depth");
    private static final RenderPipeline MASK = create("mask", "debug_mask");

    private TemporalDebugRenderer() {}

    /**
     * Builds a location of upscaled:pipeline/debug_<name> and a fragment shader of
     * upscaled:core/<fragment>. For example, "depth" with "debug_depth" gives pipeline/debug_depth
     * and core/debug_depth.
     */
    private static RenderPipeline create(String name, String fragment) {
        return RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("upscaled", "pipeline/debug_" + name))
                .withVertexShader("core/screenquad")
                .withFragmentShader(Identifier.fromNamespaceAndPath("upscaled", "core/" + fragment))
                .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .build());
    }

    public static void drawMotion(GpuTextureView source, GpuTextureView output, GpuTextureView outputDepth) {
        draw(MOTION, source, output, outputDepth);
    }

    public static void drawDepth(GpuTextureView source, GpuTextureView output, GpuTextureView outputDepth) {
        draw(DEPTH, source, output, outputDepth);
    }

    public static void drawMask(GpuTextureView source, GpuTextureView output, GpuTextureView outputDepth) {
        draw(MASK, source, output, outputDepth);
    }

    private static void draw(RenderPipeline pipeline, GpuTextureView source, GpuTextureView output,
                             GpuTextureView outputDepth) {
        // No clear colour and no clear depth are requested, so the pass does not clear either
        // attachment before drawing.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Upscaled temporal debug view", output, Optional.empty(),
                outputDepth, OptionalDouble.empty())) {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            // Clamp-to-edge sampling with nearest filtering shows each source texel as stored,
            // with no blending between neighbours.
            pass.bindTexture("InSampler", source,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            // Issues three vertices and one instance, and binds no vertex buffer; positions come
            // from the core/screenquad shader.
            pass.draw(3, 1, 0, 0);
        }
    }
}
