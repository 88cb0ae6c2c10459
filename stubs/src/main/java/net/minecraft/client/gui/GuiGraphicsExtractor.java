package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's GUI render-state extractor: keeps the text drawn this frame for the host's hud command. */
public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();

    /** Layers only order drawing; the stand-in keeps text alone, in drawing order. */
    public void nextStratum() {
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
    }
}
