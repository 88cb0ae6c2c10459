/*
 * Unlike the game, which reads every namespace's language files into one table, a key here is
 * looked up only in its own namespace's en_us file, then minecraft's.
 */
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's text component. A translatable key resolves through
 * assets/NAMESPACE/lang/en_us.json on the class path (the key's first segment, then minecraft),
 * else shows the key itself, as the game does.
 */
public final class Component {
    private static final Map<String, Map<String, String>> LANGS = new HashMap<>();
    private final String key;
    private final boolean literal;

    private Component(String key, boolean literal) {
        this.key = key;
        this.literal = literal;
    }

    public static Component translatable(String key) {
        return new Component(key, false);
    }

    public static Component literal(String text) {
        return new Component(text, true);
    }

    public String getString() {
        if (literal) return key;
        String text = lang(key.substring(0, Math.max(0, key.indexOf('.')))).get(key);
        return text != null ? text : lang("minecraft").getOrDefault(key, key);
    }

    private static synchronized Map<String, String> lang(String namespace) {
        return LANGS.computeIfAbsent(namespace, ns -> {
            try (InputStream in = Component.class.getClassLoader().getResourceAsStream("assets/" + ns + "/lang/en_us.json")) {
                if (in == null) return Map.of();
                return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType());
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }

    @Override
    public String toString() {
        return getString();
    }
}
