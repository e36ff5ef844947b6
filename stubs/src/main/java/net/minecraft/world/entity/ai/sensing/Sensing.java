// Stand-in for Minecraft's Sensing (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Line of sight eye to eye through the level's block clip, cached for the tick. */
public class Sensing {
    private final Mob mob;
    private final Map<Integer, Boolean> seen = new HashMap<>();

    public Sensing(Mob mob) { this.mob = mob; }

    public void tick() { seen.clear(); }

    public boolean hasLineOfSight(Entity entity) {
        return seen.computeIfAbsent(entity.getId(), id -> check(mob, entity));
    }

    public static boolean check(Entity from, Entity to) {
        if (to.level() != from.level()) return false;
        Vec3 a = new Vec3(from.getX(), from.getEyeY(), from.getZ()), b = new Vec3(to.getX(), to.getEyeY(), to.getZ());
        if (b.distanceTo(a) > 128.0) return false;
        return from.level().clip(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, from)).getType() == HitResult.Type.MISS;
    }
}
