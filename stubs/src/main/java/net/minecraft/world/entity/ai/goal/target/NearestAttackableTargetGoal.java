// Stand-in for Minecraft's NearestAttackableTargetGoal (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected LivingEntity target;
    private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this(mob, type, 10, mustSee, false, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, Predicate<LivingEntity> selector) { this(mob, type, 10, mustSee, false, selector); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, boolean mustReach) { this(mob, type, 10, mustSee, mustReach, null); }

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int interval, boolean mustSee, boolean mustReach, Predicate<LivingEntity> selector) {
        super(mob, mustSee, mustReach);
        this.targetType = type;
        this.randomInterval = reducedTickDelay(interval);
        this.selector = selector;
        setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }

    protected AABB getTargetSearchArea(double range) { return mob.getBoundingBox().inflate(range, 4.0, range); }

    protected void findTarget() {
        target = null;
        double best = Double.MAX_VALUE;
        // Minecraft runs candidates through combat targeting conditions, which also shrink the
        // range for invisible targets, and measures distance from the mob's eye height; this stub
        // uses canAttack and the mob's position.
        for (T candidate : mob.level().getEntitiesOfClass(targetType, getTargetSearchArea(getFollowDistance()), e -> true)) {
            if (!canAttack(candidate, false) || selector != null && !selector.test(candidate)) continue;
            double d = mob.distanceToSqr(candidate);
            if (d < best) {
                best = d;
                target = candidate;
            }
        }
    }

    @Override
    public void start() {
        mob.setTarget(target);
        super.start();
    }

    public void setTarget(LivingEntity target) { this.target = target; }
}
