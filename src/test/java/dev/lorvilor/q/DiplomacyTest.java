/*
 * Runs ordered diplomacy scenarios against one host with a founded village: the reputation command
 * and ledger, an ominous banner disguise that a hit breaks, a stray hit on a villager that is
 * forgiven, and a killed villager that turns the Villagers hostile until a white flag stops the
 * guards and an attack under it betrays the flag. Boot places the sword in hotbar slot 0 and the
 * white banner in slot 1, and the last test relies on that layout. Checks read the text returned
 * by HostRun.run or look at entities in the overworld directly.
 */
package dev.lorvilor.q;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import dev.lorvilor.platform.Compat;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The reputation command and ledger, disguises, the peace rules, strikes, truce flags and their betrayal. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiplomacyTest {
    /**
     * Matches only entities carrying exactly this name, and limit=1 makes an attack or teleport
     * touch a single villager.
     */
    private static final String VILLAGER = "@e[type=minecraft:villager,name=\"Villager | Villagers\",sort=nearest,limit=1]";

    @BeforeAll
    static void boot() {
        HostRun.boot("q-diplomacy", "");
        Q.village();
        // Slot 0 the sword, slot 1 the white flag.
        HostRun.run("/give Dev minecraft:netherite_sword", "/give Dev minecraft:white_banner", "tick 1");
    }

    @Test
    @Order(1)
    void repCommandReadsAndSetsTheLedger() {
        // Setting and reading in one run lets both the announcement and the ledger listing be
        // checked together.
        String set = HostRun.run("/armedmobs rep set Dev piglins 120", "/armedmobs rep get Dev");
        assertTrue(set.contains("[Dev] [Reputation] Piglins now see you as Friendly."), set);
        assertTrue(set.contains("Set reputation of Dev with Piglins to 120 (Friendly)"), set);
        assertTrue(set.contains("  Piglins: 120 (Friendly)") && set.contains("  Villagers: 0 (Neutral)"), set);
        // An unknown faction name is refused with the list of known ones, starting with villagers.
        String unknown = HostRun.run("/armedmobs rep set Dev nosuch 5");
        assertTrue(unknown.contains("Unknown faction 'nosuch'. Known: villagers, "), unknown);
    }

    @Test
    @Order(2)
    void ominousBannerKeepsRaidersOffUntilOneIsHit() {
        // Dev is moved well away from the village before meeting the pillager.
        HostRun.run("/tp 0 64 -300");
        // The banner is put on the head slot directly rather than by command.
        HostRun.host.player.setItemSlot(EquipmentSlot.HEAD, Compat.ominousBanner(HostRun.host.server.overworld()));
        String on = HostRun.run("/summon minecraft:pillager 3 64 -300", "tick 40");
        assertTrue(on.contains("The illagers take you for one of their own."), on);
        // The pillager's entity id is taken from the "(id N)" text in the output.
        Mob pillager = (Mob) HostRun.host.server.overworld().getEntity(Integer.parseInt(Q.find(on, "\\(id (\\d+)\\)")));
        assertFalse(pillager.getTarget() == HostRun.host.player);

        String blown = HostRun.run("attack " + pillager.getId());
        assertTrue(blown.contains("Your cover is blown! The illagers will recognize you for 60 seconds."), blown);
        // The pillager is removed and the banner taken off, so later tests meet villagers and
        // guards undisguised.
        Q.kill("" + pillager.getId());
        HostRun.host.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Test
    @Order(3)
    void strayHitOnAResidentIsForgiven() {
        // Dev stands three blocks south of the villager and looks further south.
        HostRun.run("/tp Dev 0 64 43 0 0", "/tp " + VILLAGER + " 0 64 40");
        // Dev is three blocks away and facing away from the villager, so the attack is a stray
        // hit.
        String out = HostRun.run("attack " + VILLAGER);
        LivingEntity villager = (LivingEntity) HostRun.host.server.overworld().getEntity(Integer.parseInt(Q.find(out, "\\(id (\\d+)\\)")));
        // Full health shows the hit did no damage, and the absence of a [Settlement] line shows
        // the village did not turn on Dev.
        assertEquals(villager.getMaxHealth(), villager.getHealth());
        assertFalse(out.contains("[Settlement]"), out);
    }

    /**
     * Turns a numeric entity id into the UUID that /tp accepts as a target.
     */
    private static String villagerUuid(String id) {
        return HostRun.host.server.overworld().getEntity(Integer.parseInt(id)).getUUID().toString();
    }

    @Test
    @Order(4)
    void killingAResidentCostsATierAndAWhiteFlagStopsTheGuardsUntilBetrayed() {
        // The Villagers ledger starts at -96 so that killing a resident moves Dev into the Hostile
        // tier.
        HostRun.run("/armedmobs rep set Dev villagers -96", "/tp 0 64 40");
        StringBuilder out = new StringBuilder();
        // One villager, picked once: the nearest one changes as they are moved about.
        String villager = "" + HostRun.id(HostRun.run("interact " + VILLAGER, "close"));
        // At most 8 rounds of hits, stopping as soon as a [Reputation] message shows the kill was
        // counted.
        for (int i = 0; i < 8 && !out.toString().contains("[Reputation]"); i++) {
            // Point-blank: the villager stands where Dev stands, so the hit counts.
            out.append(HostRun.run("/tp " + villagerUuid(villager) + " 0 64 40", "attack " + villager, "tick 11"));
        }
        assertTrue(out.toString().contains("[Settlement] the Villagers (village) fight you: you attacked one of them (30 s)."), out.toString());
        assertTrue(out.toString().contains("[Dev] [Reputation] Villagers now consider you Hostile."), out.toString());

        // Shots already on their way when the flag goes up must not kill Dev before the guards stand down.
        HostRun.host.player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, 200, 4));
        // Selecting slot 1 raises the white banner, and 40 ticks give the guards time to see it.
        String flag = HostRun.run("select 1", "tick 40");
        assertTrue(flag.contains("[Dev] <Guard> A white flag. Hold your fire!"), flag);
        HostRun.run("tick 60");
        assertTrue(HostRun.host.player.isAlive());
        // Every guard within 64 blocks is counted if it still has Dev as its target, and none may.
        long aiming = HostRun.host.server.overworld().getEntitiesOfClass(dev.lorvilor.guard.ArmedGuard.class,
                HostRun.host.player.getBoundingBox().inflate(64), g -> g.getTarget() == HostRun.host.player).size();
        assertEquals(0, aiming);

        // Dev teleports onto the nearest guard first, so the attack reaches it.
        String betrayed = HostRun.run("/tp @s @e[type=lorvilor:guard,sort=nearest,limit=1]", "attack @e[type=lorvilor:guard,sort=nearest]");
        assertTrue(betrayed.contains("[Dev] <Guard> Treachery! They attacked under a white flag!"), betrayed);
        assertTrue(betrayed.contains("The guards won't trust a white flag from you for 60 seconds."), betrayed);
    }
}
