/*
 * Drives the /armedmobs settlement commands on a boot with the optional mods. The first test
 * places a village 41 blocks south of Dev near the origin and tests the refusals for a bad
 * faction, steep ground and crowding. The others found their sites at x 3000, 6000 and 9000, far
 * from the origin and from each other, so the crowding refusal does not block them. Site.found
 * returns a handle with the id, centre and residents that the assertions use.
 */
package dev.lorvilor.settlement;

import static dev.lorvilor.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /armedmobs settlement create, list, info, tp, upgrade, rebuild, remove, siege. */
class SettlementCommandTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("settlement-cmd", null);
    }

    @Test
    void createRefusesUnknownFactionSteepGroundAndCrowding() {
        // The two trailing zeros set yaw and pitch. Yaw 0 faces south, where the village is
        // placed.
        String out = run("/tp Dev 0 64 0 0 0", "/armedmobs settlement create village nobody");
        assertTrue(out.contains("[Dev] Unknown faction 'nobody'. Known: villagers, "), out);
        // One stone column 17 blocks above the flat ground makes the spot too steep for a village.
        out = run("/setblock 0 80 41 minecraft:stone", "/armedmobs settlement create village villagers 26");
        // Dev stands at y 64 on flat ground. The stone at y 80 makes the 17-block difference,
        // above the limit of 12.
        assertTrue(out.contains("[Dev] Bad place for a settlement: too steep (17 blocks height difference, at most 12)."), out);
        // "force" places the village despite the steep spot, and a radius of 26 gives 6 houses.
        out = run("/armedmobs settlement create village villagers 26 force");
        assertTrue(out.contains("(Villagers, radius 26, 6 houses) 41 blocks south of you. Gate: "), out);
        // The castle is requested at the same spot as the new village and is refused as too close.
        out = run("/armedmobs settlement create castle illagers 40");
        assertTrue(out.contains("[Dev] Too close to settlement #"), out);
    }

    @Test
    void castleListInfoTeleportAndUpgrades() {
        Site s = Site.found(3000, 0, "castle illagers 40");
        String out = run("/armedmobs settlement list");
        assertTrue(out.contains(" #" + s.id() + " castle Illagers (active) at " + s.x() + " " + s.y() + " " + s.z()), out);
        out = run("/armedmobs settlement info " + s.id());
        assertTrue(out.contains("Size: wall radius 40, whole area radius 64"), out);
        // With no upgrades the score equals the size part, 114.
        assertTrue(out.contains("Upgrades: gate 0/3 (holds 3 charges), guards 0/3 (2 Heavy Knights), barracks no; score 114 (size 114)"), out);

        // Each upgrade level adds to the score; more guard levels bring more knights.
        out = run("/armedmobs settlement upgrade " + s.id() + " gate 2");
        // Gate level 2 raises the charges from 3 to 5 and the score from 114 to 194.
        assertTrue(out.contains("gate set to 2. gate 2/3 (holds 5 charges)") && out.contains("score 194 (size 114)"), out);
        out = run("/armedmobs settlement upgrade " + s.id() + " guards 3", "/armedmobs settlement upgrade " + s.id() + " barracks 1");
        // Guards at 3 and barracks on raise the score by 160 more, to 354, and the knights from 2
        // to 6.
        assertTrue(out.contains("guards 3/3 (6 Heavy Knights), barracks yes; score 354 (size 114)"), out);
        // Six knight residents exist in the world, matching what info reports.
        assertEquals(6, s.residents(Residents.Role.KNIGHT).size());

        out = run("/armedmobs settlement tp " + s.id(), "/armedmobs settlement info");
        assertTrue(out.contains("[Dev] Teleported to the gate of settlement #" + s.id() + "."), out);
        // Without an id, info reports the settlement whose gate Dev was just sent to.
        assertTrue(out.contains("[Dev] Settlement #" + s.id() + " (castle) Illagers (active)"), out);
        var dev = HostRun.host.player;
        // The 0.5 removes the centring of the teleport within the block, leaving Dev 49 blocks
        // flat from the settlement's centre.
        assertEquals(49.0, Math.hypot(dev.getX() - 0.5 - s.x(), dev.getZ() - 0.5 - s.z()), 0.01);
    }

    @Test
    void rebuildPutsBlocksBackAndRemoveReleases() {
        Site s = Site.found(6000, 0, "village villagers 26");
        // The bell position is read from info. The optional minus sign allows negative
        // coordinates.
        Matcher bell = Pattern.compile("Bell: (-?\\d+) (-?\\d+) (-?\\d+)").matcher(run("/armedmobs settlement info " + s.id()));
        assertTrue(bell.find());
        BlockPos pos = new BlockPos(Integer.parseInt(bell.group(1)), Integer.parseInt(bell.group(2)), Integer.parseInt(bell.group(3)));
        assertTrue(Site.level().getBlockState(pos).is(Blocks.BELL));
        // The bell is swapped for stone, so the rebuild has something to put back.
        String out = run("/setblock " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " minecraft:stone",
                "/armedmobs settlement rebuild " + s.id(), "/armedmobs settlement list");
        assertTrue(out.contains("[Dev] Rebuilding settlement #" + s.id() + ": everything that differs from the plan is put back."), out);
        // Rebuilding returns the settlement to the building state, starting at 0%.
        assertTrue(out.contains(" #" + s.id() + " village Villagers (building 0%)"), out);
        out = run("tick 40");
        // 40 ticks are enough here for the rebuild to finish, bell included.
        assertTrue(out.contains("[Dev] Settlement #" + s.id() + " is finished: 6 houses, "), out);
        assertTrue(Site.level().getBlockState(pos).is(Blocks.BELL));

        out = run("/armedmobs settlement remove " + s.id(), "/armedmobs settlement info " + s.id());
        assertTrue(out.contains("[Dev] Settlement #" + s.id() + " removed. Its blocks stay, but it is no longer a settlement."), out);
        assertTrue(out.contains("[Dev] There is no settlement #" + s.id() + "."), out);
        // Removing keeps the blocks: the bell stays.
        assertTrue(Site.level().getBlockState(pos).is(Blocks.BELL));
        // The leader residents are gone once the settlement is removed.
        assertTrue(s.residents(Residents.Role.LEADER).isEmpty());
    }

    @Test
    void siegeStartsAndHoldsOffRebuild() {
        Site s = Site.found(9000, 0, "village villagers 26");
        // An unknown attacker is refused before any war starts.
        String out = run("/armedmobs settlement siege " + s.id() + " nobody");
        assertTrue(out.contains("[Dev] Unknown faction 'nobody'."), out);
        out = run("/armedmobs settlement siege " + s.id() + " illagers", "/armedmobs settlement info " + s.id(),
                "/armedmobs settlement rebuild " + s.id());
        assertTrue(out.contains("[Dev] Siege of settlement #" + s.id() + " started (war #"), out);
        assertTrue(out.contains("): Illagers attack in 30 seconds."), out);
        assertTrue(out.contains("Siege: under siege by Illagers (war #"), out);
        // Rebuild is refused while the siege runs.
        assertTrue(out.contains("[Dev] Settlement #" + s.id() + " is under siege. Wait until it is over"), out);
        out = run("/armedmobs war stop");
        // Stopping the war also ends the siege that it started.
        assertTrue(out.contains("The siege by Illagers was called off."), out);
    }
}
