// Stand-in helper (not Minecraft's TagLoader): reads tag files data/<ns>/tags/<registry>/<path>.json from the classpath.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ClasspathResources;

public final class TagLoader {
    public record Entry(ResourceLocation id, boolean tag) {}

    private TagLoader() {}

    /** The entries of every file of this tag on the classpath; a file with "replace": true drops those before it. */
    public static List<Entry> load(ResourceKey<? extends Registry<?>> registry, ResourceLocation tag) {
        String name = "data/" + tag.getNamespace() + "/" + Registries.tagsDirPath(registry) + "/" + tag.getPath() + ".json";
        List<Entry> entries = new ArrayList<>();
        for (URL url : ClasspathResources.all(name)) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                if (!json.has("values")) continue;
                for (JsonElement value : json.getAsJsonArray("values")) {
                    String text = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                    boolean isTag = text.startsWith("#");
                    ResourceLocation id = ResourceLocation.tryParse(isTag ? text.substring(1) : text);
                    if (id != null) entries.add(new Entry(id, isTag));
                }
            } catch (Exception e) {
                // A tag file that cannot be read or parsed stops the whole load with this
                // exception. Minecraft's tag loader instead logs the error and skips that file.
                throw new IllegalStateException("Could not read tag file " + url, e);
            }
        }
        return entries;
    }

    /** Ids of all tag files of this registry on the classpath. */
    public static Set<ResourceLocation> listTags(ResourceKey<? extends Registry<?>> registry) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        String dir = "/" + Registries.tagsDirPath(registry) + "/";
        for (String n : ClasspathResources.list("data")) {
            int slash = n.indexOf('/', 5);
            if (slash > 5 && n.startsWith(dir, slash) && n.endsWith(".json")) {
                ResourceLocation id = ResourceLocation.tryBuild(n.substring(5, slash), n.substring(slash + dir.length(), n.length() - 5));
                if (id != null) ids.add(id);
            }
        }
        return ids;
    }
}
