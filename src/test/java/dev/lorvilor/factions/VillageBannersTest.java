package dev.lorvilor.factions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.BannerBlock;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A vanilla village placed with /place structure gets one banner by its bell; bells outside villages or in settlements get none. */
class VillageBannersTest {
    /** Villagers stay where they are put (no AI), so the nearer one stays nearer. */
    private static final String STILL = " {NoAI:1b}";
    private static final String IRON_WATCH = " {NoAI:1b,\"neoforge:attachments\":{\"lorvilor:natural_faction\":{faction:\"iron_watch\"}}}";

    @BeforeAll
    static void boot() {
        HostRun.boot("village-banners", null);
    }

    /** Banners standing within three blocks of the bell. */
    private static List<String> bannersNear(int x, int y, int z) {
        List<String> found = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(x - 3, y - 3, z - 3, x + 3, y + 3, z + 3)) {
            var state = HostRun.host.server.overworld().getBlockState(pos);
            if (state.getBlock() instanceof BannerBlock) found.add(BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + pos.toShortString());
        }
        return found;
    }

    @Test
    void aVillageBellGetsTheNearestVillagersBannerOnceOtherBellsNone() {
        // Two bells in one village, the nearer villager of the Iron Watch; a bell outside any village with a villager of its own.
        String out = HostRun.run("/place structure minecraft:village_plains 0 64 0",
                "/setblock 8 64 8 minecraft:bell", "/summon minecraft:villager 10 64 10" + IRON_WATCH,
                "/summon minecraft:villager 13 64 13" + STILL, "/setblock 30 64 30 minecraft:bell",
                "/setblock -40 64 0 minecraft:bell", "/summon minecraft:villager -38 64 2", "tick 300");
        assertTrue(out.contains("Generated structure minecraft:village_plains at -24 64 -24 to 39 87 39"), out);
        assertEquals(List.of("minecraft:light_gray_banner at 9, 64, 8"), bannersNear(8, 64, 8));
        assertEquals(List.of(), bannersNear(30, 64, 30));
        assertEquals(List.of(), bannersNear(-40, 64, 0));

        // A village laid over a settlement: its bell is left as the settlement has it.
        out = HostRun.run("/tp Dev 300 64 0 0 0", "/armedmobs settlement create village", "tick 120", "/armedmobs settlement info 1");
        Matcher bell = Pattern.compile("Bell: (-?\\d+) 64 (-?\\d+)").matcher(out);
        assertTrue(bell.find(), out);
        int x = Integer.parseInt(bell.group(1)), z = Integer.parseInt(bell.group(2));
        List<String> before = bannersNear(x, 64, z);
        HostRun.run("/place structure minecraft:village_desert " + x + " 64 " + z, "/summon minecraft:villager " + x + " 64 " + (z + 2), "tick 300");
        assertEquals(before, bannersNear(x, 64, z));
    }

    @Test
    void aVillageWhoseBellHasNoSpotYetGetsItsBannerOnceOneIsBuilt() {
        // The bell stands on a pillar in the air, so no spot beside it has ground.
        String out = HostRun.run("/tp Dev 600 64 0", "/place structure minecraft:village_plains 600 64 0",
                "/setblock 608 69 8 minecraft:stone", "/setblock 608 70 8 minecraft:bell", "/summon minecraft:villager 610 64 10" + IRON_WATCH, "tick 300");
        assertTrue(out.contains("Generated structure minecraft:village_plains"), out);
        assertEquals(List.of(), bannersNear(608, 70, 8));
        HostRun.run("/setblock 609 69 8 minecraft:stone", "tick 300");
        assertEquals(List.of("minecraft:light_gray_banner at 609, 70, 8"), bannersNear(608, 70, 8));
    }
}
