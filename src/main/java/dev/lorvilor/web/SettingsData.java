package dev.lorvilor.web;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Bridges a loaded {@link ModConfigSpec} and the web settings page: flattens
 * the spec tree into JSON and applies edits sent back by the page.
 *
 * <p>Every write re-checks the value against the spec's own rules
 * ({@code ValueSpec.test}) — the web page never gets to bypass them.
 *
 * <p>Each batch is validated as a whole before anything is written, then
 * written and saved file by file. If a write or save fails, the in-memory
 * values of that file are rolled back so a later save of it can never persist
 * a half-applied change.
 */
public final class SettingsData {
    /** Upper bound for one apply request, validated before anything is written. */
    public static final int MAX_CHANGES = 1000;
    /** Upper bound for one list value. */
    private static final int MAX_LIST = 1_000;
    /** Upper bound for a text value. */
    private static final int MAX_TEXT = 1_000;
    /** Upper bound for a numeric literal before building a BigDecimal from it. */
    private static final int MAX_NUMBER = 40;

    private SettingsData() {}

    /** One config file registered with the web server. */
    public record ConfigFile(String id, String name, ModConfigSpec spec, String mod) {
        /** False when there is no spec or it is not loaded. */
        public boolean loaded() {
            return spec != null && spec.isLoaded();
        }
    }

    /** Full JSON catalogue for one file: sections (with comments) + editable values. */
    public static JsonObject dump(ConfigFile file) {
        JsonObject out = new JsonObject();
        out.addProperty("id", file.id());
        out.addProperty("name", file.name());
        if (file.mod() != null) out.addProperty("mod", file.mod());
        boolean loaded = file.loaded();
        out.addProperty("loaded", loaded);
        JsonArray sections = new JsonArray();
        JsonArray values = new JsonArray();
        // Not loaded: send an empty catalogue.
        if (loaded) walk(file.spec(), file.spec().getSpec(), new ArrayList<>(), sections, values);
        out.add("sections", sections);
        out.add("values", values);
        return out;
    }

    private static void walk(ModConfigSpec spec, UnmodifiableConfig level, List<String> path,
                             JsonArray sections, JsonArray values) {
        for (UnmodifiableConfig.Entry item : level.entrySet()) {
            List<String> next = new ArrayList<>(path);
            next.add(item.getKey());
            Object child = item.getValue();
            if (child instanceof ModConfigSpec.ValueSpec vs) {
                // Values are looked up by the same full key path as the spec tree.
                Object config = spec.getValues().get(next);
                // Only entries backed by a ConfigValue can be shown and edited.
                if (config instanceof ModConfigSpec.ConfigValue<?> cv) {
                    values.add(value(vs, cv, next));
                }
            } else if (child instanceof UnmodifiableConfig sub) {
                JsonObject section = new JsonObject();
                section.addProperty("path", String.join(".", next));
                String comment = spec.getLevelComment(next);
                if (comment != null && !comment.isBlank()) section.addProperty("comment", comment);
                String tkey = spec.getLevelTranslationKey(next);
                if (tkey != null && !tkey.isBlank()) section.addProperty("key", tkey);
                sections.add(section);
                // The walk is depth-first, so each section is listed before the sections nested
                // inside it, in the spec's entry order.
                walk(spec, sub, next, sections, values);
            }
            // Anything else is ignored.
        }
    }

    /**
     * The metadata of one value: live value, factory default (reset), valid
     * range, enum options allowed by the spec, comment and translation key.
     */
    private static JsonObject value(ModConfigSpec.ValueSpec spec, ModConfigSpec.ConfigValue<?> config, List<String> path) {
        JsonObject out = new JsonObject();
        Object def = spec.getDefault();
        String type = typeOf(def);
        out.addProperty("path", String.join(".", path));
        out.addProperty("type", type);
        // The default is shown instead of a value that is null or throws on read, so "value" is
        // never JSON null for a present default.
        out.add("value", json(current(config, def)));
        out.add("default", json(def));
        if (spec.getRange() != null) {
            out.add("min", json(spec.getRange().getMin()));
            out.add("max", json(spec.getRange().getMax()));
        }
        if (def instanceof Enum<?> enumValue) {
            JsonArray options = new JsonArray();
            // Only the constants that the spec's own test accepts are offered, so the page cannot
            // pick a value that would fail on apply.
            for (Object option : enumValue.getDeclaringClass().getEnumConstants()) {
                if (test(spec, option)) options.add(((Enum<?>) option).name());
            }
            out.add("options", options);
        }
        String comment = comment(spec.getComment());
        if (!comment.isEmpty()) out.addProperty("comment", comment);
        String tkey = spec.getTranslationKey();
        if (tkey != null && !tkey.isBlank()) out.addProperty("key", tkey);
        return out;
    }

    /** Live value; falls back to the default if it is missing or cannot be read. */
    private static Object current(ModConfigSpec.ConfigValue<?> config, Object def) {
        try {
            Object value = config.get();
            return value == null ? def : value;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * A Float default is reported as "double"; convert still narrows the value back to float.
     */
    private static String typeOf(Object def) {
        if (def instanceof Boolean) return "bool";
        if (def instanceof Integer) return "int";
        if (def instanceof Long) return "long";
        if (def instanceof Double || def instanceof Float) return "double";
        if (def instanceof Enum) return "enum";
        if (def instanceof String) return "string";
        if (def instanceof List) return "list";
        return "other";
    }

    /**
     * The spec comment with the machine-generated lines ("Default:", "Range:",
     * "Allowed Values:") and trailing blank lines stripped.
     */
    private static String comment(String raw) {
        if (raw == null) return "";
        List<String> kept = new ArrayList<>();
        for (String line : raw.split("\n")) {
            String t = line.trim();
            // Lines are trimmed before the check, so indented generated lines are dropped too.
            // Other lines keep their leading spaces.
            if (t.startsWith("Default:") || t.startsWith("Range:") || t.startsWith("Allowed Values:")) continue;
            kept.add(line.stripTrailing());
        }
        while (!kept.isEmpty() && kept.get(kept.size() - 1).isBlank()) kept.remove(kept.size() - 1);
        return String.join("\n", kept);
    }

    /** A config value as JSON (config values are always simple types). */
    public static JsonElement json(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        // A Float is sent as the double of its shortest decimal form, so the value read back
        // from the page compares equal to it.
        if (value instanceof Float f) return new JsonPrimitive(Double.parseDouble(f.toString()));
        if (value instanceof Number n) return new JsonPrimitive(n);
        if (value instanceof Enum<?> en) return new JsonPrimitive(en.name());
        if (value instanceof List<?> list) {
            JsonArray array = new JsonArray();
            for (Object element : list) array.add(json(element));
            return array;
        }
        // Any other type, String included, is sent as its string form.
        return new JsonPrimitive(String.valueOf(value));
    }

    /** One validated, converted change against a loaded file. */
    private record Prepared(ConfigFile file, ModConfigSpec.ConfigValue<?> value,
                            String path, Object before, Object after) {}

    /**
     * Applies a batch of changes. Each change is a JSON object
     * {@code {"file":"<id>","path":"section.key","value":<typed json>,"old":<live at open>}}.
     *
     * Nothing touches any config unless the whole batch is valid and — without
     * {@code force} — no addressed setting has changed since the page loaded
     * (optimistic concurrency via {@code "old"}). The write itself then runs
     * file by file and is rolled back on failure, so a failing file can never
     * keep values half-applied in memory.
     *
     * @param force write even when an addressed setting changed meanwhile
     * @return {@code {ok:true, changed:n}} or {@code {ok:false, error, ...}};
     *         conflicts carry {@code "conflict":true} plus one
     *         {@code {file,path,value}} entry per changed setting
     */
    public static JsonObject apply(Map<String, ConfigFile> files, JsonArray changes, boolean force, List<String> log) {
        // This limit is checked on the raw array, before duplicates and non-objects are dropped.
        if (changes.size() > MAX_CHANGES) {
            return error("Too many changes at once (more than " + MAX_CHANGES + ").");
        }
        // Later duplicates win (matches sequential application anyway).
        Map<String, JsonObject> unique = new LinkedHashMap<>();
        for (JsonElement element : changes) {
            // Elements that are not objects are skipped without being reported as a problem.
            if (element == null || !element.isJsonObject()) continue;
            JsonObject change = element.getAsJsonObject();
            // The key is file id, a space, then the path. A repeated key replaces the earlier
            // change's content but keeps the position where it first appeared.
            unique.put(text(change, "file") + " " + text(change, "path"), change);
        }

        // Phase 1 — validate & convert everything first; reject the whole
        // batch (and name every problem) before touching any file. A path is
        // only valid if it leads to a value, never to a section.
        List<Prepared> prepared = new ArrayList<>();
        JsonArray problems = new JsonArray();
        JsonArray conflicts = new JsonArray();
        for (JsonObject change : unique.values()) {
            String fileId = text(change, "file");
            String path = text(change, "path");
            ConfigFile file = files.get(fileId);
            if (file == null || !file.loaded()) {
                problems.add(problem(fileId, path, "This file is not loaded here."));
                continue;
            }
            // The -1 limit keeps trailing empty segments, so "a." becomes ["a", ""] and matches
            // nothing instead of silently addressing "a".
            List<String> key = List.of(path.split("\\.", -1));
            // An empty path would split to [""]. It is treated as a missing setting and never
            // looked up.
            Object specEntry = path.isEmpty() ? null : file.spec().getSpec().get(key);
            Object config = path.isEmpty() ? null : file.spec().getValues().get(key);
            if (!(specEntry instanceof ModConfigSpec.ValueSpec vs)
                    || !(config instanceof ModConfigSpec.ConfigValue<?> cv)) {
                problems.add(problem(fileId, path, "This setting does not exist (any more)."));
                continue;
            }
            Object after;
            try {
                after = convert(vs.getDefault(), change.get("value"));
            } catch (IllegalArgumentException e) {
                problems.add(problem(fileId, path, e.getMessage()));
                continue;
            }
            if (!test(vs, after)) {
                problems.add(problem(fileId, path, notAllowed(vs, after)));
                continue;
            }
            // The live value is read only after validation, and it is also the value restored on
            // rollback.
            Object before = current(cv, vs.getDefault());
            // Optimistic concurrency: the page sends the value it rendered the
            // change from; if another editor changed it meanwhile, neither edit
            // is silently lost. Comparison happens in JSON form.
            if (!force && change.has("old") && !change.get("old").equals(json(before))) {
                JsonObject conflict = new JsonObject();
                conflict.addProperty("file", fileId);
                conflict.addProperty("path", path);
                conflict.add("value", json(before));
                conflicts.add(conflict);
                continue;
            }
            prepared.add(new Prepared(file, cv, path, before, after));
        }
        // Problems win over conflicts. Conflicts are reported only once every value in the batch
        // is valid.
        if (!problems.isEmpty()) {
            JsonObject result = error(problems.size() == 1
                    ? "1 value is not allowed."
                    : problems.size() + " values are not allowed.");
            result.add("problems", problems);
            return result;
        }
        if (!conflicts.isEmpty()) {
            JsonObject result = error((conflicts.size() == 1
                    ? "1 setting was"
                    : conflicts.size() + " settings were")
                    + " changed by someone else since you opened the page.");
            result.addProperty("conflict", true);
            result.add("conflicts", conflicts);
            return result;
        }

        // Nothing is written for settings that already have the requested value
        // — that keeps the config files untouched by accidental resubmits.
        Map<ConfigFile, List<Prepared>> byFile = new LinkedHashMap<>();
        for (Prepared change : prepared) {
            // The comparison uses the JSON form, the same form used for the conflict check above.
            if (json(change.before()).equals(json(change.after()))) continue;
            byFile.computeIfAbsent(change.file(), f -> new ArrayList<>()).add(change);
        }

        // Phase 2 — write & save file by file.
        int changed = 0;
        for (Map.Entry<ConfigFile, List<Prepared>> entry : byFile.entrySet()) {
            ConfigFile file = entry.getKey();
            List<Prepared> list = entry.getValue();
            boolean held = holdReload(file, true);
            try {
                // All values of one file are set first and saved once. A failure in any set or in
                // the save sends the whole file to the rollback below.
                for (Prepared change : list) set(change.value(), change.after());
                file.spec().save();
            } catch (RuntimeException e) {
                // Best effort: restore the in-memory values so nothing of the
                // failed file survives and cannot be saved later by accident.
                for (Prepared change : list) {
                    // Each restore runs on its own, so one failing set does not stop the others
                    // from being restored.
                    try { set(change.value(), change.before()); }
                    catch (RuntimeException ignored) {}
                }
                String message = e.getMessage();
                // Drop trailing full stops and spaces so the message does not
                // end in a doubled stop.
                if (message == null || message.isBlank()) message = e.getClass().getSimpleName();
                // For example, "Disk full. " becomes "Disk full", and the message then ends "(Disk
                // full)." with a single stop.
                message = message.trim().replaceAll("[.\\s]+$", "");
                JsonObject result = error("Could not write " + file.name() + " (" + message + ")."
                        + (changed > 0 ? " The changes in the other files were saved." : " Nothing was saved."));
                result.addProperty("changed", changed);
                return result;
            } finally {
                if (held) holdReload(file, false);
            }
            // This counts settings, not files.
            changed += list.size();
            for (Prepared change : list) {
                log.add(file.name() + " " + change.path()
                        + ": " + shortText(change.before()) + " -> " + shortText(change.after()));
            }
        }

        JsonObject result = new JsonObject();
        result.addProperty("ok", true);
        result.addProperty("changed", changed);
        return result;
    }

    /** Holding reloads is not supported; always reports that nothing was held. */
    private static boolean holdReload(ConfigFile file, boolean hold) {
        return false;
    }

    /** Unchecked write; the value was already converted to the default's type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void set(ModConfigSpec.ConfigValue<?> config, Object value) {
        ((ModConfigSpec.ConfigValue) config).set(value);
    }

    /** Converts the request's JSON value to the declared default's type, strictly. */
    private static Object convert(Object def, JsonElement json) {
        if (json == null || json.isJsonNull()) throw new IllegalArgumentException("No value.");
        if (def instanceof Boolean) {
            // Only a real boolean — a string "false" must never save as true.
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean()) return json.getAsBoolean();
            throw new IllegalArgumentException("Must be on or off.");
        }
        if (def instanceof Integer) {
            // A zero fraction is accepted, so 3.0 becomes 3. Both 3.5 and 2147483648 throw and are
            // reported as "Must be a whole number."
            try { return number(json).intValueExact(); }
            catch (ArithmeticException e) { throw new IllegalArgumentException("Must be a whole number."); }
        }
        if (def instanceof Long) {
            try { return number(json).longValueExact(); }
            catch (ArithmeticException e) { throw new IllegalArgumentException("Must be a whole number."); }
        }
        if (def instanceof Double || def instanceof Float) {
            // A literal beyond the double range, such as 1e400, becomes Infinity here and is
            // rejected just below.
            double d = number(json).doubleValue();
            if (!Double.isFinite(d)) {
                // Infinity and NaN are rejected.
                throw new IllegalArgumentException("Must be a number.");
            }
            return def instanceof Float ? (Object) (float) d : d;
        }
        if (def instanceof Enum<?> enumDef) {
            // An array or object becomes an empty name, which matches no constant. The match is
            // exact and case-sensitive.
            String name = json.isJsonPrimitive() ? json.getAsString() : "";
            for (Object option : enumDef.getDeclaringClass().getEnumConstants()) {
                if (((Enum<?>) option).name().equals(name)) return option;
            }
            throw new IllegalArgumentException("Unknown option '" + name + "'.");
        }
        if (def instanceof String) {
            if (!json.isJsonPrimitive()) throw new IllegalArgumentException("Must be a text.");
            String text = json.getAsString();
            // The length is measured in UTF-16 chars, so a character outside the BMP counts as
            // two.
            if (text.length() > MAX_TEXT) throw new IllegalArgumentException("Too long.");
            // Control characters (line breaks, tabs, DEL) are rejected.
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c < 0x20 || c == 0x7F) throw new IllegalArgumentException("Control characters (line breaks, tabs ...) are not allowed.");
            }
            return text;
        }
        if (def instanceof List<?> defList) {
            if (!json.isJsonArray()) throw new IllegalArgumentException("Must be a list.");
            JsonArray array = json.getAsJsonArray();
            if (array.size() > MAX_LIST) throw new IllegalArgumentException("Too many entries.");
            // The element type is derived from the factory-default list; an
            // empty list is treated as a list of text, so numeric-looking
            // IDs like "42" arrive as text, not as number 42.
            Object sample = defList.isEmpty() ? "" : defList.get(0);
            List<Object> out = new ArrayList<>();
            for (JsonElement element : array) {
                out.add(sample instanceof String || sample == null ? convert("", element) : convert(sample, element));
            }
            return out;
        }
        throw new IllegalArgumentException("This setting can't be changed here.");
    }

    /** The JSON number as an exact {@link BigDecimal}; the page may send more digits than double/long. */
    private static BigDecimal number(JsonElement json) {
        if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Must be a number.");
        }
        // Bounded before building a BigDecimal: building one from a huge
        // literal is costly, and no config value needs that many characters.
        if (json.getAsString().length() > MAX_NUMBER) throw new IllegalArgumentException("Must be a number.");
        try {
            return json.getAsBigDecimal();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Must be a number.");
        }
    }

    /** {@code ValueSpec.test} whose exceptions (e.g. from a broken mod) count as failure. */
    private static boolean test(ModConfigSpec.ValueSpec spec, Object value) {
        try {
            return spec.test(value);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** A short human reason why the spec rejected {@code value}. */
    private static String notAllowed(ModConfigSpec.ValueSpec spec, Object value) {
        if (spec.getRange() != null) {
            // Whenever a range exists, it is named as the reason, whatever the spec actually
            // rejected.
            return "Allowed: " + spec.getRange().getMin() + " to " + spec.getRange().getMax() + ".";
        }
        if (value instanceof List<?> list) {
            // Check each element on its own (as a one-entry list) to name the
            // first one the spec rejects.
            for (Object element : list) {
                // Each element is tested as a one-entry list. If every element passes alone, the
                // list as a whole must be what the spec rejects.
                if (!test(spec, List.of(element))) return "Not allowed: '" + element + "'.";
            }
            return "This list is not allowed (too long or too short?).";
        }
        if (value instanceof String) return "Not allowed: '" + value + "'.";
        return "Not allowed.";
    }

    private static String shortText(Object value) {
        String text = json(value).toString();
        // The text is cut to at most 160 chars: 157 plus "...".
        return text.length() > 160 ? text.substring(0, 157) + "..." : text;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing, null or non-primitive field reads as "". A numeric id is read in its string
        // form.
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static JsonObject problem(String file, String path, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("file", file);
        out.addProperty("path", path);
        out.addProperty("error", message);
        return out;
    }

    static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", false);
        out.addProperty("error", message);
        return out;
    }
}
