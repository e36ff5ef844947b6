package dev.lorvilor.settlement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvilor.HostRun;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

/** A settlement founded for a test by Dev from a spot of his own: its id and where it stands. */
record Site(int id, int x, int y, int z) {
    private static final Pattern BUILT = Pattern.compile("Building (?:village|castle town) #(\\d+) ");
    private static final Pattern CENTER = Pattern.compile("Center: (-?\\d+) (-?\\d+) (-?\\d+)");

    /** Dev stands at x 64 z looking south and runs {@code create <args>}; then the build runs to its end. */
    static Site found(int x, int z, String args) {
        String out = HostRun.run("/tp Dev " + x + " 64 " + z + " 0 0", "/armedmobs settlement create " + args);
        Matcher m = BUILT.matcher(out);
        assertTrue(m.find(), out);
        int id = Integer.parseInt(m.group(1));
        out = HostRun.run("tick 120", "/armedmobs settlement info " + id);
        assertTrue(out.contains("Settlement #" + id + " is finished"), out);
        Matcher c = CENTER.matcher(out);
        assertTrue(c.find(), out);
        return new Site(id, Integer.parseInt(c.group(1)), Integer.parseInt(c.group(2)), Integer.parseInt(c.group(3)));
    }

    static ServerLevel level() {
        return HostRun.host.server.overworld();
    }

    /** This settlement's residents of a role. */
    List<Mob> residents(Residents.Role role) {
        return level().getEntitiesOfClass(Mob.class, new AABB(x - 80, y - 20, z - 80, x + 80, y + 40, z + 80),
                m -> Residents.settlementId(m) == id && Residents.role(m) == role);
    }

    /** The first free block above the ground at dx, dz from the centre. */
    BlockPos top(int dx, int dz) {
        return new BlockPos(x + dx, level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x + dx, z + dz), z + dz);
    }
}
