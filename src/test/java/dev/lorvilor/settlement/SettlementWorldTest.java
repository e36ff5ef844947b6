/*
 * Checks what a settlement does to the world around it: the build progresses on the server tick
 * and reports when it is done, hostile natural spawns inside are cancelled, and a survival
 * player's changes inside are refused. For each case, the effect inside is compared with the same
 * effect well outside, and block state is read from the overworld, not only from messages.
 * Positions come from Site.top as offsets from the centre, so both the inside and outside points
 * sit on the surface.
 */
package dev.lorvilor.settlement;

import static dev.lorvilor.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Building on the server tick, monster spawns, protection; without optional mods (no guide book in hand). */
class SettlementWorldTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("settlement-world", "");
    }

    private static String at(BlockPos p) {
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    @Test
    void buildsOnTheTickWithProgressAndFinish() {
        // The new settlement's id is read from its "Building castle town #N" line and used in
        // every later check.
        String out = run("/tp Dev 0 64 0 0 0", "/armedmobs settlement create castle illagers 36");
        Matcher id = Pattern.compile("Building castle town #(\\d+) ").matcher(out);
        assertTrue(id.find(), out);
        // 120 ticks let the build run; the output holds the progress line, the finish notices and
        // the info reply.
        out = run("tick 120", "/armedmobs settlement info " + id.group(1));
        assertTrue(out.contains("[Dev action bar] Building settlement #" + id.group(1) + ": "), out);
        assertTrue(out.contains("[Dev action bar] Settlement #" + id.group(1) + " is finished."), out);
        assertTrue(out.contains("[Dev] Settlement #" + id.group(1) + " is finished: "), out);
        // Bell coordinates may be negative, hence the optional minus sign; the block at the
        // reported spot must really be a bell.
        Matcher bell = Pattern.compile("Bell: (-?\\d+) (-?\\d+) (-?\\d+)").matcher(out);
        assertTrue(bell.find(), out);
        BlockPos pos = new BlockPos(Integer.parseInt(bell.group(1)), Integer.parseInt(bell.group(2)), Integer.parseInt(bell.group(3)));
        assertTrue(Site.level().getBlockState(pos).is(Blocks.BELL));
    }

    @Test
    void naturalMonsterSpawnsInsideAreCancelled() {
        Site s = Site.found(3000, 0, "village villagers 26");
        // At midnight a zombie 5 blocks south of the centre is cancelled, while one 200 blocks
        // away spawns, and so does a cow inside.
        String out = run("/time set midnight", "spawn minecraft:zombie " + s.x() + " 64 " + (s.z() + 5));
        assertTrue(out.contains("[host] spawn: none (cancelled)"), out);
        out = run("spawn minecraft:zombie " + s.x() + " 64 " + (s.z() + 200), "spawn minecraft:cow " + s.x() + " 64 " + (s.z() + 5));
        assertTrue(out.contains("[host] spawn: Zombie"), out);
        assertTrue(out.contains("[host] spawn: Cow"), out);
    }

    @Test
    void survivalPlayersCannotChangeTheSettlement() {
        Site s = Site.found(6000, 0, "village villagers 26");
        // Shared tail of the refusal; each check puts "[" and the player's name in front of it.
        String refused = " action bar] You can't change anything in this settlement of the Villagers.";
        // in is 10 blocks south of the centre and out 80 blocks north; below() on either is the
        // ground block under the surface.
        BlockPos in = s.top(5, 10), out = s.top(5, -80);
        String o = run("as Bob", "/tp Bob " + s.x() + " 64 " + (s.z() + 20), "as Bob break " + at(in.below()), "as Bob break " + at(out.west(4).below()));
        // Breaking inside reports false and outside true, and the ground block inside is still
        // there.
        assertTrue(o.contains("[Bob" + refused) && o.contains("[host] break: false") && o.contains("[host] break: true"), o);
        assertFalse(Site.level().getBlockState(in.below()).isAir());

        // Using stone on the ground places it on the block above, so the surface block inside
        // stays air while the one outside becomes stone.
        o = run("as Carl", "/give Carl minecraft:stone 2", "as Carl use " + at(in.below()), "as Carl use " + at(out.below()));
        assertTrue(o.contains("[Carl" + refused), o);
        assertTrue(Site.level().getBlockState(in).isAir() && Site.level().getBlockState(out).is(Blocks.STONE));
        o = run("as Dan", "/give Dan minecraft:water_bucket", "as Dan use " + at(in.below()),
                "as Eve", "/give Eve minecraft:flint_and_steel", "as Eve use " + at(in.below()));
        assertTrue(o.contains("[Dan" + refused) && o.contains("[Eve" + refused), o);
        assertTrue(Site.level().getBlockState(in).isAir());
        o = run("as Fay", "/setblock " + at(in) + " minecraft:chest", "as Fay use " + at(in));
        assertTrue(o.contains("[Fay" + refused), o);

        // Trampling is refused silently; outside the farmland turns to dirt.
        BlockPos in2 = s.top(-5, 12);
        // Farmland is laid under a point inside and a point outside, and zombies are summoned 3
        // blocks above each; after 30 ticks the farmland inside must remain and the farmland
        // outside must have turned to dirt.
        run("/setblock " + at(in2.below()) + " minecraft:farmland", "/setblock " + at(out.below().east(3)) + " minecraft:farmland",
                // Without AI they fall straight down instead of wandering off the farmland first.
                "/summon minecraft:zombie " + at(in2.above(3)) + " {NoAI:1b}", "/summon minecraft:zombie " + at(out.east(3).above(3)) + " {NoAI:1b}", "tick 30");
        assertTrue(Site.level().getBlockState(in2.below()).is(Blocks.FARMLAND));
        assertTrue(Site.level().getBlockState(out.below().east(3)).is(Blocks.DIRT));

        BlockPos in3 = s.top(8, -12), out3 = s.top(-8, -90);
        // Default TNT burns for 80 ticks, so 100 ticks cover both blasts; the ground inside must
        // survive and the ground outside must be gone.
        run("/summon minecraft:tnt " + at(in3), "/summon minecraft:tnt " + at(out3), "tick 100");
        assertFalse(Site.level().getBlockState(in3.below()).isAir());
        assertTrue(Site.level().getBlockState(out3.below()).isAir());
    }
}
