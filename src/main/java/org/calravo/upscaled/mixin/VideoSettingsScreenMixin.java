/*
 * Appends an upscaling section to the video settings screen: a header, then two rows of two
 * options. One row holds the enable toggle and the backend choice, the other the quality mode and
 * the overlay toggle. Each option takes its starting value from the current DlssConfig when the
 * screen adds its options. Each change callback writes its one field back to the shared config and
 * saves it at once, so there is no separate apply step.
 */
package org.calravo.upscaled.mixin;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.network.chat.Component;

import org.calravo.upscaled.config.DlssConfig;
import org.calravo.upscaled.config.UpscaleQualityMode;
import org.calravo.upscaled.config.UpscalerBackend;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VideoSettingsScreen.class)
public abstract class VideoSettingsScreenMixin extends OptionsSubScreen {

    /**
     * Only present to satisfy the OptionsSubScreen constructor so the class compiles.
     */
    private VideoSettingsScreenMixin(Screen lastScreen, Options options, Component title) {
        super(lastScreen, options, title);
    }

    @Inject(method = "addOptions", at = @At("TAIL"))
    private void upscaled$addOptions(CallbackInfo ci) {
        // Runs at the end of addOptions, so these rows appear below the vanilla options.
        this.list.addHeader(Component.translatable("upscaled.options.header"));
        this.list.addSmall(upscaled$dlssToggle(), upscaled$backend());
        this.list.addSmall(upscaled$qualityMode(), upscaled$overlayToggle());
    }

    @Unique
    private static OptionInstance<UpscalerBackend> upscaled$backend() {
        // The option's codec encodes a backend as its index in this list, so an encoded 1 decodes
        // to the second UpscalerBackend constant; reordering the enum changes what encoded indices
        // mean.
        List<UpscalerBackend> values = Arrays.asList(UpscalerBackend.values());
        // Button labels come from the lower-cased constant name under the upscaled.backend.
        // prefix, using Locale.ROOT so the key does not vary with the system locale.
        return new OptionInstance<>("upscaled.options.backend",
                OptionInstance.cachedConstantTooltip(Component.translatable("upscaled.options.backend.tooltip")),
                (caption, value) -> Component.translatable("upscaled.backend." + value.name().toLowerCase(Locale.ROOT)),
                new OptionInstance.Enum<>(values, Codec.INT.xmap(values::get, values::indexOf)),
                DlssConfig.get().backend,
                value -> {
                    // Fetches the config at change time rather than capturing it, then saves on
                    // every change.
                    DlssConfig config = DlssConfig.get();
                    config.backend = value;
                    config.save();
                });
    }

    @Unique
    private static OptionInstance<Boolean> upscaled$dlssToggle() {
        return OptionInstance.createBoolean(
                "upscaled.options.dlss",
                OptionInstance.cachedConstantTooltip(Component.translatable("upscaled.options.dlss.tooltip")),
                DlssConfig.get().dlssEnabled,
                value -> {
                    DlssConfig config = DlssConfig.get();
                    config.dlssEnabled = value;
                    config.save();
                });
    }

    @Unique
    private static OptionInstance<UpscaleQualityMode> upscaled$qualityMode() {
        // Same index-based codec as the backend option, so it is tied to UpscaleQualityMode's
        // declaration order.
        List<UpscaleQualityMode> values = Arrays.asList(UpscaleQualityMode.values());
        return new OptionInstance<>("upscaled.options.quality",
                OptionInstance.cachedConstantTooltip(Component.translatable("upscaled.options.quality.tooltip")),
                (caption, value) -> Component.translatable("upscaled.quality." + value.name().toLowerCase(Locale.ROOT)),
                new OptionInstance.Enum<>(values, Codec.INT.xmap(values::get, values::indexOf)),
                DlssConfig.get().qualityMode,
                value -> {
                    DlssConfig config = DlssConfig.get();
                    config.qualityMode = value;
                    config.save();
                });
    }

    @Unique
    private static OptionInstance<Boolean> upscaled$overlayToggle() {
        return OptionInstance.createBoolean(
                "upscaled.options.overlay",
                OptionInstance.cachedConstantTooltip(Component.translatable("upscaled.options.overlay.tooltip")),
                DlssConfig.get().overlayEnabled,
                value -> {
                    DlssConfig config = DlssConfig.get();
                    config.overlayEnabled = value;
                    config.save();
                });
    }
}
