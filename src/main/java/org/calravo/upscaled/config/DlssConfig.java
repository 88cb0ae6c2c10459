/*
 * Keeps the mod's settings in one lazily loaded instance backed by a pretty-printed JSON file,
 * upscaled.json, in the platform config directory. get() loads it on first use, callers change its
 * public fields directly, and save() writes every field back.
 */
package org.calravo.upscaled.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.calravo.upscaled.Upscaled;
import org.calravo.upscaled.platform.Platform;

public class DlssConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads, so the file location is fixed for the rest of the
     * process.
     */
    private static final Path PATH = Platform.get().getConfigDir().resolve("upscaled.json");

    private static DlssConfig INSTANCE;

    public boolean dlssEnabled  = false;
    public UpscalerBackend backend = UpscalerBackend.AUTO;
    public boolean overlayEnabled = false;
    public UpscaleQualityMode qualityMode = UpscaleQualityMode.QUALITY;

    public boolean biasMaskEnabled = true;

    public boolean debugHotkeyEnabled = false;

    public static DlssConfig get() {
        if (INSTANCE == null) {
            INSTANCE = load();
        }
        return INSTANCE;
    }

    /**
     * Falls back to a fresh default instance when the file is absent, unreadable, malformed, or
     * empty, since Gson returns null for empty input.
     */
    private static DlssConfig load() {
        if (Files.exists(PATH)) {
            try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                DlssConfig cfg = GSON.fromJson(reader, DlssConfig.class);
                if (cfg != null) {
                    // Enums can come back null (explicit null or unknown value in the file).
                    if (cfg.qualityMode == null) cfg.qualityMode = UpscaleQualityMode.QUALITY;
                    if (cfg.backend == null) cfg.backend = UpscalerBackend.AUTO;
                    return cfg;
                }
            } catch (IOException | JsonParseException e) {
                Upscaled.LOGGER.warn("[DLSS Toggle] Failed to read config, using defaults", e);
            }
        }
        return new DlssConfig();
    }

    public void save() {
        try {
            // Creates missing parent folders first, because the writer would otherwise fail when
            // the config directory does not exist yet. Failures are only logged, so the in-memory
            // values stay in effect.
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            Upscaled.LOGGER.error("[DLSS Toggle] Failed to save config", e);
        }
    }
}
