package dev.lorvilor.mercs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** With TACZ installed, a merc low on ammo says so, then fetches rounds from a linked barrel. */
class MercResupplyTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("mercs-resupply", "tacz");
        HostRun.run("click Let's go");
    }

    /** The merc's own slots (equipment and pouch) as the open window draws them. */
    private static String mercSlots() {
        String out = HostRun.run("screen");
        return out.substring(0, out.indexOf(" Inventory\n"));
    }

    @Test
    void fetchesAmmoFromALinkedBarrelWhenLow() {
        String out = HostRun.run("/armedmobs rep set Dev iron_watch 200", "/armedmobs merc give Dev iron_watch",
                "use 3 63 3", "tick 2", "/setblock 4 64 -2 minecraft:barrel");
        assertTrue(out.contains("of the Iron Watch now serves you"), out);
        Mob merc = M.merc(3, 3);
        HostRun.run("interact " + merc.getId(), "tick 1", "sneak on");
        // Every round he carries goes into Dev's inventory (shift-clicks).
        for (int i = 0; i < 5 && mercSlots().contains("tacz:ammo"); i++) HostRun.run("click tacz:ammo");
        assertFalse(mercSlots().contains("tacz:ammo"));
        out = HostRun.run("sneak off", "click Wait here", "tick 1", "click Link barrels", "sneak on", "use 4 64 -2",
                "sneak off", "tick 250");
        assertTrue(out.contains("[Mercenary] Armed Guard: I'm running out of ammo and there's none in the chests nearby."), out);

        // He looks again after 600 of his goal checks (the goal selector checks every other tick).
        HostRun.run("use 4 64 -2", "tick 1", "sneak on", "click tacz:ammo", "sneak off", "close", "tick 1300",
                "interact " + merc.getId(), "tick 1");
        String slots = mercSlots();
        assertTrue(slots.substring(slots.indexOf(" Pouch\n")).contains("tacz:ammo"), slots);
    }
}
