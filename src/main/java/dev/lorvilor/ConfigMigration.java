/*
 * Rewrites TOML config files in place so settings from older layouts land at their new paths, and
 * records which one-time default updates have already run. Each entry point opens a file with a
 * synchronous night-config handle that keeps insertion order, loads it, edits keys in memory and
 * then saves. The 1.2 steps and the default update save only when something changed, while run
 * saves whenever needsMigration found old keys. In most moves a value already at the new path is
 * kept, and the old key is removed. migrate12 writes a pending JSON file that readPendingFactions
 * and deletePendingFactions later read and remove.
 */
package dev.lorvilor;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves settings that changed places between config versions.
 *
 * <p>{@link #run} moves the Guard Villagers settings of a config file under
 * the [guards] section. Each key moves once and the file is rewritten only
 * when something is left to move.</p>
 *
 * <p>{@link #updateDefaults} raises natural event settings that are still at
 * the old defaults to the new defaults once, tracked in a marker file.
 * Settings with other values are not touched.</p>
 *
 * <p>{@link #migrate12} moves the settings of common.toml, guns.toml and
 * magic.toml to the 1.2 layout and drops removed settings. The old event
 * faction lists and caravan types are kept in a factions_migration.json
 * file for factions.json.</p>
 */
public final class ConfigMigration {
    /**
     * Only static entry points exist, so the class is never instantiated.
     */
    private ConfigMigration() {}

    /** Exact key moves, old path to new path. */
    private static final String[][] MOVES = {
            {"ai.extra_spread_degrees", "guards.extra_spread_degrees"},
            {"diplomacy.warning_seconds", "guards.diplomacy.warning_seconds"},
            {"diplomacy.lower_weapon_stands_down", "guards.diplomacy.lower_weapon_stands_down"},
            {"diplomacy.disguise.guards_attack_disguised", "guards.diplomacy.attack_disguised_players"},
            {"pouch.enabled", "guards.pouch.enabled"},
            {"pouch.rows", "guards.pouch.rows"},
            {"pouch.start_magazines", "guards.pouch.start_magazines"},
            {"pouch.food_item", "guards.pouch.food_item"},
            {"pouch.food_count", "guards.pouch.food_count"},
            {"pouch.eat_below_health", "guards.pouch.eat_below_health"},
            {"resupply.guard_scope", "guards.resupply.guard_scope"},
            {"resupply.walk_to_bell", "guards.resupply.walk_to_bell"},
            {"resupply.walk_below_magazines", "guards.resupply.walk_below_magazines"},
            {"resupply.bell_search_radius", "guards.resupply.bell_search_radius"},
    };

    /** Shared resupply keys, copied from resupply.* to guards.resupply.*. */
    private static final String[] SHARED_RESUPPLY = {"enabled", "interval_seconds",
            "magazines_per_resupply", "max_magazines", "anywhere", "structures", "bell_radius"};

    /** Location keys, copied from resupply.* to armed_guard.resupply.*. */
    private static final String[] LOCATION_KEYS = {"anywhere", "structures", "bell_radius"};

    /**
     * The marker is resolved next to the migrated config file and holds one applied step per line.
     */
    private static final String MARKER = "migrations.txt";
    /**
     * This text is matched as a whole line in the marker, so changing it makes updateDefaults
     * apply the step again to files that already had it.
     */
    private static final String STEP_1_1_0 = "1.1.0 natural events every 30 minutes";

    /**
     * Works in a fixed order: copy the shared resupply keys, apply MOVES, merge
     * include_extra_mobs, drop the pouch table, then save once and log the changes. A missing
     * file, or one that needsMigration rejects, is left untouched.
     */
    public static void run(Path file) {
        if (!Files.exists(file)) {
            return;
        }
        // sync() makes save() write before it returns, and preserveInsertionOrder keeps the file's
        // key order when it is rewritten. The try-with-resources block closes the handle.
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build()) {
            config.load();
            if (!needsMigration(config)) {
                return;
            }
            List<String> changed = new ArrayList<>();
            // This is read before any change. An absent or non-false value counts as on, so only
            // an explicit false turns it off. Example: resupply.enabled = true with
            // include_extra_mobs = false gives false below.
            boolean oldEnabled = !Boolean.FALSE.equals(config.get("resupply.enabled"));
            // These are copies, not moves, so the resupply.* keys stay in place.
            // guards.resupply.enabled therefore keeps the original resupply.enabled value, not the
            // merged value set further down.
            for (String key : SHARED_RESUPPLY) {
                copyIfMissing(config, "resupply." + key, "guards.resupply." + key, changed);
            }
            // anywhere, structures and bell_radius go both to guards.resupply above and to
            // armed_guard.resupply here, each only where the target is still absent.
            for (String key : LOCATION_KEYS) {
                copyIfMissing(config, "resupply." + key, "armed_guard.resupply." + key, changed);
            }
            for (String[] move : MOVES) {
                Object value = config.get(move[0]);
                // An absent old key means nothing to move and nothing to log.
                if (value == null) {
                    continue;
                }
                // A value already at the new path wins. The old key is still removed, so this move
                // is not repeated on the next start.
                if (!config.contains(move[1])) {
                    config.set(move[1], value);
                }
                config.remove(move[0]);
                changed.add(move[0] + " -> " + move[1]);
            }
            // resupply.include_extra_mobs merges into resupply.enabled, which stays on only when
            // both switches were on.
            Object extraMobs = config.get("resupply.include_extra_mobs");
            if (extraMobs != null) {
                // Unlike the moves above, this overwrites resupply.enabled whatever its current
                // value is.
                config.set("resupply.enabled", oldEnabled && !Boolean.FALSE.equals(extraMobs));
                config.remove("resupply.include_extra_mobs");
                changed.add("resupply.include_extra_mobs -> resupply.enabled");
            }
            // Whatever is left of the old pouch table is dropped.
            if (config.contains("pouch")) {
                // This runs after the pouch.* moves, so it only discards what those moves left
                // behind in the table.
                config.remove("pouch");
            }
            // The save is unconditional here because needsMigration already found something to
            // change.
            config.save();
            LorviLor.LOGGER.info("Config moved to the 3.0 layout (Guard Villagers settings are now under [guards]): {}",
                    String.join(", ", changed));
        } catch (RuntimeException e) {
            // A runtime failure while loading, editing or saving is logged and the method returns.
            // A failure before save() leaves the file on disk as it was.
            LorviLor.LOGGER.warn("Could not migrate {} to the 3.0 layout, moved settings use their defaults", file, e);
        }
    }

    /**
     * Returns true when any non-diplomacy old key from MOVES, the pouch table or
     * include_extra_mobs is present. The diplomacy.* paths are skipped in this check, so a file
     * whose only old keys are diplomacy.* is not migrated.
     */
    private static boolean needsMigration(CommentedFileConfig config) {
        for (String[] move : MOVES) {
            if (!move[0].startsWith("diplomacy.") && config.contains(move[0])) {
                return true;
            }
        }
        return config.contains("pouch") || config.contains("resupply.include_extra_mobs");
    }

    /**
     * Copies the value only when the source has one and the target is absent, and the source key
     * stays. The log uses => to set copies apart from -> moves.
     */
    private static void copyIfMissing(CommentedFileConfig config, String from, String to, List<String> changed) {
        Object value = config.get(from);
        if (value == null || config.contains(to)) {
            return;
        }
        config.set(to, value);
        changed.add(from + " => " + to);
    }

    /** Natural event settings: path, old default, new default. */
    private static final Object[][] DEFAULTS_1_1_0 = {
            {"faction_wars.rules.events.check_interval_seconds", 60, 1800},
            {"faction_wars.rules.events.min_minutes_between_events", 15, 30},
            {"faction_wars.rules.events.battle.chance", 0.10D, 0.3D},
            {"faction_wars.rules.events.hunt.chance", 0.05D, 0.15D},
            {"faction_wars.rules.events.ambush.chance", 0.05D, 0.15D},
            {"faction_wars.rules.events.siege.chance", 0.02D, 0.10D},
            {"faction_wars.rules.events.caravan.chance", 0.05D, 0.20D},
    };

    /**
     * Runs at most once per marker. The marker is checked first, and the step line is appended
     * after a pass that did not throw, whether or not any value changed.
     */
    public static void updateDefaults(Path file) {
        if (!Files.exists(file)) {
            return;
        }
        // The marker lives beside the config file, so every file in that folder shares one marker
        // and one record of this step.
        Path marker = file.resolveSibling(MARKER);
        try {
            // readAllLines decodes UTF-8, and a missing marker counts as no steps done.
            List<String> done = Files.exists(marker) ? Files.readAllLines(marker) : new ArrayList<>();
            if (done.contains(STEP_1_1_0)) {
                return;
            }
            List<String> changed = new ArrayList<>();
            try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                    .sync().preserveInsertionOrder().build()) {
                config.load();
                for (Object[] entry : DEFAULTS_1_1_0) {
                    String path = (String) entry[0];
                    Object value = config.get(path);
                    // Only numbers within 1e-9 of the old default are changed, so integer and
                    // decimal forms compare equal. Example: check_interval_seconds = 60 matches
                    // and becomes 1800, while 90 is skipped as a user choice. Non-numeric and
                    // absent values are skipped too.
                    if (!(value instanceof Number number) || !(Math.abs(number.doubleValue() - ((Number) entry[1]).doubleValue()) < 1.0E-9)) {
                        continue;
                    }
                    Number target = (Number) entry[2];
                    // The new value keeps the stored number kind: Double or Float give a double,
                    // Long gives a long, and anything else gives an int. Example: battle.chance
                    // 0.1 stored as a Double becomes 0.3, and check_interval_seconds stored as an
                    // Integer becomes int 1800.
                    Object replacement = value instanceof Double || value instanceof Float ? (Object) target.doubleValue()
                            : value instanceof Long ? (Object) target.longValue() : (Object) target.intValue();
                    config.set(path, replacement);
                    changed.add(path + " " + value + " -> " + replacement);
                }
                // Saving only when a value was replaced leaves an unchanged file as it was.
                if (!changed.isEmpty()) {
                    config.save();
                }
            }
            // The marker is written even when nothing changed.
            List<String> lines = new ArrayList<>(done);
            // A header line is added only to a new or empty marker. Existing lines keep their
            // order, and the step is appended after them.
            if (lines.isEmpty()) {
                lines.add("# Armed Mobs Warfare: config updates already applied (delete a line to apply it again).");
            }
            lines.add(STEP_1_1_0);
            // Files.write with default options creates or truncates the marker.
            Files.write(marker, lines);
            if (!changed.isEmpty()) {
                LorviLor.LOGGER.info("Config: new defaults for natural events (every 30 minutes): {}", String.join(", ", changed));
            }
        } catch (IOException | RuntimeException e) {
            // The check runs again at the next start if the marker could not be written.
            LorviLor.LOGGER.warn("Could not update the defaults in {}", file, e);
        }
    }

    // === 1.2 ===

    /** Moves of common.toml, old path to new path. */
    private static final String[][] COMMON_MOVES_1_2 = {
            // The settlements settings moved out of coins.trading.
            {"coins.trading.merchants", "faction_wars.settlements.merchants.enabled"},
            {"coins.trading.merchants_village", "faction_wars.settlements.merchants.per_village"},
            {"coins.trading.merchants_castle", "faction_wars.settlements.merchants.per_castle"},
            {"coins.trading.orders", "faction_wars.settlements.merchants.orders"},
            {"coins.trading.order_reputation", "faction_wars.settlements.merchants.order_reputation"},
            {"coins.trading.merchant_rotation_days", "faction_wars.settlements.merchants.rotation_days"},
            {"coins.trading.merchant_mod_gear", "faction_wars.settlements.merchants.mod_gear"},
            {"coins.trading.lord_contract_cost", "faction_wars.settlements.lord.contract_cost"},
            {"coins.trading.lord_contract_hours", "faction_wars.settlements.lord.contract_hours"},
            {"coins.trading.lord_banner_cost", "faction_wars.settlements.lord.banner_cost"},
            // Event settings and nameplates.
            {"faction_wars.rules.events.hunt_max_seconds", "faction_wars.rules.events.hunt.max_seconds"},
            {"faction_wars.rules.events.ambush_max_seconds", "faction_wars.rules.events.ambush.max_seconds"},
            {"faction_wars.war.side_gap", "faction_wars.rules.events.battle.side_gap"},
            {"faction_wars.war.max_duration_seconds", "faction_wars.rules.events.battle.max_duration_seconds"},
            {"faction_wars.factions.natural_mobs.nameplate", "faction_wars.nameplates.natural_mobs"},
            // Guard diplomacy settings go back to the shared diplomacy section.
            {"armed_guard.diplomacy.warning_seconds", "diplomacy.warning_seconds"},
            {"armed_guard.diplomacy.lower_weapon_stands_down", "diplomacy.lower_weapon_stands_down"},
            {"armed_guard.diplomacy.attack_disguised_players", "diplomacy.disguise.guards_attack_disguised"},
            {"guards.diplomacy.warning_seconds", "diplomacy.warning_seconds"},
            {"guards.diplomacy.lower_weapon_stands_down", "diplomacy.lower_weapon_stands_down"},
            {"guards.diplomacy.attack_disguised_players", "diplomacy.disguise.guards_attack_disguised"},
    };

    /** common.toml keys that moved to guns.toml. */
    private static final String[][] COMMON_TO_GUNS_1_2 = {
            {"faction_wars.rules.resupply_seconds", "faction_wars.resupply_seconds"},
            {"faction_wars.rules.resupply_magazines", "faction_wars.resupply_magazines"},
            {"faction_wars.rules.resupply_max_magazines", "faction_wars.resupply_max_magazines"},
    };

    /** Keys removed from common.toml. */
    private static final String[] COMMON_REMOVED_1_2 = {
            "faction_wars.rules.events.siege.size",
            "faction_wars.rules.events.siege.min_distance",
            "faction_wars.rules.events.siege.max_distance",
            "faction_wars.rules.events.caravan.size",
            "faction_wars.rules.adaptive.apply_to_commands",
            "faction_wars.war",
            "guards",
            "armed_guard.village.structure_pieces_with_guard_villagers",
            "armed_guard.diplomacy.respect_white_flag",
            "faction_wars.factions.nameplates",
    };

    /** The events whose faction lists move to the pending factions file. */
    private static final String[] EVENTS = {"battle", "hunt", "ambush", "siege", "caravan"};

    /** Moves of guns.toml, old path to new path. */
    private static final String[][] GUN_MOVES_1_2 = {
            // The two resupply switches.
            {"armed_guard.resupply.enabled", "resupply.armed_guards"},
            {"extra_mobs.resupply.enabled", "resupply.extra_mobs"},
            // Armed guard values come first and win over the extra mobs values.
            {"armed_guard.resupply.interval_seconds", "resupply.interval_seconds"},
            {"armed_guard.resupply.magazines_per_resupply", "resupply.magazines_per_resupply"},
            {"armed_guard.resupply.max_magazines", "resupply.max_magazines"},
            {"armed_guard.resupply.anywhere", "resupply.anywhere"},
            {"armed_guard.resupply.structures", "resupply.structures"},
            {"armed_guard.resupply.bell_radius", "resupply.bell_radius"},
            {"extra_mobs.resupply.interval_seconds", "resupply.interval_seconds"},
            {"extra_mobs.resupply.magazines_per_resupply", "resupply.magazines_per_resupply"},
            {"extra_mobs.resupply.max_magazines", "resupply.max_magazines"},
            {"extra_mobs.resupply.anywhere", "resupply.anywhere"},
            {"extra_mobs.resupply.structures", "resupply.structures"},
            {"extra_mobs.resupply.bell_radius", "resupply.bell_radius"},
            // Spread settings, split into friendly and monster spread.
            {"armed_guard.extra_spread_degrees", "ai.friendly_spread_degrees"},
            {"guards.extra_spread_degrees", "ai.friendly_spread_degrees"},
            {"extra_mobs.extra_spread_degrees", "ai.monster_spread_degrees"},
    };

    /** Keys removed from guns.toml. */
    private static final String[] GUN_REMOVED_1_2 = {
            "ai.enabled",
            "guards",
            "extra_mobs.resupply",
    };

    /** Keys removed from magic.toml. */
    private static final String[] MAGIC_REMOVED_1_2 = {
            "iron_spells.spawn.guard_mage_chance",
            "iron_spells.spawn.guard_schools",
    };

    /**
     * Moves the settings that changed places in the 1.2 layout of common.toml, guns.toml and
     * magic.toml in the given folder.
     */
    public static void migrate12(Path folder) {
        // All three files sit in the given folder, and each step runs only when its file exists.
        Path common = folder.resolve("common.toml");
        Path guns = folder.resolve("guns.toml");
        Path magic = folder.resolve("magic.toml");
        // One list collects the changes of all three files for a single log line.
        List<String> changed = new ArrayList<>();
        // A failure in common.toml also stops the guns.toml and magic.toml steps, since all three
        // share this try. The changes gathered before the failure are still logged below.
        try {
            if (Files.exists(common)) {
                // common.toml goes first because it hands its resupply keys to guns.toml, which is
                // then migrated with them. A null guns path means there is no guns.toml to receive
                // them.
                migrateCommon12(common, Files.exists(guns) ? guns : null,
                        folder.resolve(ConfigMigration.PENDING_FACTIONS), changed);
            }
            if (Files.exists(guns)) {
                migrateGuns12(guns, changed);
            }
            if (Files.exists(magic)) {
                removeAll(magic, MAGIC_REMOVED_1_2, "magic.toml ", changed);
            }
        } catch (IOException | RuntimeException e) {
            LorviLor.LOGGER.warn("Could not move the settings to the 1.2 layout, moved settings use their defaults", e);
        }
        if (!changed.isEmpty()) {
            LorviLor.LOGGER.info("Config moved to the 1.2 layout: {}", String.join(", ", changed));
        }
    }

    /**
     * Applies the common.toml moves and converts two old switches. It then moves the event faction
     * lists and caravan types to the pending JSON, hands the resupply keys to guns.toml, removes
     * the dropped keys, and saves only if the change count grew.
     */
    private static void migrateCommon12(Path common, Path guns, Path pending, List<String> changed) throws IOException {
        try (CommentedFileConfig config = open(common)) {
            // The change count at entry is compared at the end to decide whether to save().
            int before = changed.size();
            // Order matters where two old keys share a target. The armed_guard.diplomacy entries
            // come before the guards.diplomacy ones, so their values win and the later ones are
            // logged as dropped.
            for (String[] move : COMMON_MOVES_1_2) {
                move(config, move[0], config, move[1], "", changed);
            }
            // The old nameplate switch becomes the event mob nameplate mode.
            Object plates = config.get("faction_wars.factions.nameplates");
            // Only a Boolean converts: true gives ALWAYS and false gives OFF, and an event_mobs
            // value that is already set is kept. The old key itself is removed later by
            // COMMON_REMOVED_1_2.
            if (plates instanceof Boolean on && !config.contains("faction_wars.nameplates.event_mobs")) {
                config.set("faction_wars.nameplates.event_mobs", on ? "ALWAYS" : "OFF");
                changed.add("faction_wars.factions.nameplates -> faction_wars.nameplates.event_mobs");
            }
            // A switched off white flag turns the truce off.
            if (Boolean.FALSE.equals(config.get("armed_guard.diplomacy.respect_white_flag"))) {
                // Only an explicit false acts, and it overwrites diplomacy.truce.enabled even if
                // that is already set. The old key is removed in the removal pass.
                config.set("diplomacy.truce.enabled", false);
                changed.add("armed_guard.diplomacy.respect_white_flag = false -> diplomacy.truce.enabled = false");
            }
            // Event faction lists and caravan types are kept in the pending file for factions.json.
            JsonObject data = new JsonObject();
            JsonObject eventFactions = new JsonObject();
            boolean listsFound = false;
            // A path holding a list sets listsFound and is removed even when the list is empty,
            // but only non-empty lists are stored. Example: battle = [] and hunt = [a] give
            // event_factions {hunt: [a]}.
            for (String event : EVENTS) {
                String path = "faction_wars.rules.events." + event + ".factions";
                Object list = config.get(path);
                if (list instanceof List<?> ids) {
                    listsFound = true;
                    if (!ids.isEmpty()) {
                        JsonArray array = new JsonArray();
                        // Each entry is stored as its string form, whatever TOML type it had.
                        ids.forEach(id -> array.add(String.valueOf(id)));
                        eventFactions.add(event, array);
                    }
                    config.remove(path);
                    changed.add(path + " -> factions.json \"events\"");
                }
            }
            Object types = config.get("faction_wars.caravan.types");
            // caravan_types is stored even when the list is empty, as an empty array.
            if (types instanceof List<?> lines) {
                JsonArray array = new JsonArray();
                lines.forEach(line -> array.add(String.valueOf(line)));
                data.add("caravan_types", array);
                config.remove("faction_wars.caravan.types");
                changed.add("faction_wars.caravan.types -> factions.json \"caravan\"");
            }
            // event_factions is written whenever any event list existed, so lists that were all
            // empty give an empty object rather than no key.
            if (listsFound) {
                data.add("event_factions", eventFactions);
            }
            // The pending file is written only when there is something to keep, and this happens
            // before common.toml is saved.
            if (data.size() > 0) {
                writePending(pending, data);
            }
            // Resupply timings and magazines moved to guns.toml.
            if (guns != null) {
                // guns.toml gets its own handle and is saved only if a key moved into it. move
                // removes each key from common.toml in memory, and that removal is saved with
                // common.toml below.
                try (CommentedFileConfig gunConfig = open(guns)) {
                    int gunBefore = changed.size();
                    for (String[] move : COMMON_TO_GUNS_1_2) {
                        move(config, move[0], gunConfig, move[1], "guns.toml ", changed);
                    }
                    if (changed.size() > gunBefore) {
                        gunConfig.save();
                    }
                }
            }
            // Without guns.toml the resupply keys are dropped.
            for (String[] move : COMMON_TO_GUNS_1_2) {
                // A key still present here means no guns.toml took it, since move removes every
                // key it reads. Such keys are dropped with a note.
                if (config.contains(move[0])) {
                    config.remove(move[0]);
                    changed.add(move[0] + " (no guns.toml, gun mod not installed)");
                }
            }
            // This runs last, after the values under faction_wars.war, guards, nameplates and
            // respect_white_flag were read, because this pass deletes those tables and keys.
            for (String path : COMMON_REMOVED_1_2) {
                if (config.contains(path)) {
                    config.remove(path);
                    changed.add("removed " + path);
                }
            }
            if (changed.size() > before) {
                config.save();
            }
        }
    }

    /**
     * Copies the old drop chance, applies GUN_MOVES_1_2, removes the dropped keys and saves only
     * if the change count grew.
     */
    private static void migrateGuns12(Path guns, List<String> changed) {
        try (CommentedFileConfig config = open(guns)) {
            int before = changed.size();
            // Files still in the old layout copy the extra mob drop chance to both new drop
            // chance keys, unless those are already set.
            boolean oldLayout = config.contains("ai.enabled")
                    || config.contains("extra_mobs.resupply")
                    || config.contains("armed_guard.resupply.interval_seconds");
            Object drop = config.get("extra_mobs.drop_chance");
            // The old layout is recognised by three keys that the later steps remove or move, so
            // the copy happens once. extra_mobs.drop_chance itself stays, and a target that is
            // already set keeps its value.
            if (oldLayout && drop != null) {
                for (String target : List.of("faction_wars.drop_chance", "armed_guard.drop_chance")) {
                    if (!config.contains(target)) {
                        config.set(target, drop);
                        changed.add("guns.toml extra_mobs.drop_chance => " + target);
                    }
                }
            }
            // Example of the armed guard precedence: armed_guard.resupply.max_magazines = 4 and
            // extra_mobs.resupply.max_magazines = 6 leave resupply.max_magazines = 4, and the 6 is
            // logged as dropped.
            for (String[] move : GUN_MOVES_1_2) {
                move(config, move[0], config, move[1], "guns.toml ", changed);
            }
            // extra_mobs.resupply is removed as a whole after its keys were moved. Only ai.enabled
            // leaves the ai table, so the new spread keys stay.
            for (String path : GUN_REMOVED_1_2) {
                if (config.contains(path)) {
                    config.remove(path);
                    changed.add("removed guns.toml " + path);
                }
            }
            if (changed.size() > before) {
                config.save();
            }
        }
    }

    /**
     * Removes each listed path that exists and saves only if at least one was removed. The prefix
     * labels the file in the log.
     */
    private static void removeAll(Path file, String[] paths, String prefix, List<String> changed) {
        try (CommentedFileConfig config = open(file)) {
            boolean any = false;
            for (String path : paths) {
                if (config.contains(path)) {
                    config.remove(path);
                    changed.add("removed " + prefix + path);
                    any = true;
                }
            }
            if (any) {
                config.save();
            }
        }
    }

    /** Moves a value, the old key is always removed, an existing new value wins. */
    private static void move(CommentedFileConfig from, String fromPath, CommentedFileConfig to, String toPath,
            String prefix, List<String> changed) {
        Object value = from.get(fromPath);
        // An absent source does nothing and logs nothing, so a file that was already migrated adds
        // no changes on later runs.
        if (value == null) {
            return;
        }
        // from and to are the same handle for moves within one file, and two handles when a key
        // goes from common.toml to guns.toml. Each caller saves its own handles.
        if (!to.contains(toPath)) {
            to.set(toPath, value);
            changed.add(prefix + fromPath + " -> " + toPath);
        } else {
            changed.add(prefix + fromPath + " dropped (" + toPath + " is set)");
        }
        // Removal runs in both branches and comes after the target was set, so a move within one
        // file keeps the value.
        from.remove(fromPath);
    }

    /**
     * Returns a loaded handle with the same sync and insertion-order options as run. The caller
     * must close it, and each caller does so with try-with-resources.
     */
    private static CommentedFileConfig open(Path file) {
        CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build();
        config.load();
        return config;
    }

    /**
     * Merges shallowly into an existing pending file. Example: old {event_factions, caravan_types}
     * plus new {caravan_types} keeps the old event_factions and the new caravan_types.
     */
    private static void writePending(Path pending, JsonObject data) throws IOException {
        JsonObject merged = data;
        if (Files.exists(pending)) {
            // New keys replace the old ones, other keys stay.
            try {
                JsonObject old = JsonParser.parseString(Files.readString(pending, StandardCharsets.UTF_8)).getAsJsonObject();
                for (String key : data.keySet()) {
                    old.add(key, data.get(key));
                }
                merged = old;
            } catch (RuntimeException e) {
                // Content that cannot be parsed, or JSON that is not an object, is replaced by the
                // new data alone.
                merged = data;
            }
        }
        // The file is written pretty-printed as UTF-8 and replaces the previous content.
        Files.writeString(pending, new GsonBuilder().setPrettyPrinting().create().toJson(merged), StandardCharsets.UTF_8);
    }

    /** Name of the file that holds the lists waiting for factions.json. */
    public static final String PENDING_FACTIONS = "factions_migration.json";

    /** The pending factions data in the folder, or null when there is none or it cannot be read. */
    public static JsonObject readPendingFactions(Path folder) {
        Path pending = folder.resolve(PENDING_FACTIONS);
        if (!Files.exists(pending)) {
            return null;
        }
        try {
            // Top-level JSON that is not an object also ends in the catch, because getAsJsonObject
            // throws for it.
            return JsonParser.parseString(Files.readString(pending, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            LorviLor.LOGGER.warn("Could not read {}, the old event and caravan lists are not taken over", pending, e);
            // Delete the unreadable file so the warning does not show on every start.
            deletePendingFactions(folder);
            return null;
        }
    }

    /**
     * A missing file is not an error. A failed delete is only logged, and the file stays in place.
     */
    public static void deletePendingFactions(Path folder) {
        try {
            Files.deleteIfExists(folder.resolve(PENDING_FACTIONS));
        } catch (IOException e) {
            LorviLor.LOGGER.warn("Could not delete {}", folder.resolve(PENDING_FACTIONS), e);
        }
    }
}
