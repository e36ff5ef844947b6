/*
 * Boots with Iron's Spells and a magic.toml that forces a guard mage chance of 1.0 and an
 * extra-mob mage chance of 0, then befriends Dev. The single test reads the guard's window for a
 * staff, a spell book and bread. It then summons a zombie 14 blocks from the guard and runs 200
 * ticks. It checks the zombie's damage and that the debug output shows mana below 100.
 */
package dev.lorvilor.g;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An Armed Guard who spawns as a battle mage (Iron's Spells installed, mage chance forced). */
class MageGuardTest {
    @BeforeAll
    static void boot() {
        G.boot("g-mage", "irons_spellbooks", "magic.toml",
                "[iron_spells.spawn]\narmed_guard_mage_chance = 1.0\n[extra_mobs]\nmage_chance = 0.0\n");
        G.befriend();
    }

    @Test
    void mageGuardCarriesAStaffAndASpellBookAndCastsAtAZombie() {
        HostRun.run("/tp Dev 0 64 -20");
        int guard = HostRun.id(HostRun.run("/summon lorvilor:guard 3 64 0"));
        String out = G.window(guard);
        // Any id ending in staff, rod or cane is accepted, so the exact item does not matter.
        assertTrue(out.matches("(?s).*item 207,22 irons_spellbooks:[a-z_]+(staff|rod|cane)\n.*"), out);
        assertTrue(out.matches("(?s).*item 207,40 irons_spellbooks:[a-z_]+spell_book\n.*"), out);
        assertTrue(out.contains("minecraft:bread x4"), out);

        // G.window left Dev beside the guard, so he is moved back out before the zombie arrives.
        HostRun.run("/tp Dev 0 64 -20");
        LivingEntity zombie = G.mob(HostRun.id(HostRun.run("/summon minecraft:zombie 3 64 14")));
        out = HostRun.run("tick 200", "/armedmobs debug");
        assertTrue(zombie.getHealth() < 20, "zombie health " + zombie.getHealth());
        // Mana from 0 to 99 out of 100 shows some was spent on casting.
        assertTrue(out.matches("(?s).*spell profile: .*\\| mana ([0-9]|[1-9][0-9]) / 100\n.*"), out);
    }
}
