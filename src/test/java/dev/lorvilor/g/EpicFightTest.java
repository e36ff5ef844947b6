/*
 * Boots a fresh game directory with Epic Fight, a medieval.toml and a befriended Dev, then runs
 * three tests on one shared host. Each test teleports Dev to its own spot (x 200, 0 and -200)
 * before summoning, so guards and zombies from one test stay apart from the others. The first test
 * checks the ranked weapon list and a guard's window. The second drives the passive subcommand.
 * The third forces one move for every mob and then switches the forced mode off again.
 */
package dev.lorvilor.g;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Epic Fight moves and passives, and the medieval weapons it brings (Epic Fight installed). */
class EpicFightTest {
    @BeforeAll
    static void boot() {
        // The text block is the whole medieval.toml: one whitelisted weapon and a weapon chance of
        // 1.0, which the window check of the first test depends on.
        G.boot("g-epicfight", "epicfight", "medieval.toml", """
                [detection]
                whitelist = ["epicfight:iron_longsword"]
                [armed_guard]
                weapon_chance = 1.0
                """);
        G.befriend();
    }

    @Test
    void medievalWeaponsAreRankedAtStartAndGuardsGetThem() throws Exception {
        String list = Files.readString(HostRun.file("config/lorvilor/medieval.txt"));
        // The header counts one weapon, matching the single whitelisted entry.
        assertTrue(list.contains("# ===== Weapons (1), rating = attack damage ====="), list);
        assertTrue(list.contains("\"epicfight:iron_longsword\","), list);
        // /reload ranks the gear and writes the list again.
        Files.delete(HostRun.file("config/lorvilor/medieval.txt"));
        HostRun.run("/reload");
        assertTrue(Files.readString(HostRun.file("config/lorvilor/medieval.txt")).contains("\"epicfight:iron_longsword\","));
        HostRun.run("/tp Dev 200 64 0");
        // G.window moves Dev next to the guard and returns the dump of its open screen, where the
        // weapon shows as an item line.
        String out = G.window(HostRun.id(HostRun.run("/summon lorvilor:guard 203 64 0")));
        assertTrue(out.contains("item 207,22 epicfight:iron_longsword"), out);
    }

    @Test
    void passiveCommandShowsAndSetsThePassiveOfTheMobLookedAt() {
        // The last two numbers set yaw and pitch to 0, so Dev faces +z, toward where the guard at
        // z 5 is summoned next; nothing is looked at yet, so only the hint prints.
        HostRun.run("/tp Dev 0 64 0 0 0");
        String out = HostRun.run("/armedmobs epicfight passive");
        assertTrue(out.contains("[Dev] Look at a mob (up to 32 blocks)."), out);

        int guard = HostRun.id(HostRun.run("/summon lorvilor:guard 0.5 64 5", "tick 1"));
        // Setting and then querying in one run puts both the confirmation and the readback line in
        // the same output.
        out = HostRun.run("/armedmobs epicfight passive adaptive_skin", "/armedmobs epicfight passive");
        assertTrue(out.contains("now has passive skill: adaptive_skin"), out);
        // The name part after the bar may be any letters and spaces.
        assertTrue(out.matches("(?s).*\\[Dev] Armed Guard \\| [A-Za-z ]+: passive skill adaptive_skin.*"), out);
        // Adaptive Skin adds 6 to the maximum health.
        out = G.window(guard);
        // The maximum health is 20 plus 6, which gives 26; the newline keeps a value such as 260
        // from matching.
        assertTrue(out.contains(" / 26\n"), out);
    }

    @Test
    void forcedMeteorSlamLeapsOntoTheTarget() {
        HostRun.run("/tp Dev -200 64 -10");
        String out = HostRun.run("/armedmobs epicfight next meteor_slam");
        assertTrue(out.contains("[Dev] Epic Fight moves: every mob that uses them does meteor_slam as soon as it can"), out);
        HostRun.run("/summon lorvilor:guard -200 64 0", "/summon minecraft:zombie -200 64 9");
        // Long enough for a slam that starts late to land as well.
        out = HostRun.run("tick 160", "/armedmobs epicfight next off");
        // Either form of the slam is accepted.
        assertTrue(out.matches("(?s).*\\[Epic Fight] Armed Guard \\| [A-Za-z ]+: Meteor Slam \\((leap|double jump)\\), target .*"), out);
        assertTrue(out.contains(": landed "), out);
        assertTrue(out.contains("[Dev] Epic Fight moves: normal again (cooldowns and chances)."), out);
    }
}
