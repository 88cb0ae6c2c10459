package org.calravo.upscaled;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;

import org.calravo.upscaled.render.UpscaleTargets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10's render size rule when no backend gives a size: half the output, and the jitter phases that follow from it. */
class RenderSizeFallbackTest {
    @TempDir
    Path gameDir;

    @Test
    void withoutABackendSizeTheTargetIsHalfTheOutput() {
        System.setProperty("host.gameDir", gameDir.toString());
        RenderSystem.initRenderer(new GpuDevice(new GlDevice()));
        var target = UpscaleTargets.worldTarget(1920, 1080);
        assertEquals(960, target.width);
        assertEquals(540, target.height);
        assertEquals(32, UpscaleTargets.jitterPhaseCount());
        UpscaleTargets.destroy();
    }
}
