/*
 * Lists the quality modes, each carrying two fixed ints returned by ngxValue() and fsrValue();
 * QUALITY is the config default and NATIVE_AA has fsrValue 0.
 */
package org.calravo.upscaled.config;

public enum UpscaleQualityMode {
    ULTRA_PERFORMANCE(3, 4),
    PERFORMANCE(0, 3),
    BALANCED(1, 2),
    QUALITY(2, 1),
    // Native-resolution AA, no upscaling.
    NATIVE_AA(5, 0);

    private final int ngxValue;
    private final int fsrValue;

    UpscaleQualityMode(int ngxValue, int fsrValue) {
        this.ngxValue = ngxValue;
        this.fsrValue = fsrValue;
    }

    public int ngxValue() {
        return ngxValue;
    }

    public int fsrValue() {
        return fsrValue;
    }
}
