package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Sodium's config builder. The pages mods add here are what the stand-in's Sodium
 * video settings screen shows; a change goes through the option's binding, then its storage handler.
 */
public class ConfigBuilder {
    public static final List<Page> PAGES = new ArrayList<>();

    public ConfigBuilder registerOwnModOptions() {
        return this;
    }

    public ConfigBuilder addPage(Page page) {
        PAGES.add(page);
        return this;
    }

    public Page createOptionPage() {
        return new Page();
    }

    public Group createOptionGroup() {
        return new Group();
    }

    public Option<Boolean> createBooleanOption(Identifier id) {
        return new Option<>(id, List.of(false, true));
    }

    public <E extends Enum<E>> Option<E> createEnumOption(Identifier id, Class<E> type) {
        return new Option<>(id, List.of(type.getEnumConstants()));
    }

    public static final class Page {
        public Component name;
        public final List<Group> groups = new ArrayList<>();

        public Page setName(Component name) {
            this.name = name;
            return this;
        }

        public Page addOptionGroup(Group group) {
            groups.add(group);
            return this;
        }
    }

    public static final class Group {
        public Component name;
        public final List<Option<?>> options = new ArrayList<>();

        public Group setName(Component name) {
            this.name = name;
            return this;
        }

        public Group addOption(Option<?> option) {
            options.add(option);
            return this;
        }
    }

    public static final class Option<V> {
        public final Identifier id;
        private final List<V> values;
        private Component name;
        private Component tooltip;
        private OptionImpact impact;
        private Function<V, Component> elementName = v -> Component.literal(v instanceof Boolean b ? (b ? "ON" : "OFF") : v.toString());
        private Consumer<V> setter;
        private Supplier<V> getter;
        private StorageEventHandler storage = () -> {};

        Option(Identifier id, List<V> values) {
            this.id = id;
            this.values = values;
        }

        public Option<V> setName(Component name) {
            this.name = name;
            return this;
        }

        public Option<V> setTooltip(Component tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Option<V> setImpact(OptionImpact impact) {
            this.impact = impact;
            return this;
        }

        public Option<V> setElementNameProvider(Function<V, Component> elementName) {
            this.elementName = elementName;
            return this;
        }

        /**
         * The value is dropped in this stub, while Sodium's option builder keeps it as the
         * option's default.
         */
        public Option<V> setDefaultValue(V value) {
            return this;
        }

        public Option<V> setBinding(Consumer<V> setter, Supplier<V> getter) {
            this.setter = setter;
            this.getter = getter;
            return this;
        }

        public Option<V> setStorageHandler(StorageEventHandler storage) {
            this.storage = storage;
            return this;
        }

        public String describe() {
            return name.getString() + ": " + elementName.apply(getter.get()).getString()
                    + " [" + id + ", impact " + impact + "] - " + tooltip.getString();
        }

        /** As a click on the value would: picks the value by name, applies it, then saves. */
        public void set(String text) {
            for (V value : values) {
                if (value.toString().equalsIgnoreCase(text)) {
                    setter.accept(value);
                    storage.afterSave();
                    return;
                }
            }
            throw new IllegalArgumentException("no value " + text + " for " + id + ", one of " + values);
        }
    }
}
