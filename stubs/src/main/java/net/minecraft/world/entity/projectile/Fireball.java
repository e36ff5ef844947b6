// Stand-in for Minecraft's Fireball (not the real class): only the members the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Flies straight (no gravity) in the direction it was given. */
public abstract class Fireball extends Projectile {
    protected Fireball(EntityType<? extends Fireball> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    protected Fireball(EntityType<? extends Fireball> type, LivingEntity owner, Vec3 direction, Level level) {
        this(type, level);
        setOwner(owner);
        moveTo(owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), owner.getYRot(), owner.getXRot());
        setDeltaMovement(direction.normalize().scale(0.5));
    }

    @Override
    protected double gravity() { return 0.0; }
}
