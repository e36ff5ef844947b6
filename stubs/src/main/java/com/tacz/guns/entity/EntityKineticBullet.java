// Stand-in for TACZ's bullet entity (not the real class): flies straight at its speed, hurts the first entity on its path, stops at blocks, may explode.
package com.tacz.guns.entity;

import com.tacz.guns.init.ModDamageTypes;
import com.tacz.guns.init.ModItems;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.ExplosionData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class EntityKineticBullet extends Projectile {
    private ResourceLocation gunId;
    private float damage;
    private int lifeTicks = 20;
    private int age;
    private ExplosionData explosion;

    public EntityKineticBullet(EntityType<? extends EntityKineticBullet> type, Level level) {
        super(type, level);
    }

    public EntityKineticBullet(Level level, LivingEntity shooter, ResourceLocation gunId, BulletData bullet, Vec3 direction) {
        this(ModItems.BULLET.get(), level);
        this.gunId = gunId;
        this.damage = bullet.getDamageAmount();
        this.lifeTicks = Math.max(1, Math.round(bullet.getLifeSecond() * 20));
        this.explosion = bullet.getExplosionData();
        setOwner(shooter);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        setDeltaMovement(direction.normalize().scale(bullet.getSpeed() / 20.0));
    }

    public ResourceLocation getGunId() {
        return gunId;
    }

    @Override
    public void tick() {
        xo = getX();
        yo = getY();
        zo = getZ();
        // Flight is straight at constant speed: no drag or gravity from Projectile.tick.
        baseTick();
        if (level().isClientSide()) return;
        Vec3 from = position();
        // Each tick moves the bullet by the same delta, whereas the real TACZ bullet is pulled
        // down by gravity and slowed by friction taken from the gun's bullet data.
        Vec3 to = from.add(getDeltaMovement());
        HitResult wall = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        boolean blocked = wall.getType() != HitResult.Type.MISS;
        if (blocked) to = wall.getLocation();
        Entity owner = getOwner();
        Entity hit = null;
        Vec3 hitAt = to;
        double best = Double.MAX_VALUE;
        for (Entity candidate : level().getEntities(this, new AABB(from, to).inflate(1.0),
                e -> e instanceof LivingEntity && e.isAlive() && e != owner)) {
            var point = candidate.getBoundingBox().inflate(0.3).clip(from, to);
            if (point.isPresent() && point.get().distanceToSqr(from) < best) {
                best = point.get().distanceToSqr(from);
                hit = candidate;
                hitAt = point.get();
            }
        }
        setPos(hitAt.x, hitAt.y, hitAt.z);
        if (hit != null) {
            // Head hits (the top quarter block of the target) count double.
            float amount = hitAt.y > hit.getEyeY() - 0.25 ? damage * 2 : damage;
            hit.invulnerableTime = 0;
            hit.hurt(ModDamageTypes.bullet(level(), this, owner), amount);
        }
        // The bullet is discarded at the first entity it hits, whereas the real TACZ bullet can
        // pass through further targets up to the gun's pierce value.
        if (hit != null || blocked || ++age >= lifeTicks) {
            if (explosion != null && explosion.isExplode()) explode(hitAt);
            discard();
        }
    }

    /** Blast damage falls off linearly to zero at the radius; blocks are left alone. */
    private void explode(Vec3 center) {
        double radius = explosion.getRadius();
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                LivingEntity::isAlive)) {
            double distance = victim.getBoundingBox().getCenter().distanceTo(center);
            if (distance > radius) continue;
            victim.invulnerableTime = 0;
            victim.hurt(level().damageSources().explosion(this, getOwner()), (float) (explosion.getDamage() * (1 - distance / radius)));
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("GunId")) gunId = ResourceLocation.tryParse(tag.getString("GunId"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (gunId != null) tag.putString("GunId", gunId.toString());
    }
}
