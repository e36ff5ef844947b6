package dev.lorvilor.r;

import dev.lorvilor.HostRun;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

/** Small helpers for the R tests. */
final class R {
    private R() {}

    /** Friendly with every village faction, so any Armed Guard lets Dev open its window. */
    static void befriend() {
        HostRun.run("/armedmobs rep set Dev villagers 100", "/armedmobs rep set Dev iron_watch 100",
                "/armedmobs rep set Dev brass_guild 100");
    }

    /** The screen lines between the one ending in {@code from} and the one ending in {@code to}. */
    static String section(String out, String from, String to) {
        int start = out.lastIndexOf(" " + from + "\n");
        int end = out.indexOf(" " + to + "\n", start);
        if (start < 0 || end < 0) throw new AssertionError("no " + from + ".." + to + " in: " + out);
        return out.substring(start, end);
    }

    static ServerLevel level() {
        return HostRun.host.server.overworld();
    }

    /** "id xCOUNT" of every item entity within 4 blocks of the spot. */
    static List<String> itemsAt(double x, double y, double z) {
        return level().getEntitiesOfClass(ItemEntity.class, new AABB(x - 4, y - 4, z - 4, x + 4, y + 4, z + 4)).stream()
                .map(e -> BuiltInRegistries.ITEM.getKey(e.getItem().getItem()) + " x" + e.getItem().getCount())
                .toList();
    }
}
