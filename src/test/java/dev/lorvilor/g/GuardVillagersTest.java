package dev.lorvilor.g;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A dedicated server with Guard Villagers and TACZ, Faction Wars off. */
class GuardVillagersTest {
    private static final String NOTICE = "] Villages now get Armed Guards from this mod AND guards from Guard Villagers.";

    @BeforeAll
    static void boot() {
        System.setProperty("lorvilor.host.dedicated", "true");
        G.boot("g-guardvillagers", "guardvillagers,tacz", "common.toml", "[faction_wars]\nenabled = false\n");
    }

    /** Lines that start with the player's prefix and hold the notice (its own "[mod name]" tag between). */
    private static int count(String out, String player) {
        return (int) out.lines().filter(l -> l.startsWith(player) && l.contains(NOTICE)).count();
    }

    @Test
    void operatorsAreToldOnceThatBothModsGarrisonVillages() {
        assertEquals(1, count(HostRun.printed(), "[Dev] "), HostRun.printed());
        // Logging in again: nothing more. Another operator is told; a plain player is not.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(HostRun.host.player));
        String out = HostRun.run("as Bob tick 1");
        HostRun.host.login("Admin", true);
        out += HostRun.printed();
        assertEquals(0, count(out, "[Dev] "), out);
        assertEquals(0, count(out, "[Bob] "), out);
        assertEquals(1, count(out, "[Admin] "), out);
    }

    @Test
    void guardThatAnOlderVersionArmedIsDisarmedOnJoin() {
        HostRun.run("/tp Dev 100 64 0");
        Mob guard = (Mob) G.mob(HostRun.id(HostRun.run("/summon guardvillagers:guard 103 64 0 {Equipment:["
                + "{Slot:\"mainhand\",Item:{id:\"tacz:modern_kinetic_gun\",count:1,components:{\"minecraft:custom_data\":{GunId:\"tacz:carbine\"}}}},"
                + "{Slot:\"offhand\",Item:{id:\"tacz:ammo\",count:30,components:{\"minecraft:custom_data\":{AmmoId:\"tacz:556\"}}}}],"
                + "NeoForgeData:{lorvilor_armed:1b,\"lorvilor:equipped\":1b},\"neoforge:attachments\":{\"lorvilor:pouch\":{Items:["
                + "{Slot:0b,id:\"tacz:ammo\",count:30,components:{\"minecraft:custom_data\":{AmmoId:\"tacz:556\"}}},"
                + "{Slot:1b,id:\"minecraft:bread\",count:3}]}}}")));
        assertTrue(guard.getMainHandItem().is(Items.CROSSBOW), guard.getMainHandItem().toString());
        assertTrue(guard.getOffhandItem().isEmpty());
        assertFalse(guard.getPersistentData().contains("lorvilor_armed") || guard.getPersistentData().contains("lorvilor:equipped"));

        // What is left in the legacy pouch drops with him: the bread, no ammo.
        HostRun.run("/kill @e[type=guardvillagers:guard,distance=..8]", "tick 1");
        var drops = G.level().getEntitiesOfClass(ItemEntity.class, new AABB(99, 60, -4, 107, 68, 4)).stream()
                .map(e -> BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).toString()).toList();
        assertTrue(drops.contains("minecraft:bread") && !drops.contains("tacz:ammo"), drops.toString());
    }

    @Test
    void zombiesHuntArmedGuards() {
        HostRun.run("/tp Dev -100 64 -60");
        // An unarmed guard without AI: the zombie has no other reason to go for him.
        LivingEntity guard = G.mob(HostRun.id(HostRun.run("/summon lorvilor:guard -100 64 0 {NoAI:1b}")));
        Mob zombie = (Mob) G.mob(HostRun.id(HostRun.run("/summon minecraft:zombie -100 64 10")));
        // A target goal looks only now and then (a random interval), so give it a few seconds.
        for (int i = 0; i < 10 && zombie.getTarget() != guard; i++) HostRun.run("tick 20");
        assertEquals(guard, zombie.getTarget());
    }
}
