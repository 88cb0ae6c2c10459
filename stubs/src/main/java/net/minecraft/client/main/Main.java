package net.minecraft.client.main;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.textures.GpuTexture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;

/**
 * Stand-in for the game's main: starts the client, then runs the host's typed commands from stdin
 * (frames, passes, projection, hud, textures, video, set, move, turn, resize, quit), answering on stdout.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        int width = 1920;
        int height = 1080;
        boolean vulkan = true;
        boolean sodium = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--opengl" -> vulkan = false;
                case "--sodium" -> sodium = true;
                case "--size" -> {
                    String[] size = args[++i].split("x");
                    width = Integer.parseInt(size[0]);
                    height = Integer.parseInt(size[1]);
                }
                // An unknown argument stops startup here, while the game's own main lets
                // unrecognized options through.
                default -> throw new IllegalArgumentException("Unknown game argument " + args[i]);
            }
        }
        Minecraft minecraft = new Minecraft(width, height, vulkan);
        VideoSettingsScreen screen = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] word = line.trim().split("\\s+");
            try {
                switch (word[0]) {
                    case "" -> { }
                    case "frames" -> {
                        int frames = Integer.parseInt(word[1]);
                        for (int i = 0; i < frames; i++) minecraft.renderFrame(true);
                        System.out.println("rendered " + frames + " frames");
                    }
                    case "passes" -> CommandEncoder.lastFrame().forEach(System.out::println);
                    case "projection" -> System.out.printf(java.util.Locale.ROOT, "projection m20=%.6f m21=%.6f%n",
                            ProjectionMatrixBuffer.LAST.m20(), ProjectionMatrixBuffer.LAST.m21());
                    case "hud" -> minecraft.hudText.forEach(System.out::println);
                    case "textures" -> GpuTexture.LIVE.forEach(System.out::println);
                    case "video" -> {
                        if (sodium) {
                            System.out.println("== Sodium Video Settings ==");
                            for (ConfigBuilder.Page page : ConfigBuilder.PAGES) {
                                System.out.println("Page " + page.name.getString());
                                for (ConfigBuilder.Group group : page.groups) {
                                    System.out.println("  Group " + group.name.getString());
                                    group.options.forEach(option -> System.out.println("    " + option.describe()));
                                }
                            }
                        } else {
                            screen = openVideoSettings(minecraft);
                            System.out.println("== " + screen.getTitle().getString() + " ==");
                            screen.optionsList().lines().forEach(System.out::println);
                        }
                    }
                    case "set" -> {
                        if (sodium) {
                            ConfigBuilder.PAGES.stream().flatMap(page -> page.groups.stream()).flatMap(group -> group.options.stream())
                                    .filter(option -> option.id.toString().equals(word[1])).findFirst()
                                    .orElseThrow(() -> new IllegalArgumentException("no option " + word[1])).set(word[2]);
                        } else {
                            if (screen == null) screen = openVideoSettings(minecraft);
                            screen.optionsList().find(word[1]).set(word[2]);
                        }
                        System.out.println("set " + word[1] + " " + word[2]);
                    }
                    case "move" -> minecraft.cameraPos = minecraft.cameraPos.add(
                            Double.parseDouble(word[1]), Double.parseDouble(word[2]), Double.parseDouble(word[3]));
                    case "turn" -> {
                        minecraft.yaw += Float.parseFloat(word[1]);
                        minecraft.pitch += Float.parseFloat(word[2]);
                    }
                    case "resize" -> minecraft.resize(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
                    case "quit" -> {
                        quit(minecraft);
                        return;
                    }
                    default -> System.out.println("error: unknown command " + word[0]);
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        quit(minecraft);
    }

    private static VideoSettingsScreen openVideoSettings(Minecraft minecraft) {
        VideoSettingsScreen screen = new VideoSettingsScreen(null, minecraft.options);
        screen.init();
        return screen;
    }

    private static void quit(Minecraft minecraft) {
        minecraft.close();
        System.out.println("textures still open: " + GpuTexture.LIVE.size());
        GpuTexture.LIVE.forEach(System.out::println);
    }
}
