package dev.lorvilor.mercenary;

import dev.lorvilor.Config;
import dev.lorvilor.platform.Compat;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a mercenary from wandering off and performs teleport recovery when the owner is far away. Also gates
 * sleeping to the schedule: if the merc is asleep when it shouldn't be (a fight, no schedule, or duty starts),
 * wake it up.
 */
public class MercLeashGoal extends Goal {

    private static final double FOLLOW_START = 6.0;
    private static final double FOLLOW_START_FIGHTING = 16.0;
    private static final double FOLLOW_STOP = 3.0;
    /** How far a mode-1 merc may stray from home while fighting. */
    private static final double WAIT_SLACK_FIGHTING = 12.0;
    private static final double SPEED = 1.2;

    private final PathfinderMob mob;
    private int cooldown;
    private int repath;

    private Vec3 destination;
    private boolean patrolling;
    private double stopWithin = SPEED;

    public MercLeashGoal(PathfinderMob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    private boolean fighting() {
        return Mercenaries.target(mob) != null && Mercenaries.target(mob).isAlive();
    }

    @Override
    public boolean canUse() {
        // Real checks run at most once every five calls. A fresh goal starts at 0, so its first
        // call goes straight through.
        if (--cooldown > 0) {
            return false;
        }
        cooldown = 5;
        if (!Mercenaries.isMercenary(mob)) {
            return false;
        }

        MercData data = Mercenaries.data(mob);
        boolean fighting = fighting();
        patrolling = false;

        // A sleeping merc is woken if it is fighting, has no schedule, or its duty has begun.
        // Otherwise it stays asleep and the goal is skipped.
        if (mob.isSleeping() && (fighting || !data.hasSchedule() || MercWork.onDuty(mob))) {
            mob.stopSleeping();
        }
        // Let it lie abed for the night unless it's fighting or due on duty.
        if (mob.isSleeping()) {
            return false;
        }

        if (data.mode() == MercData.FOLLOW) {
            ServerPlayer owner = Mercenaries.owner(mob);
            // A missing owner, one in another level, or a spectator owner is never followed.
            if (owner == null || owner.level() != mob.level() || owner.isSpectator()) {
                return false;
            }
            double distance = mob.distanceTo(owner);
            // Recall happens only while the owner stands on ground or is in water, not mid-fall or
            // flying. The merc is moved directly, so the goal does not start.
            if (distance > Config.MERC_TELEPORT_DISTANCE.get()
                    && (owner.onGround() || owner.isInWater())) {
                teleportTo(owner);
                return false;
            }
            // Follow the owner, allowing a wider gap while fighting.
            destination = null;
            return distance > (fighting ? FOLLOW_START_FIGHTING : FOLLOW_START);
        }

        Vec3 home = home(data);
        if (home == null) {
            return false;
        }
        double distance = Mercenaries.distance(mob.position(), home);
        double radius = MercWork.areaRadius(data);
        boolean offDuty = data.hasSchedule() && !MercWork.onDuty(mob);
        if (offDuty) {
            // Off duty: leash to the bed until morning if there is one, else barely drift off the post.
            radius = data.bed().isPresent()
                    ? Math.max(radius, Config.MERC_REST_RADIUS.get()) + 4.0
                    : 2.0;
        }
        // Mode 3 reaches out to its linked positions; supply runs reach out to the work radius.
        if (data.mode() == MercData.WORK) {
            for (BlockPos linked : MercWork.linkedPositions(mob)) {
                radius = Math.max(radius,
                        Mercenaries.distance(home, Vec3.atCenterOf(linked)) + 4.0);
            }
        }
        if (MercResupplyGoal.isBusy(mob)) {
            radius = Math.max(radius, Config.MERC_WORK_RADIUS.get() + 4.0);
        }
        // Mode 1 gets a fixed slack of 12 while fighting; other modes get their radius plus 8.
        double fightingRadius = data.mode() == MercData.WAIT ? WAIT_SLACK_FIGHTING : radius + 8.0;
        double tolerance = fighting ? fightingRadius : radius;
        if (distance > tolerance) {
            destination = home;
            // While fighting it stops 4 short of the slack, but never under SPEED: mode 1 stops
            // within 8 of home.
            stopWithin = fighting ? Math.max(SPEED, fightingRadius - 4.0)
                    // On duty, modes other than 1 stop once back inside the inner part of the area.
                    : (data.mode() != MercData.WAIT && !offDuty ? radius * 0.7 : SPEED);
            return true;
        }
        // Mode 2 on duty wanders within the post instead of standing dead still.
        if (data.mode() == MercData.GUARD && !fighting && !offDuty && mob.getRandom().nextInt(40) == 0) {
            stopWithin = 2.0;
            double angle = mob.getRandom().nextDouble() * Math.PI * 2.0;
            // The point lies up to 60% of the guard radius away on the horizontal plane, at home's
            // height.
            double reach = mob.getRandom().nextDouble() * Config.MERC_GUARD_RADIUS.get() * 0.6;
            destination = home.add(Math.cos(angle) * reach, 0.0, Math.sin(angle) * reach);
            patrolling = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        if (!Mercenaries.isMercenary(mob)) {
            return false;
        }
        if (destination == null) {
            ServerPlayer owner = Mercenaries.owner(mob);
            // Following ends once the owner is gone or in another level, or the mode changes from
            // 0.
            if (owner == null || owner.level() != mob.level() || Mercenaries.data(mob).mode() != MercData.FOLLOW) {
                return false;
            }
            double distance = mob.distanceTo(owner);
            // There is a gap between start and stop distances so the merc does not toggle. It
            // starts beyond 6 and stops at 3; while fighting it starts beyond 16 and stops at 9.6.
            return distance > (fighting() ? FOLLOW_START_FIGHTING * 0.6 : FOLLOW_STOP);
        }
        // A fight breaks off a patrol walk.
        if (patrolling && fighting()) {
            return false;
        }
        // A stuck navigation ends the walk instead of retrying forever.
        return Mercenaries.distance(mob.position(), destination) > stopWithin && !mob.getNavigation().isStuck();
    }

    @Override
    public void start() {
        // Starting at 0 makes the first tick path at once.
        repath = 0;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        destination = null;
        patrolling = false;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // The path is re-issued every 10 ticks so a moving owner is tracked.
        if (--repath > 0) {
            return;
        }
        repath = 10;
        if (destination == null) {
            ServerPlayer owner = Mercenaries.owner(mob);
            if (owner != null) {
                mob.getLookControl().setLookAt(owner, 10.0F, mob.getMaxHeadXRot());
                mob.getNavigation().moveTo(owner, SPEED);
            }
        } else {
            mob.getNavigation().moveTo(destination.x, destination.y, destination.z,
                    patrolling ? 0.8 : SPEED);
        }
    }

    private Vec3 home(MercData data) {
        if (data.home().isEmpty()) {
            return null;
        }
        GlobalPos home = data.home().get();
        // A home in another dimension counts as no home, so the leash does not apply.
        if (home.dimension() != mob.level().dimension()) {
            return null;
        }
        return Vec3.atBottomCenterOf(home.pos());
    }

    /** Recalls the mercenary to a safe open block near the owner. */
    private void teleportTo(ServerPlayer owner) {
        if (!(mob.level() instanceof ServerLevel level)) {
            return;
        }
        BlockPos spot = spotNear(level, mob, owner.blockPosition());
        if (spot != null) {
            mob.getNavigation().stop();
            mob.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, mob.getYRot(), mob.getXRot());
        }
    }

    /**
     * Makes up to 16 random tries within a 7×7 area around the center, each at heights −1 to +1.
     * Returns null if none fits.
     */
    public static BlockPos spotNear(ServerLevel level, Mob mob, BlockPos center) {
        for (int i = 0; i < 16; i++) {
            int dx = mob.getRandom().nextInt(7) - 3;
            int dz = mob.getRandom().nextInt(7) - 3;
            // Skip the spots right beside the center.
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) {
                continue;
            }
            for (int dy = -1; dy <= 1; dy++) {
                BlockPos pos = center.offset(dx, dy, dz);
                BlockPos below = pos.below();
                BlockState ground = level.getBlockState(below);
                // A spot needs a sturdy top face beneath it, no fluid, and room for the mob's full
                // spawn box.
                if (ground.isFaceSturdy(level, below, Direction.UP)
                        && level.getFluidState(pos).isEmpty()
                        && level.noCollision(mob, Compat.spawnBox(
                                mob.getType(), pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5))) {
                    return pos;
                }
            }
        }
        return null;
    }
}
