// Stand-in for NeoForge's ModConfigSpec (not the real class): defines values, validates/corrects and saves them in a night-config TOML file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryCommentedFormat;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class ModConfigSpec {
    private final CommentedConfig spec;
    private final Config values;
    private final List<ConfigValue<?>> valueList;
    private final Map<List<String>, String> levelComments;
    private final Map<List<String>, String> levelTranslationKeys;
    private volatile CommentedConfig childConfig;

    private ModConfigSpec(CommentedConfig spec, Config values, List<ConfigValue<?>> valueList,
                          Map<List<String>, String> levelComments, Map<List<String>, String> levelTranslationKeys) {
        this.spec = spec;
        this.values = values;
        this.valueList = valueList;
        this.levelComments = levelComments;
        this.levelTranslationKeys = levelTranslationKeys;
    }

    public boolean isLoaded() { return childConfig != null; }

    public UnmodifiableConfig getSpec() { return spec; }

    public UnmodifiableConfig getValues() { return values; }

    public String getLevelComment(List<String> path) { return levelComments.get(path); }

    public String getLevelTranslationKey(List<String> path) { return levelTranslationKeys.get(path); }

    /** Makes the given (already corrected or to be corrected) config the live data; null unloads. */
    public void acceptConfig(CommentedConfig data) {
        childConfig = data;
        valueList.forEach(ConfigValue::clearCache);
    }

    public void save() {
        if (childConfig instanceof FileConfig file) file.save();
    }

    /** Fills in missing values, corrects invalid ones, drops unknown keys and sets comments; returns the number of changes. */
    public int correct(CommentedConfig config) {
        int changes = correct(spec, config, new ArrayList<>());
        valueList.forEach(ConfigValue::clearCache);
        return changes;
    }

    private int correct(UnmodifiableConfig specLevel, CommentedConfig data, List<String> parent) {
        int changes = 0;
        for (UnmodifiableConfig.Entry entry : specLevel.entrySet()) {
            List<String> key = List.of(entry.getKey());
            List<String> full = new ArrayList<>(parent);
            full.add(entry.getKey());
            Object current = data.get(key);
            if (entry.getValue() instanceof ValueSpec valueSpec) {
                if (!valueSpec.test(current)) {
                    changes++;
                    data.set(key, stored(valueSpec.correct(current)));
                }
                if (!Objects.equals(valueSpec.getComment(), data.getComment(key))) {
                    changes++;
                    data.setComment(key, valueSpec.getComment());
                }
            } else if (entry.getValue() instanceof UnmodifiableConfig subSpec) {
                CommentedConfig sub;
                if (current instanceof CommentedConfig existing) {
                    sub = existing;
                } else {
                    changes++;
                    sub = data.createSubConfig();
                    data.set(key, sub);
                }
                String comment = levelComments.get(full);
                if (comment != null && !comment.equals(data.getComment(key))) {
                    changes++;
                    data.setComment(key, comment);
                }
                changes += correct(subSpec, sub, full);
            }
        }
        for (String key : List.copyOf(data.valueMap().keySet())) {
            if (!specLevel.contains(List.of(key))) {
                changes++;
                data.remove(List.of(key));
            }
        }
        return changes;
    }

    /** The form a value takes inside the TOML config (enums by name, lists copied). */
    static Object stored(Object value) {
        if (value instanceof Enum<?> e) return e.name();
        if (value instanceof List<?> list) return new ArrayList<>(list);
        return value;
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    public static class Builder {
        private final CommentedConfig storage = CommentedConfig.of(LinkedHashMap::new, InMemoryCommentedFormat.withUniversalSupport());
        private final Config values = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final List<ConfigValue<?>> valueList = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final Map<List<String>, String> levelTranslationKeys = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment = "";
        /**
         * No builder method sets this, so translation keys stay null and getLevelTranslationKey
         * gives null here, unlike NeoForge, whose builder has translation(String).
         */
        private String translation;

        public Builder comment(String... lines) {
            comment = Arrays.stream(lines).filter(Objects::nonNull).collect(Collectors.joining("\n"));
            return this;
        }

        public Builder push(String path) { return push(split(path)); }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            List<String> level = List.copyOf(currentPath);
            if (!comment.isEmpty()) levelComments.put(level, comment);
            if (translation != null) levelTranslationKeys.put(level, translation);
            if (!storage.contains(level)) storage.set(level, storage.createSubConfig());
            if (!values.contains(level)) values.set(level, values.createSubConfig());
            comment = "";
            translation = null;
            return this;
        }

        public Builder pop() { return pop(1); }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " levels of " + currentPath);
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(), path, new ValueSpec(() -> defaultValue, validator, null, ""));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(), path, new ValueSpec(() -> defaultValue, o -> o instanceof Boolean, null, ""));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(), path, ranged(defaultValue, new Range<>(Integer.class, min, max)));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(), path, ranged(defaultValue, new Range<>(Double.class, min, max)));
        }

        private ValueSpec ranged(Object defaultValue, Range<?> range) {
            return new ValueSpec(() -> defaultValue, range::test, range, "Range: " + range);
        }

        public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptable) {
            List<? extends T> allowed = List.copyOf(acceptable);
            return add(new ConfigValue<>(), path, new ValueSpec(() -> defaultValue, allowed::contains, null,
                    "Allowed Values: " + allowed.stream().map(String::valueOf).collect(Collectors.joining(", "))));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            return defineEnum(path, defaultValue, List.of(type.getEnumConstants()));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue, Collection<V> acceptable) {
            Class<V> type = defaultValue.getDeclaringClass();
            EnumValue<V> value = new EnumValue<>(type);
            return add(value, path, new ValueSpec(() -> defaultValue, o -> {
                V constant = parseEnum(type, o);
                return constant != null && acceptable.contains(constant);
            }, null, "Allowed Values: " + acceptable.stream().map(Enum::name).collect(Collectors.joining(", "))));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                        Supplier<T> newElement, Predicate<Object> elementValidator) {
            // The new-element supplier is ignored here, while NeoForge keeps it so its config
            // screen can add list entries.
            return list(path, defaultValue, elementValidator, true);
        }

        private <T> ConfigValue<List<? extends T>> list(String path, List<? extends T> defaultValue,
                                                       Predicate<Object> elementValidator, boolean allowEmpty) {
            List<? extends T> def = List.copyOf(defaultValue);
            ValueSpec spec = new ValueSpec(() -> def,
                    o -> o instanceof List<?> l && (allowEmpty || !l.isEmpty()) && l.stream().allMatch(elementValidator), null, "");
            spec.elementValidator = elementValidator;
            return add(new ConfigValue<>(), path, spec);
        }

        private <V extends ConfigValue<?>> V add(V value, String path, ValueSpec valueSpec) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            valueSpec.comment = comment.isEmpty() ? valueSpec.comment
                    : valueSpec.comment.isEmpty() ? comment : comment + "\n" + valueSpec.comment;
            valueSpec.translationKey = translation;
            comment = "";
            translation = null;
            storage.set(full, valueSpec);
            values.set(full, value);
            ConfigValue<?> configValue = value;
            configValue.path = List.copyOf(full);
            configValue.valueSpec = valueSpec;
            valueList.add(value);
            return value;
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(storage, values, List.copyOf(valueList),
                    Map.copyOf(levelComments), Map.copyOf(levelTranslationKeys));
            valueList.forEach(v -> v.spec = spec);
            return spec;
        }
    }

    static <V extends Enum<V>> V parseEnum(Class<V> type, Object o) {
        if (type.isInstance(o)) return type.cast(o);
        if (o instanceof String s) {
            for (V constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(s)) return constant;
            }
        }
        return null;
    }

    public static class Range<V extends Comparable<? super V>> {
        private final Class<V> clazz;
        private final V min;
        private final V max;

        Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        public V getMin() { return min; }

        public V getMax() { return max; }

        /** Whole numbers count for int/long ranges, any number for double ranges. */
        private V convert(Object o) {
            if (!(o instanceof Number n)) return null;
            boolean whole = o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte;
            if (clazz == Integer.class) return whole && n.longValue() == n.intValue() ? clazz.cast(n.intValue()) : null;
            if (clazz == Long.class) return whole ? clazz.cast(n.longValue()) : null;
            return clazz.cast(n.doubleValue());
        }

        public boolean test(Object o) {
            V v = convert(o);
            return v != null && v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }

        /** Clamps a number of the right kind into the range; anything else becomes the default. */
        public Object correct(Object o, Object def) {
            V v = convert(o);
            if (v == null) return def;
            return v.compareTo(min) < 0 ? min : v.compareTo(max) > 0 ? max : v;
        }

        @Override
        public String toString() { return min + " ~ " + max; }
    }

    public static class ValueSpec {
        private final Supplier<?> supplier;
        private final Predicate<Object> validator;
        private final Range<?> range;
        private String comment;
        private String translationKey;
        private Predicate<Object> elementValidator;

        private ValueSpec(Supplier<?> supplier, Predicate<Object> validator, Range<?> range, String generated) {
            this.supplier = supplier;
            this.validator = validator;
            this.range = range;
            this.comment = generated;
        }

        public String getComment() { return comment; }

        public String getTranslationKey() { return translationKey; }

        public Range<?> getRange() { return range; }

        public Object getDefault() { return supplier.get(); }

        public boolean test(Object value) { return value != null && validator.test(value); }

        /** A valid value for a wrong one: clamped into the range, invalid list entries dropped, else the default. */
        public Object correct(Object value) {
            Object def = getDefault();
            if (range != null) return range.correct(value, def);
            if (def instanceof Enum<?> e && value instanceof String) {
                Object parsed = parseEnum(e.getDeclaringClass(), value);
                if (parsed != null && test(parsed)) return parsed;
            }
            if (elementValidator != null && value instanceof List<?> list) {
                List<Object> kept = list.stream().filter(elementValidator).collect(Collectors.toCollection(ArrayList::new));
                if (test(kept)) return kept;
            }
            return def;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private List<String> path;
        private ValueSpec valueSpec;
        private ModConfigSpec spec;
        private volatile T cached;

        ConfigValue() {}

        @SuppressWarnings("unchecked")
        public T getDefault() { return (T) valueSpec.getDefault(); }

        /** The loaded value; reading before the config file is loaded throws, as in the game. */
        @Override
        public T get() {
            T value = cached;
            if (value != null) return value;
            CommentedConfig data = spec == null ? null : spec.childConfig;
            if (data == null) throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            Object raw = data.get(path);
            value = raw == null ? getDefault() : convert(raw);
            cached = value;
            return value;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return (T) raw; }

        public void set(T value) {
            CommentedConfig data = spec == null ? null : spec.childConfig;
            if (data == null) throw new IllegalStateException("Cannot set config value before config is loaded: " + String.join(".", path));
            data.set(path, stored(value));
            cached = null;
        }

        public void save() {
            spec.save();
        }

        public void clearCache() { cached = null; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        @Override
        Boolean convert(Object raw) { return raw instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(raw)); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        @Override
        Integer convert(Object raw) { return ((Number) raw).intValue(); }

        public int getAsInt() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        @Override
        Double convert(Object raw) { return ((Number) raw).doubleValue(); }

        public double getAsDouble() { return get(); }
    }

    public static class EnumValue<V extends Enum<V>> extends ConfigValue<V> {
        private final Class<V> type;

        EnumValue(Class<V> type) { this.type = type; }

        @Override
        V convert(Object raw) {
            V value = parseEnum(type, raw);
            return value != null ? value : getDefault();
        }
    }
}
