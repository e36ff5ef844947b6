/*
 * Each test class boots one game dir through HostRun and then drives it with commands and screen
 * dumps. This one boots a dir that already has its migrated config in place and checks that the
 * start-up migration leaves it alone. The setup writes the flat file, a newer common.toml with a
 * value set by hand, and a migrations log that already records the 1.1.0 step. The test then reads
 * all three back after the boot.
 */
package dev.lorvilor.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.lorvilor.HostRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A game dir whose config was migrated before: nothing is moved or raised a second time. */
class ConfigSecondStartTest {
    private static final String FLAT = "[faction_wars.rules.events]\ncheck_interval_seconds = 90\n";

    @BeforeAll
    static void boot() throws IOException {
        Path dir = HostRun.fresh("r-second-start");
        Path config = Files.createDirectories(dir.resolve("config/lorvilor"));
        Files.writeString(dir.resolve("config/lorvilor-common.toml"), FLAT);
        // Set back to an old default by hand after the update ran.
        Files.writeString(config.resolve("common.toml"), "[faction_wars.rules.events]\ncheck_interval_seconds = 60\n");
        // The log already names the 1.1.0 step, so the boot must treat it as done and not run it
        // again.
        Files.writeString(config.resolve("migrations.txt"), "1.1.0 natural events every 30 minutes\n");
        HostRun.boot(dir, "");
    }

    @Test
    void migratedConfigIsLeftAsItIs() throws IOException {
        assertEquals(FLAT, Files.readString(HostRun.file("config/lorvilor-common.toml")));
        try (CommentedFileConfig common = ConfigMigrationTest.read("common.toml")) {
            // Stays 60, the value set by hand, and is not raised to the 90 of the flat file.
            assertEquals(60, common.<Integer>get("faction_wars.rules.events.check_interval_seconds"));
        }
        // The existing log must survive and keep its first entry.
        assertTrue(Files.readString(HostRun.file("config/lorvilor/migrations.txt")).startsWith("1.1.0"));
    }
}
