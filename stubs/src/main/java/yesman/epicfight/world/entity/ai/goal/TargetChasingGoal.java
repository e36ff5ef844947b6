// Stand-in for Epic Fight's TargetChasingGoal (not the real class): a patched mob walks to its target until in reach.
package yesman.epicfight.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

import yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch;

/**
 * Walks the mob to a live target beyond 2 blocks (squared distance 4), re-pathing every 10 ticks,
 * stopping while its patch is mid-animation.
 */
public class TargetChasingGoal extends Goal {
    private final HumanoidMobPatch<?> patch;
    private final PathfinderMob mob;
    private final double speed;
    private int repath;

    public TargetChasingGoal(HumanoidMobPatch<?> patch, double speed) {
        this.patch = patch;
        this.mob = patch.getOriginal();
        this.speed = speed;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && mob.distanceToSqr(target) > 4.0 && !patch.getEntityState().inaction();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void start() {
        repath = 0;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (--repath <= 0) {
            repath = 10;
            mob.getNavigation().moveTo(target, speed);
        }
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
