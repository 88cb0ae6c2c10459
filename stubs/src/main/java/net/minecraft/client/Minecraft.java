package net.minecraft.client;

import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanDevice;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the game client: window, GPU device (Vulkan unless --opengl), renderer, camera and frames. */
public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public final Hud hud = new Hud();
    public final Options options;
    private final Window window;
    public final GameRenderer gameRenderer;
    public Vec3 cameraPos = new Vec3(0.0, 64.0, 0.0);
    public float yaw;
    public float pitch;
    public List<String> hudText = List.of();
    private int fps;

    public Minecraft(int width, int height, boolean vulkan) {
        instance = this;
        window = new Window(width, height);
        RenderSystem.initRenderer(new GpuDevice(vulkan ? new VulkanDevice() : new GlDevice()));
        options = new Options(vulkan);
        gameRenderer = new GameRenderer(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public int getFps() {
        return fps;
    }

    public void renderFrame(boolean advanceGameTime) {
        long start = System.nanoTime();
        window.pollEvents();
        gameRenderer.render(DeltaTracker.ONE, advanceGameTime);
        RenderSystem.getDevice().endFrame();
        // The rate here is the inverse of this one frame's time, so a 4 ms frame gives 1 000 000
        // 000 / 4 000 000 = 250, whereas the game counts the frames drawn in each second.
        fps = (int) (1_000_000_000L / Math.max(1L, System.nanoTime() - start));
    }

    public void resize(int width, int height) {
        window.setSize(width, height);
        gameRenderer.resize(width, height);
    }

    public void close() {
        gameRenderer.close();
        RenderSystem.getDevice().close();
        window.close();
    }
}
