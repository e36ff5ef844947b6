// Stand-in for Minecraft's LargeFireball (not the real class): only the members the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Explodes (with fire) where it hits. */
public class LargeFireball extends Fireball {
    private final int explosionPower;

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
        explosionPower = 1;
    }

    public LargeFireball(Level level, LivingEntity owner, Vec3 direction, int power) {
        super(EntityType.FIREBALL, owner, direction, level);
        explosionPower = power;
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        hit.getEntity().hurt(damageSources().fireball(this, getOwner()), 6.0f);
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide()) {
            // Fire is always on here, whereas Minecraft passes the mobGriefing game rule instead.
            level().explode(this, getX(), getY(), getZ(), explosionPower, true, Level.ExplosionInteraction.MOB);
            discard();
        }
    }
}
