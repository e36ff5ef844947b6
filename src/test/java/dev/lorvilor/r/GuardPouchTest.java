/*
 * Drives an Armed Guard's pouch through its window. It covers shift-click transfers, spilling the
 * pouch on death, reloading a gun from the pouch, timed resupply at a bell, station naming and
 * loss messages, and cutting over-sized stacks. befriend raises Dev's reputation with the village
 * factions so the guard's window opens. Each test works at its own x coordinate (0, 40, 80, 120,
 * 160) so the guards, items and bells of one test stay clear of the others. R.section slices a
 * screen dump between its Pouch and Inventory headings.
 */
package dev.lorvilor.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.guard.ModEntities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An Armed Guard's pouch and window, reloading and resupply from it, stations, over-sized stacks (TACZ installed). */
class GuardPouchTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("r-pouch", "tacz");
        R.befriend();
    }

    @Test
    void pouchHoldsAndGivesBackThroughItsWindowAndSpillsOnDeath() {
        HostRun.run("/tp Dev 0 64 0");
        int guard = HostRun.id(HostRun.run("/summon lorvilor:guard 3 64 0"));
        String out = HostRun.run("/give Dev minecraft:arrow 20", "tick 2", "interact " + guard, "screen");
        assertTrue(out.contains("screen MercenaryScreen: Armed Guard"), out);
        // A new guard's pouch starts with four bread.
        assertTrue(R.section(out, "Pouch", "Inventory").contains("minecraft:bread x4"), out);

        // Shift-clicks: the arrows go into the pouch, the bread comes out to the player.
        out = HostRun.run("sneak on", "click minecraft:arrow", "click minecraft:bread", "sneak off",
                "close", "interact " + guard, "screen", "close");
        // The window was closed and opened again, so this reads the pouch as the guard kept it and
        // not the pre-close view.
        String pouch = R.section(out, "Pouch", "Inventory");
        assertTrue(pouch.contains("minecraft:arrow x20"), out);
        assertFalse(pouch.contains("minecraft:bread"), out);
        // The last " Inventory" heading starts the player's own slots in the final dump, so the
        // bread must have reached Dev.
        assertTrue(out.substring(out.lastIndexOf(" Inventory\n")).contains("minecraft:bread x4"), out);

        // The distance filter of 5 blocks catches only this test's guard at (3, 64, 0).
        HostRun.run("/kill @e[type=lorvilor:guard,distance=..5]", "tick 1");
        // itemsAt searches 4 blocks around the spot, so the spilled pouch must land near where the
        // guard died.
        assertTrue(R.itemsAt(3, 64, 0).contains("minecraft:arrow x20"), R.itemsAt(3, 64, 0).toString());
    }

    @Test
    void guardFeedsAnInventoryFedGunFromItsPouch() {
        HostRun.run("/tp Dev 40 64 0");
        int guard = HostRun.id(HostRun.run("/summon lorvilor:guard 42 64 0"));
        String out = HostRun.run("/give Dev tacz:modern_kinetic_gun[custom_data={GunId:\"lv_extra:pump_shotgun\"}]",
                "/give Dev tacz:ammo[custom_data={AmmoId:\"tacz:12g\"}] 20", "tick 2", "interact " + guard,
                // Swap the guard's gun for the shotgun, then shift-click the shells into the pouch.
                "click tacz:modern_kinetic_gun #2", "click tacz:modern_kinetic_gun #1",
                "sneak on", "click tacz:ammo #3", "sneak off", "screen", "close");
        // The part after the plus counts the 20 shells now in the pouch, with 0 shown before it.
        assertTrue(out.contains("Ammo 0+20"), out);
        assertTrue(R.section(out, "Pouch", "Inventory").contains("tacz:ammo x20"), out);

        // A target without AI: an armed zombie could kill the guard before the check.
        out = HostRun.run("/summon minecraft:zombie 52 64 0 {NoAI:1b}", "tick 100", "interact " + guard, "screen", "close");
        // The shells the shotgun fired came out of the pouch (the off hand holds other ammo).
        assertTrue(out.matches("(?s).*Ammo 0\\+1\\d\n.*"), out);
    }

    @Test
    void guardWithAnEmptiedPouchIsResuppliedAtABell() {
        // No monster about: a guard with a target is not resupplied.
        HostRun.run("/kill @e[type=minecraft:zombie]", "/tp Dev 80 64 0");
        // Bob places the bell at (84, 64, 4), a few blocks from this guard.
        int guard = HostRun.id(HostRun.run("/summon lorvilor:guard 82 64 0"));
        // A second player, so the bell is what the hand holds.
        String out = HostRun.run("as Bob sneak off", "/give Bob minecraft:bell", "as Bob use 84 63 4", "tick 2", "interact " + guard,
                "sneak on", "click tacz:ammo #2", "sneak off", "screen", "close");
        // Shift-clicking the ammo out empties the pouch of it, so any ammo seen later must come
        // from resupply.
        assertFalse(R.section(out, "Pouch", "Inventory").contains("tacz:ammo"), out);

        // guns.toml [resupply] interval_seconds = 300
        out = HostRun.run("tick 6000", "interact " + guard, "screen", "close");
        // The 6000 ticks before this are 300 seconds at 20 ticks a second, which matches
        // interval_seconds, so at least one resupply has run.
        assertTrue(R.section(out, "Pouch", "Inventory").contains("tacz:ammo"), out);
    }

    @Test
    void aBellPlacedNearAGuardBecomesAStationAndItsLossIsReported() {
        HostRun.run("/tp Dev 160 64 -30", "/summon lorvilor:guard 160 64 0", "as Bob sneak off", "/give Bob minecraft:bell 2");
        // Captures the station name. The two bells must get different names.
        Pattern online = Pattern.compile("\\[Dev] <Guard> Station (\\S+) is online\\.");
        String out = HostRun.run("as Bob use 160 63 3");
        Matcher first = online.matcher(out);
        assertTrue(first.find(), out);
        // Breaking the bell block reports the station by the name it was given.
        out = HostRun.run("break 160 64 3");
        assertTrue(out.contains("[Dev] <Guard> We lost Station " + first.group(1) + "!"), out);

        out = HostRun.run("as Bob use 160 63 3");
        Matcher second = online.matcher(out);
        assertTrue(second.find() && !second.group(1).equals(first.group(1)), out);
        // TNT lit by /summon has a default fuse of 80 ticks, so 90 ticks lets it explode next to
        // the bell at z 3 and remove it.
        out = HostRun.run("/summon minecraft:tnt 160 64 4", "tick 90");
        assertTrue(out.contains("[Dev] <Guard> We lost Station " + second.group(1) + "!"), out);
    }

    @Test
    void overSizedStacksAreCutWhenTheyJoinTheWorld() {
        // The entities are built and added directly rather than by command, so stacks larger than
        // the normal limits reach addFreshEntity.
        var level = R.level();
        ItemStack overridden = new ItemStack(Items.ARROW, 150);
        overridden.set(DataComponents.MAX_STACK_SIZE, 200);
        ItemEntity item = new ItemEntity(level, 120, 64, 0, overridden);
        level.addFreshEntity(item);
        // A count of 150 with a max-stack component of 200 comes out as 99 for both count and max.
        assertEquals(99, item.getItem().getCount());
        assertEquals(99, item.getItem().getMaxStackSize());

        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(120, 64, 4);
        zombie.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.ARROW, 150));
        level.addFreshEntity(zombie);
        // An arrow has no override here, so 150 is cut to the usual 64.
        assertEquals(64, zombie.getOffhandItem().getCount());

        ArmedGuard guard = ModEntities.GUARD.get().create(level);
        guard.moveTo(122, 64, 0);
        // A pouch slot filled before the guard joins is cut as well. The window then shows 64.
        guard.pouch().setItem(8, new ItemStack(Items.ARROW, 150));
        level.addFreshEntity(guard);
        String out = HostRun.run("/tp Dev 120 64 0", "interact " + guard.getId(), "screen", "close");
        assertTrue(R.section(out, "Pouch", "Inventory").contains("minecraft:arrow x64"), out);
    }
}
