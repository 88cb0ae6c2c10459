/*
 * Adds an options page to Sodium's video settings with one group of four controls: an on/off
 * toggle, a backend choice, a quality mode and an overlay toggle. Each control reads and writes a
 * public field on the DlssConfig singleton through its binding. Each takes its reset value from a
 * fresh DlssConfig, and all four share one storage handler that writes the whole config to disk.
 */
package org.calravo.upscaled.compat.sodium;

import java.util.Locale;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.calravo.upscaled.config.DlssConfig;
import org.calravo.upscaled.config.UpscaleQualityMode;
import org.calravo.upscaled.config.UpscalerBackend;

/**
 * Registers the Upscaled options page inside Sodium's video-settings screen.
 */
public final class UpscaledSodiumConfig implements ConfigEntryPoint {

    /**
     * A separate instance whose field initializers serve as the defaults; nothing here saves or
     * changes it, so its values are exactly those of a freshly built config.
     */
    private static final DlssConfig DEFAULTS = new DlssConfig();

    /**
     * Bindings call DlssConfig.get() only when Sodium reads or writes an option, so the first such
     * access loads the config file if no earlier code has.
     */
    @Override
    public void registerConfigLate(ConfigBuilder builder) {
        // One handler for all four options; each call saves every field of the singleton, not just
        // the option that changed, because save() serializes the whole object.
        StorageEventHandler save = () -> DlssConfig.get().save();

        // Enum labels come from translation keys built from the constant name, lowercased with
        // Locale.ROOT so the key does not change under locales with special casing rules; for
        // example, ULTRA_PERFORMANCE gives "upscaled.quality.ultra_performance" and FSR3 gives
        // "upscaled.backend.fsr3".
        builder.registerOwnModOptions()
            .addPage(builder.createOptionPage()
                .setName(Component.translatable("upscaled.options.header"))
                .addOptionGroup(builder.createOptionGroup()
                    .setName(Component.translatable("upscaled.options.group"))
                    .addOption(builder.createBooleanOption(Identifier.parse("upscaled:enabled"))
                        .setName(Component.translatable("upscaled.options.dlss"))
                        .setTooltip(Component.translatable("upscaled.options.dlss.tooltip"))
                        .setImpact(OptionImpact.HIGH)
                        .setDefaultValue(DEFAULTS.dlssEnabled)
                        .setBinding(b -> DlssConfig.get().dlssEnabled = b,
                                    () -> DlssConfig.get().dlssEnabled)
                        .setStorageHandler(save))

                    .addOption(builder.createEnumOption(Identifier.parse("upscaled:backend"), UpscalerBackend.class)
                        .setName(Component.translatable("upscaled.options.backend"))
                        .setTooltip(Component.translatable("upscaled.options.backend.tooltip"))
                        .setImpact(OptionImpact.VARIES)
                        .setElementNameProvider(b -> Component.translatable("upscaled.backend." + b.name().toLowerCase(Locale.ROOT)))
                        .setDefaultValue(DEFAULTS.backend)
                        .setBinding(b -> DlssConfig.get().backend = b,
                                    () -> DlssConfig.get().backend)
                        .setStorageHandler(save))

                    .addOption(builder.createEnumOption(Identifier.parse("upscaled:quality"), UpscaleQualityMode.class)
                        .setName(Component.translatable("upscaled.options.quality"))
                        .setTooltip(Component.translatable("upscaled.options.quality.tooltip"))
                        .setImpact(OptionImpact.VARIES)
                        .setElementNameProvider(m -> Component.translatable("upscaled.quality." + m.name().toLowerCase(Locale.ROOT)))
                        .setDefaultValue(DEFAULTS.qualityMode)
                        .setBinding(m -> DlssConfig.get().qualityMode = m,
                                    () -> DlssConfig.get().qualityMode)
                        .setStorageHandler(save))

                    .addOption(builder.createBooleanOption(Identifier.parse("upscaled:overlay"))
                        .setName(Component.translatable("upscaled.options.overlay"))
                        .setTooltip(Component.translatable("upscaled.options.overlay.tooltip"))
                        .setImpact(OptionImpact.LOW)
                        .setDefaultValue(DEFAULTS.overlayEnabled)
                        .setBinding(b -> DlssConfig.get().overlayEnabled = b,
                                    () -> DlssConfig.get().overlayEnabled)
                        .setStorageHandler(save))
                )
            );
    }
}
