/*
 * Boots one fresh host with a shortened siege config, then drives it through console commands with
 * `HostRun.run` and checks the chat, title and action-bar text it returns. The tests must run in
 * `@Order` sequence because they share one world. The second test builds on the first: it expects
 * the next settlement to be #2, and it moves both players away from village #1.
 */
package dev.lorvilor.sieges;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Sieges of settlements, with the TNT breach: sides and friendly fire, sappers blasting the
 * gate, the lord's fall and the takeover, and a siege starting on its own.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettlementSiegeTest {
    /**
     * Runs once for the class, so both tests share the same booted host, settlements and players.
     */
    @BeforeAll
    static void boot() throws IOException {
        Path dir = HostRun.fresh("settlement-siege");
        // A preparation time of one second, cooldown_days = 0 and chance_per_minute = 1.0 keep the
        // waits short; the second test relies on the automatic check firing at the next full
        // minute.
        PlayerSiegeTest.config(dir, """
                [faction_wars.siege]
                \tpreparation_seconds = "1,1,1,1,1"
                \twave_scouts = 1.0
                \twave_vanguard = 1.0
                \tengineer_breach = "TNT"
                [faction_wars.settlements.sieges]
                \tcooldown_days = 0
                \tchance_per_minute = 1.0
                """);
        HostRun.boot(dir, "");
    }

    @Test
    @Order(1)
    void sappersBreachTheGateAndTheFallenLordHandsOverTheVillage() {
        // The 200 ticks let the new village finish building; on a fresh world it gets number 1.
        assertTrue(HostRun.run("/armedmobs settlement create village villagers 40", "tick 200").contains("Settlement #1 is finished"));
        String out = HostRun.run("/armedmobs settlement siege 1 illagers");
        assertTrue(out.contains("[Dev title] ⚔ SIEGE ⚔"), out);
        assertTrue(out.contains("[Siege] Illagers besiege the village #1 of the Villagers. Pick a side: [Defend] [Attack] [Stay out]"), out);
        // With (?s) the dot also matches newlines, so the whole output collapses to the captured
        // digits: "... started (war #3) ..." gives "3". If the text is missing, replaceAll returns
        // the output unchanged and parseInt throws, which fails the test.
        int war = Integer.parseInt(out.replaceAll("(?s).*started \\(war #(\\d+)\\).*", "$1"));
        assertTrue(HostRun.run("/siege defend " + war).contains("You stand with the Villagers."));
        // A defender's hit on a knight is held back; a bystander who hits a guard joins the attackers.
        out = HostRun.run("/tp Dev @e[name=\"Heavy Knight\",limit=1]", "attack @e[name=\"Heavy Knight\",sort=nearest]");
        assertTrue(out.contains("[Dev action bar] Same side in this siege - no friendly fire."), out);
        assertTrue(HostRun.run("as Bob /siege stayout " + war).contains("[Bob] You stay out of it."));
        // Bob first declares himself out, then hits a guard, which should make him an attacker;
        // the next line checks that the side can no longer change.
        out = HostRun.run("/tp Bob @e[name=\"Armed Guard | Villagers\",limit=1]", "as Bob attack @e[name=\"Armed Guard | Villagers\",sort=nearest]");
        assertTrue(out.contains("[Bob] [Siege] You attacked the Villagers. The whole settlement treats you as an enemy now."), out);
        assertTrue(HostRun.run("as Bob /siege defend " + war).contains("[Bob] You already fight with the attackers. No changing sides."));
        // Sappers charge the gate until it gives way.
        StringBuilder log = new StringBuilder();
        // Runs at most 12 × 200 = 2400 ticks and stops once the breach title appears; the log
        // keeps every chunk, so the earlier commander lines can still be checked.
        for (int i = 0; i < 12 && !log.toString().contains("GATE BREACHED"); i++) log.append(HostRun.run("tick 200"));
        assertTrue(log.toString().contains("<Commander> Sappers! They're blasting through our defenses!"), log.toString());
        assertTrue(log.toString().contains("<Commander> The gate holds! It takes 2 more charges to break it."), log.toString());
        assertTrue(log.toString().contains("[Dev title] GATE BREACHED"), log.toString());
        // Killing the elder is what triggers the fall and the handover to the attackers.
        out = HostRun.run("/kill @e[name=\"Village Elder\",limit=1]");
        assertTrue(out.contains("[Dev title] SETTLEMENT FALLEN"), out);
        assertTrue(out.contains("Illagers took the village #1 of the Villagers"), out);
        // The 40 ticks let the takeover settle before the owner is read back.
        assertTrue(HostRun.run("tick 40", "/armedmobs settlement info 1").contains("Settlement #1 (village) Illagers (active)"));
    }

    @Test
    @Order(2)
    void aSiegeStartsOnItsOwnNearAPlayer() {
        // Nobody is left near the first village, so the check picks the new one.
        HostRun.run("/tp Dev 600 64 0", "/tp Bob 600 64 0", "/armedmobs settlement create village villagers 40", "tick 200");
        long now = HostRun.host.server.getTickCount();
        // Waits until 20 ticks past the next multiple of 1200, one minute at 20 ticks a second.
        // For example, now = 5000 gives 5000 % 1200 = 200 and 1200 − 200 + 20 = 1020, landing at
        // 6020. If now is already a multiple, the wait is 1220.
        String out = HostRun.run("tick " + (1200 - now % 1200 + 20));
        assertTrue(out.contains("[Dev title] ⚔ SIEGE ⚔"), out);
        assertTrue(out.contains("besiege the village #2 of the Villagers. Pick a side: [Defend] [Attack] [Stay out]"), out);
    }
}
