/*
 * Both public passes first pack the camera matrices, camera delta and render size into a 288-byte
 * native staging buffer and upload it to a lazily created GPU uniform buffer. Each then draws one
 * screen pass that samples depth and writes RG16F motion vectors. The uniform buffer, staging
 * buffer and scratch matrix are shared statics, so calls must not overlap, and each call
 * overwrites the uniforms of the one before. destroy frees both buffers, and a later render
 * recreates them.
 */
package org.calravo.upscaled.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryUtil;

/**
 * Renders camera motion vectors from the depth buffer and the current and previous camera
 * matrices into an RG16F target.
 */
public final class CameraMotionVectors {
    /**
     * Four 64-byte matrices followed by two 16-byte vectors: inverse current projection at 0,
     * inverse current view at 64, previous view at 128, previous projection at 192, camera delta
     * at 256 and render size at 272; 4 × 64 + 2 × 16 = 288.
     */
    private static final int UNIFORM_BYTES = 288;
    private static final BindGroupLayout INPUTS = BindGroupLayout.builder()
            .withSampler("DepthSampler")
            .withUniform("MotionData", UniformType.UNIFORM_BUFFER)
            .build();
    private static final RenderPipeline PIPELINE = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("upscaled", "pipeline/camera_motion"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Identifier.fromNamespaceAndPath("upscaled", "core/camera_motion"))
            .withBindGroupLayout(INPUTS)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RG16_FLOAT, 3))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build());
    /**
     * Same inputs and output format as PIPELINE but a separate fragment shader for the
     * rotation-only field.
     */
    private static final RenderPipeline ROTATION_PIPELINE = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("upscaled", "pipeline/camera_rotation_motion"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Identifier.fromNamespaceAndPath("upscaled", "core/camera_rotation_motion"))
            .withBindGroupLayout(INPUTS)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RG16_FLOAT, 3))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build());

    /**
     * Reused for both inversions so no matrix is allocated per call.
     */
    private static final Matrix4f MATRIX_SCRATCH = new Matrix4f();

    private static GpuBuffer uniformBuffer;
    private static ByteBuffer staging;

    private CameraMotionVectors() {
    }

    public static void render(
            GpuTextureView output,
            GpuTextureView depth,
            Matrix4fc currentProjection,
            Matrix4fc currentView,
            Matrix4fc previousProjection,
            Matrix4fc previousView,
            Vec3 cameraDelta,
            int renderWidth,
            int renderHeight) {
        writeUniforms(currentProjection, currentView, previousProjection, previousView, cameraDelta, renderWidth,
                renderHeight);
        renderPass(PIPELINE, "Upscaled camera motion vectors", output, depth);
    }

    /**
     * Like {@link #render}, but with zero camera translation, so the field contains only the
     * motion caused by camera rotation.
     */
    public static void renderRotationOnly(
            GpuTextureView output,
            GpuTextureView depth,
            Matrix4fc currentProjection,
            Matrix4fc currentView,
            Matrix4fc previousProjection,
            Matrix4fc previousView,
            int renderWidth,
            int renderHeight) {
        writeUniforms(currentProjection, currentView, previousProjection, previousView, Vec3.ZERO, renderWidth,
                renderHeight);
        renderPass(ROTATION_PIPELINE, "Upscaled pure-rotation motion vectors", output, depth);
    }

    private static void writeUniforms(
            Matrix4fc currentProjection,
            Matrix4fc currentView,
            Matrix4fc previousProjection,
            Matrix4fc previousView,
            Vec3 cameraDelta,
            int renderWidth,
            int renderHeight) {

        ensureBuffer();
        // Native memory allocated once and kept until destroy; the garbage collector does not
        // reclaim it.
        if (staging == null) staging = MemoryUtil.memAlloc(UNIFORM_BYTES);
        ByteBuffer data = staging;

        // JOML's indexed get writes column-major floats at an absolute offset without moving the
        // buffer position, so the slots can be filled in any order.
        MATRIX_SCRATCH.set(currentProjection).invert().get(0, data);
        MATRIX_SCRATCH.set(currentView).invert().get(64, data);
        // Previous matrices are stored un-inverted, unlike the current pair.
        previousView.get(128, data);
        previousProjection.get(192, data);
        data.putFloat(256, (float) cameraDelta.x());
        data.putFloat(260, (float) cameraDelta.y());
        data.putFloat(264, (float) cameraDelta.z());
        // Pads the delta to a full 16-byte slot so the size fields start at 272.
        data.putFloat(268, 0.0f);
        data.putFloat(272, renderWidth);
        data.putFloat(276, renderHeight);
        data.putFloat(280, 0.0f);
        data.putFloat(284, 0.0f);
        // The absolute puts left the position untouched, so this only pins the window to exactly
        // the 288 bytes to upload.
        data.position(0).limit(UNIFORM_BYTES);
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(uniformBuffer.slice(), data);
    }

    private static void renderPass(
            RenderPipeline pipeline,
            String name,
            GpuTextureView output,
            GpuTextureView depth) {
        // Only a colour target is given, with an empty clear value and no depth attachment.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> name, output, Optional.empty())) {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            // Nearest filtering keeps depth values from being averaged across neighbouring pixels.
            pass.bindTexture("DepthSampler", depth,
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.setUniform("MotionData", uniformBuffer);
            // Draws three vertices and one instance with no vertex buffer bound.
            pass.draw(3, 1, 0, 0);
        }
    }

    private static void ensureBuffer() {
        if (uniformBuffer == null) {
            // Sized to UNIFORM_BYTES; created on first use and reused until destroy.
            uniformBuffer = RenderSystem.getDevice().createBuffer(
                    () -> "upscaled camera motion data",
                    136,
                    UNIFORM_BYTES);
        }
    }

    /**
     * Each handle is released only if present and then nulled, so a second call does nothing more.
     */
    public static void destroy() {
        if (uniformBuffer != null) {
            uniformBuffer.close();
            uniformBuffer = null;
        }
        if (staging != null) {
            MemoryUtil.memFree(staging);
            staging = null;
        }
    }
}
