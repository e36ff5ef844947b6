// Stand-in for Minecraft's EnderMan (not the real class): only the members the mod calls.
package net.minecraft.world.entity.monster;

import java.util.UUID;

import dev.lorvilor.mixin.EnderManAccessor;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.tags.DamageTypeTags;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

public class EnderMan extends Monster implements NeutralMob, EnderManAccessor {
    private UUID angerTarget;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
        goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    @Override public boolean lorvilor$teleport() { return teleport(); }

    /** A random jump up to 32 blocks away onto the surface (EntityTeleportEvent first). */
    protected boolean teleport() {
        if (level().isClientSide() || !isAlive()) return false;
        // Lands on the heightmap surface up to 32 blocks off in x and z; Minecraft's EnderMan
        // picks a y within 32 blocks and searches down for solid ground.
        double x = getX() + (getRandom().nextDouble() - 0.5) * 64.0, z = getZ() + (getRandom().nextDouble() - 0.5) * 64.0;
        int y = level().getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
        if (Math.abs(y - getY()) > 32) return false;
        EntityTeleportEvent event = new EntityTeleportEvent(this, x, y, z);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        teleportTo(event.getTargetX(), event.getTargetY(), event.getTargetZ());
        getNavigation().stop();
        return true;
    }

    /** Projectiles never land: the enderman teleports away instead. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.IS_PROJECTILE)) {
            for (int i = 0; i < 64; i++) if (teleport()) return false;
            return false;
        }
        return super.hurt(source, amount);
    }

    /**
     * The time is dropped, so no anger timer runs here; Minecraft's EnderMan stores it and counts
     * it down.
     */
    @Override public void setRemainingPersistentAngerTime(int time) {}
    @Override public UUID getPersistentAngerTarget() { return angerTarget; }
    @Override public void setPersistentAngerTarget(UUID target) { angerTarget = target; }
}
