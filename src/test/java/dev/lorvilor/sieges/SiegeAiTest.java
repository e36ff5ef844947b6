package dev.lorvilor.sieges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Siege AI with every attacker breaking and building (F8, F9): a scout climbs a shut box on ladders it
 * builds, hits its way through the roof, and the world is put back when the war is called off.
 */
class SiegeAiTest {
    @BeforeAll
    static void boot() throws IOException {
        Path dir = HostRun.fresh("siege-ai");
        PlayerSiegeTest.config(dir, """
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
        String out = HostRun.run("/armedmobs war declare illagers");
        int war = Integer.parseInt(out.replaceAll("(?s).*Siege #(\\d+): .*", "$1"));
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 60 && !(seen.toString().contains("climbing a ladder") && roofBroken(level)); i++) {
            seen.append(HostRun.run("tick 20", "/armedmobs war status " + war));
        }
        String log = seen.toString();
        assertTrue(log.contains("Scout ") && log.contains("breaks + builds"), log);
        assertTrue(log.contains("climbing a ladder"), log);
        assertTrue(log.contains("hit block at"), log);
        assertTrue(roofBroken(level), "a roof block broken");
        out = HostRun.run("/armedmobs war stop " + war);
        assertTrue(out.contains("War #" + war + " stopped."), out);
        assertEquals(0, changed(level), "the box is back as it was");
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
