package dev.lorvilor;

import java.util.function.Supplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * One config value, read through the spec of the file it lives in.
 *
 * <p>The getter falls back to the default while the spec is not loaded yet.
 */
public final class ExtraValue<T> implements Supplier<T> {

    private final Supplier<ModConfigSpec> spec;
    private final ModConfigSpec.ConfigValue<T> value;

    private ExtraValue(Supplier<ModConfigSpec> spec, ModConfigSpec.ConfigValue<T> value) {
        this.spec = spec;
        this.value = value;
    }

    /** A value from the gun config. */
    public static <T> ExtraValue<T> gun(ModConfigSpec.ConfigValue<T> value) {
        // A null config value gives a null wrapper, so callers have to check the result. The spec
        // is read lazily, so it may still be null when this is built.
        return value == null ? null : new ExtraValue<>(() -> Config.GUN_SPEC, value);
    }

    /** A value from the spell config. */
    public static <T> ExtraValue<T> magic(ModConfigSpec.ConfigValue<T> value) {
        return value == null ? null : new ExtraValue<>(() -> Config.MAGIC_SPEC, value);
    }

    public boolean isLoaded() {
        ModConfigSpec spec = this.spec.get();
        return spec != null && spec.isLoaded();
    }

    /** The configured value, or the default while the spec is not loaded. */
    @Override
    public T get() {
        // Before loading this returns the default, which looks the same as a loaded default. Use
        // isLoaded() to tell them apart.
        return isLoaded() ? value.get() : value.getDefault();
    }

    public T getDefault() {
        return value.getDefault();
    }

    /**
     * Writes the value and the file behind it. Refuses before the spec is loaded.
     *
     * @return false if the spec is not loaded.
     */
    public boolean setAndSave(T newValue) {
        if (!isLoaded()) {
            return false;
        }
        value.set(newValue);
        // save() writes the file right after set(), so the change survives a restart.
        value.save();
        return true;
    }
}
