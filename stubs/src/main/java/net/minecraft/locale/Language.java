// Stand-in for the host game: the en_us texts of the loaded mods' lang files.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    /**
     * Starts with no texts, so every key maps to itself until loadDefault runs, while the game
     * loads its own en_us texts when the class starts.
     */
    private static Language instance = new Language(Map.of());
    private final Map<String, String> texts;

    private Language(Map<String, String> texts) {
        this.texts = texts;
    }

    public static Language getInstance() { return instance; }

    /** Reads assets/NAMESPACE/lang/en_us.json of each namespace found on the class path. */
    public static void loadDefault(Collection<String> namespaces) {
        Map<String, String> texts = new HashMap<>();
        for (String namespace : namespaces) {
            try (InputStream in = Language.class.getClassLoader()
                    .getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
                if (in == null) continue;
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                json.entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        instance = new Language(Map.copyOf(texts));
    }


    public String getOrDefault(String key) { return texts.getOrDefault(key, key); }
}
