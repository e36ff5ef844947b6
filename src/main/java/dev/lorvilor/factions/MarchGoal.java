package dev.lorvilor.factions;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * March orders: walk toward the mob's siege march point while it has no target,
 * stopping within 8 blocks of it.
 */
public class MarchGoal extends Goal {

    private static final double ARRIVED_DISTANCE_SQR = 8.0 * 8.0;
    /** Repath cadence in ticks. */
    private static final int REPATH_TICKS = 40;

    private final PathfinderMob mob;
    private int repathCooldown;

    public MarchGoal(PathfinderMob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // any target pauses the march
        if (mob.getTarget() != null) return false;
        Vec3 target = SiegeManager.marchPoint(mob);
        return target != null && mob.distanceToSqr(target) > ARRIVED_DISTANCE_SQR;
    }

    @Override
    public boolean canContinueToUse() {
        // Rechecked every tick: the march ends when a target appears or within 8 blocks.
        return canUse();
    }

    @Override
    public void start() {
        // Zero makes the first tick path right away.
        repathCooldown = 0;
    }

    @Override
    public void tick() {
        // The cooldown counts down even while BreakBuildGoal steers, so a repath comes on the
        // first tick after steering ends.
        if (--repathCooldown <= 0 && !BreakBuildGoal.isSteering(mob)) {
            repathCooldown = REPATH_TICKS;
            Vec3 target = SiegeManager.marchPoint(mob);
            if (target != null) mob.getNavigation().moveTo(target.x, target.y, target.z, 1.0);
        }
    }

    @Override
    public void stop() {
        // Without this the mob would keep walking to the march point after the goal ends.
        mob.getNavigation().stop();
    }
}
