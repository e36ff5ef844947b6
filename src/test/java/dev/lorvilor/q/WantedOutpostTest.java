/*
 * Places a real pillager outpost near the village and checks that the Wanted quest uses it as the
 * camp, with every tagged gang mob standing at Y 64 on the tower. Accepting the quest names the
 * outpost's position, and walking within range reveals the camp.
 */
package dev.lorvilor.q;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A pillager outpost in the band around the village: the Wanted leader of the Illagers camps at it. */
class WantedOutpostTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("q-wanted-outpost", "");
        Q.village();
    }

    @Test
    void anExistingOutpostIsTheCampAndTheGangStandsAtItsTower() {
        String out = HostRun.run("/place structure minecraft:pillager_outpost 0 64 360");
        // The generated bounds confirm where the outpost stands, from X 0 to 15 and Z 352 to 367.
        assertTrue(out.contains("Generated structure minecraft:pillager_outpost at 0 64 352 to 15 87 367"), out);
        String board = Q.board();
        String leader = Q.find(board, "Wanted: ([^\n]+)");
        out = HostRun.run("click Accept #" + Q.offer(board, "Wanted:"), "close");
        assertTrue(out.contains(leader + " leads a Illagers gang from an outpost near X 8, Z 360."), out);
        // Dev stops 60 blocks short of the outpost, close enough for the camp to be found.
        out = HostRun.run("/tp 0 64 300", "tick 40");
        assertTrue(out.contains("[Wanted] You found the camp of " + leader + "!"), out);
        // The box covers the outpost with room around it, and every tagged mob inside must stand
        // on the tower floor.
        var gang = HostRun.host.server.overworld().getEntitiesOfClass(Mob.class, new AABB(-40, 0, 320, 56, 200, 400),
                m -> m.getPersistentData().contains("lorvilor:wanted"));
        assertTrue(gang.size() >= 3, "leader and gang: " + gang.size());
        gang.forEach(m -> assertEquals(64, m.getBlockY(), m + " stands on the tower's floor"));
    }
}
