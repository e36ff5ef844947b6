/*
 * Boots a host with a hand-written common.toml in which natural checks run every 10 seconds with
 * no cooldown, hunts always roll and every other kind never does. The tests then walk in @Order
 * through a natural start, manual triggers, the two ways a hunt ends, the gear score readout, and
 * base and claim protection. They share one world and player: each test that starts events calls
 * stopAll before returning so that the next one begins with nothing running, and the third test
 * moves the player back to the origin for the later ones.
 */
package dev.lorvilor.factions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Natural events with a common.toml that checks every 10 s and lets only hunts start on their own,
 * ambush notices on the action bar: natural starts, `/armedmobs event ...`, hunts and notices, bases and claims.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NaturalEventsTest {
    @BeforeAll
    static void boot() throws IOException {
        // The config is written into the new game dir before boot so that it is already there when
        // the host first loads it.
        Path config = HostRun.fresh("natural-events").resolve("config/lorvilor");
        Files.createDirectories(config);
        // Hunt chance 1.0 with min_gear_score 0 lets an unarmed player roll a hunt at every check,
        // while chance 0.0 leaves battles, ambushes, sieges and caravans to manual triggers; the
        // trailing empty string ends the file with a newline.
        Files.writeString(config.resolve("common.toml"), String.join("\n",
                "[faction_wars.rules.events]", "check_interval_seconds = 10", "min_minutes_between_events = 0",
                "[faction_wars.rules.events.battle]", "chance = 0.0", "[faction_wars.rules.events.hunt]", "chance = 1.0",
                "min_gear_score = 0", "[faction_wars.rules.events.ambush]", "chance = 0.0", "[faction_wars.rules.events.siege]",
                "chance = 0.0", "[faction_wars.rules.events.caravan]", "chance = 0.0",
                "[faction_wars.notice.ambush]", "enabled = true", "display = \"ACTION_BAR\"", ""));
        // config is the game dir plus config/lorvilor, so two getParent calls give back the game
        // dir itself.
        HostRun.boot(config.getParent().getParent(), null);
    }

    private static void stopAll() {
        // Stops every war at once and runs one tick after the stop, before the next test begins.
        HostRun.run("/armedmobs war stop", "tick 1");
    }

    @Test
    @Order(1)
    void aHuntStartsOnItsOwnAndIsCounted() {
        String out = HostRun.run("/armedmobs event status");
        // Before any tick the status shows the check as pending, the cooldown ready, none of the
        // three natural-event slots used and a gear score of 0.
        assertTrue(out.contains("[Dev] Dev: next check in soon, cooldown ready, natural events running: 0/3, gear score 0"), out);
        // 300 ticks are 15 seconds, enough for at least one 10-second check, and with hunt chance
        // 1.0 that check starts a hunt.
        out = HostRun.run("tick 300", "/armedmobs event status", "/armedmobs war status");
        assertTrue(out.contains("[Dev title] ☠ HUNTED ☠"), out);
        assertTrue(out.contains("natural events running: 1/3"), out);
        // The hunt is war #1 in the list, the first war in this world.
        assertTrue(out.matches("(?s).*#1 hunt: Dev vs .*running.*"), out);
        stopAll();
    }

    @Test
    @Order(2)
    void triggerStartsEachKindAndRefusesTheRest() {
        // raid is not an event kind, so it must be refused; siege is refused for another reason,
        // since the player has no base yet.
        String out = HostRun.run("/armedmobs event trigger battle", "/armedmobs event trigger ambush",
                "/armedmobs event trigger caravan", "/armedmobs event trigger siege", "/armedmobs event trigger raid");
        assertTrue(out.contains("[Dev title] ⚔ FACTION WAR ⚔"), out);
        assertTrue(out.matches("(?s).*\\[Dev action bar\\] AMBUSH! .* from the .*"), out);
        assertTrue(out.contains("[Dev title] Caravan"), out);
        for (String kind : new String[] {"battle", "ambush", "caravan"}) {
            // Each of the three kinds that do start reports its id, a distance in blocks, a
            // direction word and the stop command that ends it.
            assertTrue(out.matches("(?s).*Started " + kind + " #\\d+ for Dev, \\d+ blocks [a-z-]+\\. /armedmobs war stop \\d+ ends it\\..*"), out);
        }
        assertTrue(out.contains("[Dev] You have no base here: use /base set, or stand in your team's FTB Chunks claim."), out);
        assertTrue(out.contains("[Dev] Unknown event. Use battle, hunt, ambush, siege or caravan."), out);
        // A player name after the trigger starts the hunt for that player instead of the caller;
        // Scout's own status command is refused.
        out = HostRun.run("as Scout /base info", "/armedmobs event trigger hunt Scout", "as Scout /armedmobs event status");
        assertTrue(out.matches("(?s).*\\[Scout title\\] ☠ HUNTED ☠.*Started hunt #\\d+ for Scout.*"), out);
        // Not an operator.
        assertTrue(out.contains("[Scout] Unknown or incomplete command"), out);
        stopAll();
    }

    @Test
    @Order(3)
    void aHuntEndsWhenTheHuntersFallOrLoseTheTrail() {
        var level = HostRun.host.server.overworld();
        String out = HostRun.run("/armedmobs event trigger hunt");
        // Cuts the war id out of the start message, so that the filter below picks only this
        // hunt's hunters.
        int war = Integer.parseInt(out.replaceAll("(?s).*Started hunt #(\\d+).*", "$1"));
        for (Mob hunter : level.getEntitiesOfClass(Mob.class, HostRun.host.player.getBoundingBox().inflate(160),
                m -> Factions.member(m) != null && Factions.member(m).war() == war)) {
            // 10000 damage from a player attack is far above any hunter's health, so each one
            // dies.
            hunter.hurt(level.damageSources().playerAttack(HostRun.host.player), 10000f);
        }
        out = HostRun.run("tick 40");
        assertTrue(out.contains("[Dev title] Hunters defeated"), out);
        // The backreference \1 needs the same number on both sides of "of", so every hunter has to
        // be counted as lost.
        assertTrue(out.matches("(?s).*\\[Dev subtitle\\] .* lost (\\d+) of \\1.*"), out);
        // Teleporting 2000 blocks out on both axes puts the player far from the new hunters, so
        // within 40 ticks the hunt ends as a lost trail rather than a defeat.
        out = HostRun.run("/armedmobs event trigger hunt", "/tp Dev 2000 64 2000", "tick 40");
        assertTrue(out.contains("[Dev title] The hunters lost your trail"), out);
        stopAll();
        // Puts the player back at the origin, where the earlier tests ran.
        HostRun.run("/tp Dev 0 64 0");
    }

    @Test
    @Order(4)
    void scoreTellsWhatTheGearUnlocks() {
        String out = HostRun.run("/armedmobs event score");
        // With no armor or weapons yet, the total and each of its parts are zero.
        assertTrue(out.contains("[Dev] Dev: gear score 0"), out);
        assertTrue(out.contains("[Dev]   armor 0, melee 0, ranged 0.0, magic 0 (best: none)"), out);
        // Ambush needs 20 and siege 50, so both are still locked; hunt is left off the list
        // because this config sets its min_gear_score to 0.
        assertTrue(out.contains("[Dev]   Not yet: ambush (needs 20), siege (needs 50)"), out);
        assertFalse(out.contains("hunt (needs"), out);
    }

    @Test
    @Order(5)
    void basesAndClaimsKeepEventsAway() {
        // The base is set at the player's own spot, so the hunt trigger right after it is refused.
        String out = HostRun.run("/base set", "/base info", "/armedmobs event trigger hunt");
        assertTrue(out.contains("[Dev] Base set here. No natural Faction Wars events start within 64 blocks."), out);
        assertTrue(out.contains("[Dev] Here: protected (base of Dev)."), out);
        assertTrue(out.contains("[Dev] You are inside a base: base of Dev."), out);
        // A siege can still be triggered inside a base, unlike the hunt above.
        out = HostRun.run("/armedmobs event trigger siege");
        assertTrue(out.matches("(?s).*Started siege #\\d+ for Dev, \\d+ blocks .*"), out);
        stopAll();
        // The second remove finds no base because the first already removed it, and base info then
        // reports the spot as unprotected.
        out = HostRun.run("/base remove", "/base remove", "/armedmobs base info");
        assertTrue(out.contains("[Dev] Base removed."), out);
        assertTrue(out.contains("[Dev] You have no base set."), out);
        assertTrue(out.contains("[Dev] Here: NOT protected, natural events can start around you."), out);
        // FTB Chunks: the team's claim is a base without /base set, only for its team.
        out = HostRun.run("/tp Dev 200 64 200", "/ftbchunks claim", "/base info", "/armedmobs event trigger siege",
                "as Scout /tp Scout 200 64 200", "as Scout /base info");
        assertTrue(out.contains("[Dev] You are standing in your team's claim: a natural siege can target this place."), out);
        assertTrue(out.contains("[Dev] Here: protected (claimed chunks of dev (FTB Chunks))."), out);
        assertTrue(out.matches("(?s).*Started siege #\\d+ for Dev, \\d+ blocks .*"), out);
        stopAll();
        out = HostRun.run("/tp Scout 200 64 200", "as Scout /base info");
        // Scout is not in Dev's team, so Dev's claim does not count as Scout's.
        assertTrue(out.contains("[Scout] You are not standing in your team's claim."), out);
    }
}
