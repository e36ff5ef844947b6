package dev.lorvilor.g;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import java.nio.file.Files;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Armed Guards with TACZ guns (carbines forced by the config). */
class GunGuardsTest {
    @BeforeAll
    static void boot() {
        G.boot("g-guns", "tacz", "guns.toml", """
                [extra_mobs]
                gun_chance = 0.0
                [weapons]
                whitelist = ["tacz:carbine"]
                [ai]
                endermen_dodge_bullets = true
                """);
        G.befriend();
        // Dev holds it (hotbar slot 0) in every test: it hits for 10.
        HostRun.run("/give Dev minecraft:netherite_axe");
    }

    /** A guard summoned with the gun and 20 rounds of its ammo in the off hand (the gun itself empty). */
    private static int guardWith(String gun, String ammo, int x, int z) {
        return HostRun.id(HostRun.run("/summon lorvilor:guard " + x + " 64 " + z + " {Equipment:["
                + "{Slot:\"mainhand\",Item:{id:\"tacz:modern_kinetic_gun\",count:1,components:{\"minecraft:custom_data\":{GunId:\""
                + gun + "\",GunFireMode:\"SEMI\"}}}},"
                + "{Slot:\"offhand\",Item:{id:\"tacz:ammo\",count:20,components:{\"minecraft:custom_data\":{AmmoId:\""
                + ammo + "\"}}}}],NeoForgeData:{\"lorvilor:equipped\":1b}}"));
    }

    @Test
    void guardSpawnsWithALoadedCarbineSpareMagazinesAndFood() throws Exception {
        HostRun.run("/tp Dev 0 64 0");
        String out = G.window(HostRun.id(HostRun.run("/summon lorvilor:guard 3 64 0")));
        assertTrue(out.contains("item 207,22 tacz:modern_kinetic_gun"), out);
        // A full magazine plus the chambered round; two to four magazines in hand, two in the pouch.
        assertTrue(out.matches("(?s).*Ammo 31\\+(120|150|180)\n.*"), out);
        assertTrue(out.contains("tacz:ammo x60") && out.contains("minecraft:bread x4"), out);
        assertTrue(Files.readString(HostRun.file("config/lorvilor/guns.txt"))
                .contains("\"tacz:carbine\",                                  # rifle -> rifle, allowed"));
        // /reload writes the list again.
        Files.delete(HostRun.file("config/lorvilor/guns.txt"));
        assertTrue(HostRun.run("/reload").contains("[Dev] Reloading!"));
        assertTrue(Files.exists(HostRun.file("config/lorvilor/guns.txt")));
    }

    @Test
    void warnedPlayerWhoLowersHisWeaponIsSparedAndTheGuardThenEats() {
        HostRun.run("/tp Dev 200 64 0");
        int guard = HostRun.id(HostRun.run("/summon lorvilor:guard 203 64 0"));
        String out = HostRun.run("select 0", "tick 2", "attack " + guard, "tick 5");
        assertTrue(out.contains("[Dev] <Guard> Hey! Watch it! Lower your weapon, or we open fire!"), out);
        out = HostRun.run("select 1", "tick 2");
        assertTrue(out.contains("[Dev] <Guard> Good. Keep it that way."), out);
        // Eating takes 32 goal ticks, one every other game tick.
        out = HostRun.run("tick 80") + G.window(guard);
        assertEquals(20, HostRun.host.player.getHealth());
        assertTrue(out.contains("❤ 15 / 20") && out.contains("minecraft:bread x3"), out);
        HostRun.run("select 0");
    }

    @Test
    void secondHitMakesAnAggressorWhoIsShotWithoutAWarning() {
        HostRun.run("/tp Dev 410 64 0", "as Bob tick 1", "/tp Bob 400 64 0");
        int guard = HostRun.id(HostRun.run("/summon lorvilor:guard 400 64 3"));
        // The first hit is warned; Bob holds no weapon, so he stands down at once.
        String out = HostRun.run("tick 2", "as Bob attack " + guard, "tick 12");
        assertTrue(out.contains("[Bob] <Guard> Hey! Watch it! Lower your weapon, or we open fire!\n"
                + "[Bob] <Guard> Good. Keep it that way."), out);
        out = HostRun.run("as Bob attack " + guard, "tick 40");
        assertTrue(out.contains("[Bob] <Guard> You'll pay for that! Open fire!"), out);
        assertFalse(out.contains("Lower your weapon"), out);
        Player bob = HostRun.host.server.getPlayerList().getPlayerByName("Bob");
        assertTrue(bob.getHealth() < 20 || out.contains("[Bob] Bob was slain by Armed Guard"), out);
    }

    @Test
    void guardsWithEachGunTypeReloadFromTheirHandAndShootAZombie() {
        int x = -1000;
        for (String[] gun : new String[][] {{"tacz:sidearm", "tacz:9mm"}, {"tacz:carbine", "tacz:556"},
                {"tacz:marksman", "tacz:338"}, {"tacz:launcher", "tacz:rocket"}}) {
            x += 100;
            // Near enough that the zombie does not despawn, behind the guard and out of the zombie's sight.
            HostRun.run("/tp Dev " + x + " 64 -50");
            LivingEntity guard = G.mob(guardWith(gun[0], gun[1], x, 0));
            // A zombie without AI, in every gun's range: a walking one may pass the guard on its way to Dev.
            LivingEntity zombie = G.mob(HostRun.id(HostRun.run("/summon minecraft:zombie " + x + " 64 12 {NoAI:1b}")));
            for (int i = 0; i < 16 && zombie.getHealth() == 20; i++) HostRun.run("tick 100");
            assertTrue(zombie.getHealth() < 20, gun[0] + " never hit the zombie");
            assertTrue(guard.getOffhandItem().getCount() < 20, gun[0] + " never reloaded");
        }
    }

    @Test
    void lowGuardWalksToTheBellAndRefillsOnceHisFightIsOver() {
        // Dev behind the bell: a zombie chasing him can't knock him into the guard's line of fire.
        HostRun.run("/tp Dev 0 64 -322", "/setblock 0 64 -320 minecraft:bell");
        int guard = guardWith("tacz:carbine", "tacz:556", 0, -300);
        LivingEntity zombie = G.mob(HostRun.id(HostRun.run("/summon minecraft:zombie 0 64 -288")));
        String out = HostRun.run("tick 300");
        assertFalse(zombie.isAlive());
        assertTrue(out.contains("<Guard> Running low on ammo! Heading to Station"), out);
        assertTrue(out.contains("<Guard> Restocked. Heading back to my post."), out);
        out = G.window(guard);
        // Six magazines carried, whatever he fired.
        assertTrue(out.matches("(?s).*Ammo \\d+\\+180\n.*"), out);
    }

    @Test
    void bulletsSlowWhatTheyPassAndEndermenDodgeThem() {
        HostRun.run("/tp Dev 0 64 300");
        HostRun.run("/summon lorvilor:guard 30 64 300");
        // Without AI it never walks off: a move is a teleport.
        LivingEntity enderman = G.mob(HostRun.id(HostRun.run("/summon minecraft:enderman 30 64 308 {NoAI:1b}")));
        LivingEntity zombie = G.mob(HostRun.id(HostRun.run("/summon minecraft:zombie 30 64 316")));
        HostRun.run("tick 30");
        assertEquals(40, enderman.getHealth());
        assertTrue(enderman.distanceToSqr(30.5, 64, 308.5) > 4, "enderman stayed at " + enderman.position());
        assertTrue(zombie.hasEffect(MobEffects.MOVEMENT_SLOWDOWN) || !zombie.isAlive());
    }
}
