package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.ai.CombatProfile;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.weapons.Guns;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A siege mob that hits a block in its way, or builds a block under its feet — breaking or building
 * depending on what the war allows.
 *
 * <p>The goal only takes over when the mob cannot proceed on its own path. It then first looks for a
 * way up that already exists (a ladder or scaffolding column), then asks {@link RoutePlanner} for a
 * route on foot, and only then builds (ladders, stairs, a pillar or a bridge) and breaks the block in
 * its way. Lava and other dangerous blocks next to the mob are covered up.
 *
 * <p>Every block it places goes through {@link WorldRestore}.
 */
public class BreakBuildGoal extends Goal {
    /** Hazards a mob covers up when it finds them next to it; lava counts as well. */
    public static final TagKey<Block> DANGEROUS = TagKey.create(Registries.BLOCK,
            Ids.of("lorvilor", "siege_dangerous"));

    /**
     * Squared: staying within one block of the anchor counts as standing still.
     */
    private static final double STUCK_RADIUS_SQR = 1.0;
    /**
     * Ticks within that radius, on an unfinished path, before the mob counts as stuck.
     */
    private static final long STUCK_TICKS = 30;
    /** Consecutive no-path ticks before the mob counts as stuck. */
    private static final int MAX_NO_PATH_TICKS = 5;
    /** Distance used to judge whether a path end or the target is close. */
    private static final double ACTIVATION_DISTANCE = 3.0;
    /** Ticks to stand still after a placement, leaving physics time to settle. */
    private static final int FREEZE_TICKS = 8;
    /** Ticks between scans for nearby dangerous blocks. */
    private static final int DANGER_SCAN_TICKS = 20;
    /**
     * Blocks the bounding box is grown by when scanning for hazards.
     */
    private static final int DANGER_RADIUS = 2;
    /** Ticks to work one one-block step up before writing the spot off. */
    private static final int STEP_TICKS = 30;
    /** A target more than this many blocks below makes the mob bridge down. */
    private static final int DESCEND_BELOW = 2;
    /** Ticks without any climb progress before the climb is given up. */
    private static final int CLIMB_IDLE_TICKS = 40;
    /**
     * Ticks after a failed climb or headroom search before climbs and ladders are tried again.
     */
    private static final long CLIMB_RETRY_TICKS = 100;
    /** Headroom relocations allowed at one height before giving up. */
    private static final int MAX_RELOCATIONS = 6;
    /** Radius searched for a nearby spot with headroom. */
    private static final int RELOCATE_RADIUS = 10;
    /** Path probes allowed per relocation, keeps the search cheap. */
    private static final int MAX_RELOCATE_PATHS = 8;
    /**
     * Ticks allowed to walk to a relocation spot.
     */
    private static final long RELOCATE_TICKS = 200;
    /** Ticks between route-planner calls. */
    private static final long PLAN_INTERVAL_TICKS = 60;
    /** How long to stop trying to route around after a confirmed dead end. */
    private static final long NO_ROUTE_TICKS = 200;
    /** No progress for this long means the route itself is blocked. */
    private static final long ROUTE_STUCK_TICKS = 80;
    /** Highest wall the mob climbs over without a ladder. */
    private static final int MAX_WALL_HEIGHT = 12;
    /**
     * Ticks a wall climb keeps its raised target height.
     */
    private static final long OVER_WALL_TICKS = 600;
    /** Horizontal radius searched for a ladder or scaffolding it could climb. */
    private static final double CLIMB_SEARCH_RADIUS = 20.0;
    /**
     * Ticks between searches for a placed ladder or scaffolding column.
     */
    private static final long CLIMB_SEARCH_TICKS = 40;
    /** Give up walking to a found ladder after this long, the column is marked bad instead. */
    private static final long APPROACH_TICKS = 200;

    /** Mobs this goal is steering by hand, mapped to the tick until which the steering holds. */
    private static final Map<Mob, Long> STEERING = new WeakHashMap<>();

    /**
     * Waypoints for mobs that move through their brain: they cannot be walked by hand, so the next
     * spot of their route is published here. Cleared the moment the walk ends.
     */
    private static final Map<Mob, BlockPos> BRAIN_WAYPOINT = new WeakHashMap<>();

    private final PathfinderMob mob;
    private final boolean mayBreak;
    private final boolean mayBuild;

    private Vec3 stuckAnchor;
    private long stuckSince;
    private int noPathTicks;

    private enum Pillar { IDLE, JUMPED }

    private enum Climb { NONE, LADDER, SCAFFOLD }

    private Pillar pillar = Pillar.IDLE;
    private boolean scaffoldPillar;
    /** Feet Y at the moment of the pillar jump. */
    private int jumpStartY;
    private int freezeTicks;
    private long nextBreakTick;
    private long nextBuildTick;
    private long nextDangerScan;
    private BlockPos stepTarget;
    private int stepTicks;
    private Climb climb = Climb.NONE;
    /** Foot block of the ladder/scaffolding column being climbed. */
    private BlockPos climbColumn;
    /** Horizontal direction towards the wall the ladder is hung on. */
    private Direction climbWall;
    private double climbStartY;
    private double climbBestY;
    private int climbIdleTicks;
    private long climbRetryTick;
    // --- moving out from under a ceiling ---
    private int relocations;
    /**
     * Target height of the last building tick; MIN_VALUE until the first.
     */
    private int currentTargetY = Integer.MIN_VALUE;
    /**
     * Highest feet Y counted by relocateForHeadroom; a higher Y restarts the count.
     */
    private int relocateBaseY = Integer.MIN_VALUE;
    private BlockPos relocateTarget;
    private long relocateUntil;
    // --- following a planned route ---
    private List<BlockPos> route;
    private int routeIndex;
    private long routeProgressTick;
    private long nextRouteOrder;
    private long nextPlanTick;
    private long noRouteUntil;
    /** Top block of a wall being climbed over without a ladder. */
    private int overWallY = Integer.MIN_VALUE;
    private long overWallUntil;
    /** A ladder or scaffolding column found nearby and walked towards. */
    private BlockPos approachTarget;
    private Climb approachType = Climb.NONE;
    private Direction approachWall;
    private long approachUntil;
    private long nextApproachPath;
    private long nextClimbSearch;
    /** Columns this mob already failed to reach or climb; cleared when the goal stops. */
    private final Set<Long> failedColumns = new HashSet<>();
    /** Which side the stairs turn to, random per mob. */
    private final int stairSide;
    /** What this mob is doing now — shown by {@link #describe()}. */
    private String status = "idle";
    /** The last action taken and when — shown by {@link #describe()}. */
    private String lastAction;
    private long lastActionTick;

    public BreakBuildGoal(PathfinderMob mob, boolean mayBreak, boolean mayBuild) {
        this.mob = mob;
        this.mayBreak = mayBreak;
        this.mayBuild = mayBuild;
        this.stairSide = mob.getRandom().nextBoolean() ? 1 : -1;
    }

    /** True while this goal is steering the mob by hand. */
    public static boolean isSteering(Mob mob) {
        Long until = STEERING.get(mob);
        // Every writer stores the current tick plus two, so steering lapses on its own two ticks
        // after the last renewal, even when no remove call runs. The weak keys do not keep a mob
        // alive.
        return until != null && mob.level().getGameTime() <= until;
    }

    /** The waypoint a brain mob is currently being walked to, null when it walks its own way. */
    public static BlockPos brainWaypoint(Mob mob) {
        return isSteering(mob) ? BRAIN_WAYPOINT.get(mob) : null;
    }

    @Override
    public boolean canUse() {
        War war = war();
        // Only settlement wars leave anyone out: an engineer the settlement siege counts as a
        // breacher. Every other mob with a war and a target runs the goal.
        if (war == null || target() == null) return false;
        // Engineers that are breachers of a settlement siege are left out of this goal.
        return war.settlement == 0 || !SiegeManager.isEngineer(mob)
                || !(mob.level() instanceof ServerLevel level && SettlementSieges.isBreacher(level, war, mob));
    }

    @Override
    public boolean canContinueToUse() {
        // Re-checked every tick, so losing the war or the target stops the goal, and stop() resets
        // its state.
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        stuckAnchor = null;
        noPathTicks = 0;
        pillar = Pillar.IDLE;
        freezeTicks = 0;
        clearStep();
        climb = Climb.NONE;
        climbColumn = null;
        approachTarget = null;
        relocateTarget = null;
        clearRoute();
        overWallY = Integer.MIN_VALUE;
        // Failed columns last only for this run of the goal.
        failedColumns.clear();
    }

    @Override
    public void tick() {
        War war = war();
        LivingEntity target = target();
        if (war == null || target == null || !(mob.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();

        // The freeze does not end the tick: the rest still runs, with the navigator and horizontal
        // motion held.
        if (freezeTicks > 0) {
            freezeTicks--;
            mob.getNavigation().stop();
            // Bleed off momentum so the mob does not slide off its fresh block.
            mob.setDeltaMovement(0, mob.getDeltaMovement().y, 0);
        }
        // An active climb owns the mob's body completely until it is done.
        if (climb != Climb.NONE) {
            // Climb, step, relocation, route and approach are checked in this order and each ends
            // the tick, so at most one of them moves the mob.
            status = climb == Climb.LADDER ? "climbing a ladder" : "climbing scaffolding";
            tickClimb(level, war, now);
            return;
        }
        // So does a one-block step.
        if (stepTarget != null) {
            status = "stepping to " + stepTarget.toShortString();
            steerStep(now);
            return;
        }
        if (relocateTarget != null) {
            status = "moving out from under a block to " + relocateTarget.toShortString();
            tickRelocate(level, now);
            return;
        }
        // A planned route owns the movement too.
        if (route != null) {
            status = "following its own route (" + (route.size() - routeIndex) + " steps left)";
            tickRoute(level, now);
            return;
        }
        if (approachTarget != null) {
            status = "walking to " + (approachType == Climb.LADDER ? "a ladder" : "scaffolding")
                    + " at " + approachTarget.toShortString();
            tickApproach(level, now);
            return;
        }
        // A gun mob that can shoot its target from here does not need to dig.
        if (pillar == Pillar.IDLE && fightingFromHere(target)) {
            status = "shooting, no need to dig";
            return;
        }
        // While the navigator produces usable paths the mob walks by itself; only when it cannot
        // proceed does this goal take over.
        if (pillar == Pillar.IDLE && !cannotProceed(target)) {
            status = "walking, path is fine";
            return;
        }
        status = "stuck, working on it";
        // Before building anything: is there already a way up? A ladder or scaffolding counts.
        if (pillar == Pillar.IDLE && (useExistingClimb(level, target, now)
                || seekClimb(level, war, target, now))) {
            return;
        }
        // Then a route on foot; planning is throttled to the planning interval.
        if (pillar == Pillar.IDLE && planRoute(level, target, now)) {
            return;
        }
        // Building and breaking may both run in one tick. Breaking is skipped once building has
        // started a climb this tick.
        if (mayBuild) {
            moveByBuilding(level, war, target, now);
        }
        // No breaking once a climb has started.
        if (mayBreak && climb == Climb.NONE) {
            clearObstacle(level, war, target, now);
        }
        if (mayBuild && pillar == Pillar.IDLE && stepTarget == null && climb == Climb.NONE) {
            mitigateDanger(level, war, now);
        }
    }

    /** A gun mob inside its range with line of sight does not dig — it shoots. */
    private boolean fightingFromHere(LivingEntity target) {
        if (!Guns.isGun(mob.getMainHandItem())
                || !mob.getSensing().hasLineOfSight(target)) return false;
        CombatProfile profile = CombatProfile.forGun(mob.getMainHandItem());
        return mob.distanceToSqr(target) <= profile.maxRange() * profile.maxRange();
    }

    /** A one-line summary of what this goal is doing. */
    public String describe() {
        String last = lastAction == null
                ? "nothing yet"
                : lastAction + " (" + (mob.level().getGameTime() - lastActionTick) / 20L + " s ago)";
        String rights = mayBreak && mayBuild ? "breaks + builds"
                : mayBreak ? "breaks" : mayBuild ? "builds" : "climbs only";
        return rights + " | " + status + " | pillar: " + pillar.name().toLowerCase() + " | last: " + last;
    }

    /** Records the last action for {@link #describe()}. */
    private void remember(String action) {
        lastAction = action;
        lastActionTick = mob.level().getGameTime();
    }

    private War war() {
        return SiegeManager.breakBuildWar(mob);
    }

    private LivingEntity target() {
        LivingEntity target = mob.getTarget();
        if (target != null && target.isAlive()) return target;
        return SiegeManager.commanderFor(mob);
    }

    /** True when the mob cannot proceed: stuck, no path, a dead-end path, or a finished path far from the target. */
    private boolean cannotProceed(LivingEntity target) {
        PathNavigation nav = mob.getNavigation();
        Path path = nav.getPath();
        if (nav.isStuck() || standingStill(path)) {
            return true;
        }
        if (path == null) {
            // No route at all: treated as no progress once a few ticks come up empty.
            return ++noPathTicks >= MAX_NO_PATH_TICKS;
        }
        noPathTicks = 0;
        if (!path.isDone() && path.getNodeCount() > 0 && path.canReach()) {
            return false;
        }
        Node end = path.getEndNode();
        if (end == null) return true;
        // A partial path that ends close by leads nowhere worth waiting for.
        if (!path.canReach()
                && mob.distanceToSqr(end.x + 0.5, end.y, end.z + 0.5) < ACTIVATION_DISTANCE * ACTIVATION_DISTANCE) {
            return true;
        }
        // A finished path counts as stuck only when it stopped more than three blocks (nine
        // squared) from the target.
        return path.isDone() && mob.distanceToSqr(target) > ACTIVATION_DISTANCE * ACTIVATION_DISTANCE;
    }

    /** True once the mob has barely moved for {@link #STUCK_TICKS} ticks over an unfinished path. */
    private boolean standingStill(Path path) {
        if (path == null || path.isDone()) {
            stuckAnchor = null;
            return false;
        }
        long now = mob.level().getGameTime();
        // The anchor moves whenever the mob drifts more than one block from it, restarting the
        // count.
        if (stuckAnchor == null || mob.position().distanceToSqr(stuckAnchor) > STUCK_RADIUS_SQR) {
            stuckAnchor = mob.position();
            stuckSince = now;
            return false;
        }
        return now - stuckSince >= STUCK_TICKS;
    }

    /** Attacks the nearest block overlapping a short step towards the target. */
    private void clearObstacle(ServerLevel level, War war, LivingEntity target, long now) {
        Vec3 toTarget = target.position().subtract(mob.position());
        // A target at the mob's own position gives no direction to move towards.
        if (toTarget.lengthSqr() < 1.0e-6) return;

        // Probe the bounding box moved a random short way towards the target.
        double reach = 0.9 * Mth.nextDouble(mob.getRandom(), 0.05, 1.0);
        // reach lies between 0.045 and 0.9 blocks, so successive ticks probe different depths
        // ahead.
        AABB area = mob.getBoundingBox().move(toTarget.normalize().scale(reach));
        BlockPos block = collidingBlock(level, area);
        if (block != null) tryBreak(level, war, block, now);
    }

    // --- Moving by building --------------------------------------------------------------------

    /** Builds its way towards the target: a ladder, stairs or a pillar up, a bridge forward or down. */
    private void moveByBuilding(ServerLevel level, War war, LivingEntity target, long now) {
        int targetY = Mth.floor(target.getY());
        currentTargetY = targetY;
        if (pillar == Pillar.JUMPED) {
            continuePillar(level, war, targetY, now);
            return;
        }
        if (!mob.onGround() && !mob.isInWater()) return;
        int mobY = Mth.floor(mob.getY());
        boolean overWall = false;
        // A wall climb raises the working height to the top of the wall until the mob reaches it
        // or 600 ticks pass.
        if (overWallY != Integer.MIN_VALUE) {
            if (mobY < overWallY && now <= overWallUntil) {
                overWall = true;
                targetY = overWallY;
                currentTargetY = targetY;
            } else {
                overWallY = Integer.MIN_VALUE;
            }
        }
        int heightDiff = targetY - mobY;
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        Direction toward = Direction.getNearest(dx, 0.0, dz);
        if (toward.getAxis().isVertical()) return;
        BlockPos feet = mob.blockPosition();
        BlockPos ahead = feet.relative(toward);
        boolean wallAhead = !isFree(level, ahead.above());
        // Climbs when the target is two or more blocks up and either close to straight above or
        // behind a wall. A target 5 up and 6 away climbs when the margin is at least 1; a solid
        // block at head height ahead always triggers it.
        if (heightDiff > 1 && (overWall
                || horizontal <= heightDiff + Config.FW_SIEGE_CLIMB_MARGIN.get() || wallAhead)) {
            if (wallAhead && startLadder(level, war, toward, now)) return;
            // Settlement wars always use scaffolding, whatever method is configured.
            Config.ClimbMethod method = war.settlement != 0 ? Config.ClimbMethod.SCAFFOLDING
                    : Config.FW_SIEGE_CLIMB_METHOD.get();
            if (method == Config.ClimbMethod.STAIRS && buildStairStep(level, war, toward, now)) {
                status = "climbing (stairs)";
                return;
            }
            boolean scaffold = method == Config.ClimbMethod.SCAFFOLDING;
            status = scaffold ? "climbing (scaffolding tower)" : "climbing (pillar)";
            startPillar(level, war, mobY, scaffold, toward, now);
            return;
        }
        // Within 1.5 blocks horizontally there is nothing to bridge towards.
        if (horizontal <= 1.5) return;
        // down bridges one block lower once the target is more than two blocks below. mayDrop
        // allows jumping down only when the target is not above.
        if (advanceStep(level, war, toward, heightDiff < -DESCEND_BELOW, heightDiff <= 0, now)) {
            status = heightDiff < -DESCEND_BELOW ? "bridging down" : "bridging forward";
            return;
        }
        // Climbing over a wall is tried only while the route planner has recently found no way on
        // foot.
        if (now < noRouteUntil && startOverWall(level, feet, toward, now)) {
            status = "climbing over a wall";
        }
    }

    /** Aims the climb at the top of the wall ahead when it is low enough to climb over. */
    private boolean startOverWall(ServerLevel level, BlockPos feet, Direction toward, long now) {
        BlockPos ahead = feet.relative(toward);
        int height = 0;
        while (height < MAX_WALL_HEIGHT && !isFree(level, ahead.above(height))) {
            height++;
        }
        // The wall qualifies at 2 to 11 solid blocks with two free blocks on top. Example: feet at
        // y 64, solid ahead at 64..66, free at 67 and 68: height 3, overWallY 67, where the mob
        // will stand.
        if (height >= 2 && height < MAX_WALL_HEIGHT && isFree(level, ahead.above(height + 1))) {
            overWallY = feet.getY() + height;
            overWallUntil = now + OVER_WALL_TICKS;
            remember("no way around, climbing over a wall " + height + " blocks high");
            return true;
        }
        return false;
    }

    /** One step forward: up a block, down a short drop, or onto a block it places itself. */
    private boolean advanceStep(ServerLevel level, War war, Direction toward, boolean down, boolean mayDrop, long now) {
        BlockPos feet = mob.blockPosition();
        BlockPos ahead = feet.relative(toward);
        // Step up: solid block ahead, two free blocks above it, and the block over the mob's head
        // free for the jump.
        if (!isFree(level, ahead) && isFree(level, ahead.above()) && isFree(level, ahead.above(2))
                && isFree(level, feet.above(2))) {
            stepTo(ahead.above());
            return true;
        }
        // Every other move needs the blocks ahead at feet and head height free.
        if (!isFree(level, ahead) || !isFree(level, ahead.above())) return false;
        if (!down && mayDrop && isFree(level, ahead.below())) {
            // Drops at most three blocks, onto the first solid block found; a deeper gap falls
            // through to bridging.
            for (int drop = 1; drop <= 3; drop++) {
                BlockPos landing = ahead.below(drop);
                if (!isFree(level, landing)) break;
                if (!isFree(level, landing.below())) {
                    stepTo(landing);
                    return true;
                }
            }
        }
        BlockPos stand = down && isFree(level, ahead.below()) ? ahead.below() : ahead;
        if (!isFree(level, stand.below())) {
            stepTo(stand);
            return true;
        }
        // True while the build cooldown runs, so the caller does not fall back to a wall climb
        // meanwhile.
        if (now < nextBuildTick) return true;
        if (tryBuild(level, war, stand.below(), SiegeManager.buildBlock(war), true, now)) {
            stepTo(stand);
            return true;
        }
        return false;
    }

    /** Builds one stair step ahead or to a side, clearing or leaving a ceiling first. */
    private boolean buildStairStep(ServerLevel level, War war, Direction toward, long now) {
        BlockPos feet = mob.blockPosition();
        if (!isFree(level, feet.above(2))) {
            if (canBreakCeiling(level, war, feet.above(2))) {
                tryBreak(level, war, feet.above(2), now);
                return true;
            }
            return relocateForHeadroom(level, toward);
        }
        // Each mob keeps one turning side, so its stairs keep winding the same way.
        Direction side = stairSide > 0 ? toward.getClockWise() : toward.getCounterClockWise();
        Direction[] directions = {toward, side, side.getOpposite()};
        // First pass: only steps with a clear column above them up to the target height.
        for (Direction direction : directions) {
            Boolean result = tryStairStep(level, war, feet.relative(direction), true, now);
            if (result != null) return result;
        }
        // With the mob's own column already clear, false hands over to the pillar.
        if (columnClear(level, feet)) return false;
        // Second pass: any step with headroom, even under a ceiling higher up.
        for (Direction direction : directions) {
            Boolean result = tryStairStep(level, war, feet.relative(direction), false, now);
            if (result != null) return result;
        }
        return false;
    }

    /** Null when this step is not usable, so the next direction is tried. */
    private Boolean tryStairStep(ServerLevel level, War war, BlockPos step, boolean needClearColumn, long now) {
        boolean headroom = isFree(level, step.above()) && isFree(level, step.above(2));
        if (!headroom || needClearColumn && !columnClear(level, step.above())) return null;
        if (!isFree(level, step)) {
            stepTo(step.above());
            return true;
        }
        if (now < nextBuildTick) return true;
        if (tryBuild(level, war, step, SiegeManager.buildBlock(war), true, now)) {
            stepTo(step.above());
            return true;
        }
        return null;
    }

    /** True when the column above the spot is free up to a bit above the target's height. */
    private boolean columnClear(ServerLevel level, BlockPos stand) {
        // top is at least 3 and at most 32 blocks above the spot, otherwise 2 above the target.
        // With the spot at y 64: target 70 checks 64..72, target 60 checks 64..67, target 200
        // checks 64..96. Before any target height is set, only the spot and three above are
        // checked.
        int top = Math.min(stand.getY() + 32, Math.max(stand.getY() + 3, currentTargetY + 2));
        for (int y = stand.getY(); y <= top; y++) {
            if (!isFree(level, new BlockPos(stand.getX(), y, stand.getZ()))) return false;
        }
        return true;
    }

    /** Centres the mob on its block and jumps; {@link #continuePillar} places the block under it. */
    private void startPillar(ServerLevel level, War war, int mobY, boolean scaffold, Direction toward, long now) {
        BlockPos feet = mob.blockPosition();
        BlockPos above = feet.above(2);
        if (!isFree(level, above)) {
            if (canBreakCeiling(level, war, above)) {
                tryBreak(level, war, above, now);
            } else {
                relocateForHeadroom(level, toward);
            }
            return;
        }
        double offsetX = mob.getX() - (feet.getX() + 0.5);
        double offsetZ = mob.getZ() - (feet.getZ() + 0.5);
        // Above about 0.14 blocks (0.02 squared) off the block centre, the mob walks to the centre
        // first. The block placed after the jump must land under the box centre, not in a
        // neighbour.
        if (offsetX * offsetX + offsetZ * offsetZ > 0.02) {
            STEERING.put(mob, now + 2);
            mob.getNavigation().stop();
            mob.getMoveControl().setWantedPosition(feet.getX() + 0.5, mob.getY(), feet.getZ() + 0.5, 0.6);
            return;
        }
        BlockPos under = blockUnderCenter();
        // Before the jump `under` is the floor, so under.above() is the feet block. It becomes the
        // placement spot once the mob has risen a block, so it must be replaceable.
        if (!level.getBlockState(under.above()).canBeReplaced()) {
            if (mayBreak) tryBreak(level, war, under.above(), now);
            return;
        }
        jumpStartY = mobY;
        scaffoldPillar = scaffold;
        mob.getJumpControl().jump();
        pillar = Pillar.JUMPED;
    }

    private void continuePillar(ServerLevel level, War war, int targetY, long now) {
        // The jump is abandoned when the target is no longer more than one block above the start,
        // when the mob is back on the ground below half a block up, or when it falls faster than
        // 0.1 blocks per tick.
        if (targetY <= jumpStartY + 1 || mob.onGround() && mob.getY() < jumpStartY + 0.5
                || mob.getDeltaMovement().y < -0.1) {
            pillar = Pillar.IDLE;
            return;
        }
        // Wait for the jump to clear a full block, then place under the feet.
        if (mob.getY() >= jumpStartY + 1.0) {
            // At this height blockUnderCenter gives the former feet block.
            BlockPos under = blockUnderCenter();
            BlockState state = scaffoldPillar ? scaffolding(level, under) : null;
            if (state == null) state = SiegeManager.buildBlock(war);
            if (tryBuild(level, war, under, state, true, now)) {
                freeze();
            }
            // One placement attempt per jump: success or not, the pillar state ends here.
            pillar = Pillar.IDLE;
        }
    }

    private boolean canBreakCeiling(ServerLevel level, War war, BlockPos pos) {
        // Blocks this war placed are never broken, so its own pillars and ladders stay.
        return mayBreak && !war.placed.contains(pos.asLong()) && SiegeManager.canBreak(level, war, pos);
    }

    // --- Moving out from under a ceiling --------------------------------------------------------

    /** Moves to a nearby spot with headroom, by a single step or by a walked path. */
    private boolean relocateForHeadroom(ServerLevel level, Direction toward) {
        int mobY = mob.blockPosition().getY();
        // The attempt count is per height: rising above the last counted height starts it over.
        if (mobY > relocateBaseY) {
            relocateBaseY = mobY;
            relocations = 0;
        }
        // After six tries at one height the count resets and climbs and ladders wait 100 ticks.
        if (relocations >= MAX_RELOCATIONS) {
            remember("blocked from above, no way around found");
            relocations = 0;
            relocateBaseY = mobY;
            climbRetryTick = level.getGameTime() + CLIMB_RETRY_TICKS;
            return false;
        }
        BlockPos feet = mob.blockPosition();
        // Spots with a clear column up to the target come first; only without any do spots with
        // four free blocks count.
        List<BlockPos> candidates = relocateCandidates(level, feet, true);
        if (candidates.isEmpty()) {
            candidates = relocateCandidates(level, feet, false);
        }
        candidates.sort(Comparator.comparingDouble(candidate -> candidate.distSqr(feet)));

        int paths = 0;
        for (BlockPos candidate : candidates) {
            int dx = candidate.getX() - feet.getX();
            int dz = candidate.getZ() - feet.getZ();
            // A neighbouring spot needs no path, only a step.
            if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1
                    && Math.abs(candidate.getY() - feet.getY()) <= 1
                    && canWalkTo(level, feet, dx, dz)) {
                relocations++;
                remember("blocked from above, stepping to " + candidate.toShortString());
                stepTo(candidate);
                return true;
            }
            // Only candidates that need a path count here: at most eight path searches per call.
            if (++paths > MAX_RELOCATE_PATHS) {
                break;
            }
            Path path = mob.getNavigation().createPath(candidate, 0);
            if (path != null && path.canReach()) {
                relocations++;
                relocateTarget = candidate.immutable();
                relocateUntil = level.getGameTime() + RELOCATE_TICKS;
                mob.getNavigation().moveTo(path, 1.0);
                remember("blocked from above, walking to " + candidate.toShortString());
                return true;
            }
        }
        return false;
    }

    /**
     * Standing spots within {@link #RELOCATE_RADIUS} around the mob: with a clear column up to the
     * target height, or else with four free blocks above the floor.
     */
    private List<BlockPos> relocateCandidates(ServerLevel level, BlockPos feet, boolean atBand) {
        List<BlockPos> candidates = new ArrayList<>();
        for (int x = -RELOCATE_RADIUS; x <= RELOCATE_RADIUS; x++) {
            for (int z = -RELOCATE_RADIUS; z <= RELOCATE_RADIUS; z++) {
                // Skips the mob's own column and keeps a circle of radius 10 (x² + z² up to 100).
                if (x == 0 && z == 0 || x * x + z * z > RELOCATE_RADIUS * RELOCATE_RADIUS) continue;
                // Scans from three above to three below and keeps only the highest standable spot
                // of each column.
                for (int y = 3; y >= -3; y--) {
                    BlockPos spot = feet.offset(x, y, z);
                    if (isFree(level, spot.below())) continue;
                    boolean ok = atBand ? columnClear(level, spot)
                            : isFree(level, spot) && isFree(level, spot.above())
                            && isFree(level, spot.above(2)) && isFree(level, spot.above(3));
                    if (ok) {
                        candidates.add(spot);

                        break;
                    }
                }
            }
        }
        return candidates;
    }

    /** A diagonal step needs one of the two straight neighbours free to pass through. */
    private static boolean canWalkTo(ServerLevel level, BlockPos feet, int dx, int dz) {
        int sx = Integer.signum(dx);
        int sz = Integer.signum(dz);
        // Straight moves need no corner check.
        if (sx == 0 || sz == 0) return true;
        boolean xClear = isFree(level, feet.offset(sx, 0, 0)) && isFree(level, feet.offset(sx, 1, 0));
        boolean zClear = isFree(level, feet.offset(0, 0, sz)) && isFree(level, feet.offset(0, 1, sz));
        return xClear || zClear;
    }

    /** Walks to the spot chosen by {@link #relocateForHeadroom} until close enough or out of time. */
    private void tickRelocate(ServerLevel level, long now) {
        double dx = relocateTarget.getX() + 0.5 - mob.getX();
        double dz = relocateTarget.getZ() + 0.5 - mob.getZ();
        // Arrival: within one block horizontally and 1.5 vertically.
        if (dx * dx + dz * dz < 1.0 && Math.abs(mob.getY() - relocateTarget.getY()) < 1.5) {
            relocateTarget = null;
            STEERING.remove(mob);
            return;
        }
        if (now > relocateUntil) {
            remember("could not reach " + relocateTarget.toShortString());
            relocateTarget = null;
            STEERING.remove(mob);
            return;
        }
        STEERING.put(mob, now + 2);
        // Re-issues the walk at most every 16 ticks, and only when the navigator has stopped.
        if (mob.getNavigation().isDone() && (now & 0xF) == 0) {
            mob.getNavigation().moveTo(relocateTarget.getX() + 0.5, relocateTarget.getY(),
                    relocateTarget.getZ() + 0.5, 1.0);
        }
    }

    // --- Planned routes -------------------------------------------------------------------------

    /** Plans a route on foot towards the target; on success the route is followed. */
    private boolean planRoute(ServerLevel level, LivingEntity target, long now) {
        if (now < nextPlanTick || now < noRouteUntil) return false;
        if (!RoutePlanner.hasBudget(now) || !mob.onGround() && !mob.isInWater()) return false;
        // Set before planning, so even a failed plan waits 60 ticks; a failure also blocks
        // planning for 200.
        nextPlanTick = now + PLAN_INTERVAL_TICKS;
        List<BlockPos> found = RoutePlanner.plan(level, mob, mob.blockPosition(), target.blockPosition());
        if (found != null && !found.isEmpty()) {
            route = found;
            routeIndex = 0;
            routeProgressTick = now;
            nextRouteOrder = now;
            remember("found a way around (" + found.size() + " steps)");
            return true;
        }
        // No route on foot: stop asking for a while.
        noRouteUntil = now + NO_ROUTE_TICKS;
        remember("no way on foot (around or through a door), building/breaking");
        return false;
    }

    /** Walks the planned route step by step, dropping it when progress stops. */
    private void tickRoute(ServerLevel level, long now) {
        STEERING.put(mob, now + 2);
        BlockPos on = mob.blockPosition();
        // Advance to the farthest node within a small window ahead that the mob stands next to.
        int lookahead = Math.min(route.size(), routeIndex + 8);
        for (int i = lookahead - 1; i >= routeIndex; i--) {
            BlockPos node = route.get(i);
            if (Math.abs(node.getX() - on.getX()) <= 1 && Math.abs(node.getZ() - on.getZ()) <= 1
                    && Math.abs(node.getY() - on.getY()) <= 1) {
                routeIndex = i + 1;
                routeProgressTick = now;
                break;
            }
        }
        if (routeIndex >= route.size()) {
            remember("followed its own route to the end");
            clearRoute();
            return;
        }
        // Progress is only marked by passing a node; 80 ticks without one drops the route and
        // blocks planning for 200 ticks.
        if (now - routeProgressTick > ROUTE_STUCK_TICKS) {
            remember("its own route is blocked at " + route.get(routeIndex).toShortString());
            clearRoute();
            noRouteUntil = now + NO_ROUTE_TICKS;
            return;
        }
        // Aim a few spots onward, then let the legs walk on their own.
        BlockPos waypoint = route.get(Math.min(route.size() - 1, routeIndex + 3));
        if (FactionTargetGoal.usesBrain(mob) && !SiegeManager.isEngineer(mob)) {
            // Brain mobs steer themselves; they are handed the waypoint instead.
            BRAIN_WAYPOINT.put(mob, waypoint);
        } else if (now >= nextRouteOrder || mob.getNavigation().isDone()) {
            nextRouteOrder = now + 10;
            mob.getNavigation().moveTo(waypoint.getX() + 0.5, waypoint.getY(), waypoint.getZ() + 0.5, 1.0);
        }
    }

    private void clearRoute() {
        route = null;
        routeIndex = 0;
        BRAIN_WAYPOINT.remove(mob);
        STEERING.remove(mob);
    }

    // --- Climbing -------------------------------------------------------------------------------

    /** Starts climbing a ladder or scaffolding right at or next to the mob's feet. */
    private boolean useExistingClimb(ServerLevel level, LivingEntity target, long now) {
        // Only when the target is at least 1.5 blocks higher and the mob stands on ground or a
        // climbable.
        if (now < climbRetryTick || target.getY() < mob.getY() + 1.5
                || !mob.onGround() && !mob.onClimbable()) {
            return false;
        }
        BlockPos feet = mob.blockPosition();
        Direction toward = Direction.getNearest(target.getX() - mob.getX(), 0.0, target.getZ() - mob.getZ());
        // Checked in order: the mob's own block, ahead, both sides, behind.
        BlockPos[] candidates = toward.getAxis().isVertical()
                ? new BlockPos[]{feet, feet.north(), feet.east(), feet.south(), feet.west()}
                : new BlockPos[]{feet, feet.relative(toward), feet.relative(toward.getClockWise()),
                        feet.relative(toward.getCounterClockWise()), feet.relative(toward.getOpposite())};
        for (BlockPos pos : candidates) {
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof LadderBlock) {
                // A single ladder block only helps when the mob can extend it.
                boolean leadsUp = level.getBlockState(pos.above()).getBlock() instanceof LadderBlock || mayBuild;
                if (leadsUp && isFree(level, pos.above())) {
                    // The wall is opposite the ladder's FACING, the same relation ladder(wall)
                    // uses.
                    startClimb(Climb.LADDER, pos, state.getValue(LadderBlock.FACING).getOpposite());
                    remember("found a ladder at " + pos.toShortString());
                    return true;
                }
            } else if (state.is(Blocks.SCAFFOLDING) && level.getBlockState(pos.above()).is(Blocks.SCAFFOLDING)) {
                startClimb(Climb.SCAFFOLD, pos, null);
                remember("found scaffolding at " + pos.toShortString());
                return true;
            }
        }
        return false;
    }

    /** Looks for a ladder or scaffolding column this war placed near the mob and walks to it. */
    private boolean seekClimb(ServerLevel level, War war, LivingEntity target, long now) {
        if (now < nextClimbSearch || now < climbRetryTick
                || target.getY() < mob.getY() + 1.5 || war.placed.isEmpty()
                || !mob.onGround() && !mob.isInWater()) {
            return false;
        }
        nextClimbSearch = now + CLIMB_SEARCH_TICKS;
        int mobY = mob.blockPosition().getY();

        Set<Long> seen = new HashSet<>();
        BlockPos best = null;
        Climb bestType = Climb.NONE;
        Direction bestWall = null;
        // Starts at the search radius squared (400), so only blocks within 20 blocks horizontally
        // qualify; each hit narrows it to the nearest so far.
        double bestDist = CLIMB_SEARCH_RADIUS * CLIMB_SEARCH_RADIUS;
        for (long key : war.placed) {
            BlockPos pos = BlockPos.of(key);
            double dx = pos.getX() + 0.5 - mob.getX();
            double dz = pos.getZ() + 0.5 - mob.getZ();
            double next = dx * dx + dz * dz;
            // Keyed with y 0: one entry per x/z column, the same key failedColumns uses.
            long column = BlockPos.asLong(pos.getX(), 0, pos.getZ());
            // Each column is examined once per search, through the first of its blocks met. Blocks
            // no nearer than the best so far are skipped before the costlier checks.
            if (next >= bestDist || Math.abs(pos.getY() - mobY) > 32
                    || failedColumns.contains(column) || !seen.add(column)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            boolean ladder = state.getBlock() instanceof LadderBlock;
            if (!ladder && !state.is(Blocks.SCAFFOLDING)) continue;

            // Walk down to the bottom of the unbroken climbable run, only that bottom is reachable.
            BlockPos bottom = pos;
            for (int i = 0; i < 64 && sameClimbable(level, bottom.below(), ladder); i++) {
                bottom = bottom.below();
            }
            BlockPos top = pos;
            for (int i = 0; i < 64 && sameClimbable(level, top.above(), ladder); i++) {
                top = top.above();
            }
            // Only relevant when it leads up from near the mob's height, and when the mob can stand
            // at its bottom.
            if (Math.abs(bottom.getY() - mobY) > 2 || top.getY() < mobY + 2
                    || isFree(level, bottom.below())) {
                continue;
            }
            best = bottom;
            bestType = ladder ? Climb.LADDER : Climb.SCAFFOLD;
            bestWall = ladder
                    ? level.getBlockState(bottom).getValue(LadderBlock.FACING).getOpposite() : null;
            bestDist = next;
        }
        if (best == null) return false;
        approachTarget = best;
        approachType = bestType;
        approachWall = bestWall;
        approachUntil = now + APPROACH_TICKS;
        nextApproachPath = now;
        remember("going to use " + (bestType == Climb.LADDER ? "a ladder" : "scaffolding")
                + " at " + best.toShortString());
        return true;
    }

    private static boolean sameClimbable(ServerLevel level, BlockPos pos, boolean ladder) {
        BlockState state = level.getBlockState(pos);
        return ladder ? state.getBlock() instanceof LadderBlock : state.is(Blocks.SCAFFOLDING);
    }

    /** Walks to the found climbable block and starts the climb on arrival. */
    private void tickApproach(ServerLevel level, long now) {
        BlockState state = level.getBlockState(approachTarget);
        boolean valid = approachType == Climb.LADDER
                ? state.getBlock() instanceof LadderBlock : state.is(Blocks.SCAFFOLDING);
        long column = BlockPos.asLong(approachTarget.getX(), 0, approachTarget.getZ());
        // A column that is gone or not reached within 200 ticks is not tried again until the goal
        // stops.
        if (!valid || now > approachUntil) {
            remember("could not reach " + approachTarget.toShortString());
            failedColumns.add(column);
            approachTarget = null;
            STEERING.remove(mob);
            return;
        }
        STEERING.put(mob, now + 2);
        double x = approachTarget.getX() + 0.5;
        double z = approachTarget.getZ() + 0.5;
        double dx = x - mob.getX();
        double dz = z - mob.getZ();
        double distSqr = dx * dx + dz * dz;
        boolean close = Math.abs(mob.getY() - approachTarget.getY()) < 1.0;
        // Arrival: within 0.6 blocks horizontally and one block vertically.
        if (distSqr < 0.6 * 0.6 && close) {
            startClimb(approachType, approachTarget, approachWall);
            approachTarget = null;
            return;
        }
        // Close by: walk straight onto it instead of pathing.
        if (distSqr < 2.5 * 2.5 && close) {
            mob.getNavigation().stop();
            mob.getMoveControl().setWantedPosition(x, mob.getY(), z, 1.0);
            return;
        }
        if (now >= nextApproachPath) {
            nextApproachPath = now + 20;
            mob.getNavigation().moveTo(x, approachTarget.getY(), z, 1.0);
        }
    }

    /** Plants a ladder at the feet against the wall ahead and starts climbing it. */
    private boolean startLadder(ServerLevel level, War war, Direction wall, long now) {
        // Settlement wars place ladders whatever the ladder setting; every war waits out
        // climbRetryTick.
        if (!Config.FW_SIEGE_LADDERS.get() && war.settlement == 0 || now < climbRetryTick) {
            return false;
        }
        BlockPos feet = mob.blockPosition();
        BlockState ladder = ladder(wall);
        if (!ladder.canSurvive(level, feet) || !ladder.canSurvive(level, feet.above())) {
            return false;
        }
        // Needs a free block above the head to climb into.
        if (!isFree(level, feet.above(2))) {
            if (canBreakCeiling(level, war, feet.above(2))) {
                tryBreak(level, war, feet.above(2), now);
                return true;
            }
            return false;
        }

        if (!(level.getBlockState(feet).getBlock() instanceof LadderBlock)) {
            // True during the build cooldown keeps the mob at this wall instead of trying stairs
            // or a pillar.
            if (now < nextBuildTick) return true;
            // The entity check is off: the ladder goes into the block the mob stands in.
            if (!tryBuild(level, war, feet, ladder, false, now)) return false;
        }
        startClimb(Climb.LADDER, feet, wall);
        status = "climbing a ladder";
        return true;
    }

    /** Starts climbing a ladder or scaffolding column. */
    private void startClimb(Climb type, BlockPos column, Direction wall) {
        climb = type;
        climbColumn = column.immutable();
        climbWall = wall;
        climbStartY = mob.getY();
        climbBestY = mob.getY();
        climbIdleTicks = 0;
        clearStep();
        STEERING.put(mob, mob.level().getGameTime() + 2);
    }

    private void endClimb(long now, boolean failed) {
        if (failed && climbColumn != null) {
            // Do not try the same column again.
            failedColumns.add(BlockPos.asLong(climbColumn.getX(), 0, climbColumn.getZ()));
        }
        climb = Climb.NONE;
        climbColumn = null;
        STEERING.remove(mob);
        // Only a failed climb makes climbs wait 100 ticks.
        if (failed) climbRetryTick = now + CLIMB_RETRY_TICKS;
    }

    /** Steers the mob up the column; ends the climb on arrival on top or when it stops rising. */
    private void tickClimb(ServerLevel level, War war, long now) {
        STEERING.put(mob, now + 2);
        // Rising counts only above 0.05 blocks over the best height; 40 ticks without that fail
        // the climb.
        if (mob.getY() > climbBestY + 0.05) {
            climbBestY = mob.getY();
            climbIdleTicks = 0;
        } else if (++climbIdleTicks > CLIMB_IDLE_TICKS) {
            remember("climbing got stuck at y " + mob.blockPosition().getY());
            endClimb(now, true);
            return;
        }
        // Success needs solid footing off the climbable, at least one block above where the climb
        // started.
        if (mob.onGround() && !mob.onClimbable() && mob.getY() >= climbStartY + 1.0) {
            remember("climbed up to y " + mob.blockPosition().getY());
            endClimb(now, false);
            return;
        }
        double centerX = climbColumn.getX() + 0.5;
        double centerZ = climbColumn.getZ() + 0.5;
        BlockPos feet = mob.blockPosition();
        boolean inColumn = feet.getX() == climbColumn.getX() && feet.getZ() == climbColumn.getZ();
        mob.getNavigation().stop();
        if (climb == Climb.LADDER) {
            // Ladders are extended only while the mob stands in the column itself.
            if (mayBuild && inColumn) {
                extendLadder(level, war, feet, now);
            }
            // Push into the wall so the ladder carries the mob up.
            mob.getMoveControl().setWantedPosition(centerX + climbWall.getStepX() * 0.9, mob.getY(),
                    centerZ + climbWall.getStepZ() * 0.9, 1.0);
        } else {
            mob.getMoveControl().setWantedPosition(centerX, mob.getY(), centerZ, 1.0);
            double dx = centerX - mob.getX();
            double dz = centerZ - mob.getZ();
            // Scaffolding only carries the mob up by jumping. Jumps start inside the column or
            // within about 0.7 blocks (0.5 squared) of its centre.
            if (inColumn || dx * dx + dz * dz < 0.5) {
                mob.getJumpControl().jump();
            }
        }
    }

    /** Places the next ladder block within two blocks above the feet. */
    private void extendLadder(ServerLevel level, War war, BlockPos feet, long now) {
        if (now < nextBuildTick) return;
        BlockState ladder = ladder(climbWall);
        // Looks at feet, head and one above. The first block without a ladder gets one if it can
        // hold it, and the loop stops there either way, so one call never places above a gap.
        for (int up = 0; up <= 2; up++) {
            BlockPos pos = new BlockPos(climbColumn.getX(), feet.getY() + up, climbColumn.getZ());
            if (level.getBlockState(pos).getBlock() instanceof LadderBlock) continue;
            if (ladder.canSurvive(level, pos)) {
                tryBuild(level, war, pos, ladder, false, now);
            }
            return;
        }
    }

    private static BlockState ladder(Direction wall) {
        return Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, wall.getOpposite());
    }

    private static BlockState scaffolding(ServerLevel level, BlockPos pos) {
        int distance = ScaffoldingBlock.getDistance(level, pos);
        if (distance >= 7) return null; // too far from any support
        // BOTTOM is set when the block is not resting on scaffolding and has a distance above
        // zero.
        boolean bottom = distance > 0 && !level.getBlockState(pos.below()).is(Blocks.SCAFFOLDING);
        return Blocks.SCAFFOLDING.defaultBlockState()
                .setValue(ScaffoldingBlock.DISTANCE, distance)
                .setValue(ScaffoldingBlock.BOTTOM, bottom);
    }

    // --- One-block steps ------------------------------------------------------------------------

    private void stepTo(BlockPos pos) {
        stepTarget = pos.immutable();
        stepTicks = STEP_TICKS;
        STEERING.put(mob, mob.level().getGameTime() + 2);
    }

    /** Walks towards the step and jumps onto it. */
    private void steerStep(long now) {
        if (--stepTicks <= 0) {
            remember("could not get onto " + stepTarget.toShortString());
            clearStep();
            return;
        }
        double x = stepTarget.getX() + 0.5;
        double y = stepTarget.getY();
        double z = stepTarget.getZ() + 0.5;
        double dx = x - mob.getX();
        double dz = z - mob.getZ();
        double distSqr = dx * dx + dz * dz;

        // Arrival: in the target block, on the ground, within 0.3 blocks of its centre.
        if (mob.blockPosition().equals(stepTarget) && mob.onGround() && distSqr < 0.3 * 0.3) {
            clearStep();
            return;
        }
        STEERING.put(mob, now + 2);
        // Full stop: anything else the navigator is pushing would fight the jump.
        mob.getNavigation().stop();
        mob.getMoveControl().setWantedPosition(x, y, z, 1.0);
        // Jumps only for a target more than half a block up and within 1.5 blocks.
        if (y > mob.getY() + 0.5 && mob.onGround() && distSqr < 1.5 * 1.5) {
            mob.getJumpControl().jump();
        }
    }

    private void clearStep() {
        stepTarget = null;
        stepTicks = 0;
        STEERING.remove(mob);
    }

    // --- Breaking and building ------------------------------------------------------------------

    /** Covers the nearest dangerous block or lava around the mob, or breaks it when covering fails. */
    private void mitigateDanger(ServerLevel level, War war, long now) {
        if (now < nextDangerScan) return;
        nextDangerScan = now + DANGER_SCAN_TICKS;
        AABB area = mob.getBoundingBox().inflate(DANGER_RADIUS);
        BlockPos nearest = null;
        double best = Double.MAX_VALUE;
        // The box grown by two blocks, plus one more layer under the feet.
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(area.minX), Mth.floor(area.minY) - 1, Mth.floor(area.minZ),
                Mth.floor(area.maxX), Mth.floor(area.maxY), Mth.floor(area.maxZ))) {
            BlockState state = level.getBlockState(pos);
            if (!state.is(DANGEROUS) && !state.getFluidState().is(Fluids.LAVA)
                    && !state.getFluidState().is(Fluids.FLOWING_LAVA)) {
                continue;
            }
            double distance = mob.distanceToSqr(Vec3.atCenterOf(pos));
            if (distance < best) {
                best = distance;
                nearest = pos.immutable();
            }
        }
        // Covering places the build block into the hazard's space, which must be replaceable. When
        // that fails and breaking is allowed, the hazard is hit instead.
        if (nearest != null && !tryBuild(level, war, nearest, SiegeManager.buildBlock(war), true, now) && mayBreak) {
            tryBreak(level, war, nearest, now);
        }
    }

    /** Hits a block, throttled; never one this war placed or one holding up its own ladder. */
    private boolean tryBreak(ServerLevel level, War war, BlockPos pos, long now) {
        if (now < nextBreakTick || war.placed.contains(pos.asLong()) || holdsOwnLadder(level, war, pos)
                || !SiegeManager.canBreak(level, war, pos)) {
            return false;
        }
        // The break cooldown starts only when the hit goes ahead.
        nextBreakTick = now + Config.FW_SIEGE_BREAK_INTERVAL.get();
        mob.getLookControl().setLookAt(Vec3.atCenterOf(pos));
        // Name read before the hit, which may remove the block.
        String name = level.getBlockState(pos).getBlock().getName().getString();
        if (BlockDamage.hit(level, war, pos, mob)) {
            SiegeManager.onAttackerBrokeBlock(level, war);
            remember("broke " + name + " at " + pos.toShortString());
        } else {
            remember("hit block at " + pos.toShortString());
        }
        return true;
    }

    /** True when a ladder this war placed hangs on the block. */
    private static boolean holdsOwnLadder(ServerLevel level, War war, BlockPos pos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = pos.relative(direction);
            BlockState state = level.getBlockState(neighbor);
            // A ladder on the neighbour in this direction, facing the same way, hangs on this
            // block.
            if (state.getBlock() instanceof LadderBlock
                    && state.getValue(LadderBlock.FACING) == direction
                    && war.placed.contains(neighbor.asLong())) {
                return true;
            }
        }
        return false;
    }

    /** Places a block through {@link WorldRestore}, throttled and limited by the war's build budget. */
    private boolean tryBuild(ServerLevel level, War war, BlockPos pos, BlockState state, boolean checkEntities,
            long now) {
        if (now < nextBuildTick || !canPlaceAt(level, pos, checkEntities)) return false;
        // Budget is taken only after the spot checks out, so a refused spot costs nothing.
        if (!SiegeManager.useBuildBudget(war)) {
            remember("wanted to build, but max_build_blocks_per_wave is used up");
            return false;
        }
        remember("built " + state.getBlock().getName().getString() + " at " + pos.toShortString());
        nextBuildTick = now + Config.FW_SIEGE_BUILD_INTERVAL.get();
        mob.swing(InteractionHand.MAIN_HAND);
        WorldRestore.place(level, war, pos, state);
        return true;
    }

    private void freeze() {
        freezeTicks = FREEZE_TICKS;
        mob.getNavigation().stop();
    }

    private boolean canPlaceAt(ServerLevel level, BlockPos pos, boolean checkEntities) {
        if (!level.isLoaded(pos) || !level.getBlockState(pos).canBeReplaced()) return false;
        // The mob's own body never blocks a placement; another living entity in the block does
        // when checkEntities is set.
        return !checkEntities
                || level.getEntitiesOfClass(LivingEntity.class, new AABB(pos), entity -> entity != mob).isEmpty();
    }

    /** True for blocks a mob can stand in; scaffolding counts as solid. */
    private static boolean isFree(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return true;
        // Scaffolding counts as solid here whatever its collision shape.
        if (state.is(Blocks.SCAFFOLDING)) return false;
        // Ladders and other climbables count as free even when they have a collision shape.
        return state.is(BlockTags.CLIMBABLE) || state.getCollisionShape(level, pos).isEmpty();
    }

    private BlockPos blockUnderCenter() {
        AABB box = mob.getBoundingBox();
        // The block under the box centre: the floor when standing, the former feet block after a
        // one-block jump.
        return new BlockPos(Mth.floor((box.minX + box.maxX) * 0.5), Mth.floor(box.minY - 1.0),
                Mth.floor((box.minZ + box.maxZ) * 0.5));
    }

    /** The colliding block inside the box nearest to the mob's centre, climbables excluded. */
    private BlockPos collidingBlock(ServerLevel level, AABB box) {
        // Shrunk by 0.0001 so blocks only touching a face of the box, such as the floor, do not
        // count.
        AABB shrunk = box.deflate(0.0001);
        VoxelShape boxShape = Shapes.create(shrunk);
        Vec3 center = mob.getBoundingBox().getCenter();
        BlockPos nearest = null;
        double best = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(shrunk.minX), Mth.floor(shrunk.minY),
                Mth.floor(shrunk.minZ), Mth.floor(shrunk.maxX), Mth.floor(shrunk.maxY), Mth.floor(shrunk.maxZ))) {
            if (!level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.is(BlockTags.CLIMBABLE)) continue;
            VoxelShape shape = state.getCollisionShape(level, pos);
            // Tests the real collision shape, so a partial block counts only where it overlaps the
            // box.
            if (shape.isEmpty() || !Shapes.joinIsNotEmpty(shape.move(pos.getX(), pos.getY(), pos.getZ()), boxShape,
                    BooleanOp.AND)) {
                continue;
            }
            double distance = center.distanceToSqr(Vec3.atCenterOf(pos));
            if (distance < best) {
                best = distance;
                nearest = pos.immutable();
            }
        }
        return nearest;
    }
}
