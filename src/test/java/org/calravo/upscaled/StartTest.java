/*
 * Starts the host once per loader and checks from its output that the mod initialised exactly once
 * and that its mixins ran, that each loader saves the config under the game folder it was given,
 * and that closing the game leaves no textures open. All runs go through StandInHost.run, so each
 * ends with quit and must exit 0.
 */
package org.calravo.upscaled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 2, 3 and 15: each loader starts the mod once with its mixins, resolves its own paths, and shutdown releases everything. */
class StartTest {
    @TempDir
    Path gameDir;

    /**
     * The two failure messages name the mixin whose effect each line shows: the Vulkan probe
     * message after a frame, and the Upscaled header on the video screen.
     */
    private void assertStartedOnceWithMixins(String loader) throws Exception {
        var out = StandInHost.run(loader, gameDir, List.of(), "frames 1", "video");
        assertEquals(1, out.count("[Upscaled] client init"), out.text());
        assertTrue(out.has("Native Vulkan backend acquired"), "MinecraftClientMixin");
        assertTrue(out.has("== Upscaled =="), "VideoSettingsScreenMixin");
    }

    @Test
    void fabricEntrypointRunsOnceAndMixinsApply() throws Exception {
        assertStartedOnceWithMixins("fabric");
    }

    @Test
    void neoForgeModClassIsConstructedOnceAndMixinsApply() throws Exception {
        assertStartedOnceWithMixins("neoforge");
    }

    @Test
    void eachLoaderWritesTheConfigIntoItsOwnConfigDir() throws Exception {
        for (String loader : List.of("fabric", "neoforge")) {
            Path dir = gameDir.resolve(loader);
            StandInHost.run(loader, dir, List.of(), "set upscaled.options.overlay true");
            assertTrue(StandInHost.config(dir).contains("\"overlayEnabled\": true"), loader);
        }
    }

    @Test
    void closingTheGameReleasesTargetsTimerAndUpscalers() throws Exception {
        StandInHost.writeConfig(gameDir, "{\"dlssEnabled\": true}");
        // Three frames with upscaling on create the low-res targets, which the textures command
        // then lists; quit afterwards shuts everything down.
        var out = StandInHost.run("fabric", gameDir, List.of(), "frames 3", "textures");
        assertTrue(out.has("upscaled_bias_mask R8_UNORM 1280x720"), out.text());
        assertTrue(out.has("[Upscaled/NGX] shutdown"));
        // The host's last line after quit counts the textures not yet closed, which must be zero.
        assertTrue(out.text().strip().endsWith("textures still open: 0"), out.text());
        assertFalse(Files.exists(gameDir.resolve("upscaled")), "nothing extracted when no native is bundled");
    }
}
