/*
 * Appends an upscaler status overlay after the HUD extracts its render state. The overlay shows
 * FPS, the active backend with its quality mode (or why no backend is active), the
 * render-to-output resolution, and the last GPU upscale time when one is known.
 */
package org.calravo.upscaled.mixin;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.calravo.upscaled.config.DlssConfig;
import org.calravo.upscaled.render.UpscaleTargets;
import org.calravo.upscaled.upscaler.Upscalers;
import org.calravo.upscaled.vulkan.GpuTimer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public class HudMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void upscaled$extractOverlay(
            GuiGraphicsExtractor graphics,
            DeltaTracker deltaTracker,
            CallbackInfo ci) {
        var config = DlssConfig.get();
        // Shown when either the config option or the upscaled.overlay JVM property is on.
        if (!config.overlayEnabled && !Boolean.getBoolean("upscaled.overlay")) return;

        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        String fps = minecraft.getFps() + " FPS";
        // Positive render and output widths are required, which also keeps the scale division
        // below from dividing by zero.
        boolean active = config.dlssEnabled
                && Upscalers.ready()
                && UpscaleTargets.current() != null
                && UpscaleTargets.renderWidth() > 0
                && UpscaleTargets.outputWidth() > 0;

        String backend;
        String resolution;
        if (active) {
            int renderWidth = UpscaleTargets.renderWidth();
            int renderHeight = UpscaleTargets.renderHeight();
            int outputWidth = UpscaleTargets.outputWidth();
            int outputHeight = UpscaleTargets.outputHeight();
            // Only widths are compared; 1707 → 2560 shows as "1.50×".
            float scale = (float) outputWidth / renderWidth;
            backend = Upscalers.active().name() + " • " + config.qualityMode.name().replace('_', ' ');
            resolution = renderWidth + "×" + renderHeight + " → "
                    + outputWidth + "×" + outputHeight + " ("
                    + String.format(Locale.ROOT, "%.2f×", scale) + ")";
        } else {
            // Without an active upscaler, the full main target size is reported as native.
            backend = config.dlssEnabled ? "Upscaler unavailable" : "Upscaler off";
            int width = minecraft.gameRenderer.mainRenderTarget().width;
            int height = minecraft.gameRenderer.mainRenderTarget().height;
            resolution = width + "×" + height + " native";
        }

        float upscaleMillis = GpuTimer.lastMillis();
        // A NaN from lastMillis means no measurement is available, so the timing line is shown
        // only when a value exists and the upscaler is active.
        String timing = active && !Float.isNaN(upscaleMillis)
                ? String.format(Locale.ROOT, "upscale %.2f ms GPU", upscaleMillis)
                : null;
        int x = 6;
        int y = 6;
        // The box is as wide as the widest line.
        int width = Math.max(font.width("Upscaled • " + fps),
                Math.max(font.width(backend), font.width(resolution)));
        if (timing != null) width = Math.max(width, font.width(timing));

        graphics.nextStratum();
        // Lines are 10 px apart, so the background covers three lines (30) or four with timing
        // (40), plus a 3 px margin on each side.
        graphics.fill(x - 3, y - 3, x + width + 3, y + (timing != null ? 40 : 30), 0xB0000000);
        graphics.text(font, "Upscaled • " + fps, x, y, 0xFFFFFFFF, true);
        graphics.text(font, backend, x, y + 10, active ? 0xFF78E08F : 0xFFFFC66D, true);
        graphics.text(font, resolution, x, y + 20, 0xFFD8D8D8, true);
        if (timing != null) {
            graphics.text(font, timing, x, y + 30, 0xFF9AD1FF, true);
        }
    }
}
