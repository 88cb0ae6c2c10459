package org.calravo.upscaled.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Vector4f;
import org.calravo.upscaled.Upscaled;
import org.calravo.upscaled.config.DlssConfig;
import org.calravo.upscaled.config.UpscaleQualityMode;
import org.calravo.upscaled.upscaler.Upscalers;

/**
 * Owns the low-resolution world render target and the temporal surfaces
 * (motion vectors, previous colour and depth, bias mask) sized to match it.
 */
public final class UpscaleTargets {
    /** Fallback world render scale when the active backend reports no optimal render size. */
    private static final float FALLBACK_RENDER_SCALE = 0.5f;
    private static final int SURFACE_USAGE = GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_COPY_SRC
            | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT;

    /**
     * -1 means no render size has been resolved yet. This also forces the first resolve to log.
     */
    private static int renderWidth = -1;
    private static int renderHeight = -1;
    private static int lastOutputWidth = -1;
    private static int lastOutputHeight = -1;
    private static UpscaleQualityMode lastQualityMode;
    private static boolean resolvedViaBackend;
    private static TextureTarget worldTarget;
    private static GpuTexture motionVectors;
    private static GpuTextureView motionVectorView;
    private static GpuTexture rotationMotionVectors;
    private static GpuTextureView rotationMotionVectorView;
    private static GpuTexture previousColor;
    private static GpuTextureView previousColorView;
    private static GpuTexture previousDepth;
    private static GpuTextureView previousDepthView;
    private static GpuTexture biasMask;
    private static GpuTextureView biasMaskView;
    /**
     * True while the bias mask is known to hold zeros, so repeated neutral requests skip the
     * clear.
     */
    private static boolean biasMaskNeutral;
    private static int lastWidth = -1;
    private static int lastHeight = -1;

    private UpscaleTargets() {}

    /**
     * Ensure the low-res target exists and matches the render size resolved for the
     * given output size, creating it on first use and resizing it (together with the
     * temporal surfaces) when the render size changes.
     */
    public static RenderTarget worldTarget(int outputWidth, int outputHeight) {
        // Must run first, because the size check below compares against the freshly resolved size.
        resolveRenderSize(outputWidth, outputHeight);
        int w = renderWidth;
        int h = renderHeight;

        if (worldTarget == null) {
            worldTarget = new TextureTarget("upscaled_world", w, h, true, GpuFormat.RGBA8_UNORM);
            createMotionVectors(w, h);
            createTemporalSurfaces(w, h);
            lastWidth = w;
            lastHeight = h;
            Upscaled.LOGGER.info(
                "[Upscaled] Created low-res world target {}x{} (output {}x{}, mode {}, {})",
                w, h, outputWidth, outputHeight, lastQualityMode,
                resolvedViaBackend ? "backend optimal" : "fallback scale");
            // A new target already has the current size, so the resize check is skipped.
            return worldTarget;
        }

        // A size change recreates every temporal surface at the new size. The previous colour,
        // depth and motion history is discarded, not rescaled.
        if (w != lastWidth || h != lastHeight) {
            worldTarget.resize(w, h);
            destroyMotionVectors();
            destroyTemporalSurfaces();
            createMotionVectors(w, h);
            createTemporalSurfaces(w, h);
            lastWidth = w;
            lastHeight = h;
            Upscaled.LOGGER.info("[Upscaled] Resized low-res world target to {}x{}", w, h);
        }
        return worldTarget;
    }

    /**
     * Reduce the world target to the active backend's optimal render size for the
     * current {@code qualityMode}, falling back to a fixed scale when no backend is
     * ready or it reports no size.
     */
    private static void resolveRenderSize(int outputWidth, int outputHeight) {
        UpscaleQualityMode mode = DlssConfig.get().qualityMode;
        // Only a backend result is cached. A fallback size is recomputed on every call, so a
        // backend that becomes ready later takes over without an output or mode change.
        if (resolvedViaBackend && outputWidth == lastOutputWidth
                && outputHeight == lastOutputHeight && mode == lastQualityMode) {
            return;
        }
        // The backend packs width into the high 32 bits and height into the low 32. Zero means no
        // size, e.g. 1280x720 arrives as (1280L << 32) | 720.
        long packed = Upscalers.ready()
            ? Upscalers.active().optimalRenderSize(outputWidth, outputHeight, mode)
            : 0L;
        int w;
        int h;
        if (packed != 0L) {
            w = (int) (packed >>> 32);
            h = (int) (packed & 0xFFFFFFFFL);
        } else {
            // For example, 1920x1080 at scale 0.5 gives 960x540. The max keeps a zero-sized output
            // from producing a zero-sized target.
            w = Math.max(1, Math.round(outputWidth * FALLBACK_RENDER_SCALE));
            h = Math.max(1, Math.round(outputHeight * FALLBACK_RENDER_SCALE));
        }
        // Log when the source (backend/fallback), the size or the mode changes.
        if (resolvedViaBackend == (packed == 0L)
                || w != renderWidth || h != renderHeight || mode != lastQualityMode) {
            Upscaled.LOGGER.info("[Upscaled] Render resolution for {} at {}x{}: {}x{} ({})",
                mode, outputWidth, outputHeight, w, h,
                packed != 0L ? "backend optimal" : "fallback scale");
        }
        renderWidth = w;
        renderHeight = h;
        lastOutputWidth = outputWidth;
        lastOutputHeight = outputHeight;
        lastQualityMode = mode;
        // Set last, because the log test above compares the new source against the previous one.
        resolvedViaBackend = packed != 0L;
    }

    /**
     * Number of jitter positions to cycle over before repeating. Grows with the
     * square of the output-to-render width ratio, with a minimum of 8.
     */
    public static int jitterPhaseCount() {
        // For example, output 1920 over render 960 gives ratio 2 and 32 phases, while a ratio of
        // 1.5 gives 18. Before any resolve it returns 8.
        if (lastOutputWidth > 0 && renderWidth > 0) {
            float ratio = (float) lastOutputWidth / renderWidth;
            return Math.max(8, Math.round(8f * ratio * ratio));
        }
        return 8;
    }

    /** The current low-res world target, or null if it has not been created yet. */
    public static TextureTarget current() {
        return worldTarget;
    }

    public static int renderWidth() {
        return renderWidth;
    }

    public static int renderHeight() {
        return renderHeight;
    }

    /** Full-resolution output the current render size was computed against. */
    public static int outputWidth() {
        return lastOutputWidth;
    }

    public static int outputHeight() {
        return lastOutputHeight;
    }

    public static GpuTexture motionVectors() {
        return motionVectors;
    }

    /**
     * Zero in both textures means no motion for every pixel.
     */
    public static void clearMotionVectors() {
        if (motionVectors != null) {
            RenderSystem.getDevice().createCommandEncoder()
                .clearColorTexture(motionVectors, new Vector4f(0.0f));
        }
        if (rotationMotionVectors != null) {
            RenderSystem.getDevice().createCommandEncoder()
                .clearColorTexture(rotationMotionVectors, new Vector4f(0.0f));
        }
    }

    public static GpuTextureView motionVectorView() {
        return motionVectorView;
    }

    public static GpuTextureView rotationMotionVectorView() {
        return rotationMotionVectorView;
    }

    public static GpuTexture previousColor() {
        return previousColor;
    }

    public static GpuTextureView previousColorView() {
        return previousColorView;
    }

    public static GpuTexture previousDepth() {
        return previousDepth;
    }

    public static GpuTextureView previousDepthView() {
        return previousDepthView;
    }

    public static GpuTexture biasMask() {
        return biasMask;
    }

    public static GpuTextureView biasMaskView() {
        return biasMaskView;
    }

    /**
     * Fills the mask with 1.0, which is not the neutral value. It is marked non-neutral so the
     * next ensureBiasMaskNeutral clears it back to zero.
     */
    public static void clearBiasMask() {
        if (biasMask != null) {
            RenderSystem.getDevice().createCommandEncoder()
                .clearColorTexture(biasMask, new Vector4f(1.0f));
            biasMaskNeutral = false;
        }
    }

    /**
     * Clears the bias mask to zero unless it is already known to be neutral, and
     * remembers it as neutral until the next write.
     */
    public static void ensureBiasMaskNeutral() {
        if (biasMask != null && !biasMaskNeutral) {
            RenderSystem.getDevice().createCommandEncoder()
                .clearColorTexture(biasMask, new Vector4f(0.0f));
            biasMaskNeutral = true;
        }
    }

    /** Marks the bias mask as written, so the next neutral request clears it again. */
    public static void biasMaskRendered() {
        biasMaskNeutral = false;
    }

    private static void createTemporalSurfaces(int width, int height) {
        previousColor = RenderSystem.getDevice().createTexture(
            () -> "upscaled_previous_color", SURFACE_USAGE,
            GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        previousColorView = RenderSystem.getDevice().createTextureView(previousColor);
        previousDepth = RenderSystem.getDevice().createTexture(
            () -> "upscaled_previous_depth", SURFACE_USAGE,
            GpuFormat.D32_FLOAT, width, height, 1, 1);
        previousDepthView = RenderSystem.getDevice().createTextureView(previousDepth);
        biasMask = RenderSystem.getDevice().createTexture(
            () -> "upscaled_bias_mask", SURFACE_USAGE,
            GpuFormat.R8_UNORM, width, height, 1, 1);
        biasMaskView = RenderSystem.getDevice().createTextureView(biasMask);
        // A new mask is not known to hold zeros, so the first neutral request always clears it.
        biasMaskNeutral = false;
    }

    private static void destroyTemporalSurfaces() {
        // Each view is closed before the texture it was created from.
        if (previousColorView != null) previousColorView.close();
        if (previousColor != null) previousColor.close();
        if (previousDepthView != null) previousDepthView.close();
        if (previousDepth != null) previousDepth.close();
        if (biasMaskView != null) biasMaskView.close();
        if (biasMask != null) biasMask.close();
        previousColorView = null;
        previousColor = null;
        previousDepthView = null;
        previousDepth = null;
        biasMaskView = null;
        biasMask = null;
    }

    /**
     * Camera and rotation motion share format and size, and are always created and destroyed
     * together.
     */
    private static void createMotionVectors(int width, int height) {
        motionVectors = RenderSystem.getDevice().createTexture(
            () -> "upscaled_motion_vectors", SURFACE_USAGE,
            GpuFormat.RG16_FLOAT, width, height, 1, 1);
        motionVectorView = RenderSystem.getDevice().createTextureView(motionVectors);
        rotationMotionVectors = RenderSystem.getDevice().createTexture(
            () -> "upscaled_rotation_motion_vectors", SURFACE_USAGE,
            GpuFormat.RG16_FLOAT, width, height, 1, 1);
        rotationMotionVectorView = RenderSystem.getDevice().createTextureView(rotationMotionVectors);
    }

    private static void destroyMotionVectors() {
        if (motionVectorView != null) {
            motionVectorView.close();
            motionVectorView = null;
        }
        if (motionVectors != null) {
            motionVectors.close();
            motionVectors = null;
        }
        if (rotationMotionVectorView != null) {
            rotationMotionVectorView.close();
            rotationMotionVectorView = null;
        }
        if (rotationMotionVectors != null) {
            rotationMotionVectors.close();
            rotationMotionVectors = null;
        }
    }

    /** Release the target and its surfaces. They are recreated on the next {@link #worldTarget} call. */
    public static void destroy() {
        // Resetting lastWidth/lastHeight keeps a later recreate from being mistaken for an
        // unchanged size.
        if (worldTarget != null) {
            worldTarget.destroyBuffers();
            worldTarget = null;
            lastWidth = -1;
            lastHeight = -1;
        }
        // These are reset even when no target exists, so the next call always re-resolves the size
        // and logs it.
        renderWidth = -1;
        renderHeight = -1;
        lastOutputWidth = -1;
        lastOutputHeight = -1;
        lastQualityMode = null;
        resolvedViaBackend = false;
        destroyMotionVectors();
        destroyTemporalSurfaces();
        CameraMotionVectors.destroy();
    }
}
