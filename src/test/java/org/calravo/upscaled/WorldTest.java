/*
 * Runs the fabric host with upscaling switched on in the config before every test, and checks the
 * low-res world targets, the per-frame evaluate lines, temporal logging and texture usage flags.
 * Most checks parse the evaluate lines the backend prints for each frame: the EVALUATE pattern
 * pulls out the jitter pair and the reset flag, and evaluations returns them in frame order. Host
 * commands such as resize, move and turn change the window or camera between frames, and
 * projection prints the projection matrix terms.
 */
package org.calravo.upscaled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10, 13 and 14: the upscaled world, temporal logging and jitter, and storage images. */
class WorldTest {
    /**
     * Groups 1 and 2 are the x and y jitter as signed decimals; group 3 is the single-digit reset
     * flag of the same evaluate line.
     */
    private static final Pattern EVALUATE = Pattern.compile("evaluate .* jitter=\\(([-0-9.]+),([-0-9.]+)\\) reset=(\\d)");

    @TempDir
    Path gameDir;

    /**
     * Runs before each test, after the temporary folder is set, so every host starts with
     * upscaling on.
     */
    @BeforeEach
    void enable() throws Exception {
        StandInHost.writeConfig(gameDir, "{\"dlssEnabled\": true}");
    }

    private StandInHost.Output run(List<String> options, String... commands) throws Exception {
        return StandInHost.run("fabric", gameDir, options, commands);
    }

    /**
     * Each entry is {"x,y", reset} for one evaluate line, in output order; find scans the whole
     * text across lines.
     */
    private static List<String[]> evaluations(StandInHost.Output out) {
        List<String[]> found = new ArrayList<>();
        Matcher matcher = EVALUATE.matcher(out.text());
        while (matcher.find()) found.add(new String[] {matcher.group(1) + "," + matcher.group(2), matcher.group(3)});
        return found;
    }

    @Test
    void worldRendersLowResWithTemporalInputsAndIsUpscaledIntoTheMainTarget() throws Exception {
        var out = run(List.of(), "frames 3", "passes");
        // QUALITY at 1920x1080 divides each side by 1.5, giving 1280x720.
        assertTrue(out.has("Created low-res world target 1280x720 (output 1920x1080, mode QUALITY, backend optimal)"), out.text());
        assertTrue(out.has("pass 'World' pipeline=minecraft:pipeline/solid target=upscaled_world / Color 1280x720"), out.text());
        assertTrue(out.has("pipeline=upscaled:pipeline/camera_motion target=upscaled_motion_vectors 1280x720"));
        assertTrue(out.has("pipeline=upscaled:pipeline/temporal_bias_mask target=upscaled_bias_mask 1280x720"));
        // The first evaluation has no jitter and the second moves only in y, by -0.167.
        assertEquals(List.of("0.000,0.000", "0.000,-0.167"), evaluations(out).subList(0, 2).stream().map(e -> e[0]).toList());
        assertFalse(out.has("spatial reference pass"), "the upscaler filled the main target");
    }

    @Test
    void renderSizeFollowsWindowAndQualityChanges() throws Exception {
        // A 1280x720 window in QUALITY gives 1280/1.5 = 853.3, so 853 by 480; PERFORMANCE halves
        // each side to 640x360; NATIVE_AA renders at the full 1280x720.
        var out = run(List.of(), "frames 1", "resize 1280 720", "frames 1", "set upscaled.options.quality performance", "frames 1",
                "set upscaled.options.quality native_aa", "frames 1", "passes");
        assertTrue(out.has("Resized low-res world target to 853x480"), out.text());
        assertTrue(out.has("Resized low-res world target to 640x360"), out.text());
        assertTrue(out.has("Resized low-res world target to 1280x720"), out.text());
        assertTrue(out.has("target=upscaled_world / Color 1280x720"), out.text());
    }

    @Test
    void jitterCyclesThroughPhasesSetByTheScaleRatio() throws Exception {
        // 21 frames give 21 evaluations; the first has zero jitter, so the cycle is measured from
        // the second.
        var jitters = evaluations(run(List.of(), "frames 21")).stream().map(e -> e[0]).toList();
        // Output 1920 over render 1280 is a ratio of 1.5, so 8 * 1.5^2 = 18 phases: the 2nd evaluation repeats at the 20th.
        assertEquals(jitters.get(1), jitters.get(19));
        // Evaluations 2 to 19 hold 18 distinct pairs, so no phase repeats inside one cycle.
        assertEquals(18, new HashSet<>(jitters.subList(1, 19)).size());
        // The 21st differs from the 2nd, so the repeat at the 20th is not a constant jitter.
        assertNotEquals(jitters.get(1), jitters.get(20));
    }

    @Test
    void fsrNegatesTheProjectionsYJitterAndALostUpscalerLeavesTheWorldUnjittered() throws Exception {
        // --no-dlss makes AUTO start FSR3; switching to DLSS then leaves no upscaler, since DLSS
        // is absent and does not fall back.
        var out = run(List.of("--no-dlss"), "frames 3", "projection", "set upscaled.options.backend dlss", "frames 2", "projection");
        // Worked: 2*0.25/1280 = 0.000391 and 2*0.167/720 = 0.000463, the two terms expected in the
        // first projection line below.
        assertTrue(out.has("[Upscaled/FSR3] evaluate") && out.has("jitter=(-0.250,0.167)"), out.text());
        // Pre-multiplied by a translation of (2*jx/1280, -2*jy/720), the perspective's third column holds its negation.
        assertEquals(List.of("projection m20=0.000391 m21=0.000463", "projection m20=0.000000 m21=0.000000"), out.lines("projection m"));
    }

    @Test
    void movingMoreThanSixteenBlocksResetsHistory() throws Exception {
        // Reset flag per evaluation: the first frame resets, a 15-block move does not, a 17-block
        // move does, and a 90-degree turn alone does not.
        var resets = evaluations(run(List.of(), "frames 2", "move 15 0 0", "frames 1", "move 0 0 17", "frames 1", "turn 90 0", "frames 1"))
                .stream().map(e -> e[1]).toList();
        assertEquals(List.of("1", "0", "0", "1", "0"), resets);
    }

    @Test
    void temporalLoggingFollowsMotionAndResets() throws Exception {
        // 61 still frames, then ten steps of 0.1 blocks with one frame each, then a 20-block jump,
        // 72 frames in all.
        List<String> commands = new ArrayList<>(List.of("frames 61"));
        for (int i = 0; i < 10; i++) commands.addAll(List.of("move 0.1 0 0", "frames 1"));
        commands.addAll(List.of("move 20 0 0", "frames 1"));
        var lines = run(List.of("-Dupscaled.temporalLogging=true"), commands.toArray(String[]::new)).lines("[Upscaled/Temporal] frame=");
        // Expected logged frames are 1, 61, then 66 and 71 during the small steps, and 72 after
        // the jump; the regex keeps only the number after frame=.
        assertEquals(List.of(1, 61, 66, 71, 72), lines.stream().map(line -> Integer.parseInt(line.replaceAll(".*frame=(\\d+) .*", "$1"))).toList());
        // The first frame and the jump reset history, while frame 66 does not, as 0.1-block steps
        // stay far under the 16-block distance.
        assertTrue(lines.get(0).contains("reset=true") && lines.get(4).contains("reset=true") && lines.get(2).contains("reset=false"));
    }

    @Test
    void jitterPropertyFalseRendersWithoutJitter() throws Exception {
        // With jitter off every frame still gets an evaluation, four in all, each at 0.000,0.000.
        var jitters = evaluations(run(List.of("-Dupscaled.jitter=false"), "frames 4"));
        assertEquals(4, jitters.size());
        assertTrue(jitters.stream().allMatch(e -> e[0].equals("0.000,0.000")));
    }

    @Test
    void colourTexturesGetStorageUsageAndDepthTexturesKeepTheirs() throws Exception {
        var out = run(List.of(), "frames 1", "textures");
        // Colour textures gain STORAGE usage, both the mod's motion vectors and the game's main
        // colour target.
        assertTrue(out.has("upscaled_motion_vectors RG16_FLOAT 1280x720 vkUsage=0x1f STORAGE"), out.text());
        assertTrue(out.has("Main / Color RGBA8_UNORM 1920x1080 vkUsage=0x1f STORAGE"));
        // The trailing newline ends the line there, so the depth texture carries no STORAGE
        // suffix.
        assertTrue(out.has("upscaled_previous_depth D32_FLOAT 1280x720 vkUsage=0x27\n"), out.text());
    }
}
