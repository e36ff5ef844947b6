package dev.lorvilor.g;

import dev.lorvilor.HostRun;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Small helpers for the G tests (Armed Guards and their fighting). */
final class G {
    private G() {}

    /** Boots in a fresh game dir whose config/lorvilor holds the given files first: name, text, name, text... */
    static void boot(String name, String mods, String... files) {
        Path dir = HostRun.fresh(name);
        try {
            for (int i = 0; i < files.length; i += 2) {
                Path file = dir.resolve("config/lorvilor").resolve(files[i]);
                Files.createDirectories(file.getParent());
                Files.writeString(file, files[i + 1]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        HostRun.boot(dir, mods);
    }

    /** Friendly with every village faction, so any Armed Guard lets Dev open its window. */
    static void befriend() {
        HostRun.run("/armedmobs rep set Dev villagers 100", "/armedmobs rep set Dev iron_watch 100",
                "/armedmobs rep set Dev brass_guild 100");
    }

    /** What the guard's window shows Dev, who walks up to the guard first (opened and closed again). */
    static String window(int guard) {
        var pos = mob(guard).position();
        return HostRun.run("/tp Dev " + pos.x + " " + pos.y + " " + (pos.z + 1), "interact " + guard, "tick 2", "screen", "close");
    }

    static ServerLevel level() {
        return HostRun.host.server.overworld();
    }

    static LivingEntity mob(int id) {
        return (LivingEntity) level().getEntity(id);
    }
}
