/*
 * Hooks the client's per-frame render call to poll a debug hotkey on every frame and, the first
 * time a GPU device exists, to look up the native Vulkan backend, log its handles and initialize
 * the configured upscaler. The probe runs at most once per client. A missing device defers it to a
 * later frame, but a non-Vulkan backend or a failed upscaler init is logged and never retried.
 * When the client closes, the upscale targets, GPU timer and upscaler are released in that order.
 */
package org.calravo.upscaled.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.calravo.upscaled.Upscaled;
import org.calravo.upscaled.config.DlssConfig;
import org.calravo.upscaled.render.TemporalDebugView;
import org.calravo.upscaled.render.UpscaleTargets;
import org.calravo.upscaled.upscaler.Upscalers;
import org.calravo.upscaled.vulkan.GpuTimer;
import org.calravo.upscaled.vulkan.VulkanBackendAccess;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftClientMixin {
    /**
     * Set before the backend check, so a non-Vulkan result is reported once rather than every
     * frame.
     */
    @Unique
    private boolean upscaled$probed = false;
    /**
     * F8 state from the previous frame; it is only updated while the hotkey option is on.
     */
    @Unique
    private boolean upscaled$debugKeyWasDown;

    @Inject(method = "renderFrame", at = @At("HEAD"))
    private void upscaled$onFrameStart(boolean advanceGameTime, CallbackInfo ci) {
        Minecraft mc = (Minecraft) (Object) this;

        // Debug hotkey (when enabled): F8 cycles the temporal debug views.
        if (DlssConfig.get().debugHotkeyEnabled) {
            boolean debugKeyDown = GLFW.glfwGetKey(mc.getWindow().handle(), GLFW.GLFW_KEY_F8) == GLFW.GLFW_PRESS;
            // Acts only on the press edge, so holding F8 for many frames cycles the view once.
            if (debugKeyDown && !upscaled$debugKeyWasDown) {
                TemporalDebugView.cycle();
            }
            upscaled$debugKeyWasDown = debugKeyDown;
        }

        if (upscaled$probed) return;
        // Probe only once the GPU device exists.
        if (RenderSystem.tryGetDevice() == null) return;
        upscaled$probed = true;

        var vk = VulkanBackendAccess.current();
        if (vk == null) {
            Upscaled.LOGGER.info("[Upscaled] Active render backend is not Vulkan (enable \"Prefer Vulkan\" in Video Settings) - temporal upscaling unavailable.");
            return;
        }
        Upscaled.LOGGER.info("[Upscaled] Native Vulkan backend acquired (upscaling toggle {}, requested {}): VkInstance=0x{}, VkPhysicalDevice=0x{}, VkDevice=0x{}, graphicsQueue=0x{}, queueFamilyIndex={}",
            DlssConfig.get().dlssEnabled ? "ON" : "OFF", DlssConfig.get().backend,
            Long.toHexString(vk.vkInstance()), Long.toHexString(vk.vkPhysicalDevice()), Long.toHexString(vk.vkDevice()),
            Long.toHexString(vk.graphicsQueue()), vk.graphicsQueueFamilyIndex());

        // Initialize the selected upscaler and always log the result.
        boolean ready = Upscalers.initialize(vk.vkInstance(), vk.vkPhysicalDevice(), vk.vkDevice());
        Upscaled.LOGGER.info("[Upscaled] {} init result: {}", Upscalers.active().name(),
            ready ? "OK - upscaler is available" : "unavailable (see lines above) - world rendering stays vanilla");
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void upscaled$releaseRenderResources(CallbackInfo ci) {
        UpscaleTargets.destroy();
        GpuTimer.destroy();
        Upscalers.shutdown();
    }
}
