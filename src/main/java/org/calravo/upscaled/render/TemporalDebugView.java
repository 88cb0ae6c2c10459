/*
 * Holds a single static debug view mode, seeded from the upscaled.debugView system property and
 * stepped through the modes by cycle.
 */
package org.calravo.upscaled.render;

import java.util.Locale;

import org.calravo.upscaled.Upscaled;

/** Selectable debug view for the temporal inputs. */
public final class TemporalDebugView {
    public enum Mode {
        OFF,
        MOTION_VECTORS,
        DEPTH,
        BIAS_MASK,
        REPROJECTION_ERROR,
        LINEAR_REFERENCE
    }

    private static Mode mode = initialMode();

    private TemporalDebugView() {}

    private static Mode initialMode() {
        // Matching ignores case, so "depth" selects DEPTH; unknown names fall back to OFF.
        String requested = System.getProperty("upscaled.debugView", "OFF");
        try {
            return Mode.valueOf(requested.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Mode.OFF;
        }
    }

    public static Mode mode() {
        return mode;
    }

    public static void cycle() {
        Mode[] modes = Mode.values();
        // Wraps after the last constant, so LINEAR_REFERENCE advances to OFF.
        mode = modes[(mode.ordinal() + 1) % modes.length];
        Upscaled.LOGGER.info("[Upscaled] Temporal debug view: {}", mode);
    }
}
