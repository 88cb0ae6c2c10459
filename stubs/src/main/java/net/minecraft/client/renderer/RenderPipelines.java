/*
 * Unlike the game's registry, only two pipelines exist here and register stores nothing; it just
 * checks that a non-minecraft fragment shader file exists.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for the game's pipeline registry. Registering fails, as the game does, when a fragment
 * shader outside the minecraft namespace is missing from assets/NAMESPACE/shaders/PATH.fsh.
 */
public final class RenderPipelines {
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = new RenderPipeline.Snippet("globals");
    public static final RenderPipeline SOLID = register(RenderPipeline.builder(GLOBALS_SNIPPET)
            .withLocation(Identifier.parse("pipeline/solid"))
            .withVertexShader("core/terrain")
            .withFragmentShader(Identifier.parse("core/terrain"))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build());
    public static final RenderPipeline TRACY_BLIT = register(RenderPipeline.builder(GLOBALS_SNIPPET)
            .withLocation(Identifier.parse("pipeline/tracy_blit"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Identifier.parse("core/blit_screen"))
            .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build());

    private RenderPipelines() {
    }

    public static RenderPipeline register(RenderPipeline pipeline) {
        Identifier shader = pipeline.fragmentShader();
        String file = "assets/" + shader.namespace() + "/shaders/" + shader.path() + ".fsh";
        if (!"minecraft".equals(shader.namespace()) && RenderPipelines.class.getClassLoader().getResource(file) == null) {
            throw new IllegalStateException("Couldn't compile pipeline " + pipeline.location() + ": missing fragment shader " + file);
        }
        return pipeline;
    }
}
