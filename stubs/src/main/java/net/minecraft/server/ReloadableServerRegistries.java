// Stand-in for Minecraft's ReloadableServerRegistries (not the real class): loot tables read from data/<ns>/loot_table/<path>.json on the classpath.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    public static class Holder {
        private final Map<ResourceLocation, LootTable> lootTables = new HashMap<>();

        /** The table, or LootTable.EMPTY when no such file exists. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.computeIfAbsent(key.location(), Holder::load);
        }

        private static LootTable load(ResourceLocation id) {
            String path = "data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json";
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
                if (in == null) return LootTable.EMPTY;
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                return LootTable.fromJson(json);
            } catch (IOException | RuntimeException e) {
                // A file that fails to parse throws here; the game logs such a file while loading
                // data and then holds no table under that id, so the lookup gives LootTable.EMPTY.
                throw new IllegalStateException("Could not read loot table " + path, e);
            }
        }
    }
}
