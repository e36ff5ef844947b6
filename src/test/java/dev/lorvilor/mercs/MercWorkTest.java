/*
 * Tests the mercenary's behaviour in the world on one live host. Each test moves Dev to its own x
 * strip (0, 100 … 700), so the blocks, mobs and mercs of one test are well apart from the others.
 * Each test hires there, advances time with tick commands (20 per second), then checks positions,
 * block states, entity lists or text from debug and the merc's messages. The order, link and store
 * helpers wrap the window and container clicks the tests repeat.
 */
package dev.lorvilor.mercs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Following, leashes, fights, sleep, farm, animal and crafting work, damage rules, death and travel. */
class MercWorkTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("mercs-work", "");
        HostRun.run("click Let's go");
    }

    @AfterEach
    void clear() {
        M.clear();
    }

    private static ServerLevel overworld() {
        return HostRun.host.server.overworld();
    }

    /** Dev's window on the merc, then the given clicks (a tick after each), then the window is closed. */
    private static String order(Mob merc, String... clicks) {
        // One tick after interact lets the window open before any click.
        StringBuilder out = new StringBuilder(HostRun.run("interact " + merc.getId(), "tick 1"));
        // Each click gets its own tick so the server acts on it before the next.
        for (String click : clicks) out.append(HostRun.run("click " + click, "tick 1"));
        // Closing the window means the commands that follow aren't typed into it.
        return out.append(HostRun.run("close")).toString();
    }

    /** Links the container at x y z through the window (Dev sneaks). */
    private static String link(Mob merc, String xyz) {
        // The link prompt starts in the window, then Dev sneak-uses the container within it.
        return order(merc, "Link barrels") + HostRun.run("sneak on", "use " + xyz, "sneak off");
    }

    /** Dev puts a stack of his into the container at x y z (shift-click in its window). */
    private static void store(String xyz, String item) {
        // Opens the container, shift-clicks the named stack from Dev's inventory into it, and
        // closes it again.
        HostRun.run("use " + xyz, "tick 1", "sneak on", "click " + item, "sneak off", "close");
    }

    @Test
    void followsTeleportsAndLeashesToItsPost() {
        HostRun.run("/tp Dev 0 64 0");
        M.hire(3, 3);
        Mob merc = M.merc(3, 3);
        // Dev moves 9 blocks off; within 60 ticks the merc walks to within 6.5 blocks.
        HostRun.run("/tp Dev 12 64 0", "tick 60");
        assertTrue(merc.distanceTo(HostRun.host.player) <= 6.5, merc.position().toString());
        // A 48-block jump closed in 10 ticks is too far to walk, so the follower must have
        // teleported.
        HostRun.run("/tp Dev 60 64 0", "tick 10");
        assertTrue(merc.distanceTo(HostRun.host.player) <= 4.5, merc.position().toString());

        order(merc, "Wait here");
        BlockPos post = merc.blockPosition();
        // The guard is moved 8 blocks east of his post while Dev is far away. After 100 ticks he
        // must be back within 1.6 blocks of the post's centre.
        HostRun.run("/tp @e[type=lorvilor:guard] " + (post.getX() + 8) + " 64 " + post.getZ(), "/tp Dev 100 64 0", "tick 100");
        assertTrue(merc.distanceToSqr(post.getX() + 0.5, 64, post.getZ() + 0.5) <= 1.6 * 1.6, merc.position().toString());

        HostRun.run("/tp Dev " + post.getX() + " 64 " + (post.getZ() + 3));
        order(merc, "Guard area");
        // In Guard area he is pushed 45 blocks out and must come back inside 32 blocks of the
        // post.
        HostRun.run("/tp @e[type=lorvilor:guard] " + (post.getX() + 45) + " 64 " + post.getZ(), "tick 300");
        assertTrue(merc.distanceToSqr(post.getX() + 0.5, 64, post.getZ() + 0.5) <= 32 * 32, merc.position().toString());
    }

    @Test
    void fightsEnemiesAndWhatItsOwnerHits() {
        HostRun.run("/tp Dev 100 64 0");
        M.hire(103, 3);
        // The zombie, about 7 blocks from the merc, becomes his target unprompted.
        String out = HostRun.run("/summon minecraft:zombie 110 64 10", "tick 20", "/armedmobs merc debug");
        assertTrue(out.contains(" target Zombie"), out);
        LivingEntity zombie = overworld().getEntitiesOfClass(net.minecraft.world.entity.monster.Zombie.class,
                new AABB(80, 60, -20, 120, 70, 20)).get(0);
        HostRun.run("tick 200");
        // After 200 ticks the zombie must be hurt or dead.
        assertTrue(!zombie.isAlive() || zombie.getHealth() < zombie.getMaxHealth(), "zombie untouched");
        // Dev hits an iron golem, and the merc then takes Dev's target as his own. The golem is
        // killed afterwards so it can't attack things in later tests.
        out = HostRun.run("/kill @e[type=minecraft:zombie]", "/summon minecraft:iron_golem 92 64 0",
                "attack @e[type=minecraft:iron_golem,limit=1]", "tick 20", "/armedmobs merc debug");
        assertTrue(out.contains(" target Iron Golem"), out);
        HostRun.run("/kill @e[type=minecraft:iron_golem]");
    }

    @Test
    void sleepsInAFreeBedOffDutyAndWakesForDuty() {
        HostRun.run("/tp Dev 200 64 0");
        M.hire(203, 3);
        Mob merc = M.merc(203, 3);
        BlockPos head = new BlockPos(210, 64, 3);
        // The head is at 210 with the foot west of it; the head block carries the occupied flag
        // checked below.
        HostRun.run("/setblock 210 64 3 minecraft:red_bed[part=head,facing=east]",
                "/setblock 209 64 3 minecraft:red_bed[part=foot,facing=east]");
        // Guard area, then Always cycled to Day only, makes night off duty.
        order(merc, "Guard area", "Always");
        String out = HostRun.run("/time set night", "tick 200", "/armedmobs merc debug");
        // At night he is off duty, asleep, and reports the bed's head position.
        assertTrue(out.contains("schedule Day only, on duty false, sleeping true") && out.contains("bed 210, 64, 3"), out);
        assertTrue(overworld().getBlockState(head).getValue(BedBlock.OCCUPIED));
        // Day brings him on duty within 40 ticks, and the bed is free again.
        out = HostRun.run("/time set day", "tick 40", "/armedmobs merc debug");
        assertTrue(out.contains("on duty true, sleeping false"), out);
        assertFalse(overworld().getBlockState(head).getValue(BedBlock.OCCUPIED));
    }

    @Test
    void farmsRipeCropsAndSowsWithSeedsFromItsBarrel() {
        HostRun.run("/tp Dev 300 64 0");
        M.hire(303, 3);
        Mob merc = M.merc(303, 3);
        // Ripe wheat (age 7) grows at 306; 308 is bare farmland; the barrel at 302 is his store.
        HostRun.run("/setblock 306 63 6 minecraft:farmland", "/setblock 306 64 6 minecraft:wheat[age=7]",
                "/setblock 308 63 6 minecraft:farmland", "/setblock 302 64 6 minecraft:barrel");
        order(merc, "Work");
        String out = link(merc, "302 64 6") + HostRun.run("tick 300", "use 302 64 6", "tick 1", "screen", "close");
        assertTrue(out.contains("[Mercenary] Armed Guard: I need seeds to plant the empty fields. Put some in my barrel."), out);
        assertTrue(out.contains(" minecraft:wheat\n") || out.contains(" minecraft:wheat x"), out);
        // 306 holds a crop at age 0 again after the harvest, while the empty field at 308 needs
        // seeds, which triggers the message above.
        assertEquals(0, overworld().getBlockState(new BlockPos(306, 64, 6)).getValue(CropBlock.AGE));

        HostRun.run("/give Dev minecraft:wheat_seeds 5");
        store("302 64 6", "minecraft:wheat_seeds");
        HostRun.run("tick 300");
        // Once seeds are in the barrel, 308 is sown within 300 ticks.
        assertTrue(overworld().getBlockState(new BlockPos(308, 64, 6)).getBlock() instanceof CropBlock);
    }

    @Test
    void breedsAndCullsAnimalsToTheKeepTarget() {
        HostRun.run("/tp Dev 400 64 0");
        M.hire(403, 3);
        Mob merc = M.merc(403, 3);
        HostRun.run("/summon minecraft:cow 406 64 6", "/summon minecraft:cow 407 64 6", "/setblock 402 64 6 minecraft:barrel");
        // Task Farming becomes Animals. Four - presses take the keep target from 6 to 2.
        String out = order(merc, "Work", "Task: Farming", "-", "-", "-", "-") + link(merc, "402 64 6") + HostRun.run("tick 40");
        assertTrue(out.contains("[Mercenary] Armed Guard: I need food to breed the animals. Put some in my barrel."), out);
        HostRun.run("/give Dev minecraft:wheat 10");
        store("402 64 6", "minecraft:wheat");
        HostRun.run("tick 300");
        // He feeds the pair (one wheat each); the calf follows when the two meet within 8 blocks (no pens here).
        assertTrue(cows().stream().anyMatch(Cow::isBaby) || cows().stream().allMatch(Cow::isInLove), cows().toString());

        // Keep 2: two more grown cows are two too many.
        HostRun.run("/summon minecraft:cow 404 64 4", "/summon minecraft:cow 405 64 4", "tick 300");
        // After culling, just two grown cows are left: the keep target.
        assertEquals(2, cows().stream().filter(c -> !c.isBaby()).count(), cows().toString());
        HostRun.run("/kill @e[type=minecraft:cow]");
    }

    /**
     * Living cows in a box around the 400 strip, calves included; the checks filter it by age or
     * love state.
     */
    private static List<Cow> cows() {
        return overworld().getEntitiesOfClass(Cow.class, new AABB(360, 50, -40, 440, 80, 40), Cow::isAlive);
    }

    @Test
    void craftsItsRecipeFromBarrelStockAtACraftingTable() {
        HostRun.run("/tp Dev 500 64 0");
        M.hire(503, 3);
        Mob merc = M.merc(503, 3);
        HostRun.run("/setblock 502 64 6 minecraft:barrel", "/give Dev minecraft:wheat 20");
        store("502 64 6", "minecraft:wheat");
        // Task cycles Farming, Animals, Crafting.
        order(merc, "Work", "Task: Farming", "Task: Animals");
        link(merc, "502 64 6");
        // Bread from three wheat in a row, kept at 16 in the barrels.
        HostRun.run("/give Dev minecraft:wheat 3", "interact " + merc.getId(), "tick 1", "click Recipes...", "tick 1",
                "click minecraft:wheat", "slot 9", "slot 10", "slot 11", "click Set", "sneak on", "scroll 0 1");
        String out = HostRun.run("sneak off", "tick 1", "screen", "click Apply", "close", "tick 200");
        assertTrue(out.contains("P 16"), out);
        // Without a crafting table in his work area he reports it and crafts nothing.
        assertTrue(out.contains("[Mercenary] Armed Guard: I need a crafting table within my work area."), out);

        out = HostRun.run("/setblock 506 64 2 minecraft:crafting_table", "tick 600", "use 502 64 6", "tick 1", "screen", "close");
        // Twenty wheat at three per loaf allow six loaves with two left over; that remainder is
        // the wheat x2 shown.
        assertTrue(out.contains("minecraft:bread x10") && out.contains("minecraft:wheat x2"), out);
    }

    @Test
    void damageRulesTeamLabelAndDeathWithPouchDrops() {
        HostRun.run("/tp Dev 600 64 0", "as Tom tick 1", "as Bob tick 1", "/tp Tom 600 64 0", "/tp Bob 600 64 0");
        M.hire(603, 3);
        Mob merc = M.merc(603, 3);
        // Dev founds Blue and Tom joins. After 100 ticks the merc's debug label shows the team.
        String out = HostRun.run("/faction create Blue", "/faction invite Tom", "as Tom /faction join", "tick 100",
                "/armedmobs merc debug");
        assertTrue(out.contains("Armed Guard | Blue [lorvilor:guard]"), out);
        HostRun.run("attack " + merc.getId(), "as Tom attack " + merc.getId());
        // Hits from his owner and from a teammate do no damage.
        assertEquals(merc.getMaxHealth(), merc.getHealth());
        // Bob is on no team with Dev, so his hit hurts the merc and makes Bob the target.
        out = HostRun.run("as Bob attack " + merc.getId(), "tick 20", "/armedmobs merc debug");
        assertTrue(merc.getHealth() < merc.getMaxHealth() && out.contains(" target Bob"), out);

        // After Dev leaves the faction the label falls back to the owner's name.
        out = HostRun.run("/faction leave", "tick 100", "/armedmobs merc debug");
        assertTrue(out.contains("[Dev] Armed Guard [lorvilor:guard]"), out);
        out = HostRun.run("/kill @e[type=lorvilor:guard]", "tick 1");
        // His death is announced with the roster left at 0/15, and his bread is dropped where he
        // died.
        assertTrue(out.contains("[Dev] [Mercenary] Armed Guard died (0/15 left)"), out);
        assertTrue(M.itemsNear(merc.getX(), merc.getZ()).contains("minecraft:bread x4"), M.itemsNear(merc.getX(), merc.getZ()).toString());
    }

    @Test
    void followingMercGoesAlongOnLongTeleportsAndIntoAnotherDimension() {
        HostRun.run("/tp Dev 700 64 0");
        M.hire(703, 3);
        M.hire(697, -3);
        Mob waiting = M.merc(697, -3);
        // This merc waits, so only the other one should follow.
        order(waiting, "Wait here");
        // A long teleport brings the follower along at once, even to a spot in mid-air.
        HostRun.run("/tp Dev 760 90 0", "tick 2");
        // The follower is looked up at Dev's new spot.
        Mob follower = M.merc(760, 0);
        // He arrived within 2 ticks and still above y 80, so he was moved rather than walking.
        assertTrue(follower.distanceTo(HostRun.host.player) <= 2 && follower.getY() > 80, follower.position().toString());
        HostRun.run("tick 100");
        String out = HostRun.run("/execute in minecraft:the_nether run tp 710 64 10", "tick 5", "/armedmobs merc list Dev");
        assertTrue(out.contains("Mercenaries of Dev: 2/15"), out);
        // The one merc now in the Nether is the follower, and he ends up near Dev.
        follower = M.mercs().stream().filter(m -> m.level().dimension() == Level.NETHER).findFirst().orElseThrow();
        assertTrue(follower.distanceTo(HostRun.host.player) <= 4.5, follower.position().toString());
        // The waiting merc stays alive in the overworld.
        assertTrue(waiting.isAlive() && waiting.level() == overworld());
        HostRun.run("/execute in minecraft:overworld run tp 700 64 0", "tick 5");
        // Returning to the overworld brings the follower back, so both are in the overworld again.
        assertEquals(2, M.mercs().stream().filter(m -> m.level() == overworld()).count());
    }
}
