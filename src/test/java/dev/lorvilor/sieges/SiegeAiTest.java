package dev.lorvilor.sieges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Siege AI with every attacker breaking and building: a scout climbs a shut box on ladders
 * it builds and hits its way through the roof; the owner gives up, and the world is put back.
 */
class SiegeAiTest {
    @BeforeAll
    static void boot() throws IOException {
        Path dir = HostRun.fresh("siege-ai");
        PlayerSiegeTest.config(dir, """
                [faction_wars.rules]
                \tcleanup_seconds = 1
                \trestore_delay_seconds = 1
                [faction_wars.siege]
                \tpreparation_seconds = "1,1,1,1,1"
                \twave_scouts = 1.0
                \twave_distance = 16
                \tbreakers = "ALL_ATTACKERS"
                \tstuck_seconds = 10
                """);
        HostRun.boot(dir, "");
    }

    @Test
    void scoutClimbsBreaksInAndTheWorldIsRestored() {
        ServerLevel level = HostRun.host.server.overworld();
        // Walls three high around the commander's spot, and a roof.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                for (int y = 64; y <= 67; y++) {
                    if (y == 67 || Math.abs(x) == 3 || Math.abs(z) == 3) HostRun.run("/setblock " + x + " " + y + " " + z + " minecraft:cobblestone");
                }
            }
        }
        // A chest of four stacks in Dev's base, filled from the inventory.
        HostRun.run("/base set", "/setblock 20 64 20 minecraft:chest", "/give Dev minecraft:iron_ingot 8", "/give Dev minecraft:gold_ingot 8",
                "/give Dev minecraft:emerald 8", "/give Dev minecraft:diamond 4", "/tp Dev 19 64 20", "use 20 64 20", "sneak on");
        for (String item : new String[]{"iron_ingot", "gold_ingot", "emerald", "diamond"}) HostRun.run("click minecraft:" + item);
        HostRun.run("sneak off", "close", "/tp Dev 0 64 0");
        assertEquals(4, chestStacks(level));
        String out = HostRun.run("/armedmobs war declare illagers");
        int war = Integer.parseInt(out.replaceAll("(?s).*Siege #(\\d+): .*", "$1"));
        StringBuilder seen = new StringBuilder();
        // Looked at every other tick: a climb over a low wall can be over within a second.
        for (int i = 0; i < 600 && !(seen.toString().contains("climbing a ladder") && roofBroken(level)); i++) {
            seen.append(HostRun.run("tick 2", "/armedmobs war status " + war));
        }
        String log = seen.toString();
        assertTrue(log.contains("Scout ") && log.contains("breaks + builds"), log);
        assertTrue(log.contains("climbing a ladder"), log);
        assertTrue(log.contains("hit block at"), log);
        assertTrue(roofBroken(level), "a roof block broken");
        // Giving up under the white flag ends the war; the world is put back after the restore delay.
        HostRun.run("/give Dev minecraft:white_wool");
        var items = HostRun.host.player.getInventory().items;
        for (int slot = 0; slot < 9; slot++) if (items.get(slot).is(Items.WHITE_WOOL)) HostRun.run("select " + slot);
        out = HostRun.run("tick 40");
        assertTrue(out.contains("[Dev title] SURRENDERED"), out);
        // A quarter of the base's filled slots goes to the attackers.
        assertTrue(out.matches("(?s).*\\[White flag] You capitulated. Illagers plundered your base: \\d+x (Iron Ingot|Gold Ingot|Emerald|Diamond)\\..*"), out);
        assertEquals(3, chestStacks(level));
        assertTrue(changed(level) > 0, "not yet restored");
        HostRun.run("tick 100");
        assertEquals(0, changed(level), "the box is back as it was");
        assertTrue(HostRun.run("/armedmobs war status " + war).contains("No war #" + war));
    }

    private static int chestStacks(ServerLevel level) {
        var chest = (net.minecraft.world.Container) level.getBlockEntity(new BlockPos(20, 64, 20));
        int stacks = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) if (!chest.getItem(i).isEmpty()) stacks++;
        return stacks;
    }

    private static boolean roofBroken(ServerLevel level) {
        for (BlockPos pos : BlockPos.betweenClosed(-2, 67, -2, 2, 67, 2)) if (level.getBlockState(pos).isAir()) return true;
        return false;
    }

    /** Blocks of the box that are gone, and ladders around it. */
    private static int changed(ServerLevel level) {
        int changed = 0;
        for (BlockPos pos : BlockPos.betweenClosed(-5, 63, -5, 5, 68, 5)) {
            boolean box = Math.max(Math.abs(pos.getX()), Math.abs(pos.getZ())) <= 3 && pos.getY() >= 64 && pos.getY() <= 67
                    && (pos.getY() == 67 || Math.max(Math.abs(pos.getX()), Math.abs(pos.getZ())) == 3);
            if (box ? !level.getBlockState(pos).is(Blocks.COBBLESTONE) : level.getBlockState(pos).is(Blocks.LADDER)) changed++;
        }
        return changed;
    }
}
