package dev.lorvilor.guard;

import dev.lorvilor.Config;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.PoiTypeTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;

/**
 * Walks an Armed Guard to a random job site (workstation) within its village and pauses there for a
 * while, then repeats. If there are no job sites it simply lounges at home.
 */
public class PatrolWorkstationsGoal extends Goal {

    private static final double SPEED = 0.5D;
    private static final int MAX_WALK_TICKS = 600;     // give up walking after ~30s
    private static final int MIN_PAUSE_TICKS = 100;
    private static final int RANDOM_PAUSE_TICKS = 300;
    /**
     * 3 blocks squared: counts as arrived within 3 blocks of the destination.
     */
    private static final double ARRIVED_DISTANCE_SQR = 9.0D;

    private final ArmedGuard guard;
    private BlockPos destination;
    private int walkTicks;
    private int pause;

    public PatrolWorkstationsGoal(ArmedGuard guard) {
        this.guard = guard;
        // Claims only MOVE, so it is exclusive with other movement goals but leaves look and
        // target goals running.
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // pause is counted in game ticks. Halving the polls keeps that true, e.g. 100 ticks of
        // pause take 50 polls.
        if (this.pause > 0) {
            this.pause -= 2; // canUse is polled every other tick
            return false;
        }
        BlockPos home = this.guard.home();
        // A guard without a home never patrols, and an active target always takes precedence.
        if (home == null || this.guard.getTarget() != null) {
            return false;
        }
        if (!Config.SPEC.isLoaded() || !Config.ARMED_GUARD.patrolWorkstations.get()) {
            return false;
        }
        if (!(this.guard.level() instanceof ServerLevel level)) {
            return false;
        }
        this.destination = pickDestination(level, home);
        if (this.destination == null) {
            this.pause = MIN_PAUSE_TICKS; // no destination — wait before trying again
            return false;
        }
        return true;
    }

    /** A random job site within the village, or home if there isn't a usable one. */
    private BlockPos pickDestination(ServerLevel level, BlockPos home) {
        int radius = Config.ARMED_GUARD.villageRadius.get();
        // Occupancy.ANY also includes job sites already claimed by villagers.
        List<BlockPos> sites = level.getPoiManager()
                .getInRange(holder -> holder.is(PoiTypeTags.ACQUIRABLE_JOB_SITE), home, radius, PoiManager.Occupancy.ANY)
                .map(PoiRecord::getPos)
                .toList();
        // Home gets the same weight as one site: with 3 sites, home and each site are each picked
        // 1 time in 4.
        if (sites.isEmpty() || this.guard.getRandom().nextInt(sites.size() + 1) == 0) {
            return home; // lounge at home
        }
        return sites.get(this.guard.getRandom().nextInt(sites.size()));
    }

    @Override
    public void start() {
        this.walkTicks = 0;
        // The +0.5 aims at the center of the block rather than its corner.
        this.guard.getNavigation().moveTo(
                this.destination.getX() + 0.5D, this.destination.getY(), this.destination.getZ() + 0.5D, SPEED);
    }

    @Override
    public boolean canContinueToUse() {
        // Ends on combat, after 600 walking ticks, within 3 blocks of the goal, or when navigation
        // reports done (arrived or no path).
        return this.destination != null
                && this.guard.getTarget() == null
                && this.walkTicks < MAX_WALK_TICKS
                && this.guard.blockPosition().distSqr(this.destination) > ARRIVED_DISTANCE_SQR
                && !this.guard.getNavigation().isDone();
    }

    @Override
    public void tick() {
        this.walkTicks++;
    }

    @Override
    public void stop() {
        this.guard.getNavigation().stop();
        this.destination = null;
        // Rests 100 to 399 ticks after each walk before canUse picks a new destination.
        this.pause = MIN_PAUSE_TICKS + this.guard.getRandom().nextInt(RANDOM_PAUSE_TICKS);
    }
}
