/*
 * Checks settlement population on a host of its own. A founded village fills each role to its cap,
 * a killed guard comes back, and after a siege both civilians and guards fill up again even when
 * some homes or posts are walled up. The counts come from the info line through a single regex
 * whose groups pair the present count with the maximum for each role. Each test founds its village
 * at a separate x, so its kills, stone walls and distance-limited /kill selectors touch only that
 * village.
 */
package dev.lorvilor.settlement;

import static dev.lorvilor.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Residents: populate with their roles, respawn, refill after a siege (long tick runs, so a host of their own). */
class SettlementResidentsTest {
    @BeforeAll
    static void boot() {
        HostRun.boot("settlement-residents", null);
    }

    /**
     * Groups 1/2 are residents, 3/4 guards, 5/6 Heavy Knights and 7/8 merchants, each as
     * present/max; the line matches only if it also ends with "leader present".
     */
    private static final Pattern RESIDENTS = Pattern.compile("Residents: (\\d+)/(\\d+) residents, (\\d+)/(\\d+) guards, "
            + "(\\d+)/(\\d+) Heavy Knights, (\\d+)/(\\d+) merchants, leader present");

    private static String to(Entity e) {
        return e.getX() + " " + e.getY() + " " + e.getZ();
    }

    @Test
    void residentsMoveInWithTheirRolesAndComeBack() {
        Site s = Site.found(3000, 0, "village villagers 26");
        Matcher m = RESIDENTS.matcher(run("/armedmobs settlement info " + s.id()));
        assertTrue(m.find());
        // g takes the values 1, 3, 5 and 7, so every role's present count is compared with its
        // maximum.
        for (int g = 1; g <= 8; g += 2) assertEquals(m.group(g), m.group(g + 1), m.group());
        assertEquals("2", m.group(5));
        // The guard count in the info line must agree with the guards actually found in the world.
        assertEquals(Integer.parseInt(m.group(3)), s.residents(Residents.Role.GUARD).size());

        Mob guard = s.residents(Residents.Role.GUARD).get(0);
        // Dev stands on the guard so the nearest-guard selector kills that one; the info line must
        // then show one fewer, e.g. "3/4 guards" when 4 of 4 were there.
        String out = run("/tp Dev " + to(guard), "/kill @e[type=lorvilor:guard,sort=nearest,limit=1]", "/armedmobs settlement info " + s.id());
        assertTrue(out.contains((Integer.parseInt(m.group(3)) - 1) + "/" + m.group(4) + " guards"), out);
        // One resident comes back per respawn_minutes (5).
        out = run("tick 6200", "/armedmobs settlement info " + s.id());
        assertTrue(out.contains(m.group(3) + "/" + m.group(4) + " guards"), out);
    }

    @Test
    void civiliansTryEveryHomeWhenSomeAreBlocked() {
        Site s = Site.found(6000, 0, "village villagers 26");
        // The door list comes from the plan of this settlement's stored data, the same plan the
        // residents use.
        List<long[]> doors = Settlements.plan(Settlements.data(HostRun.host.server).get(s.id())).doors;
        // Killing the faction's villagers within 80 blocks of the centre must leave "Residents:
        // 0/".
        String out = run("/tp Dev " + s.x() + " 64 " + s.z(), "/kill @e[type=minecraft:villager,name=\"Villager | Villagers\",distance=..80]",
                "/armedmobs settlement info " + s.id());
        assertTrue(out.contains("Residents: 0/"), out);
        // Every second home is walled up: the civilians must use the others.
        for (int i = 1; i < doors.size(); i += 2) {
            // Odd indexes (1, 3, 5...) are filled with two stone blocks, at the door's block and
            // the one above it.
            BlockPos home = Residents.at(doors.get(i));
            run("/setblock " + home.getX() + " " + home.getY() + " " + home.getZ() + " minecraft:stone",
                    "/setblock " + home.getX() + " " + (home.getY() + 1) + " " + home.getZ() + " minecraft:stone");
        }
        // After a siege everyone missing moves back in at once (refill_after_seconds 60).
        run("/armedmobs settlement siege " + s.id(), "tick 20", "/armedmobs war stop", "tick 1500");
        Matcher m = RESIDENTS.matcher(run("/armedmobs settlement info " + s.id()));
        assertTrue(m.find());
        assertEquals(m.group(2), m.group(1), m.group());
    }

    @Test
    void guardsTryEveryPostWhenSomeAreBlocked() {
        Site s = Site.found(9000, 0, "village villagers 26");
        List<BlockPos> posts = Residents.posts(Settlements.plan(Settlements.data(HostRun.host.server).get(s.id())));
        String out = run("/tp Dev " + s.x() + " 64 " + s.z(), "/kill @e[type=lorvilor:guard,distance=..80]",
                "/armedmobs settlement info " + s.id());
        assertTrue(out.contains(", 0/"), out);
        // Every second post is walled up: the guards must stand on the others.
        for (int i = 0; i < posts.size(); i += 2) {
            BlockPos post = posts.get(i);
            for (int dy = 0; dy < 3; dy++) run("/setblock " + post.getX() + " " + (post.getY() + dy) + " " + post.getZ() + " minecraft:stone");
        }
        run("/armedmobs settlement siege " + s.id(), "tick 20", "/armedmobs war stop", "tick 1500");
        Matcher m = RESIDENTS.matcher(run("/armedmobs settlement info " + s.id()));
        assertTrue(m.find());
        // Present guards must equal the maximum, so they found room on the posts left open.
        assertEquals(m.group(4), m.group(3), m.group());
    }
}
