package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's options list: headers and rows of one or two options. */
public class OptionsList {
    /**
     * Rows are a plain list of headers and option arrays rather than the game's entry widgets;
     * lines and find read them back.
     */
    private final List<Object> rows = new ArrayList<>();

    public void addHeader(Component header) {
        rows.add(header);
    }

    public void addBig(OptionInstance<?> option) {
        rows.add(new OptionInstance<?>[] {option});
    }

    public void addSmall(OptionInstance<?> left, OptionInstance<?> right) {
        rows.add(new OptionInstance<?>[] {left, right});
    }

    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (Object row : rows) {
            if (row instanceof Component header) {
                lines.add("== " + header.getString() + " ==");
            } else {
                for (OptionInstance<?> option : (OptionInstance<?>[]) row) lines.add("  [" + option.captionKey() + "] " + option.describe());
            }
        }
        return lines;
    }

    public OptionInstance<?> find(String captionKey) {
        for (Object row : rows) {
            if (row instanceof OptionInstance<?>[] options) {
                for (OptionInstance<?> option : options) if (option.captionKey().equals(captionKey)) return option;
            }
        }
        throw new IllegalArgumentException("no option " + captionKey + " on this screen");
    }
}
