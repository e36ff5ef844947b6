package dev.lorvilor.mercs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import dev.lorvilor.mercenary.Mercenaries;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.ScreenDriver;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

/** Small helpers for the mercenary tests. */
final class M {
    private M() {}

    /** With an empty inventory, Dev hires a soldier of the villagers at the block above (x, 63, z); returns what it printed. */
    static String hire(int x, int z) {
        HostRun.host.player.getInventory().clearContent();
        String out = HostRun.run("/armedmobs rep set Dev villagers 200", "/armedmobs merc give Dev villagers",
                "use " + x + " 63 " + z, "tick 2");
        assertTrue(out.contains("now serves you"), out);
        return out;
    }

    /** The one mercenary of that owner. */
    static Mob mercOf(String owner) {
        List<Mob> found = mercs().stream().filter(m -> Mercenaries.data(m).ownerName().equals(owner)).toList();
        if (found.size() != 1) throw new AssertionError(owner + " has " + found.size() + " mercenaries");
        return found.get(0);
    }

    /** Kills every mercenary left from a test (the dead are gone a second later) and leaves any team. */
    static void clear() {
        HostRun.run("close", "sneak off", "/faction leave");
        for (Mob mob : mercs()) mob.kill();
        HostRun.run("tick 21", "/kill @e[type=minecraft:item]");
    }

    /** "id xCOUNT" of every item entity within 4 blocks of (x, 64, z). */
    static List<String> itemsNear(double x, double z) {
        return HostRun.host.server.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(x - 4, 60, z - 4, x + 4, 68, z + 4))
                .stream().map(e -> BuiltInRegistries.ITEM.getKey(e.getItem().getItem()) + " x" + e.getItem().getCount()).toList();
    }

    /** The mercenary standing nearest to (x, z), in any level. */
    static Mob merc(double x, double z) {
        Mob best = null;
        for (Mob mob : mercs()) {
            if (best == null || mob.distanceToSqr(x, mob.getY(), z) < best.distanceToSqr(x, best.getY(), z)) best = mob;
        }
        if (best == null) throw new AssertionError("no mercenary");
        return best;
    }

    static List<Mob> mercs() {
        List<Mob> out = new ArrayList<>();
        for (ServerLevel level : HostRun.host.server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) if (Mercenaries.isMercenary(e) && e.isAlive()) out.add((Mob) e);
        }
        return out;
    }

    /** Types into the open screen's text field. */
    static void type(String text) {
        assertTrue(ScreenDriver.type(HostRun.host.client.screen, text));
    }

    /** The classpath this test runs on (a launcher may hold it in its own class loader). */
    static String classpath() {
        StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
        if (M.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) path.append(File.pathSeparator).append(url.getPath());
        }
        return path.toString();
    }
}
