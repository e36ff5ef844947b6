// Stand-in for Minecraft's ProjectileUtil (not the real class): only the members the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() { }

    /** The nearest entity in the box whose (slightly grown) bounding box the segment from-to crosses. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistSqr) {
        return nearest(shooter.level(), shooter, from, to, box, filter, maxDistSqr, 0.0);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return nearest(level, projectile, from, to, box, filter, Double.MAX_VALUE, 0.3);
    }

    private static EntityHitResult nearest(Level level, Entity self, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
                                           double maxDistSqr, double grow) {
        double best = maxDistSqr;
        Entity found = null;
        Vec3 where = null;
        for (Entity e : level.getEntities(self, box, filter)) {
            AABB bb = e.getBoundingBox().inflate(Math.max(grow, e.getPickRadius()));
            Optional<Vec3> clip = bb.clip(from, to);
            if (bb.contains(from)) {
                if (best >= 0) {
                    found = e;
                    where = clip.orElse(from);
                    best = 0;
                }
            } else if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best) {
                    found = e;
                    where = clip.get();
                    best = d;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, where);
    }

    /** An arrow from the mob's eyes, its power from the weapon. */
    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack ammo, float power, ItemStack weapon) {
        // This is always a plain Arrow, whatever the ammo, whereas Minecraft lets the ammo item,
        // such as a spectral arrow, make its own projectile.
        Arrow arrow = new Arrow(shooter.level(), shooter, ammo.copyWithCount(1), weapon);
        // Base damage is exactly power × 2, whereas Minecraft adds a random amount based on
        // difficulty.
        arrow.setBaseDamage(power * 2.0);
        return arrow;
    }
}
