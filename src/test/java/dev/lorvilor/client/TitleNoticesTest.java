/*
 * Boots with the legacy mod id among the mods so every title notice appears, then clicks through
 * them in order: old-mod notice, Faction Wars notice, Guard Villagers notice, and finally the
 * title screen. The test then checks that the chosen buttons were written to the three config
 * files.
 */
package dev.lorvilor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import dev.lorvilor.migration.LegacyMigration;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The title screen's notices, one per opening in their order, with the predecessor mod and Guard Villagers present. */
class TitleNoticesTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("notices", "tacz,irons_spellbooks,epicfight,guardvillagers,ftbteams,ftbchunks," + LegacyMigration.OLD_ID);
    }

    @Test
    void noticesInOrderAndTheirButtonsWriteTheSettings() throws Exception {
        String out = HostRun.run("screen", "click Continue anyway", "screen");
        // The "(?s)" pattern requires the output to begin with the echoed "> screen" and the
        // old-mod notice, and the Faction Wars notice to follow "Continue anyway".
        assertTrue(out.matches("(?s)> screen\nscreen OldModNoticeScreen.*screen FactionWarsNoticeScreen.*"), out);
        assertTrue(HostRun.run("click Turn Faction Wars off", "screen").contains("screen GuardVillagersNoticeScreen"));
        assertTrue(HostRun.run("click Only Armed Guards", "screen").contains("screen TitleScreen"));
        // Only tab-indented comment lines may sit between [faction_wars] and "enabled = false".
        assertTrue(Files.readString(HostRun.file("config/lorvilor/common.toml")).matches("(?s).*\\[faction_wars]\n(\t#[^\n]*\n)*\tenabled = false.*"));
        assertTrue(Files.readString(HostRun.file("config/guardvillagers-common.toml")).contains("guardSpawnInVillage = 0"));
        String client = Files.readString(HostRun.file("config/lorvilor/client.toml"));
        assertTrue(client.contains("welcome_shown = true") && client.contains("guard_villagers_shown = true"), client);
    }
}
