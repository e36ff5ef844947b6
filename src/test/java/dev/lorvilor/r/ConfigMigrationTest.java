/*
 * Writes an old flat lorvilor-common.toml and an old guns.toml into a fresh game directory, boots
 * the host, and then reads back config/lorvilor/common.toml and guns.toml. The checks cover
 * settings moved to their new keys, values raised from old defaults, keys dropped, the old file
 * removed and the migration logged in migrations.txt. All files are written before boot, because
 * the migration runs while the host starts.
 */
package dev.lorvilor.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.lorvilor.HostRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A game dir with the old flat lorvilor-common.toml in the 1.0 layout and an old guns.toml. */
class ConfigMigrationTest {
    @BeforeAll
    static void boot() throws IOException {
        Path dir = HostRun.fresh("r-migration");
        Path config = Files.createDirectories(dir.resolve("config/lorvilor"));
        Files.writeString(dir.resolve("config/lorvilor-common.toml"), """
                [pouch]
                enabled = true
                food_count = 6
                [resupply]
                enabled = true
                include_extra_mobs = false
                [coins.trading]
                merchants_village = 4
                [faction_wars.rules]
                resupply_seconds = 90
                [faction_wars.rules.events]
                check_interval_seconds = 60
                [faction_wars.rules.events.battle]
                chance = 0.1
                factions = ["illagers", "undead"]
                [faction_wars.war]
                side_gap = 40
                """);
        Files.writeString(config.resolve("guns.toml"), """
                [ai]
                enabled = true
                [extra_mobs]
                drop_chance = 0.3
                [armed_guard.resupply]
                interval_seconds = 200
                """);
        HostRun.boot(dir, null);
    }

    /**
     * Loads one file from config/lorvilor. The caller must close the config, which the test does
     * with try-with-resources.
     */
    static CommentedFileConfig read(String file) {
        CommentedFileConfig config = CommentedFileConfig.of(HostRun.file("config/lorvilor/" + file));
        config.load();
        return config;
    }

    @Test
    void oldSettingsEndUpWhereTheNewLayoutKeepsThem() throws IOException {
        // The old flat file must be gone after migration.
        assertFalse(Files.exists(HostRun.file("config/lorvilor-common.toml")));
        try (CommentedFileConfig common = read("common.toml"); CommentedFileConfig guns = read("guns.toml")) {
            // merchants_village becomes faction_wars.settlements.merchants.per_village, and
            // side_gap moves from faction_wars.war into the battle table.
            assertEquals(4, common.<Integer>get("faction_wars.settlements.merchants.per_village"));
            assertEquals(40, common.<Integer>get("faction_wars.rules.events.battle.side_gap"));
            // Still at the old defaults, so raised once to the new ones.
            assertEquals(1800, common.<Integer>get("faction_wars.rules.events.check_interval_seconds"));
            // The battle chance was written as 0.1 and is read back as 0.3.
            assertEquals(0.3, common.<Double>get("faction_wars.rules.events.battle.chance"));
            // The pouch and guards tables and resupply.include_extra_mobs no longer appear in
            // common.toml.
            assertFalse(common.contains("pouch") || common.contains("guards") || common.contains("resupply.include_extra_mobs"));

            // resupply_seconds moves from common.toml into guns.toml, while the guard resupply
            // interval becomes resupply.interval_seconds.
            assertEquals(90, guns.<Integer>get("faction_wars.resupply_seconds"));
            assertEquals(200, guns.<Integer>get("resupply.interval_seconds"));
            // The single old drop_chance of 0.3 now appears under both faction_wars and
            // armed_guard.
            assertEquals(0.3, guns.<Double>get("faction_wars.drop_chance"));
            assertEquals(0.3, guns.<Double>get("armed_guard.drop_chance"));
            assertFalse(guns.contains("ai.enabled"));
        }
        // migrations.txt must record the natural events step.
        assertTrue(Files.readAllLines(HostRun.file("config/lorvilor/migrations.txt")).contains("1.1.0 natural events every 30 minutes"));
    }
}
