package dev.lorvilor.migration;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import dev.lorvilor.LorviLor;
import dev.lorvilor.ConfigMigration;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.platform.Ids;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * Takes over an installation of TaCZ Armed Mobs (mod id {@code taczarmedmobs}): config
 * files, world data and entity data are converted to the ids of Armed Mobs Warfare.
 * {@link ConfigMigration} is run on a copy of the old common config before its values
 * are routed into the new files.
 *
 * <p>Safety rules: the old {@code config/taczarmedmobs/} folder and {@code taczarmedmobs-*.toml}
 * files are never changed, deleted or moved - the import reads a temporary copy that is
 * deleted afterwards. Already existing files are never overwritten. Nothing is taken over
 * while the old mod is still installed.
 */
public final class LegacyMigration {

    /** The mod id of the old mod. */
    public static final String OLD_ID = "taczarmedmobs";

    private static final String OLD_PREFIX = OLD_ID + ":";
    private static final String NEW_PREFIX = "lorvilor:";
    private static final String OLD_UNDERSCORE = OLD_ID + "_";
    private static final String NEW_UNDERSCORE = "lorvilor_";

    /** Written into the new config folder once the import ran. */
    public static final String MARKER = "imported_from_taczarmedmobs.txt";

    private LegacyMigration() {}

    /** Whether the old mod is installed too; then nothing is taken over and only a warning is logged. */
    public static final boolean OLD_MOD_LOADED = ModList.get() != null && ModList.get().isLoaded(OLD_ID);

    /**
     * Set only after a complete import in this run; stays false on every later start.
     */
    private static boolean configImported;

    /** Whether this start imported the settings of the old mod. */
    public static boolean configImported() {
        return configImported;
    }

    /**
     * An id addressed as {@code taczarmedmobs:path} resolves to the same path in the new
     * namespace; other ids are returned unchanged.
     */
    public static ResourceLocation fixId(ResourceLocation id) {
        // null is returned unchanged.
        if (id != null && OLD_ID.equals(id.getNamespace())) {
            return Ids.of("lorvilor", id.getPath());
        }
        return id;
    }

    // ========================================================================
    // Config import
    // ========================================================================

    /** old path -> target file and target path */
    private static final String[][] MOVES = {
        // combat & pouch wrapper -> flat
        {"armed_guard.combat.extra_spread_degrees", "guns.toml", "armed_guard.extra_spread_degrees"},
        {"armed_guard.pouch.start_magazines", "guns.toml", "armed_guard.start_magazines"},
        // adaptive ranged ratings -> gear_score
        {"faction_wars.rules.adaptive.ranged_ratings.ammo_memory_seconds", "guns.toml", "gear_score.ammo_memory_seconds"},
        {"faction_wars.rules.adaptive.ranged_ratings.explosive_min_rating", "guns.toml", "gear_score.explosive_min_rating"},
        {"faction_wars.rules.adaptive.ranged_ratings.extended_mag_bonus", "guns.toml", "gear_score.extended_mag_bonus"},
        {"faction_wars.rules.adaptive.ranged_ratings.gun_ratings", "guns.toml", "gear_score.gun_ratings"},
        {"faction_wars.rules.adaptive.ranged_ratings.no_ammo_factor", "guns.toml", "gear_score.no_ammo_factor"},
        {"faction_wars.rules.adaptive.ranged_ratings.no_ammo_needed", "guns.toml", "gear_score.no_ammo_needed"},
        {"faction_wars.rules.adaptive.ranged_ratings.type_ratings", "guns.toml", "gear_score.type_ratings"},
        // adaptive effects -> faction_wars
        {"faction_wars.rules.adaptive.effects.gun_chance_at_zero", "guns.toml", "faction_wars.gun_chance_at_zero"},
        {"faction_wars.rules.adaptive.effects.gun_chance_full_score", "guns.toml", "faction_wars.gun_chance_full_score"},
        {"diplomacy.mercenaries.start_magazines", "guns.toml", "mercenaries.start_magazines"},
        // resupply wrapper -> extra_mobs.resupply
        {"resupply.enabled", "guns.toml", "extra_mobs.resupply.enabled"},
        {"resupply.interval_seconds", "guns.toml", "extra_mobs.resupply.interval_seconds"},
        {"resupply.magazines_per_resupply", "guns.toml", "extra_mobs.resupply.magazines_per_resupply"},
        {"resupply.max_magazines", "guns.toml", "extra_mobs.resupply.max_magazines"},
        {"resupply.anywhere", "guns.toml", "extra_mobs.resupply.anywhere"},
        {"resupply.structures", "guns.toml", "extra_mobs.resupply.structures"},
        {"resupply.bell_radius", "guns.toml", "extra_mobs.resupply.bell_radius"},
        // extra mage -> extra mobs
        {"iron_spells.spawn.extra_mob_mage_chance", "magic.toml", "extra_mobs.mage_chance"},
        {"iron_spells.spawn.extra_mob_schools", "magic.toml", "extra_mobs.schools"}
    };

    /** any path starting with one of these keys belongs to the gun mod */
    private static final String[] GUN_SECTIONS = {
        "ai.", "ammo.", "profiles.", "suppression.", "weapons.", "extra_mobs.",
        "gear_score.", "armed_guard.resupply.", "guards.resupply."
    };

    /** single paths that belong to the gun mod */
    private static final Set<String> GUN_VALUES =
            Set.of("faction_wars.gun_chance", "guards.enabled", "guards.gun_chance", "guards.drop_chance", "guards.extra_spread_degrees", "guards.pouch.start_magazines");

    /** old paths that are not imported */
    private static final Set<String> DROPPED = Set.of("faction_wars.config_version");

    /** settings of the old client.toml that are taken over */
    private static final Set<String> CLIENT_VALUES =
            Set.of("gear_score.display", "gear_score.offset_x", "gear_score.offset_y", "notices.guard_villagers_shown");

    /**
     * Imports the old settings once. Does nothing when the old mod is still installed, when
     * neither an old config nor the old folder is present, when the import already ran, or
     * when the new folder already holds a common.toml (the last case is logged).
     */
    public static void importConfig(Path configDir) {
        // Nothing is read or written while the old mod is loaded.
        if (OLD_MOD_LOADED) {
            // the old mod still uses its files; warnIfOldModLoaded reports this
            return;
        }
        Path oldDir = configDir.resolve(OLD_ID);
        Path oldCommon = oldDir.resolve("common.toml");
        if (!Files.exists(oldCommon)) {
            // The folder form wins; the flat taczarmedmobs-common.toml is only used when the
            // folder has no common.toml.
            oldCommon = configDir.resolve(OLD_ID + "-common.toml");
        }
        // The folder alone is enough, e.g. when it only holds client.toml or json files.
        boolean hasOldFiles = Files.exists(oldCommon) || Files.isDirectory(oldDir);
        if (!hasOldFiles) {
            return;
        }
        Path newDir = configDir.resolve("lorvilor");
        // The marker is checked before common.toml, so an already imported folder returns without
        // logging.
        if (Files.exists(newDir.resolve(MARKER))) {
            return; // already imported
        }
        if (Files.exists(newDir.resolve("common.toml"))) {
            LorviLor.LOGGER.info(
                    "[Migration] Found the config of TaCZ Armed Mobs, but config/{}/common.toml exists already. Nothing imported. Delete config/{}/ to import the old settings.",
                    "lorvilor",
                    "lorvilor");
            return;
        }

        List<String> report = new ArrayList<>();
        try {
            Files.createDirectories(newDir);
            if (Files.exists(oldCommon)) {
                importCommon(oldCommon, newDir, report);
            }
            Path oldClient = oldDir.resolve("client.toml");
            // An existing new client.toml is left as it is and the old one is not read.
            if (Files.exists(oldClient) && !Files.exists(newDir.resolve("client.toml"))) {
                importClient(oldClient, newDir.resolve("client.toml"), report);
            }
            if (Files.isDirectory(oldDir)) {
                copyOtherFiles(oldDir, newDir, report);
            }
            // The marker is written last, so a failed import leaves none; if common.toml was
            // already written, the next start stops at the common.toml check instead.
            writeMarker(newDir.resolve(MARKER), report);
            configImported = true;
            LorviLor.LOGGER.info(
                    "[Migration] Imported the settings of TaCZ Armed Mobs ({} entries). Details: config/{}/{}. The old files in config/{}/ were not changed.",
                    report.size(),
                    "lorvilor",
                    MARKER,
                    OLD_ID);
        } catch (IOException | RuntimeException e) {
            LorviLor.LOGGER.warn("[Migration] Could not import the settings of TaCZ Armed Mobs, using defaults",
                    e);
        }
    }

    /** common.toml: old keys are moved, value-migrated and split into the three new config files. */
    private static void importCommon(Path oldCommon, Path newDir, List<String> report) throws IOException {
        // The copy lives in the new folder under a dotted name; REPLACE_EXISTING covers a copy
        // left by an earlier interrupted run.
        Path work = newDir.resolve(".import-common.toml");
        Files.copy(oldCommon, work, StandardCopyOption.REPLACE_EXISTING);
        Map<List<String>, Object> values = new LinkedHashMap<>();
        try {
            // migrate the copy first, then read the values this import routes
            ConfigMigration.run(work);
            try (CommentedFileConfig old = CommentedFileConfig.builder(work, TomlFormat.instance())
                    .preserveInsertionOrder()
                    .build()) {
                old.load();
                collect(old, new ArrayList<>(), values);
            }
        } finally {
            // The working copy is deleted even when migration or parsing fails; the old file
            // itself is only read.
            Files.deleteIfExists(work);
        }

        // target file -> its values
        Map<String, Map<List<String>, Object>> files = new LinkedHashMap<>();
        // All three files are present up front, since MOVES and route only name these three; the
        // insertion order is the write order.
        files.put("common.toml", new LinkedHashMap<>());
        files.put("guns.toml", new LinkedHashMap<>());
        files.put("magic.toml", new LinkedHashMap<>());
        Object mageChance = null;
        for (var entry : values.entrySet()) {
            String pathText = String.join(".", entry.getKey());
            // DROPPED is checked against the old path, before MOVES.
            if (DROPPED.contains(pathText)) {
                continue;
            }
            String file = null;
            String target = pathText;
            // The first match wins; old paths without a MOVES entry keep their path and are routed
            // by prefix.
            for (String[] move : MOVES) {
                if (move[0].equals(pathText)) {
                    file = move[1];
                    target = move[2];
                    break;
                }
            }
            if (file == null) {
                file = route(pathText);
            }
            // Checked against the target, so only the moved
            // iron_spells.spawn.extra_mob_mage_chance sets it.
            if ("extra_mobs.mage_chance".equals(target)) {
                mageChance = entry.getValue();
            }
            files.get(file).put(List.of(target.split("\\.")), rewriteValue(entry.getValue()));
            // Report lines: "ai.x -> guns.toml" for a kept path, "resupply.enabled -> guns.toml
            // extra_mobs.resupply.enabled" for a moved one, the bare path for a kept common.toml
            // entry.
            report.add(pathText.equals(target)
                    ? ("common.toml".equals(file) ? pathText : pathText + " -> " + file)
                    : pathText + " -> " + file + " " + target);
        }
        // with a positive mage chance, magic.toml also gets the mob list it applied to
        Object entities = values.get(List.of("extra_mobs", "entities"));
        // The mob list stays in guns.toml as well, because extra_mobs. routes there; it is copied
        // to magic.toml only for a numeric chance above zero, so 0 or 0.0 adds nothing.
        if (mageChance instanceof Number chance && chance.doubleValue() > 0 && entities != null) {
            files.get("magic.toml").put(List.of("extra_mobs", "entities"), rewriteValue(entities));
            report.add("extra_mobs.entities -> magic.toml extra_mobs.entities (mobs of the old mage chance)");
        }

        for (var file : files.entrySet()) {
            write(newDir.resolve(file.getKey()), file.getValue(), report);
        }
    }

    /** Target file for a path that is not in {@link #MOVES}. */
    private static String route(String path) {
        // Exact paths first, then section prefixes; every prefix ends with a dot, so "ai.range"
        // matches "ai." but "aim.range" does not.
        if (GUN_VALUES.contains(path)) {
            return "guns.toml";
        }
        for (String section : GUN_SECTIONS) {
            if (path.startsWith(section)) {
                return "guns.toml";
            }
        }
        // Everything not claimed by the gun mod or Iron's Spells stays in common.toml.
        return path.startsWith("iron_spells.") ? "magic.toml" : "common.toml";
    }

    /** client.toml: only the settings in {@link #CLIENT_VALUES} carry over. */
    private static void importClient(Path oldClient, Path newClient, List<String> report) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        try (CommentedFileConfig old = CommentedFileConfig.builder(oldClient, TomlFormat.instance())
                .preserveInsertionOrder()
                .build()) {
            old.load();
            collect(old, new ArrayList<>(), values);
        }
        // Filtered after collecting, by the dotted path.
        values.keySet().removeIf(path -> !CLIENT_VALUES.contains(String.join(".", path)));
        for (List<String> path : values.keySet()) {
            report.add("client " + String.join(".", path));
        }
        write(newClient, values, report);
    }

    /** Collects all non-null leaf values by their path. */
    private static void collect(UnmodifiableConfig config, List<String> prefix, Map<List<String>, Object> out) {
        for (var entry : config.entrySet()) {
            List<String> path = new ArrayList<>(prefix);
            path.add(entry.getKey());
            Object value = entry.getValue();
            // Sections are flattened recursively; null values are skipped, so an empty table
            // yields no entry.
            if (value instanceof UnmodifiableConfig section) {
                collect(section, path, out);
            } else if (value != null) {
                out.put(path, value);
            }
        }
    }

    /** Writes one config file, never overwrites an existing one. */
    private static void write(Path file, Map<List<String>, Object> values, List<String> report) {
        // An empty map writes no file at all, so a file exists only when it received values.
        if (values.isEmpty()) {
            return;
        }
        if (Files.exists(file)) {
            report.add("! " + file.getFileName() + " exists already, not changed");
            return;
        }
        // sync() makes save() write to disk before the config is closed.
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync()
                .preserveInsertionOrder()
                .build()) {
            for (var entry : values.entrySet()) {
                // The list path creates nested tables, e.g. [extra_mobs.resupply] for
                // extra_mobs.resupply.enabled.
                config.set(entry.getKey(), entry.getValue());
            }
            config.save();
        }
    }

    /** Switches old ids in strings and lists of strings to the new namespace. */
    private static Object rewriteValue(Object value) {
        if (value instanceof String s) {
            // Replaces the old prefix anywhere in the string; lists are copied element by element,
            // other values pass unchanged.
            return s.replace(OLD_PREFIX, NEW_PREFIX);
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object o : list) {
                copy.add(rewriteValue(o));
            }
            return copy;
        }
        return value;
    }

    /**
     * Copies the other files of the old settings to the matching path of the new settings.
     * The old files are only read; nothing is overwritten.
     */
    private static void copyOtherFiles(Path oldDir, Path newDir, List<String> report) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(oldDir)) {
            // The file list is taken before copying, and the walk stream is closed here.
            files = walk.filter(Files::isRegularFile).toList();
        }
        for (Path source : files) {
            Path relative = oldDir.relativize(source);
            String name = source.getFileName().toString();
            boolean topLevel = relative.getNameCount() == 1;
            // .toml files are skipped at any depth, .txt files only at the top level; .txt files
            // in subfolders are copied.
            if (name.endsWith(".toml") || (topLevel && name.endsWith(".txt"))) {
                continue; // config files are handled above, top-level text files are skipped
            }
            Path target = newDir.resolve(relative.toString());
            if (Files.exists(target)) {
                report.add("! " + relative + " exists already, not changed");
                continue;
            }
            Files.createDirectories(target.getParent());
            if (name.endsWith(".json")) {
                // ids inside must match the new mod id
                String text = Files.readString(source, StandardCharsets.UTF_8);
                Files.writeString(target, rewriteText(text), StandardCharsets.UTF_8);
            } else {
                Files.copy(source, target);
            }
            // Backslashes become slashes, so the report reads the same on every platform.
            report.add("file " + relative.toString().replace('\\', '/'));
        }
    }

    /** Text copies of old files follow the id, folder and command rename. */
    private static String rewriteText(String text) {
        // The command rename needs a following space: "/taczarmedmobs reload" becomes "/armedmobs
        // reload", a bare "/taczarmedmobs" at the end of a line stays.
        return text.replace(OLD_PREFIX, NEW_PREFIX)
                .replace("config/" + OLD_ID + "/", "config/" + "lorvilor" + "/")
                .replace("/" + OLD_ID + " ", "/armedmobs ");
    }

    private static void writeMarker(Path marker, List<String> report) throws IOException {
        StringBuilder text = new StringBuilder();
        text.append("Settings imported from TaCZ Armed Mobs (config/")
                .append(OLD_ID)
                .append("/).\n")
                .append("The old files were not changed. Delete this file and common.toml to import them again.\n")
                .append("Settings that only exist with a certain mod (guns.toml: gun mod, magic.toml: Iron's Spells) ")
                .append("are kept in their file, but are only used while that mod is installed.\n")
                .append("Settings that were moved or removed later (1.2.0) were updated right after the import.\n\n");
        for (String line : report) {
            text.append(line).append('\n');
        }
        Files.writeString(marker, text.toString(), StandardCharsets.UTF_8);
    }

    // ========================================================================
    // World/save data (SavedData)
    // ========================================================================

    /**
     * Before the server starts, copies the old data files ({@code taczarmedmobs_<name>.dat})
     * of the world to the new names. Old files stay untouched; existing new files are never
     * overwritten, so running again is safe.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        if (OLD_MOD_LOADED) {
            return;
        }
        // Normalized so a trailing "." segment is gone before folder names are checked and paths
        // are relativized for the log.
        copyWorldData(event.getServer().getWorldPath(LevelResource.ROOT).normalize());
    }

    /** @return the number of copied files */
    public static int copyWorldData(Path world) {
        if (!Files.isDirectory(world)) {
            return 0;
        }
        List<Path> files;
        // Depth 4 reaches world/data/x.dat and world/DIM-1/data/x.dat; any folder named data
        // within that depth counts.
        try (Stream<Path> walk = Files.walk(world, 4)) {
            files = walk.filter(p -> {
                        Path parent = p.getParent();
                        String entryName = p.getFileName().toString();
                        return parent != null
                                && "data".equals(parent.getFileName().toString())
                                && entryName.startsWith(OLD_UNDERSCORE)
                                && entryName.endsWith(".dat")
                                && Files.isRegularFile(p);
                    })
                    .toList();
        } catch (IOException | RuntimeException e) {
            LorviLor.LOGGER.warn("[Migration] Could not search {} for data of TaCZ Armed Mobs", world, e);
            return 0;
        }
        int copied = 0;
        for (Path source : files) {
            String name = source.getFileName().toString();
            // taczarmedmobs_foo.dat becomes lorvilor_foo.dat in the same folder.
            Path target = source.resolveSibling(NEW_UNDERSCORE + name.substring(OLD_UNDERSCORE.length()));
            // An existing target is skipped and not counted, so a second run copies nothing.
            if (Files.exists(target)) {
                continue;
            }
            try {
                CompoundTag tag = Compat.readNbtFile(source);
                // Only the in-memory tag is rewritten; the source file is not written.
                rewrite(tag);
                Compat.writeNbtFile(tag, target);
                copied++;
                LorviLor.LOGGER.info(
                        "[Migration] World data {} -> {}", world.relativize(source), target.getFileName());
            } catch (IOException | RuntimeException e) {
                LorviLor.LOGGER.warn("[Migration] Could not take over {}", source, e);
            }
        }
        if (copied > 0) {
            LorviLor.LOGGER.info(
                    "[Migration] Took over {} world data files of TaCZ Armed Mobs (the old files were not changed)",
                    copied);
        }
        return copied;
    }

    // ========================================================================
    // Entity persistent data + players (taczarmedmobs:/taczarmedmobs_ keys)
    // ========================================================================

    /**
     * Takes over the old mod's entity and player data when an entity joins a server level.
     * The old keys are removed, so each entity is converted only once.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (OLD_MOD_LOADED) {
            return;
        }
        // Persistent data is only converted on the server side.
        if (event.getLevel().isClientSide()) {
            return;
        }
        CompoundTag data = event.getEntity().getPersistentData();
        if (data.isEmpty()) {
            return;
        }
        renameKeys(data);
        // Player data kept under PlayerPersisted carries its own old keys and is renamed the same
        // way.
        if (data.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            renameKeys(data.getCompound("PlayerPersisted"));
        }
    }

    /** Renames old keys in one compound (keeping existing new keys) and rewrites string ids below. */
    private static void renameKeys(CompoundTag tag) {
        List<String> old = null;
        // Old keys are collected first because the loop below removes and adds keys in the same
        // compound.
        for (String key : tag.getAllKeys()) {
            if (key.startsWith(OLD_PREFIX) || key.startsWith(OLD_UNDERSCORE)) {
                (old == null ? old = new ArrayList<>() : old).add(key);
            }
        }
        if (old == null) {
            return;
        }
        for (String key : old) {
            Tag value = tag.get(key);
            tag.remove(key);
            String renamed = newKey(key);
            // The old key is always removed; when the new key already exists, its value wins and
            // the old value is dropped. Example: taczarmedmobs_kills becomes
            // lorvilor_kills.
            if (value != null && !tag.contains(renamed)) {
                tag.put(renamed, rewrite(value));
            }
        }
    }

    private static String newKey(String key) {
        if (key.startsWith(OLD_PREFIX)) {
            return NEW_PREFIX + key.substring(OLD_PREFIX.length());
        }
        if (key.startsWith(OLD_UNDERSCORE)) {
            return NEW_UNDERSCORE + key.substring(OLD_UNDERSCORE.length());
        }
        return key;
    }

    /** Rewrites {@code taczarmedmobs:...} string ids and keys in place (recursive), returns the tag. */
    public static Tag rewrite(Tag tag) {
        // Only a string that starts with the old prefix changes, unlike rewriteValue, which
        // replaces the prefix anywhere in a config string. A new StringTag is returned, so callers
        // must store the result.
        if (tag instanceof StringTag string) {
            String value = string.getAsString();
            return value.startsWith(OLD_PREFIX)
                    ? StringTag.valueOf(NEW_PREFIX + value.substring(OLD_PREFIX.length()))
                    : tag;
        }
        if (tag instanceof CompoundTag compound) {
            // Iterates over a copy of the key set because keys are removed and put during the
            // loop.
            for (String key : new ArrayList<>(compound.getAllKeys())) {
                Tag value = compound.get(key);
                Tag changed = rewrite(value);
                // Below the top level only colon keys are renamed; keys in the underscore form are
                // renamed only by renameKeys, at the top of a compound it is given.
                String renamed = key.startsWith(OLD_PREFIX) ? newKey(key) : key;
                if (!renamed.equals(key)) {
                    compound.remove(key);
                    if (!compound.contains(renamed)) {
                        compound.put(renamed, changed);
                    }
                } else if (changed != value) {
                    compound.put(key, changed);
                }
            }
            return compound;
        }
        if (tag instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                Tag value = list.get(i);
                Tag changed = rewrite(value);
                if (changed != value) {
                    list.set(i, changed);
                }
            }
            return list;
        }
        return tag;
    }

    /** Loud notice while the old mod is still installed. */
    public static void warnIfOldModLoaded() {
        if (OLD_MOD_LOADED) {
            LorviLor.LOGGER.error(
                    "[Migration] TaCZ Armed Mobs (taczarmedmobs) is still installed. Armed Mobs Warfare replaces it: "
                            + "remove the taczarmedmobs jar from the mods folder. Your settings and worlds are taken over on the next start. "
                            + "Running both gives mobs two sets of AI and equipment.");
        }
    }
}
