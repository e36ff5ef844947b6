// Stand-in for Minecraft's SmallFireball (not the real class): only the members the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Sets what it hits on fire (5 damage); on a block it just burns out. */
public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, LivingEntity owner, Vec3 direction) {
        super(EntityType.SMALL_FIREBALL, owner, direction, level);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        if (!target.fireImmune()) {
            target.igniteForSeconds(5);
            target.hurt(damageSources().fireball(this, getOwner()), 5.0f);
        }
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) { discard(); }
}
