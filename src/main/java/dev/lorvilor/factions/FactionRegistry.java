package dev.lorvilor.factions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.lorvilor.Config;
import dev.lorvilor.ConfigMigration;
import dev.lorvilor.LorviLor;
import dev.lorvilor.compat.IronSpells;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.neoforged.fml.ModList;

/**
 * The factions of config/lorvilor/factions.json by id, in file order. The records are shared:
 * callers compare them with ==.
 *
 * <p>A missing file is written from the defaults in the mod jar; the old event lists and caravan
 * types that {@link ConfigMigration#migrate12} kept aside are merged in once. A faction or entry
 * that can't be used is logged and left out, the rest still loads.</p>
 */
public final class FactionRegistry {
    public static final String FILE_NAME = "factions.json";
    /** The default factions.json inside the mod jar. */
    private static final String DEFAULTS = "/lorvilor/factions.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Replaced whole by load(), so readers always see one complete set. */
    private static volatile Map<String, Faction> factions = Collections.unmodifiableMap(new LinkedHashMap<>());
    /** Home faction per entity type, until the next clearCache. */
    private static final Map<EntityType<?>, Optional<Faction>> BY_TYPE = new ConcurrentHashMap<>();

    private FactionRegistry() {}

    /** The faction with this id, null for an unknown (or null) id. */
    public static Faction get(String id) {
        return factions.get(id);
    }

    public static Collection<Faction> all() {
        return factions.values();
    }

    public static Collection<String> ids() {
        return factions.keySet();
    }

    /**
     * The faction a mob type belongs to outside events, or null. A listed id beats a tag, and
     * within each the main faction of a family beats its subs (NaturalFactions spreads the mobs
     * over the family from there).
     */
    public static Faction of(EntityType<?> type) {
        return BY_TYPE.computeIfAbsent(type, t -> {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(t);
            Faction listed = first(f -> f.entities().contains(id));
            return Optional.ofNullable(listed != null ? listed
                    : first(f -> !f.excluded().contains(id) && f.tags().stream().anyMatch(tag -> t.is(tag))));
        }).orElse(null);
    }

    private static Faction first(Predicate<Faction> test) {
        Faction sub = null;
        for (Faction faction : all()) {
            if (!test.test(faction)) continue;
            if (FactionPick.isMain(faction)) return faction;
            if (sub == null) sub = faction;
        }
        return sub;
    }

    public static void load() {
        Path folder = LorviLor.configFolder();
        Path file = folder.resolve(FILE_NAME);
        JsonObject root = null;
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(folder);
                try (InputStream in = defaults()) {
                    Files.copy(in, file);
                }
            }
            root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // The file stays as it is (and the pending lists wait), so a fixed file is read on the
            // next start.
            LorviLor.LOGGER.warn("[Factions] Could not read {}, using the built-in factions", file, e);
        }
        boolean fromFile = root != null;
        if (fromFile) migrate(folder, file, root);
        else root = builtIn();
        JsonObject list = object(root, "factions");
        Map<String, Faction> loaded = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : list.entrySet()) {
            String id = entry.getKey();
            try {
                JsonObject o = entry.getValue().getAsJsonObject();
                String requires = string(o, "requires", null);
                // A faction of a missing mod is left out quietly; references to it are no error.
                if (requires != null && !available(requires)) continue;
                loaded.put(id, parse(id, o, list.keySet()));
            } catch (RuntimeException e) {
                warn(id, "left out, it can't be read: " + e.getMessage());
            }
        }
        factions = Collections.unmodifiableMap(loaded);
        // Weapon and armor caches are keyed by faction id, so they go with the old definitions.
        clearCache();
        FactionBanners.syncAll();
        LorviLor.LOGGER.info("[Factions] {} factions loaded from {}", loaded.size(), fromFile ? file : "the built-in set");
    }

    /** Warns about entity tags that match nothing and banner patterns this server lacks. */
    public static void validateTags() {
        for (Faction faction : all()) {
            for (TagKey<EntityType<?>> tag : faction.tags()) {
                if (BuiltInRegistries.ENTITY_TYPE.stream().noneMatch(type -> type.is(tag)))
                    warn(faction.id(), "entity tag #" + tag.location() + " is unknown or empty.");
            }
        }
        for (String warning : FactionBanners.unknownPatterns(all())) LorviLor.LOGGER.warn("[Factions] {}", warning);
    }

    /** Drops everything resolved from the factions and the tags. */
    public static void clearCache() {
        BY_TYPE.clear();
        FactionWeapons.clearCache();
        FactionArmor.clearCache();
    }

    private static JsonObject builtIn() {
        try (InputStream in = defaults()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            LorviLor.LOGGER.error("[Factions] The built-in factions can't be read, no faction is loaded", e);
            return new JsonObject();
        }
    }

    private static InputStream defaults() throws IOException {
        InputStream in = FactionRegistry.class.getResourceAsStream(DEFAULTS);
        if (in == null) throw new IOException(DEFAULTS + " is missing in the mod file");
        return in;
    }

    private static boolean available(String mod) {
        // The mage factions also follow [iron_spells.factions] enabled in magic.toml.
        if (IronSpells.MOD_ID.equals(mod)) return IronSpells.active() && Config.IRON.factionsEnabled.get();
        return ModList.get().isLoaded(mod);
    }

    /**
     * Takes in the pending file of {@link ConfigMigration}: "event_factions" {event: [ids]} sets who
     * takes part in those events, "caravan_types" lines set "caravan". The merged file is saved
     * and the pending file deleted.
     */
    private static void migrate(Path folder, Path file, JsonObject root) {
        JsonObject pending = ConfigMigration.readPendingFactions(folder);
        if (pending == null) return;
        JsonObject list = object(root, "factions");
        JsonObject lists = object(pending, "event_factions");
        // Each listed event is open to the listed factions only; events without a list stay as
        // they are.
        for (Map.Entry<String, JsonElement> entry : list.entrySet()) {
            if (lists.size() == 0 || !entry.getValue().isJsonObject()) continue;
            JsonObject faction = entry.getValue().getAsJsonObject();
            Set<String> events = new LinkedHashSet<>(faction.has("events") ? strings(faction, "events") : FactionEvents.ALL);
            for (String event : lists.keySet()) {
                if (strings(lists, event).contains(entry.getKey())) events.add(event);
                else events.remove(event);
            }
            faction.add("events", GSON.toJsonTree(events));
        }
        for (String line : strings(pending, "caravan_types")) {
            // An old type line: faction, trader, guard, pack animal and optionally "night".
            String[] parts = line.trim().split("\\s*[=;,|]\\s*");
            JsonElement faction = list.get(parts[0]);
            if (parts.length < 4 || faction == null || !faction.isJsonObject()) {
                LorviLor.LOGGER.warn("[Factions] Old caravan type '{}' is left out (needs a faction of {} with trader, guard and pack animal)", line, FILE_NAME);
                continue;
            }
            JsonObject caravan = new JsonObject();
            caravan.addProperty("trader", parts[1]);
            caravan.addProperty("guard", parts[2]);
            caravan.addProperty("pack", parts[3]);
            caravan.addProperty("time", parts.length > 4 && parts[4].equals("night") ? "night" : "day");
            faction.getAsJsonObject().add("caravan", caravan);
        }
        try {
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The pending file stays, so the next start merges it again.
            LorviLor.LOGGER.warn("[Factions] Could not save {}, the old event and caravan lists are used for this run only", file, e);
            return;
        }
        ConfigMigration.deletePendingFactions(folder);
        LorviLor.LOGGER.info("[Factions] The old event faction lists and caravan types from {} are now in {}",
                ConfigMigration.PENDING_FACTIONS, FILE_NAME);
    }

    private static Faction parse(String id, JsonObject o, Set<String> declared) {
        Map<ResourceLocation, String> roles = new HashMap<>();
        Map<ResourceLocation, Boolean> guns = new HashMap<>();
        List<Faction.SpawnEntry> spawns = spawns(id, o, "spawns", roles, guns);
        List<Faction.SpawnEntry> leaders = spawns(id, o, "leaders", roles, guns);
        List<TagKey<EntityType<?>>> tags = new ArrayList<>();
        for (String tag : strings(o, "tags")) {
            ResourceLocation location = ResourceLocation.tryParse(tag.startsWith("#") ? tag.substring(1) : tag);
            if (location != null) tags.add(TagKey.create(Registries.ENTITY_TYPE, location));
            else warn(id, "entity tag '" + tag + "' is not a valid id, it is left out.");
        }
        ResourceLocation buildBlock = ResourceLocation.tryParse(string(o, "build_block", "minecraft:cobblestone"));
        if (buildBlock == null) {
            warn(id, "build_block is not a valid id, cobblestone is used.");
            buildBlock = ResourceLocation.withDefaultNamespace("cobblestone");
        }
        JsonObject leader = object(o, "leader");
        return new Faction(id, string(o, "name", id), color(id, o), entities(id, o, "entities"), List.copyOf(tags),
                entities(id, o, "excluded"), factionIds(id, o, "hostile_to", declared), spawns, roles, guns, buildBlock,
                string(o, "family", id), factionIds(id, o, "allied_with", declared),
                factionIds(id, o, "neutral_to", declared), factionIds(id, o, "arch_enemies", declared),
                strings(o, "schools"), gear(id, o, ""), gear(id, leader, "leader."),
                o.has("events") ? events(id, strings(o, "events")) : null, leaders, banner(id, o), caravan(id, o));
    }

    private static List<Faction.SpawnEntry> spawns(String id, JsonObject o, String key,
                                                   Map<ResourceLocation, String> roles, Map<ResourceLocation, Boolean> guns) {
        List<Faction.SpawnEntry> entries = new ArrayList<>();
        for (JsonElement element : array(o, key)) {
            JsonObject mob = element.getAsJsonObject();
            ResourceLocation entity = entity(id, string(mob, "entity", ""), key);
            if (entity == null) continue;
            // Without a spawn_weight the mob belongs to the list but is not drawn.
            int weight = mob.has("spawn_weight") ? mob.get("spawn_weight").getAsInt() : 0;
            entries.add(new Faction.SpawnEntry(entity, weight,
                    mob.has("events") ? events(id, strings(mob, "events")) : Set.of()));
            if (mob.has("role")) roles.put(entity, mob.get("role").getAsString());
            if (mob.has("guns")) guns.put(entity, mob.get("guns").getAsBoolean());
        }
        return List.copyOf(entries);
    }

    /** An entity id that exists here, else null after a warning. */
    private static ResourceLocation entity(String id, String name, String key) {
        ResourceLocation entity = ResourceLocation.tryParse(name);
        if (entity != null && BuiltInRegistries.ENTITY_TYPE.containsKey(entity)) return entity;
        warn(id, "unknown entity '" + name + "' in " + key + " is left out.");
        return null;
    }

    private static Set<ResourceLocation> entities(String id, JsonObject o, String key) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        for (String name : strings(o, key)) {
            ResourceLocation entity = entity(id, name, key);
            if (entity != null) result.add(entity);
        }
        return result;
    }

    private static Set<String> factionIds(String id, JsonObject o, String key, Set<String> declared) {
        Set<String> result = new LinkedHashSet<>(strings(o, key));
        for (String other : result) {
            if (!declared.contains(other)) warn(id, "unknown faction '" + other + "' in " + key + ".");
        }
        return result;
    }

    private static Set<String> events(String id, List<String> names) {
        Set<String> result = new LinkedHashSet<>();
        for (String event : names) {
            if (FactionEvents.isValid(event)) result.add(event);
            else warn(id, "unknown event '" + event + "' is left out (known: " + String.join(", ", FactionEvents.ALL) + ").");
        }
        return result;
    }

    private static TextColor color(String id, JsonObject o) {
        String hex = string(o, "color", "#FFFFFF");
        try {
            return TextColor.fromRgb(Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16));
        } catch (NumberFormatException e) {
            warn(id, "color '" + hex + "' is not #RRGGBB, white is used.");
            return TextColor.fromRgb(0xFFFFFF);
        }
    }

    private static Faction.Gear gear(String id, JsonObject o, String prefix) {
        List<String> whitelist = items(id, o, prefix, "weapon_whitelist");
        List<String> blacklist = items(id, o, prefix, "weapon_blacklist");
        List<String> armor = items(id, o, prefix, "armor");
        return whitelist.isEmpty() && blacklist.isEmpty() && armor.isEmpty()
                ? Faction.Gear.NONE : new Faction.Gear(whitelist, blacklist, armor);
    }

    private static List<String> items(String id, JsonObject o, String prefix, String key) {
        List<String> result = new ArrayList<>();
        for (String entry : strings(o, key)) {
            if (FactionWeapons.isValidEntry(entry)) result.add(entry);
            else warn(id, "'" + entry + "' in " + prefix + key + " is no item id, #tag or id prefix with *, it is left out.");
        }
        return List.copyOf(result);
    }

    private static Faction.Banner banner(String id, JsonObject o) {
        if (!o.has("banner")) return null;
        JsonObject banner = o.getAsJsonObject("banner");
        DyeColor base = DyeColor.byName(string(banner, "base", ""), null);
        if (base == null) {
            warn(id, "banner base '" + string(banner, "base", "") + "' is no dye colour, the faction has no banner.");
            return null;
        }
        List<Faction.BannerLayer> layers = new ArrayList<>();
        for (JsonElement element : array(banner, "patterns")) {
            JsonObject layer = element.getAsJsonObject();
            ResourceLocation pattern = ResourceLocation.tryParse(string(layer, "pattern", ""));
            DyeColor color = DyeColor.byName(string(layer, "color", ""), null);
            if (pattern == null || color == null) {
                warn(id, "banner layer " + layer + " needs a pattern id and a dye colour, it is left out.");
            } else if (layers.size() == FactionBanners.MAX_LAYERS) {
                warn(id, "the banner has more than " + FactionBanners.MAX_LAYERS + " layers, the rest are left out.");
                break;
            } else {
                layers.add(new Faction.BannerLayer(pattern, color));
            }
        }
        return new Faction.Banner(base, List.copyOf(layers), painting(id, string(banner, "painting", null)));
    }

    /** "builtin:<name>" for a painting in the mod jar, otherwise a Base64 PNG. */
    private static byte[] painting(String id, String value) {
        if (value == null) return null;
        String problem = paintingProblem(value);
        if (problem != null) {
            warn(id, "banner painting left out: " + problem);
            return null;
        }
        return value.startsWith(FactionBanners.BUILTIN_PREFIX)
                ? FactionBanners.builtinPainting(value.substring(FactionBanners.BUILTIN_PREFIX.length()))
                : Base64.getDecoder().decode(value);
    }

    /** Why a banner's painting value can't be used, null when it can. */
    public static String paintingProblem(String value) {
        if (value.startsWith(FactionBanners.BUILTIN_PREFIX)) {
            String name = value.substring(FactionBanners.BUILTIN_PREFIX.length());
            return FactionBanners.BUILTIN_PAINTINGS.contains(name) ? null : "there is no built-in painting '" + name + "'.";
        }
        try {
            return FactionBanners.checkPainting(Base64.getDecoder().decode(value));
        } catch (IllegalArgumentException e) {
            return "must be builtin:<name> or a Base64 PNG.";
        }
    }

    private static Faction.Caravan caravan(String id, JsonObject o) {
        if (!o.has("caravan")) return null;
        JsonObject caravan = o.getAsJsonObject("caravan");
        ResourceLocation trader = entity(id, string(caravan, "trader", ""), "caravan");
        ResourceLocation guard = entity(id, string(caravan, "guard", ""), "caravan");
        ResourceLocation pack = entity(id, string(caravan, "pack", ""), "caravan");
        // Without all three mobs there is no caravan.
        if (trader == null || guard == null || pack == null) return null;
        return new Faction.Caravan(trader, guard, pack, "night".equals(string(caravan, "time", "day")));
    }

    private static void warn(String id, String text) {
        LorviLor.LOGGER.warn("[Factions] Faction '{}' in {}: {}", id, FILE_NAME, text);
    }

    private static String string(JsonObject o, String key, String fallback) {
        return o.has(key) ? o.get(key).getAsString() : fallback;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> result = new ArrayList<>();
        for (JsonElement element : array(o, key)) result.add(element.getAsString());
        return List.copyOf(result);
    }

    /** The array under key; an empty one when it is missing. */
    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** The object under key; an empty one when it is missing. */
    private static JsonObject object(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonObject(key) : new JsonObject();
    }
}
