package dev.lorvilor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The build's own check: the host boots both entries and an admin command answers. */
class HostStartTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("start", null);
    }

    @Test
    void bootsAndListsExtraMobs() {
        assertTrue(HostRun.printed().contains("[host] ready: Dev"));
        String out = HostRun.run("/armedmobs extra list");
        assertTrue(out.contains("=== [extra_mobs] guns (guns.toml, guns) ==="), out);
        assertTrue(out.contains("[AI] minecraft:zombie"), out);
    }
}
