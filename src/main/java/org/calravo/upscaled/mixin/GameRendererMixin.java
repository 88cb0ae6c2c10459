/*
 * Renders the world into a lower-resolution target and then upscales it into the main render
 * target each frame. render() first calls beginLowResWorld. That method sizes the low-res target
 * and sets a flag that makes mainRenderTarget() return it. Inside renderLevel, the world
 * projection is captured and, once the upscaler has succeeded, offset by a Halton sub-pixel
 * jitter. After LevelRenderer.render, the flag is cleared and the upscaler is evaluated; a linear
 * blit is used as fallback, or a debug view is drawn instead. Camera matrices, position and frame
 * counters carry over between frames so that motion vectors and history resets can be derived from
 * the last evaluated frame.
 */
package org.calravo.upscaled.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.calravo.upscaled.Upscaled;
import org.calravo.upscaled.config.DlssConfig;
import org.calravo.upscaled.render.CameraMotionVectors;
import org.calravo.upscaled.render.ReprojectionDebugRenderer;
import org.calravo.upscaled.render.TemporalBiasMask;
import org.calravo.upscaled.render.TemporalDebugRenderer;
import org.calravo.upscaled.render.TemporalDebugView;
import org.calravo.upscaled.render.UpscaleTargets;
import org.calravo.upscaled.upscaler.UpscaleDispatch;
import org.calravo.upscaled.upscaler.Upscalers;
import org.calravo.upscaled.vulkan.GpuTimer;
import org.calravo.upscaled.vulkan.VulkanBackendAccess;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public class GameRendererMixin {
    /**
     * True only from beginLowResWorld until upscaleWorldBeforeHand; while it is set,
     * mainRenderTarget() hands out the low-res target.
     */
    @Unique private boolean upscaled$renderingWorldToLowRes;
    /**
     * Sub-pixel offsets in pixels, each in [-0.5, 0.5), or zero on frames without jitter; they are
     * passed to the upscaler unchanged so it can undo the shift the projection received.
     */
    @Unique private float upscaled$jitterX;
    @Unique private float upscaled$jitterY;
    /**
     * Unjittered projection and view rotation of the frame being rendered, copied in place each
     * frame.
     */
    @Unique private Matrix4f upscaled$currentProjection;
    @Unique private Matrix4f upscaled$currentView;
    /**
     * Matrices of the last frame that reached the end of evaluateUpscaler; they are the
     * reprojection source for the motion vectors.
     */
    @Unique private Matrix4f upscaled$previousProjection;
    @Unique private Matrix4f upscaled$previousView;
    /**
     * Scratch matrix returned as the jittered projection; the same instance is overwritten every
     * frame.
     */
    @Unique private Matrix4f upscaled$jitteredProjection;
    @Unique private Quaternionf upscaled$rotationScratchA;
    @Unique private Quaternionf upscaled$rotationScratchB;
    @Unique private Vec3 upscaled$currentCameraPos;
    @Unique private Vec3 upscaled$previousCameraPos;
    /**
     * Set when jitterWorldProjection captured a camera; both flags are cleared while dlssEnabled
     * is off, so the first frame after re-enabling resets history.
     */
    @Unique private boolean upscaled$hasCurrentCamera;
    @Unique private boolean upscaled$hasPreviousCamera;
    /**
     * True only when the previous evaluation copied both color and depth; the bias mask compares
     * against those copies, so it is skipped when this is false.
     */
    @Unique private boolean upscaled$historyCopiesFresh;
    /**
     * Counts frames captured with dlssEnabled on; historyFrameNumber holds the count at the last
     * finished evaluation.
     */
    @Unique private long upscaled$currentFrameNumber;
    @Unique private long upscaled$historyFrameNumber;
    @Unique private long upscaled$lastTemporalLogFrame;
    /**
     * Position in the Halton sequence, cycling through 1..phaseCount.
     */
    @Unique private int upscaled$jitterPhase;
    /**
     * Result of the latest evaluateUpscaler call, read by the next frame's jitter decision.
     */
    @Unique private boolean upscaled$upscalerActive;
    /**
     * System.nanoTime of the last evaluation; 0 means there has been none yet.
     */
    @Unique private long upscaled$lastUpscaleNanos;
    /**
     * Enabled with -Dupscaled.temporalLogging=true.
     */
    @Unique private static final boolean UPSCALED_TEMPORAL_LOGGING =
            Boolean.getBoolean("upscaled.temporalLogging");
    /**
     * Jitter stays on unless the property is exactly "false".
     */
    @Unique private static final boolean UPSCALED_JITTER_ENABLED =
            !"false".equals(System.getProperty("upscaled.jitter"));

    /**
     * Matrices and quaternions are allocated once here so that per-frame code writes into them
     * instead of allocating; -1 marks that no history frame exists yet.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void upscaled$initScratchState(CallbackInfo ci) {
        upscaled$currentProjection = new Matrix4f();
        upscaled$currentView = new Matrix4f();
        upscaled$previousProjection = new Matrix4f();
        upscaled$previousView = new Matrix4f();
        upscaled$jitteredProjection = new Matrix4f();
        upscaled$rotationScratchA = new Quaternionf();
        upscaled$rotationScratchB = new Quaternionf();
        upscaled$historyFrameNumber = -1L;
        upscaled$lastTemporalLogFrame = Long.MIN_VALUE;
    }

    /**
     * Replaces the projection passed to ProjectionMatrixBuffer.getBuffer in renderLevel; the
     * unjittered input is what gets stored, so motion vectors and the field of view ignore the
     * jitter.
     */
    @ModifyArg(
            method = "renderLevel(Lnet/minecraft/client/DeltaTracker;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ProjectionMatrixBuffer;getBuffer(Lorg/joml/Matrix4f;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"),
            index = 0
    )
    private Matrix4f upscaled$jitterWorldProjection(Matrix4f projection) {
        if (!DlssConfig.get().dlssEnabled) {
            upscaled$hasCurrentCamera = false;
            upscaled$hasPreviousCamera = false;
            return projection;
        }

        var camera = ((GameRenderer) (Object) this).gameRenderState().levelRenderState.cameraRenderState;
        upscaled$currentProjection.set(projection);
        upscaled$currentView.set(camera.viewRotationMatrix);
        upscaled$currentCameraPos = camera.pos;
        upscaled$hasCurrentCamera = true;
        // Advances only on frames where dlssEnabled is on.
        upscaled$currentFrameNumber++;

        var lowRes = UpscaleTargets.current();
        // upscaled$upscalerActive holds the previous frame's evaluation result, so jitter starts one
        // frame after the upscaler first succeeds. Debug views and a world not rendered low-res
        // get no jitter.
        if (!UPSCALED_JITTER_ENABLED || lowRes == null || !upscaled$upscalerActive
                || !upscaled$renderingWorldToLowRes
                || TemporalDebugView.mode() != TemporalDebugView.Mode.OFF) {
            upscaled$jitterX = 0.0f;
            upscaled$jitterY = 0.0f;
            return projection;
        }

        // The phase count must be positive; with 8, the phase goes 0→1, 1→2, …, 8→1.
        int phaseCount = UpscaleTargets.jitterPhaseCount();
        upscaled$jitterPhase = upscaled$jitterPhase % phaseCount + 1;
        // Bases 2 and 3 give decorrelated axes: phase 1 yields (0.5, 1/3), giving jitter (0,
        // -0.167), and phase 2 yields (0.25, 2/3), giving (-0.25, 0.167).
        float jx = upscaled$halton(upscaled$jitterPhase, 2) - 0.5f;
        float jy = upscaled$halton(upscaled$jitterPhase, 3) - 0.5f;
        upscaled$jitterX = jx;
        upscaled$jitterY = jy;
        // The translation is premultiplied, so it acts in clip space and becomes a constant NDC
        // shift after the perspective divide. NDC spans 2 units across the width, so 2·jx/width
        // moves the image by jx pixels; for example, width 1280 and jx 0.25 give 0.000390625, a
        // quarter pixel. The Y sign comes from the active upscaler.
        return upscaled$jitteredProjection
                .translation(2.0f * jx / lowRes.width,
                        2.0f * jy * Upscalers.active().projectionJitterYSign()
                                / lowRes.height, 0.0f)
                .mul(projection);
    }

    /**
     * Radical inverse: the base-digits of index are mirrored around the radix point. Tracing index
     * 3 in base 2: fraction 0.5 gives result 0.5 and index 1; fraction 0.25 gives result 0.75 and
     * index 0; the method returns 0.75. Index 0 returns 0.
     */
    @Unique
    private static float upscaled$halton(int index, int base) {
        float fraction = 1.0f;
        float result = 0.0f;
        while (index > 0) {
            fraction /= base;
            result += fraction * (index % base);
            index /= base;
        }
        return result;
    }

    /**
     * While the world is drawn low-res, every mainRenderTarget() call is answered with the low-res
     * target; if none exists, the normal target is returned.
     */
    @Inject(method = "mainRenderTarget", at = @At("HEAD"), cancellable = true)
    private void upscaled$worldRenderTarget(CallbackInfoReturnable<RenderTarget> cir) {
        if (upscaled$renderingWorldToLowRes) {
            var target = UpscaleTargets.current();
            if (target != null) cir.setReturnValue(target);
        }
    }

    /**
     * Runs immediately before render() calls renderLevel.
     */
    @Inject(
            method = "render(Lnet/minecraft/client/DeltaTracker;Z)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;renderLevel(Lnet/minecraft/client/DeltaTracker;)V")
    )
    private void upscaled$beginLowResWorld(DeltaTracker deltaTracker, boolean tick, CallbackInfo ci) {
        // Called every frame, ahead of the ready() check.
        Upscalers.refreshSelection();
        if (!DlssConfig.get().dlssEnabled || !Upscalers.ready()) return;
        // The flag is still false here, so this is the full-size target from which the low-res one
        // is sized.
        var main = ((GameRenderer) (Object) this).mainRenderTarget();
        UpscaleTargets.worldTarget(main.width, main.height);
        upscaled$renderingWorldToLowRes = true;
    }

    /**
     * Runs right after LevelRenderer.render returns inside renderLevel.
     */
    @Inject(
            method = "renderLevel(Lnet/minecraft/client/DeltaTracker;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/LevelRenderer;render(Lcom/mojang/blaze3d/resource/GraphicsResourceAllocator;Lnet/minecraft/client/DeltaTracker;ZLnet/minecraft/client/renderer/state/level/CameraRenderState;Lorg/joml/Matrix4fc;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lorg/joml/Vector4f;Z)V",
                    shift = At.Shift.AFTER
            )
    )
    private void upscaled$upscaleWorldBeforeHand(DeltaTracker deltaTracker, CallbackInfo ci) {
        // Cleared first so that mainRenderTarget() below, and any later caller, gets the full-size
        // target again.
        upscaled$renderingWorldToLowRes = false;
        if (!DlssConfig.get().dlssEnabled) return;
        var lowRes = UpscaleTargets.current();
        if (lowRes == null || !Upscalers.ready()) return;
        var main = ((GameRenderer) (Object) this).mainRenderTarget();
        boolean upscalerEvaluated = upscaled$evaluateUpscaler(lowRes, main);
        upscaled$upscalerActive = upscalerEvaluated;
        // Debug views draw into the main color and depth after the evaluation attempt.
        switch (TemporalDebugView.mode()) {
            case MOTION_VECTORS -> TemporalDebugRenderer.drawMotion(
                    UpscaleTargets.motionVectorView(),
                    main.getColorTextureView(), main.getDepthTextureView());
            case DEPTH -> TemporalDebugRenderer.drawDepth(
                    lowRes.getDepthTextureView(),
                    main.getColorTextureView(), main.getDepthTextureView());
            case BIAS_MASK -> TemporalDebugRenderer.drawMask(
                    UpscaleTargets.biasMaskView(),
                    main.getColorTextureView(), main.getDepthTextureView());
            case REPROJECTION_ERROR -> ReprojectionDebugRenderer.draw(
                    lowRes.getColorTextureView(), UpscaleTargets.previousColorView(),
                    UpscaleTargets.motionVectorView(), UpscaleTargets.rotationMotionVectorView(),
                    main.getColorTextureView(), main.getDepthTextureView());
            // Draws the plain linear blit into the main target after evaluation, for comparison.
            case LINEAR_REFERENCE -> upscaled$spatialUpscale(lowRes, main);
            case OFF -> {
                // When evaluation failed, the linear blit still puts the world image into the main
                // target.
                if (!upscalerEvaluated) upscaled$spatialUpscale(lowRes, main);
            }
            default -> {
            }
        }
    }

    /**
     * Returns false before recording anything if there is no Vulkan backend, no motion-vector
     * image, or prepare rejects the sizes. In those cases the previous-frame state is left as it
     * was, so the next history gap grows.
     */
    @Unique
    private boolean upscaled$evaluateUpscaler(TextureTarget source, RenderTarget destination) {
        var vk = VulkanBackendAccess.current();
        var motionVectors = UpscaleTargets.motionVectors();
        if (vk == null || motionVectors == null) {
            return false;
        }

        var upscaler = Upscalers.active();
        var lwjglCommandBuffer = vk.lwjglCommandBuffer();
        if (!upscaler.prepare(
                lwjglCommandBuffer.address(),
                source.width, source.height, destination.width, destination.height,
                DlssConfig.get().qualityMode)) {
            return false;
        }

        // Reset history when the camera moved more than 16 blocks since the last frame.
        boolean resetHistory = !upscaled$hasCurrentCamera
                || !upscaled$hasPreviousCamera
                || upscaled$currentCameraPos == null
                || upscaled$previousCameraPos == null
                || upscaled$currentCameraPos.distanceToSqr(upscaled$previousCameraPos) > 256.0;
        // Rotation and translation feed only the temporal log; a reset reports both as zero.
        float rotationDegrees = resetHistory
                ? 0.0f
                : upscaled$rotationDeltaDegrees(upscaled$currentView, upscaled$previousView);
        double translation = resetHistory
                ? 0.0
                : upscaled$currentCameraPos.distanceTo(upscaled$previousCameraPos);
        // For example, last evaluated frame 41 and current frame 42 give a gap of 1; a skipped
        // frame gives 2.
        long historyGap = upscaled$historyFrameNumber < 0L
                ? -1L
                : upscaled$currentFrameNumber - upscaled$historyFrameNumber;
        boolean timing = GpuTimer.begin(vk, lwjglCommandBuffer);
        var debugMode = TemporalDebugView.mode();
        boolean biasMaskEnabled = DlssConfig.get().biasMaskEnabled;

        if (resetHistory) {
            // Cleared motion vectors mean no reprojection from stale history on a reset frame.
            UpscaleTargets.clearMotionVectors();
            if (biasMaskEnabled) UpscaleTargets.clearBiasMask();
        } else {
            Vec3 cameraDelta = upscaled$currentCameraPos.subtract(upscaled$previousCameraPos);
            // Motion vectors come from the low-res depth, both frames' projection and view
            // matrices, and the camera position delta, at source resolution.
            CameraMotionVectors.render(
                    UpscaleTargets.motionVectorView(), source.getDepthTextureView(),
                    upscaled$currentProjection, upscaled$currentView,
                    upscaled$previousProjection, upscaled$previousView,
                    cameraDelta, source.width, source.height);
            if (debugMode == TemporalDebugView.Mode.REPROJECTION_ERROR) {
                // Rotation-only vectors are needed only by the reprojection-error view.
                CameraMotionVectors.renderRotationOnly(
                        UpscaleTargets.rotationMotionVectorView(), source.getDepthTextureView(),
                        upscaled$currentProjection, upscaled$currentView,
                        upscaled$previousProjection, upscaled$previousView,
                        source.width, source.height);
            }
            if (biasMaskEnabled && upscaled$historyCopiesFresh) {
                TemporalBiasMask.render(UpscaleTargets.biasMaskView(),
                        source.getColorTextureView(), UpscaleTargets.previousColorView(),
                        source.getDepthTextureView(), UpscaleTargets.previousDepthView(),
                        UpscaleTargets.motionVectorView());
                UpscaleTargets.biasMaskRendered();
            }
        }
        // The mask image is passed to evaluate in every case, so it is kept neutral when the
        // feature is off.
        if (!biasMaskEnabled) UpscaleTargets.ensureBiasMaskNeutral();

        long now = System.nanoTime();
        // The first evaluation uses the fixed fallback. Otherwise the gap between evaluations is
        // used, clamped to 1–1000 ms: 8,333,333 ns gives 8.333 ms, and a 2 s stall gives 1000.
        float frameTimeMillis = upscaled$lastUpscaleNanos == 0L
                ? 16.6667f
                : Math.clamp((now - upscaled$lastUpscaleNanos) / 1_000_000.0f, 1.0f, 1000.0f);
        upscaled$lastUpscaleNanos = now;

        // For a perspective matrix m11 = 1/tan(fov/2), so fov = 2·atan(1/|m11|); m11 = 1.428 gives
        // about 1.22 rad, roughly 70°.
        float verticalFov = upscaled$currentProjection == null
                ? (float) Math.toRadians(70.0)
                : 2.0f * (float) Math.atan(1.0f
                        / Math.abs(upscaled$currentProjection.m11()));
        boolean evaluated = upscaler.evaluate(new UpscaleDispatch(
                lwjglCommandBuffer.address(),
                VulkanBackendAccess.image(source.getColorTexture()),
                VulkanBackendAccess.imageView(source.getColorTextureView()),
                VulkanBackendAccess.image(source.getDepthTexture()),
                VulkanBackendAccess.imageView(source.getDepthTextureView()),
                VulkanBackendAccess.image(motionVectors),
                VulkanBackendAccess.imageView(UpscaleTargets.motionVectorView()),
                VulkanBackendAccess.image(UpscaleTargets.biasMask()),
                VulkanBackendAccess.imageView(UpscaleTargets.biasMaskView()),
                VulkanBackendAccess.image(destination.getColorTexture()),
                VulkanBackendAccess.imageView(destination.getColorTextureView()),
                source.width, source.height,
                destination.width, destination.height,
                upscaled$jitterX, upscaled$jitterY, frameTimeMillis,
                0.05f, 1000.0f, verticalFov, resetHistory));

        // The copies are taken after evaluate is recorded, so the previous-frame textures still
        // hold last frame's contents when the bias mask and reprojection view read them.
        boolean copyColor = biasMaskEnabled
                || debugMode == TemporalDebugView.Mode.REPROJECTION_ERROR;
        boolean copyDepth = biasMaskEnabled;
        if (copyColor) {
            RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
                    source.getColorTexture(), UpscaleTargets.previousColor(),
                    0, 0, 0, 0, 0, source.width, source.height);
        }
        if (copyDepth) {
            RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
                    source.getDepthTexture(), UpscaleTargets.previousDepth(),
                    0, 0, 0, 0, 0, source.width, source.height);
        }
        // Fresh only when both copies were made, which happens only with the bias mask enabled.
        upscaled$historyCopiesFresh = copyColor && copyDepth;
        if (timing) GpuTimer.end(lwjglCommandBuffer);

        upscaled$logTemporalState(resetHistory, rotationDegrees, translation, historyGap);
        // The current state becomes the previous state only here, at the end of the full recording
        // path.
        upscaled$historyFrameNumber = upscaled$currentFrameNumber;
        upscaled$previousProjection.set(upscaled$currentProjection);
        upscaled$previousView.set(upscaled$currentView);
        upscaled$previousCameraPos = upscaled$currentCameraPos;
        upscaled$hasPreviousCamera = upscaled$hasCurrentCamera;

        return evaluated;
    }

    @Unique
    private void upscaled$logTemporalState(
            boolean resetHistory, float rotationDegrees, double translation, long historyGap) {
        // Logs every 5 frames while moving (over 0.25° of rotation or 0.005 of translation), every
        // 60 frames when still, and on every reset frame.
        if (!UPSCALED_TEMPORAL_LOGGING) return;
        boolean moving = rotationDegrees > 0.25f || translation > 0.005;
        long interval = moving ? 5L : 60L;
        if (!resetHistory && upscaled$currentFrameNumber - upscaled$lastTemporalLogFrame < interval) {
            return;
        }

        upscaled$lastTemporalLogFrame = upscaled$currentFrameNumber;
        Upscaled.LOGGER.info(
                "[Upscaled/Temporal] frame={} historyFrame={} gap={} reset={} rotationDeg={} translation={} jitter=({},{}) copySubmittedFrame={}",
                upscaled$currentFrameNumber, upscaled$historyFrameNumber, historyGap,
                resetHistory, String.format(Locale.ROOT, "%.4f", rotationDegrees),
                String.format(Locale.ROOT, "%.6f", translation),
                String.format(Locale.ROOT, "%.3f", upscaled$jitterX),
                String.format(Locale.ROOT, "%.3f", upscaled$jitterY),
                upscaled$currentFrameNumber);
        // Outside a reset, a gap other than 1 means some frames skipped evaluation.
        if (!resetHistory && historyGap != 1L) {
            Upscaled.LOGGER.warn("[Upscaled/Temporal] Unexpected camera/history frame gap: {}", historyGap);
        }
    }

    /**
     * Quaternions are extracted from the view matrices' rotation parts. |dot| treats q and -q as
     * the same rotation, and the clamp keeps acos in its domain against rounding. A dot of 0.99996
     * gives 2·acos ≈ 0.0179 rad, about 1.02°.
     */
    @Unique
    private float upscaled$rotationDeltaDegrees(Matrix4fc current, Matrix4fc previous) {
        upscaled$rotationScratchA.setFromNormalized(current);
        upscaled$rotationScratchB.setFromNormalized(previous);
        float dot = Math.abs(upscaled$rotationScratchA.dot(upscaled$rotationScratchB));
        dot = Math.clamp(dot, 0.0f, 1.0f);
        return (float) Math.toDegrees(2.0 * Math.acos(dot));
    }

    /**
     * Fallback and reference path: one draw with the TRACY_BLIT pipeline, sampling the low-res
     * color through a linear-filtered, clamp-to-edge sampler into the destination's color and
     * depth views, with no clear values.
     */
    @Unique
    private static void upscaled$spatialUpscale(TextureTarget source, RenderTarget destination) {
        // The assert is checked only when the JVM runs with assertions enabled.
        assert destination.getColorTextureView() != null;

        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(
                        () -> "Upscaled spatial reference pass",
                        destination.getColorTextureView(),
                        Optional.empty(),
                        destination.getDepthTextureView(),
                        OptionalDouble.empty())
        ) {
            pass.setPipeline(RenderPipelines.TRACY_BLIT);
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture(
                    "InSampler",
                    source.getColorTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR)
            );
            pass.draw(3, 1, 0, 0);
        }
    }
}
