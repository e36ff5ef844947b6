// Stand-in for Minecraft's Language (not the real class): en_us translations from every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.ClasspathResources;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static volatile Language instance;
    private final Map<String, String> entries;

    protected Language(Map<String, String> entries) { this.entries = entries; }

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
            }
        }
        return instance;
    }

    private static Language loadDefault() {
        Map<String, String> entries = new HashMap<>();
        for (String name : ClasspathResources.list("assets")) {
            if (!name.matches("assets/[^/]+/lang/en_us\\.json")) continue;
            for (URL url : ClasspathResources.all(name)) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) entries.put(e.getKey(), e.getValue().getAsString());
                } catch (Exception e) {
                    // Vanilla logs a language file it cannot read and goes on. Here one unreadable
                    // file stops the whole load.
                    throw new IllegalStateException("Could not read " + url, e);
                }
            }
        }
        // The game's own names for the villager levels, which the mod's trade window shows.
        String[] levels = {"Novice", "Apprentice", "Journeyman", "Expert", "Master"};
        for (int i = 0; i < levels.length; i++) entries.putIfAbsent("merchant.level." + (i + 1), levels[i]);
        return new Language(entries);
    }

    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }
    /** Without the game's own language file, vanilla names (item/block/entity/color.minecraft.x_y) read as "X Y". */
    public String getOrDefault(String key) {
        String value = entries.get(key);
        if (value != null) return value;
        // Vanilla returns the key itself for any missing entry. Only this stub builds a name from
        // it, so block.minecraft.oak_log reads "Oak Log".
        if (key.matches("(item|block|entity|color|effect|enchantment|biome)\\.minecraft\\.[a-z0-9_]+")) {
            StringBuilder name = new StringBuilder();
            for (String word : key.substring(key.lastIndexOf('.') + 1).split("_"))
                if (!word.isEmpty()) name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            return name.toString();
        }
        return key;
    }
    public boolean has(String key) { return entries.containsKey(key); }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return text instanceof Component c ? c.getVisualOrderText() : FormattedCharSequence.forward(text.getString(), Style.EMPTY);
    }
}
