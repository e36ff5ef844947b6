// Stand-in for Minecraft's DefaultRandomPos (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Random ground spots around a mob (optionally in a direction), inside its restriction, on the surface. */
public class DefaultRandomPos {
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        return pick(mob, horizontal, vertical, Double.NaN, 0);
    }

    public static Vec3 getPosTowards(PathfinderMob mob, int horizontal, int vertical, Vec3 towards, double maxAngle) {
        return pick(mob, horizontal, vertical, Math.atan2(towards.z - mob.getZ(), towards.x - mob.getX()), maxAngle);
    }

    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 away) {
        return pick(mob, horizontal, vertical, Math.atan2(mob.getZ() - away.z, mob.getX() - away.x), Math.PI / 2);
    }

    private static Vec3 pick(PathfinderMob mob, int horizontal, int vertical, double direction, double maxAngle) {
        boolean restricted = mob.hasRestriction() && mob.isWithinRestriction();
        Vec3 best = null;
        float bestValue = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < 10; i++) {
            double angle = Double.isNaN(direction) ? mob.getRandom().nextDouble() * Math.PI * 2
                    : direction + (mob.getRandom().nextDouble() * 2 - 1) * maxAngle;
            double dist = 1 + mob.getRandom().nextDouble() * (horizontal - 1);
            int x = (int) Math.floor(mob.getX() + Math.cos(angle) * dist), z = (int) Math.floor(mob.getZ() + Math.sin(angle) * dist);
            // This stub takes y from the surface heightmap, where the game's version picks a
            // random height within the vertical range and rejects spots its path finding marks
            // unwalkable.
            int y = mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - mob.getY()) > vertical) continue;
            BlockPos pos = new BlockPos(x, y, z);
            if (restricted && !mob.isWithinRestriction(pos)) continue;
            float value = mob.getWalkTargetValue(pos);
            if (value > bestValue) {
                bestValue = value;
                best = Vec3.atBottomCenterOf(pos);
            }
        }
        return best;
    }
}
