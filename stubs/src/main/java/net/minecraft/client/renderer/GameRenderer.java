package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Stand-in for the game renderer: the world pass with a 70 degree projection, then the HUD. */
public class GameRenderer {
    private final Minecraft minecraft;
    private final GameRenderState gameRenderState = new GameRenderState();
    private final LevelRenderer levelRenderer = new LevelRenderer();
    private final ProjectionMatrixBuffer projectionMatrixBuffer = new ProjectionMatrixBuffer();
    private final TextureTarget mainTarget;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        mainTarget = new TextureTarget("Main", minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(), true, GpuFormat.RGBA8_UNORM);
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    public RenderTarget mainRenderTarget() {
        return mainTarget;
    }

    public void render(DeltaTracker deltaTracker, boolean tick) {
        renderLevel(deltaTracker);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        minecraft.hud.extractRenderState(graphics, deltaTracker);
        minecraft.hudText = graphics.texts;
    }

    private void renderLevel(DeltaTracker deltaTracker) {
        CameraRenderState camera = gameRenderState.levelRenderState.cameraRenderState;
        camera.pos = minecraft.cameraPos;
        camera.viewRotationMatrix.rotationX((float) Math.toRadians(minecraft.pitch))
                .rotateY((float) Math.toRadians(minecraft.yaw + 180.0f));
        float aspect = (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight();
        // The field of view is fixed at 70 degrees, the game's default, while the game reads it
        // from the fov option.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), aspect, 0.05f, 1000.0f);
        levelRenderer.render(GraphicsResourceAllocator.UNPOOLED, deltaTracker, false, camera, camera.viewRotationMatrix,
                projectionMatrixBuffer.getBuffer(projection), new Vector4f(0.47f, 0.65f, 1.0f, 1.0f), true);
    }

    public void resize(int width, int height) {
        mainTarget.resize(width, height);
    }

    public void close() {
        mainTarget.destroyBuffers();
    }
}
