package org.calravo.upscaled.config;

/**
 * User's pick of which upscaler backend to use.
 */
public enum UpscalerBackend {
    /**
     * Default value, also used when the stored backend is null or unrecognized.
     */
    AUTO,
    DLSS,
    FSR3
}
