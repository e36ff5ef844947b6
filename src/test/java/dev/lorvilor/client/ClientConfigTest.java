package dev.lorvilor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** client.toml as the player left it is read at start; the notices' "Open settings" opens NeoForge's config screen. */
class ClientConfigTest {
    @BeforeAll
    static void boot() throws Exception {
        Path dir = HostRun.fresh("clientconfig");
        Files.createDirectories(dir.resolve("config/lorvilor"));
        Files.writeString(dir.resolve("config/lorvilor/client.toml"), "[notices]\nwelcome_shown = true\n");
        HostRun.boot(dir, null);
    }

    @Test
    void readsClientTomlAndOpensTheConfigScreen() throws Exception {
        // The welcome was seen already: the Guard Villagers notice comes first.
        assertTrue(HostRun.run("screen").contains("screen GuardVillagersNoticeScreen"));
        String out = HostRun.run("click Open settings", "screen");
        assertTrue(out.contains("screen ConfigurationScreen") && out.contains("config/lorvilor/client.toml"), out);
        assertTrue(HostRun.run("click Done", "screen").contains("screen TitleScreen"));
        assertTrue(Files.readString(HostRun.file("config/lorvilor/client.toml")).contains("guard_villagers_shown = true"));
    }
}
