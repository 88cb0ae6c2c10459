package net.minecraft.client.gui;

/** Stand-in for the game's font: 6 pixels a character, as most glyphs of the default font. */
public class Font {
    public int width(String text) {
        return text.length() * 6;
    }
}
