/*
 * Drives the host through StandInHost with a config file and -D system properties, then checks the
 * printed pass list and HUD text for the temporal debug views and the status overlay. Each test
 * writes config/upscaled.json into its own temporary game folder, starts a fabric host, renders a
 * few frames and searches the captured output for substrings. The F8 test keeps one Session open
 * so that key presses sent by the external xdotool program can land between commands, so it needs
 * xdotool and a window it can find by the name used.
 */
package org.calravo.upscaled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11 and 12: the temporal debug views and the overlay. */
class DebugAndOverlayTest {
    /**
     * JUnit gives each test method its own empty folder here, used as the host's --gameDir, so a
     * config written by one test never reaches another.
     */
    @TempDir
    Path gameDir;

    /**
     * Runs an external command sharing the test's console, fails if it runs longer than 20 seconds
     * or exits non-zero, and puts the argument list in the failure message.
     */
    private static void xdotool(String... args) throws Exception {
        Process process = new ProcessBuilder(args).inheritIO().start();
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), Arrays.toString(args));
    }

    @Test
    void debugViewPropertyIsReadCaseInsensitivelyInAnyLocaleAndUnknownMeansOff() throws Exception {
        // The config turns upscaling on, while the debug view is chosen only by the -D option
        // passed to the host.
        StandInHost.writeConfig(gameDir, "{\"dlssEnabled\": true}");
        // A lower-case name still selects the DEPTH view, which draws once into the main target
        // and samples the low-res world depth.
        var depth = StandInHost.run("fabric", gameDir, List.of("-Dupscaled.debugView=depth"), "frames 2", "passes");
        assertTrue(depth.has("pass 'Upscaled temporal debug view' pipeline=upscaled:pipeline/debug_depth target=Main / Color 1920x1080"
                + " draws=1 inputs=[InSampler=upscaled_world / Depth]"), depth.text());
        // An unrecognised name leaves no debug pass at all, so the words 'debug view' never
        // appear.
        var unknown = StandInHost.run("fabric", gameDir, List.of("-Dupscaled.debugView=heatmap"), "frames 2", "passes");
        assertFalse(unknown.has("debug view"), unknown.text());
        // Under a Turkish default locale, upper-casing 'linear_reference' with that locale turns
        // the i into a dotted capital İ, which would not match LINEAR_REFERENCE, so this run shows
        // the name is still recognised.
        var turkish = StandInHost.run("fabric", gameDir, List.of("-Duser.language=tr", "-Dupscaled.debugView=linear_reference"),
                "frames 2", "passes");
        assertTrue(turkish.has("pass 'Upscaled spatial reference pass'"), turkish.text());
    }

    @Test
    void f8CyclesEveryViewAndWrapsToOff() throws Exception {
        StandInHost.writeConfig(gameDir, "{\"dlssEnabled\": true, \"debugHotkeyEnabled\": true}");
        // Pairs of the message printed on a press and a text expected in the passes drawn
        // afterwards, in cycle order: five views, then back to OFF, where the normal bias-mask
        // pass returns.
        List<String> expected = List.of(
                "[Upscaled] Temporal debug view: MOTION_VECTORS", "pipeline=upscaled:pipeline/debug_motion",
                "[Upscaled] Temporal debug view: DEPTH", "pipeline=upscaled:pipeline/debug_depth",
                "[Upscaled] Temporal debug view: BIAS_MASK", "pipeline=upscaled:pipeline/debug_mask",
                "[Upscaled] Temporal debug view: REPROJECTION_ERROR", "pipeline=upscaled:pipeline/debug_reprojection",
                "[Upscaled] Temporal debug view: LINEAR_REFERENCE", "pass 'Upscaled spatial reference pass' pipeline=minecraft:pipeline/tracy_blit",
                "[Upscaled] Temporal debug view: OFF", "pipeline=upscaled:pipeline/temporal_bias_mask");
        // A Session rather than run, because the key presses must happen while the host stays
        // alive between commands; try-with-resources sends quit at the end.
        try (var session = new StandInHost.Session("fabric", gameDir)) {
            session.send("frames 2", 1);
            // Steps by two through the pairs, so there are six presses, the sixth wrapping to OFF.
            for (int view = 0; view < expected.size(); view += 2) {
                // Focuses the host window found by its title and holds F8 down; --sync waits until
                // the focus has moved before the key is sent.
                xdotool("xdotool", "search", "--name", "Minecraft stand-in", "windowfocus", "--sync", "keydown", "F8");
                // An empty command followed by 3 frames while the key is held, so the host sees
                // the key and prints the view change.
                String pressed = session.send("", 3).text();
                // Releases F8 before the next frames are rendered, so those frames see no held
                // key.
                xdotool("xdotool", "keyup", "F8");
                // One more frame and then the pass list, with 0 frames after it, so this text
                // covers only what happened after the release.
                String drawn = session.send("frames 1", 2).text() + session.send("passes", 0).text();
                assertTrue(pressed.contains(expected.get(view)), pressed);
                assertTrue(drawn.contains(expected.get(view + 1)), drawn);
                // No view message after the release shows that holding the key across 3 frames
                // advanced the view only once.
                assertFalse(drawn.contains("Temporal debug view:"), "one press cycles once: " + drawn);
            }
        }
    }

    @Test
    void overlayShowsResolutionsScaleAndGpuTimeWhileActive() throws Exception {
        // Overlay and upscaling on through the config, so the HUD must show FPS, the backend and
        // quality mode, render and output sizes with their ratio, and the upscale pass's GPU time.
        StandInHost.writeConfig(gameDir, "{\"dlssEnabled\": true, \"overlayEnabled\": true}");
        var hud = StandInHost.run("fabric", gameDir, List.of(), "frames 3", "hud").text();
        // (?s) lets .* span lines; 1920/1280 = 1.50, so QUALITY renders 1280×720 for a 1920×1080
        // window, while FPS and milliseconds vary per run and are matched only by pattern.
        assertTrue(hud.matches("(?s).*\nUpscaled • \\d+ FPS\nDLSS • QUALITY\n1280×720 → 1920×1080 \\(1\\.50×\\)\nupscale \\d+\\.\\d\\d ms GPU\n.*"), hud);
    }

    @Test
    void overlayPropertyShowsOffOrUnavailableWithTheNativeSize() throws Exception {
        // With no config file upscaling stays off, and the -D property alone turns the overlay on,
        // showing 'Upscaler off' with the window size.
        var off = StandInHost.run("fabric", gameDir, List.of("-Dupscaled.overlay=true"), "frames 2", "hud").text();
        assertTrue(off.contains("\nUpscaler off\n1920×1080 native\n"), off);
        StandInHost.writeConfig(gameDir, "{\"dlssEnabled\": true}");
        // Upscaling is requested but noBridges points the library path at an empty folder, so no
        // backend starts and the overlay reports unavailable.
        var unavailable = StandInHost.run("fabric", gameDir, List.of("-Dupscaled.overlay=true", StandInHost.noBridges(gameDir)),
                "frames 2", "hud").text();
        assertTrue(unavailable.contains("\nUpscaler unavailable\n1920×1080 native\n"), unavailable);
        // With no upscaler running there is no GPU time line.
        assertFalse(unavailable.contains("ms GPU"));
    }
}
