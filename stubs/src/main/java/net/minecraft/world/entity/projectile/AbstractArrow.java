// Stand-in for Minecraft's AbstractArrow (not the real class): only the members the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Hurts what it hits by speed x base damage; stuck in a block it lies still and despawns after a minute. */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    protected boolean inGround;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickup, ItemStack weapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        if (owner instanceof net.minecraft.world.entity.player.Player) this.pickup = Pickup.ALLOWED;
    }

    public void setBaseDamage(double damage) { baseDamage = damage; }

    @Override
    public void tick() {
        if (inGround) {
            baseTick();
            if (++life >= 1200) discard();
            return;
        }
        super.tick();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        // Damage is only ceil(speed × base damage); for example, speed 1.2 × 2.0 = 2.4 gives 3.
        // Minecraft also adds a random bonus for critical arrows, which this stub never applies.
        int damage = (int) Math.ceil(Math.max(getDeltaMovement().length() * baseDamage, 0.0));
        Entity owner = getOwner();
        if (owner instanceof LivingEntity living) living.setLastHurtMob(target);
        if (isOnFire()) target.igniteForSeconds(5);
        if (target.hurt(damageSources().arrow(this, owner != null ? owner : this), damage)) {
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        Vec3 at = hit.getLocation();
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
