/*
 * Unlike the game, render ignores most arguments: it clears the main target to the fog colour and
 * draws 36 solid-pipeline vertices.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

/** Stand-in for the game's level renderer: one world pass into the game renderer's main target. */
public class LevelRenderer {
    public void render(GraphicsResourceAllocator allocator, DeltaTracker deltaTracker, boolean renderOutline,
                       CameraRenderState camera, Matrix4fc modelView, GpuBufferSlice projection, Vector4f fogColor,
                       boolean renderSky) {
        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "World",
                target.getColorTextureView(), Optional.of(fogColor), target.getDepthTextureView(), OptionalDouble.of(1.0))) {
            pass.setPipeline(RenderPipelines.SOLID);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("Projection", projection.buffer());
            pass.draw(36, 1, 0, 0);
        }
    }
}
