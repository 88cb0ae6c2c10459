package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Stand-in host: starts the mod the way Fabric or NeoForge would, then the stand-in game.
 * Usage: host.Host fabric|neoforge MOD_JAR [--sodium] [--opengl] [--size WxH] [--gameDir DIR]
 */
public final class Host {
    private Host() {
    }

    public static void main(String[] args) throws Exception {
        String loaderName = args[0];
        Path modJar = Path.of(args[1]);
        boolean sodium = false;
        List<String> gameArgs = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            switch (args[i]) {
                case "--sodium" -> sodium = true;
                case "--gameDir" -> System.setProperty("host.gameDir", args[++i]);
                default -> gameArgs.add(args[i]);
            }
        }
        if (sodium) gameArgs.add("--sodium");

        URL stubs = Host.class.getProtectionDomain().getCodeSource().getLocation();
        HostMixinService.loader = new HostClassLoader(new URL[] {modJar.toUri().toURL(), stubs}, Host.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(HostMixinService.loader);
        System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);

        List<String> mixinConfigs = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        List<String> sodiumEntries = new ArrayList<>();
        try (JarFile jar = new JarFile(modJar.toFile())) {
            if (loaderName.equals("fabric")) {
                JsonObject meta = JsonParser.parseReader(new InputStreamReader(
                        jar.getInputStream(jar.getEntry("fabric.mod.json")), StandardCharsets.UTF_8)).getAsJsonObject();
                // Mixin configs are read only as strings, while Fabric also accepts objects naming
                // a config and an environment.
                meta.getAsJsonArray("mixins").forEach(config -> mixinConfigs.add(config.getAsString()));
                JsonObject entrypoints = meta.getAsJsonObject("entrypoints");
                // Entrypoints are read only as class names, while Fabric also accepts objects with
                // an adapter and a value, and member references after ::.
                entrypoints.getAsJsonArray("client").forEach(entry -> entries.add(entry.getAsString()));
                JsonElement sodiumUsers = entrypoints.get("sodium:config_api_user");
                if (sodiumUsers != null) sodiumUsers.getAsJsonArray().forEach(entry -> sodiumEntries.add(entry.getAsString()));
            } else {
                readModsToml(jar, mixinConfigs, sodiumEntries);
                entries.addAll(clientModClasses(jar));
            }
        }
        mixinConfigs.forEach(Mixins::addConfiguration);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        ClassLoader game = HostMixinService.loader;
        for (String entry : entries) {
            // Only no-argument constructors are used; NeoForge can also pass the mod's event bus,
            // container and dist to a @Mod constructor.
            Object instance = game.loadClass(entry).getConstructor().newInstance();
            if (loaderName.equals("fabric")) instance.getClass().getMethod("onInitializeClient").invoke(instance);
        }
        if (sodium) {
            Class<?> builderType = game.loadClass("net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder");
            for (String entry : sodiumEntries) {
                Object instance = game.loadClass(entry).getConstructor().newInstance();
                instance.getClass().getMethod("registerConfigLate", builderType).invoke(instance, builderType.getConstructor().newInstance());
            }
        }
        game.loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) gameArgs.toArray(String[]::new));
        System.exit(0);
    }

    /** The [[mixins]] configs and the [modproperties.ID] "sodium:config_api_user" entry of neoforge.mods.toml. */
    private static void readModsToml(JarFile jar, List<String> mixinConfigs, List<String> sodiumEntries) throws IOException {
        String section = "";
        try (InputStream in = jar.getInputStream(jar.getEntry("META-INF/neoforge.mods.toml"))) {
            // A line-by-line reading of key = value pairs, not a TOML parser: comments after a
            // value, arrays and multi-line strings are taken as plain text.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                if (line.startsWith("[")) {
                    section = line;
                } else if (line.contains("=")) {
                    String key = line.substring(0, line.indexOf('=')).trim().replace("\"", "");
                    String value = line.substring(line.indexOf('=') + 1).trim().replace("\"", "");
                    if (section.equals("[[mixins]]") && key.equals("config")) mixinConfigs.add(value);
                    if (section.startsWith("[modproperties.") && key.equals("sodium:config_api_user")) sodiumEntries.add(value);
                }
            }
        }
    }

    /** Classes of the mod carrying @Mod whose dist includes CLIENT (the default dist holds both sides). */
    private static List<String> clientModClasses(JarFile jar) throws IOException {
        List<String> classes = new ArrayList<>();
        for (JarEntry entry : Collections.list(jar.entries())) {
            if (!entry.getName().endsWith(".class")) continue;
            ClassNode node = new ClassNode();
            try (InputStream in = jar.getInputStream(entry)) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            if (node.visibleAnnotations == null) continue;
            for (AnnotationNode annotation : node.visibleAnnotations) {
                if (!annotation.desc.equals("Lnet/neoforged/fml/common/Mod;")) continue;
                int dist = annotation.values.indexOf("dist");
                if (dist < 0 || ((List<?>) annotation.values.get(dist + 1)).stream().anyMatch(value -> ((String[]) value)[1].equals("CLIENT"))) {
                    classes.add(node.name.replace('/', '.'));
                }
            }
        }
        return classes;
    }
}
