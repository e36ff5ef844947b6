/*
 * Starts a fresh host whose common.toml sets the settlements switch to false before the server
 * boots. It then checks that create is refused with the config hint and that the settlement list
 * stays empty. The file is written ahead of boot because the switch is read from the config the
 * server starts with.
 */
package dev.lorvilor.settlement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Founding is refused while the settlements switch is off in the config the server starts with. */
class SettlementsOffTest {
    @BeforeAll
    static void boot() throws Exception {
        Path dir = HostRun.fresh("settlements-off");
        Path config = dir.resolve("config/lorvilor/common.toml");
        Files.createDirectories(config.getParent());
        // Writing this text replaces the whole file, so the section header and the key must both
        // be present.
        Files.writeString(config, "[faction_wars.settlements]\nenabled = false\n");
        HostRun.boot(dir, null);
    }

    @Test
    void createIsRefusedWithTheSwitchOff() {
        String out = HostRun.run("/armedmobs settlement create", "/armedmobs settlement list");
        assertTrue(out.contains("[Dev] Settlements are disabled. Set enabled = true under [faction_wars.settlements] in config/lorvilor/common.toml."), out);
        assertTrue(out.contains("[Dev] No settlements yet."), out);
    }
}
