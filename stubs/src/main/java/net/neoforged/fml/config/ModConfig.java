// Stand-in for FML's ModConfig (not the real class): one registered config file, loaded from run/config.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private static final List<ModConfig> ALL = new ArrayList<>();

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
        synchronized (ALL) { ALL.add(this); }
    }

    public Type getType() { return type; }

    public String getModId() { return container.getModId(); }

    public String getFileName() { return fileName; }

    /**
     * Every config type resolves under the config directory here; the game keeps SERVER configs in
     * each world's serverconfig folder and loads them when that world starts.
     */
    public Path getFullPath() { return FMLPaths.CONFIGDIR.get().resolve(fileName); }

    /** Reads the file (missing values get their defaults, invalid ones are corrected, then it is written back). */
    public void load() {
        Path path = getFullPath();
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig file = CommentedFileConfig.builder(path, TomlFormat.instance())
                .sync().preserveInsertionOrder().build();
        if (Files.exists(path)) file.load();
        spec.acceptConfig(file);
        if (spec.correct(file) > 0 || !Files.exists(path)) file.save();
    }

    /** Every config registered so far, in registration order. */
    public static List<ModConfig> all() {
        synchronized (ALL) { return List.copyOf(ALL); }
    }
}
