/*
 * Checks that mobs added at run time to the [extra_mobs] lists get armed on spawn and get the
 * matching AI goals. TACZ is loaded, and both chances are set to 1.0, so every listed mob is armed
 * and each assertion is certain rather than random. Each case adds an entity type with /armedmobs
 * extra add, summons one through the summon helper and inspects its hands, its persistent data and
 * its goal names.
 */
package dev.lorvilor.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import dev.lorvilor.weapons.Guns;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mobs added to the [extra_mobs] lists spawn armed and get their AI (TACZ installed, every chance set to 1). */
class ExtraMobsTest {
    @BeforeAll
    static void boot() throws IOException {
        Path dir = HostRun.fresh("r-extra");
        Path config = Files.createDirectories(dir.resolve("config/lorvilor"));
        // weapon_chance 1.0 makes the standard arming certain. gun_chance 1.0 in guns.toml does
        // the same for the gun list.
        Files.writeString(config.resolve("common.toml"), "[extra_mobs]\nweapon_chance = 1.0\n");
        Files.writeString(config.resolve("guns.toml"), "[extra_mobs]\ngun_chance = 1.0\n");
        HostRun.boot(dir, "tacz");
    }

    private static Mob summon(String type, int x) {
        // Runs /summon at (x, 64, 8), then ticks twice so the spawn handling runs, and looks the
        // entity up by the id parsed from the output. The cast assumes the summoned type is a Mob.
        return (Mob) R.level().getEntity(HostRun.id(HostRun.run("/summon " + type + " " + x + " 64 8", "tick 2")));
    }

    private static List<String> goals(Mob mob) {
        // Reduces the goals to simple class names, so the tests can check for an AI by name alone.
        return mob.goalSelector.getAvailableGoals().stream().map(g -> g.getGoal().getClass().getSimpleName()).toList();
    }

    @Test
    void aMobOnTheStandardListSpawnsWithABowOrCrossbowAndTheRangedAi() {
        HostRun.run("/armedmobs extra add standard minecraft:husk");
        Mob husk = summon("minecraft:husk", 0);
        String held = BuiltInRegistries.ITEM.getKey(husk.getMainHandItem().getItem()).toString();
        // Either ranged weapon passes. The failure message shows which item was held.
        assertTrue(held.equals("minecraft:bow") || held.equals("minecraft:crossbow"), held);
        // The loadout tag records which arming path ran: "vanilla" here and "gun" for the gun
        // list.
        assertEquals("vanilla", husk.getPersistentData().getString("lorvilor:loadout"));
        assertTrue(goals(husk).contains("VanillaRangedGoal"), goals(husk).toString());
    }

    @Test
    void aMobOnTheGunsListSpawnsWithAGunAndAmmoAndTheGunAi() {
        HostRun.run("/armedmobs extra add guns minecraft:vindicator");
        // Summoned at x 10, apart from the husk at x 0.
        Mob vindicator = summon("minecraft:vindicator", 10);
        assertTrue(Guns.isGun(vindicator.getMainHandItem()), vindicator.getMainHandItem().toString());
        assertTrue(Guns.isAmmo(vindicator.getOffhandItem()), vindicator.getOffhandItem().toString());
        assertEquals("gun", vindicator.getPersistentData().getString("lorvilor:loadout"));
        assertTrue(vindicator.getPersistentData().getBoolean("lorvilor:equipped"));
        assertTrue(goals(vindicator).contains("GunAttackGoal"), goals(vindicator).toString());

        // Off the list again: a new one spawns as it is.
        HostRun.run("/armedmobs extra remove guns minecraft:vindicator");
        Mob plain = summon("minecraft:vindicator", 20);
        // CompoundTag.getString gives "" for a missing key, so this asserts that no loadout tag
        // was written once the type left the list.
        assertEquals("", plain.getPersistentData().getString("lorvilor:loadout"));
        assertTrue(!goals(plain).contains("GunAttackGoal"), goals(plain).toString());
    }
}
