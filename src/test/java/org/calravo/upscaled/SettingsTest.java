/*
 * Checks the settings path end to end: what the vanilla video screen and the Sodium page print,
 * how a 'set' command writes config/upscaled.json, and how the config is read back at start,
 * including missing, broken and partly invalid files. Each test runs the fabric host, or both
 * loaders, in its own temporary game folder through StandInHost, typing 'video' to print a screen
 * and 'set <option> <value>' to change one, then inspects the output and the file on disk.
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

/** Jobs 4, 5, 6 and 8: the config file, both settings screens, and the backend switch they trigger. */
class SettingsTest {
    @TempDir
    Path gameDir;

    /**
     * Starts a fabric host with the given extra host options and prints the vanilla video settings
     * screen once.
     */
    private StandInHost.Output video(String... options) throws Exception {
        return StandInHost.run("fabric", gameDir, List.of(options), "video");
    }

    @Test
    void videoSettingsShowsUpscaledRowsAfterVanillaAndSavesEachChange() throws Exception {
        // Options on the vanilla screen are addressed by their translation keys; values are typed
        // in lower case and saved as upper-case enum names.
        var out = StandInHost.run("fabric", gameDir, List.of(), "video",
                "set upscaled.options.quality performance", "set upscaled.options.backend fsr3");
        String text = out.text();
        // The Upscaled section header must come after vanilla's VSync row, so the mod's rows
        // follow the game's own.
        assertTrue(text.indexOf("VSync") < text.indexOf("== Upscaled =="), text);
        // The screen is printed before the two changes, so each row shows its default value
        // followed by its tooltip.
        assertTrue(out.has("Upscaling: OFF - Renders the world at a lower resolution"), text);
        assertTrue(out.has("Upscaler: Auto - "), text);
        assertTrue(out.has("Quality: Quality - "), text);
        assertTrue(out.has("Status Overlay: OFF - "), text);
        // Both new values are in the file, so each set saved on its own.
        assertTrue(StandInHost.config(gameDir).contains("\"qualityMode\": \"PERFORMANCE\""));
        assertTrue(StandInHost.config(gameDir).contains("\"backend\": \"FSR3\""));
    }

    @Test
    void sodiumPageIsRegisteredOnBothLoadersAndSavesThroughItsStorageHandler() throws Exception {
        // Each loader gets its own subfolder, so the two runs keep separate config files.
        for (String loader : List.of("fabric", "neoforge")) {
            Path dir = gameDir.resolve(loader);
            // --sodium makes the host show a Sodium page whose options use ids like
            // upscaled:quality; the page is printed before and after the change.
            var out = StandInHost.run(loader, dir, List.of("--sodium"), "video", "set upscaled:quality balanced", "video");
            // Two 'video' commands give two page headers, so the page is registered once per
            // loader rather than twice.
            assertEquals(2, out.count("Page Upscaled"), out.text());
            // The bracket holds the option id and the performance impact the Sodium page reports
            // for it.
            assertTrue(out.has("Upscaling: OFF [upscaled:enabled, impact HIGH]"), out.text());
            assertTrue(out.has("Upscaler: Auto [upscaled:backend, impact VARIES]"));
            assertTrue(out.has("Status Overlay: OFF [upscaled:overlay, impact LOW]"));
            assertTrue(out.has("Quality: Balanced [upscaled:quality"), out.text());
            // The change made through the Sodium storage handler reached the same config file the
            // vanilla screen writes.
            assertTrue(StandInHost.config(dir).contains("\"qualityMode\": \"BALANCED\""));
        }
    }

    @Test
    void changingTheBackendInEitherScreenReinitializesOnTheNextFrame() throws Exception {
        // Two cases: the vanilla option key with no extra host options, and the Sodium id with
        // --sodium; subList(1, size) passes everything after the key as host options.
        for (List<String> screen : List.of(List.of("upscaled.options.backend"), List.of("upscaled:backend", "--sodium"))) {
            String change = "set " + screen.get(0) + " fsr3";
            // A separate subfolder per case keeps each run's config apart.
            String text = StandInHost.run("fabric", gameDir.resolve(screen.get(0)), screen.subList(1, screen.size()),
                    "frames 1", change, "frames 1").text();
            // Compared by position: the NGX shutdown and FSR3 init must be printed after the set
            // command; a missing line gives indexOf -1 and fails as well.
            assertTrue(text.indexOf("[Upscaled/NGX] shutdown") > text.indexOf(change), text);
            assertTrue(text.indexOf("[Upscaled/FSR3] init") > text.indexOf(change), text);
        }
    }

    @Test
    void reinitializesOnlyWhenTheRequestChanges() throws Exception {
        // Re-selecting auto, which is already the default, and changing the toggle and the quality
        // must not restart the backend, so NGX starts exactly once and FSR3 never.
        var out = StandInHost.run("fabric", gameDir, List.of("--sodium"), "frames 1", "set upscaled:backend auto",
                "set upscaled:enabled true", "set upscaled:quality performance", "frames 2");
        assertEquals(1, out.count("[Upscaled/NGX] init"), out.text());
        assertFalse(out.has("[Upscaled/FSR3] init"));
    }

    @Test
    void missingFileGivesDefaultsWithoutWritingOne() throws Exception {
        // No config is written beforehand, so the defaults shown come from code, and reading alone
        // must not create the file.
        var out = video();
        assertTrue(out.has("Upscaling: OFF") && out.has("Quality: Quality") && out.has("Upscaler: Auto"), out.text());
        assertFalse(Files.exists(gameDir.resolve("config/upscaled.json")));
    }

    @Test
    void validFileIsRead() throws Exception {
        // Every field holds a non-default value, so each row proves it was read rather than
        // defaulted.
        StandInHost.writeConfig(gameDir, "{\"dlssEnabled\": true, \"backend\": \"FSR3\", \"overlayEnabled\": true, \"qualityMode\": \"ULTRA_PERFORMANCE\"}");
        var out = video();
        assertTrue(out.has("Upscaling: ON") && out.has("Upscaler: FSR 3") && out.has("Status Overlay: ON"), out.text());
        assertTrue(out.has("Quality: Ultra Performance"), out.text());
    }

    @Test
    void brokenFileIsLoggedAndLeftInPlaceWithDefaults() throws Exception {
        // Truncated JSON: the read fails, the failure is logged, defaults are used, and the file
        // keeps the exact text written.
        StandInHost.writeConfig(gameDir, "{ \"dlssEnabled\": tru");
        var out = video();
        assertTrue(out.has("Failed to read config, using defaults"), out.text());
        assertTrue(out.has("Upscaling: OFF"));
        assertEquals("{ \"dlssEnabled\": tru", StandInHost.config(gameDir));
    }

    @Test
    void nullOrUnknownEnumsFallBackToQualityAndAuto() throws Exception {
        // A null quality and a backend name outside the enum each fall back on their own, while
        // the valid dlssEnabled in the same file is still kept.
        StandInHost.writeConfig(gameDir, "{\"dlssEnabled\": true, \"qualityMode\": null, \"backend\": \"XESS\"}");
        var out = video();
        assertTrue(out.has("Upscaling: ON") && out.has("Quality: Quality - ") && out.has("Upscaler: Auto - "), out.text());
    }

    @Test
    void saveWritesPrettyJsonAndCreatesTheFolder() throws Exception {
        // A set on a fresh folder: saving must create config/ itself and write two-space indented
        // JSON with dlssEnabled first and backend second.
        StandInHost.run("fabric", gameDir, List.of(), "set upscaled.options.dlss true");
        assertTrue(StandInHost.config(gameDir).startsWith("{\n  \"dlssEnabled\": true,\n  \"backend\": \"AUTO\","), StandInHost.config(gameDir));
    }
}
