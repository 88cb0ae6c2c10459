package net.minecraft.client;

/** Stand-in for the game's options: the two vanilla video rows the stand-in screen shows. */
public class Options {
    public final OptionInstance<Boolean> preferVulkan;
    public final OptionInstance<Boolean> enableVsync = OptionInstance.createBoolean("options.vsync", value -> null, true, value -> {});

    public Options(boolean vulkan) {
        // Takes effect at the next start, as in the game; the stand-in is started with or without --opengl.
        preferVulkan = OptionInstance.createBoolean("options.preferVulkan", value -> null, vulkan, value -> {});
    }
}
