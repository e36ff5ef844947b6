package dev.lorvilor;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import dev.lorvilor.compat.Medieval;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Reads settings that must be known during startup, directly from the common config file on disk.
 */
public final class StartupConfig {

    /**
     * This is the dotted path into common.toml that medievalMode reads.
     */
    public static final String MEDIEVAL_PATH = "modules.medieval";

    private StartupConfig() {
    }

    /**
     * The medieval compat mode, read directly out of the common config file on disk. Falls back to
     * {@link Medieval.Mode#AUTO} if the file isn't there, the value can't be read, or it isn't a known mode.
     */
    public static Medieval.Mode medievalMode() {
        // Read straight from disk because this setting must be known during startup, and the TOML
        // reader is used directly rather than Config.
        Object value = read("modules.medieval");
        if (value == null) {
            return Medieval.Mode.AUTO;
        }
        // Trimming and upper-casing let values like " on " or "Off" match. A non-string value is
        // converted to text first.
        String text = String.valueOf(value).trim().toUpperCase(Locale.ROOT);
        for (Medieval.Mode mode : Medieval.Mode.values()) {
            if (mode.name().equals(text)) {
                return mode;
            }
        }
        LorviLor.LOGGER.warn(
                "[Config] [modules] medieval = \"{}\" is not AUTO, ON or OFF, using AUTO", value);
        return Medieval.Mode.AUTO;
    }

    /**
     * The raw value at a dotted path ({@code "modules.medieval"}) in the common config file.
     * @return the parsed value, or {@code null} if there's no usable file or value
     */
    private static Object read(String path) {
        // the config directory may not be available yet; treat that like a missing file
        Path file;
        try {
            file = FMLPaths.CONFIGDIR.get().resolve("lorvilor/common.toml");
        } catch (RuntimeException unconfigured) {
            return null;
        }
        return read(file, path);
    }

    /** Reads a dotted {@code path} value from a TOML {@code file}, or {@code null} if missing or unreadable. */
    public static Object read(Path file, String path) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        // try-with-resources closes the file config after the single read.
        try (CommentedFileConfig config = CommentedFileConfig.builder(file,
                TomlFormat.instance()).build()) {
            config.load();
            // An absent path gives null, which medievalMode turns into AUTO.
            return config.get(path);
        } catch (RuntimeException failure) {
            // An unreadable file degrades to the default.
            LorviLor.LOGGER.warn(
                    "[Config] Could not read {} from {}, using the default", path, file, failure);
            return null;
        }
    }
}
