package net.minecraft.client;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's option: caption key, tooltip, value names, allowed values and a change callback. */
public final class OptionInstance<T> {
    private final String captionKey;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.captionKey = captionKey;
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public static OptionInstance<Boolean> createBoolean(String captionKey, TooltipSupplier<Boolean> tooltip,
                                                        boolean initialValue, Consumer<Boolean> onValueUpdate) {
        // Booleans show as the literal texts ON and OFF here, where the game's boolean options use
        // its translatable on and off texts.
        return new OptionInstance<>(captionKey, tooltip, (caption, on) -> Component.literal(on ? "ON" : "OFF"),
                () -> List.of(true, false), initialValue, onValueUpdate);
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component tooltip) {
        return value -> tooltip;
    }

    public String captionKey() {
        return captionKey;
    }

    public String describe() {
        Component caption = Component.translatable(captionKey);
        Component tip = tooltip.apply(value);
        return caption.getString() + ": " + toString.toString(caption, value).getString() + (tip == null ? "" : " - " + tip.getString());
    }

    /** As clicking through to the named value would: the callback runs when the value changes. */
    public void set(String text) {
        // Unlike the game's set, which takes a value of the option's type, this matches the text
        // against each allowed value's toString, ignoring case.
        for (T candidate : values.values()) {
            if (candidate.toString().equalsIgnoreCase(text)) {
                if (!Objects.equals(candidate, value)) {
                    value = candidate;
                    onValueUpdate.accept(candidate);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no value " + text + " for " + captionKey + ", one of " + values.values());
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    @FunctionalInterface
    public interface ValueSet<T> {
        List<T> values();
    }

    public record Enum<T>(List<T> values, Codec<T> codec) implements ValueSet<T> {
    }
}
