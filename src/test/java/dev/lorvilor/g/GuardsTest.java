/*
 * Runs Armed Guards with no optional mods, in a fresh directory whose common.toml makes the bow
 * the only fallback weapon and drops the hero-of-the-village rule for recruiting. Dev is
 * befriended and given the axe once, for all tests. Each test then works in its own far-apart
 * area, so the guards, villages and drops of one test stay out of another's scan boxes. itemsNear
 * and guardsNear search boxes around a point for dropped stacks and for guards. The tests cover
 * window contents and pouch drops, renaming, recruiting, village quotas, bow combat, eating,
 * patrolling and the leash.
 */
package dev.lorvilor.g;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import dev.lorvilor.guard.ArmedGuard;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Armed Guards without the optional mods (bows forced by the config). */
class GuardsTest {
    @BeforeAll
    static void boot() {
        // Only the bow is listed, which the first test's window check depends on.
        G.boot("g-guards", "", "common.toml", """
                [armed_guard.combat]
                fallback_weapons = ["minecraft:bow;1"]
                [armed_guard.recruit]
                require_hero_of_the_village = false
                """);
        G.befriend();
        // Dev holds it in every test: it hits for 10.
        HostRun.run("/give Dev minecraft:netherite_axe");
    }

    /**
     * The box spans 4 blocks each way and y 60 to 68; each entry reads "id xCOUNT", so assertions
     * compare both the item and the stack size.
     */
    private static List<String> itemsNear(double x, double z) {
        return G.level().getEntitiesOfClass(ItemEntity.class, new AABB(x - 4, 60, z - 4, x + 4, 68, z + 4)).stream()
                .map(e -> BuiltInRegistries.ITEM.getKey(e.getItem().getItem()) + " x" + e.getItem().getCount()).toList();
    }

    /**
     * The box has half-width r and a taller y range, 50 to 80, so it also finds guards that walked
     * off level ground.
     */
    private static List<ArmedGuard> guardsNear(double x, double z, double r) {
        return G.level().getEntitiesOfClass(ArmedGuard.class, new AABB(x - r, 50, z - r, x + r, 80, z + r));
    }

    @Test
    void guardCarriesTheConfiguredWeaponAndFoodAndSpillsOnlyItsPouch() {
        HostRun.run("/tp Dev 0 64 0");
        int guard = HostRun.id(HostRun.run("/summon lorvilor:guard 3 64 0"));
        String out = G.window(guard);
        assertTrue(out.contains("item 207,22 minecraft:bow"), out);
        // Full health before any fight, the baseline for the eating test.
        assertTrue(out.contains("❤ 20 / 20"), out);
        assertTrue(out.contains("minecraft:bread x4"), out);

        // The distance limit kills only this test's guard; the extra tick lets the drops appear
        // before the scan.
        HostRun.run("/kill @e[type=lorvilor:guard,distance=..5]", "tick 1");
        // The vanilla weapon never drops; the pouch spills.
        assertEquals(List.of("minecraft:bread x4"), itemsNear(3, 0));
    }

    @Test
    void theNameBoxRenamesTheGuard() {
        HostRun.run("/tp Dev -300 64 300");
        int guard = HostRun.id(HostRun.run("/summon lorvilor:guard -300 64 302"));
        // The window's name box sends the rename payload when the window closes.
        String out = HostRun.run("interact " + guard, "tick 1", "type Sergeant Bo", "close", "tick 1");
        // The host reports whether the typed text reached a text field.
        assertTrue(out.contains("[host] type: true"), out);
        assertEquals("Sergeant Bo", G.mob(guard).getCustomName().getString());
    }

    @Test
    void strangersAreRefusedAndRecruitingGivesAContractOncePerVillage() {
        HostRun.run("/tp Dev 300 64 0");
        int guard = HostRun.id(HostRun.run("/summon lorvilor:guard 302 64 0"));
        // Bob was never befriended, so his interaction is refused on the action bar instead of
        // opening the window.
        String out = HostRun.run("as Bob interact " + guard);
        assertTrue(out.contains("[Bob action bar] This guard doesn't trust you. You need Friendly reputation"), out);

        // Recruiting takes two clicks, the button and then its confirmation.
        out = HostRun.run("interact " + guard, "tick 2", "screen", "click Recruit", "click Sure?");
        assertTrue(out.contains("button 227,76 [Recruit]"), out);
        assertTrue(out.contains("[Dev] [Mercenary] Armed Guard leaves the village and joins you. Use the contract to call him."), out);
        // A recruited guard is removed from the world.
        assertNull(G.level().getEntity(guard));

        // A second guard of the same village: the village can't spare him yet.
        G.befriend();
        int second = HostRun.id(HostRun.run("/summon lorvilor:guard 304 64 0"));
        out = HostRun.run("interact " + second, "tick 2", "click Recruit", "click Sure?", "close");
        assertTrue(out.contains("[Dev action bar] The village can't spare another guard yet. Come back in 60 minutes."), out);
        // The refused guard stays in place, alive.
        assertTrue(G.level().getEntity(second).isAlive());
    }

    @Test
    void villageWithABellGetsItsQuotaOnceAndNoQuickReplacement() {
        HostRun.run("/tp Dev 60 64 -60", "/setblock 60 64 -60 minecraft:bell");
        // The villagers stand in a row at x 56, 58, 60, 62 and 64, near the bell that marks the
        // village.
        for (int i = 0; i < 5; i++) HostRun.run("/summon minecraft:villager " + (56 + 2 * i) + " 64 -56");
        HostRun.run("tick 200");
        // Five villagers at two per guard: three guards, at home at the bell.
        List<ArmedGuard> guards = guardsNear(60, -60, 48);
        // 5 villagers at 2 each give 2.5, rounded up to 3.
        assertEquals(3, guards.size());
        guards.forEach(g -> assertEquals(new net.minecraft.core.BlockPos(60, 64, -60), g.home()));

        // Guards never despawn, not even with nobody near.
        HostRun.run("/kill @e[type=lorvilor:guard,sort=nearest,limit=1]", "/tp Dev 60 64 -600", "tick 200");
        assertEquals(2, guardsNear(60, -60, 48).size());
    }

    @Test
    void bowGuardShootsAZombie() {
        HostRun.run("/tp Dev 100 64 -200");
        HostRun.run("/summon lorvilor:guard 100 64 -160");
        LivingEntity zombie = G.mob(HostRun.id(HostRun.run("/summon minecraft:zombie 100 64 -146")));
        // Any damage at all, health below the zombie's 20, counts as a hit.
        HostRun.run("tick 80");
        assertTrue(zombie.getHealth() < 20, "zombie health " + zombie.getHealth());
    }

    @Test
    void hurtGuardEatsFromItsPouchOnceOutOfCombat() {
        HostRun.run("/tp Dev -200 64 0");
        int guard = HostRun.id(HostRun.run("/summon lorvilor:guard -197 64 0"));
        // Hit for 10, then out of the guard's reach until he forgets who hit him: he eats meanwhile.
        HostRun.run("tick 2", "attack " + guard, "/tp Dev -300 64 0", "tick 120");
        String out = G.window(guard);
        // Together with the next assertion: one bread was eaten, the pouch went from 4 to 3, and
        // health now reads 15.
        assertTrue(out.contains("❤ 15 / 20"), out);
        assertTrue(out.contains("minecraft:bread x3"), out);
    }

    @Test
    void guardPatrolsTheJobSitesOfHisVillageAndIsBroughtBackHome() {
        HostRun.run("/tp Dev -100 64 100", "/setblock -100 64 100 minecraft:bell",
                "/setblock -80 64 100 minecraft:composter", "/setblock -80 64 104 minecraft:lectern",
                "/setblock -80 64 96 minecraft:smoker");
        ArmedGuard guard = (ArmedGuard) G.mob(HostRun.id(HostRun.run("/summon lorvilor:guard -100 64 102")));
        boolean visited = false;
        // There are up to 30 rounds of 100 ticks each; the loop stops at the first check that
        // finds the guard past x -84, within 4 blocks of the job sites at x -80.
        for (int i = 0; i < 30 && !visited; i++) {
            HostRun.run("tick 100");
            visited = guard.getX() > -84;
        }
        assertTrue(visited, "never went to the job sites, at " + guard.position());
        // Walking to the job sites does not change home, which stays at the bell.
        assertEquals(new net.minecraft.core.BlockPos(-100, 64, 100), guard.home());

        // Far past the leash of 128 blocks: teleported back next to the bell.
        HostRun.run("/tp @e[type=lorvilor:guard,sort=nearest,limit=1] -100 64 400", "tick 40");
        // Sent 300 blocks from the bell, the guard must be back within 16 blocks after 40 ticks.
        assertTrue(guard.distanceToSqr(-100, 64, 100) < 16 * 16, "at " + guard.position());
    }
}
