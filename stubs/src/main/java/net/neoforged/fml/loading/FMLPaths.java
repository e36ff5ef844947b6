// Stand-in for FML's FMLPaths (not the real class): game dir ./run, config dir ./run/config.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    /** The game directory; the system property lorvilor.host.gamedir overrides ./run. */
    public static Path gameDir() {
        return Path.of(System.getProperty("lorvilor.host.gamedir", "run")).toAbsolutePath().normalize();
    }

    public Path get() {
        Path path = relative.isEmpty() ? gameDir() : gameDir().resolve(relative);
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }
}
