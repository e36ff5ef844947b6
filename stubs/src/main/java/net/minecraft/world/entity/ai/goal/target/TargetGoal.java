// Stand-in for Minecraft's TargetGoal (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import dev.lorvilor.mixin.TargetGoalAccessor;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** Keeps the mob's target while it stays alive, attackable, within follow range and (if required) seen. */
public abstract class TargetGoal extends Goal implements TargetGoalAccessor {
    protected final Mob mob;
    protected final boolean mustSee;
    private final boolean mustReach;
    protected LivingEntity targetMob;
    protected int unseenMemoryTicks = 60;
    private int unseenTicks;

    public TargetGoal(Mob mob, boolean mustSee) { this(mob, mustSee, false); }

    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) {
        this.mob = mob;
        this.mustSee = mustSee;
        this.mustReach = mustReach;
    }

    @Override public Mob lorvilor$getMob() { return mob; }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget() != null ? mob.getTarget() : targetMob;
        if (target == null || !mob.canAttack(target) || mob.isAlliedTo(target)) return false;
        double range = getFollowDistance();
        if (mob.distanceToSqr(target) > range * range) return false;
        if (mustSee) {
            if (mob.getSensing().hasLineOfSight(target)) unseenTicks = 0;
            else if (++unseenTicks > reducedTickDelay(unseenMemoryTicks)) return false;
        }
        mob.setTarget(target);
        return true;
    }

    protected double getFollowDistance() { return mob.getAttributeValue(Attributes.FOLLOW_RANGE); }

    @Override
    public void start() { unseenTicks = 0; }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }

    /** The combat check the vanilla target goals share. */
    protected boolean canAttack(LivingEntity target, boolean ignoreSight) {
        if (target == null || target == mob || !target.isAlive() || !mob.canAttack(target) || !mob.canAttackType(target.getType())) return false;
        if (mob.isAlliedTo(target)) return false;
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        double range = getFollowDistance();
        if (mob.distanceToSqr(target) > range * range) return false;
        if (!mob.isWithinRestriction(target.blockPosition())) return false;
        // Minecraft caches this reach test for a few ticks and also demands that the path end
        // within 1.5 blocks horizontally of the target; here any non-null path passes, built
        // afresh on every call.
        if (mustReach && mob.getNavigation().createPath(target, 0) == null) return false;
        return ignoreSight || !mustSee || mob.getSensing().hasLineOfSight(target);
    }
}
