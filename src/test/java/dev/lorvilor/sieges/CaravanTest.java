/*
 * Runs caravan events on a host configured for a short route: a single raid with a single raider,
 * and no pauses for choices. trigger starts a caravan and parses its war id, and trader picks the
 * newest trader by its highest entity id. The escort test signs Dev on, checks that sides cannot
 * change, then ticks in 100-tick steps until arrival, killing raiders once they show up. The other
 * test kills the trader and checks what a lost caravan leaves behind.
 */
package dev.lorvilor.sieges;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Caravans: the start, sides, protection, the trade window, a raid beaten on the way, the
 * arrival chest, and a caravan lost with its trader.
 */
class CaravanTest {
    @BeforeAll
    static void boot() throws IOException {
        // The config is written into the fresh directory before boot through
        // PlayerSiegeTest.config, which replaces common.toml as a whole.
        Path dir = HostRun.fresh("caravan");
        // A short route with one raid of one raider, no waiting for choices.
        PlayerSiegeTest.config(dir, """
                [faction_wars.caravan]
                \twaves_at_zero = 1
                \twaves = 1
                \tblocks_per_wave = 8
                \textra_blocks = 40
                \twave_size = 1
                \tmax_wave_size = 1
                \tchoice_seconds = 0
                \tcountdown_seconds = 0
                \twave_spawn_distance = 8
                \tdespawn_after_arrival_seconds = 2
                """);
        HostRun.boot(dir, "");
    }

    /** Starts a caravan for Dev, returning its war id. */
    private static int trigger() {
        String out = HostRun.run("/armedmobs event trigger caravan");
        assertTrue(out.contains("caravan nearby (right-click the trader to trade). [Escort]"), out);
        // (?s) lets .* span lines, so the whole output is replaced by the captured id; if the line
        // is missing the text stays as it was and parseInt throws.
        return Integer.parseInt(out.replaceAll("(?s).*Started caravan #(\\d+) for Dev.*", "$1"));
    }

    /** The trader of the newest caravan. */
    private static Entity trader() {
        // Searches a box of 600 by 600 blocks around the origin from y 0 to 200; Minecraft gives
        // entities rising ids, so the maximum is the trader spawned last, and orElseThrow fails
        // the test when there is none.
        return HostRun.host.server.overworld().getEntitiesOfClass(Entity.class, new AABB(-300, 0, -300, 300, 200, 300),
                e -> e.isAlive() && e.getCustomName() != null && e.getCustomName().getString().startsWith("Trader | "))
                .stream().max((a, b) -> a.getId() - b.getId()).orElseThrow();
    }

    @Test
    void escortedCaravanTradesBeatsItsRaidAndArrives() throws IOException {
        int war = trigger();
        assertTrue(Files.readString(HostRun.file("config/lorvilor/caravan_trades.json")).contains("\"limits\""));
        assertTrue(HostRun.run("/caravan escort " + war).contains("[Dev] You are escorting the "));
        // Once Dev escorts this caravan, joining the raid is refused.
        assertTrue(HostRun.run("/caravan raid " + war).contains("You signed on to escort this caravan. No changing sides."));
        Entity trader = trader();
        HostRun.run("/tp Dev " + trader.getX() + " " + trader.getY() + " " + trader.getZ());
        String out = HostRun.run("interact " + trader.getId(), "screen");
        assertTrue(out.contains("screen MerchantScreen: Caravan trader - "), out);
        HostRun.run("close");
        // Attacking his own trader as an escort is refused too.
        assertTrue(HostRun.run("attack " + trader.getId()).contains("[Dev action bar] You signed on to escort this caravan. No turning back."));
        assertTrue(HostRun.run("as Eve /caravan stayout " + war).contains("[Eve] You stay out of it."));
        // Eve, having stayed out, cannot join the raid afterwards.
        assertTrue(HostRun.run("as Eve /caravan raid " + war).contains("[Eve] You chose to stay out of it. No changing sides."));
        StringBuilder log = new StringBuilder();
        // At most 20 rounds of 100 ticks (2000 ticks), ending as soon as "Caravan arrived"
        // appears.
        for (int i = 0; i < 20 && !log.toString().contains("Caravan arrived"); i++) {
            log.append(HostRun.run("tick 100"));
            // Dev helps the guards against a raider that keeps its distance, as an escort would.
            if (log.toString().contains(" attack!") && !log.toString().contains("All raids beaten")) killRaiders(log.toString());
        }
        assertTrue(log.toString().contains("[Dev title] Caravan raid!"), log.toString());
        assertTrue(log.toString().contains("[Dev] [Caravan] Wave 1/1: 1 "), log.toString());
        assertTrue(log.toString().contains("[Caravan] All raids beaten! The caravan moves on to its destination."), log.toString());
        assertTrue(log.toString().contains("[Dev] The caravan arrived. Your reward chest is next to the trader."), log.toString());
        assertTrue(log.toString().contains("(caravan escorted)"), log.toString());
        assertTrue(chestsNear(trader) > 0, "the reward chest");
    }

    /** Kills the raiding faction's mobs ("Name | Faction"), the faction read off the raid title. */
    private static void killRaiders(String log) {
        // The greedy (?s).* makes the last "[Dev subtitle] ... ambush the" line supply the
        // faction; every living mob whose custom name ends in "| " plus that faction is killed by
        // UUID.
        String raiders = log.replaceAll("(?s).*\\[Dev subtitle\\] (.+?) ambush the .*", "$1");
        HostRun.host.server.overworld().getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                new AABB(-300, 0, -300, 300, 200, 300), e -> e.isAlive() && e.getCustomName() != null
                        && e.getCustomName().getString().endsWith("| " + raiders)).forEach(e -> HostRun.run("/kill " + e.getUUID()));
    }

    private static long chestsNear(Entity entity) {
        var level = HostRun.host.server.overworld();
        // Counts chest blocks in a box 13 wide, 6 high and 13 deep: -6..6 on x and z, and -2..3 on
        // y around the entity's block.
        return java.util.stream.StreamSupport.stream(BlockPos.betweenClosed(entity.blockPosition().offset(-6, -2, -6),
                entity.blockPosition().offset(6, 3, 6)).spliterator(), false).filter(p -> level.getBlockState(p).is(Blocks.CHEST)).count();
    }

    @Test
    void killedTraderLosesTheCaravan() {
        int war = trigger();
        HostRun.run("/caravan escort " + war);
        Entity trader = trader();
        String name = trader.getCustomName().getString();
        // The /kill selector uses the trader's exact custom name, so only this caravan's trader
        // dies.
        String out = HostRun.run("/kill @e[name=\"" + name + "\"]");
        assertTrue(out.contains("Caravan lost"), out);
        assertTrue(out.contains("[Dev] Escort failed: the trader was killed."), out);
        // The pack animals of a lost caravan can be killed for their cargo.
        assertTrue(HostRun.run("/kill @e[name=\"Pack Animal | " + name.substring("Trader | ".length()) + "\"]").contains("Killed"));
        assertTrue(chestsNear(trader) > 0, "cargo chests");
        // The war is stopped at the end so this lost caravan does not stay running on the shared
        // host.
        HostRun.run("tick 20", "/armedmobs war stop " + war);
    }
}
