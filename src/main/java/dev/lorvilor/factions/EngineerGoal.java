package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.settlement.SettlementPlan;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The engineer job during a war: stay near the commander, raise a wall
 * between his side and whoever is shooting at it, and breach obstacles that
 * block the way to the commander.
 */
public class EngineerGoal extends Goal {

    /**
     * Wall blocks go down one every 10 ticks, so a full six-block screen takes about three
     * seconds.
     */
    private static final int PLACE_TICKS = 10;
    private static final int PLAN_TICKS = 40;
    private static final int MOVE_TICKS = 40;
    private static final double SQUAD_RANGE = 12.0;
    private static final double KEEP_DISTANCE = 12.0;
    private static final double BREACH_REACH = 3.5;

    private final PathfinderMob mob;
    private final Deque<BlockPos> queue = new ArrayDeque<>();
    private int placeCooldown, planCooldown, moveCooldown;
    private long nextBreachTick, nextBreachCheck;
    /** Ticks left on an armed charge; -1 while none is armed. */
    private int fuse = -1;
    /** Cached reachability of the commander. */
    private long reachCheckTick;
    private boolean reachable = true;
    /** Center of the pending blast. */
    private BlockPos fuseCenter;

    public EngineerGoal(PathfinderMob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    /**
     * The goal runs only while SiegeManager assigns this mob to a war as engineer, and it ends as
     * soon as that stops.
     */
    @Override public boolean canUse() { return SiegeManager.engineerWar(mob) != null; }
    @Override public boolean canContinueToUse() { return canUse(); }
    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void stop() {
        // A mob leaving the job under a lit fuse abandons it — he must never bank
        // an explosion.
        if (fuse >= 0) {
            fuse = -1;
            Breach.disarm(mob);
        }
        queue.clear();
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        War war = SiegeManager.engineerWar(mob);
        if (war == null || !(mob.level() instanceof ServerLevel level)) return;
        // Cleared on every tick so the engineer can be hurt, including while he stands under a lit
        // fuse.
        if (mob.isInvulnerable()) mob.setInvulnerable(false);
        // An armed charge overrides every other task. Until it blows, the engineer does nothing
        // but count down, even while the commander is gone.
        if (fuse >= 0) { tickFuse(level, war); return; }
        LivingEntity commander = SiegeManager.commanderEntity(level, war);
        if (commander == null) return;
        BlockState block = SiegeManager.buildBlock(war);

        // Settlement sieges: the assigned breacher works the gate instead.
        if (war.settlement != 0 && SettlementSieges.isBreacher(level, war, mob)) {
            tickBreacher(level, war, commander); return;
        }

        if (tryBreach(level, war, commander)) return;

        // 1. Place the queued wall blocks one at a time.
        if (!queue.isEmpty()) {
            if (--placeCooldown <= 0) {
                placeCooldown = PLACE_TICKS;
                // The block is removed from the queue even when it cannot be placed, so a skipped
                // spot is never retried.
                BlockPos pos = queue.poll();
                // The checks are repeated because the world may have changed since planning. The
                // lower row is queued first, so it gives the upper row its support. The budget is
                // checked last, so it is only spent on a placement that goes through.
                if (canPlace(level, pos) && hasSupport(level, pos)
                        && SiegeManager.useBuildBudget(war)) {
                    mob.getLookControl().setLookAt(Vec3.atCenterOf(pos));
                    mob.swing(InteractionHand.MAIN_HAND);
                    WorldRestore.place(level, war, pos, block);
                }
            }
            // While blocks remain queued he neither plans nor moves.
            return;
        }

        // 2. Plan a wall against whoever is shooting at his side.
        if (--planCooldown <= 0) {
            planCooldown = PLAN_TICKS;
            LivingEntity shooter = findThreat(level, war);
            if (shooter != null) {
                planWall(level, shooter);
                // He stops so the wall lands two blocks ahead of where he stood when it was
                // planned.
                if (!queue.isEmpty()) { mob.getNavigation().stop(); return; }
            }
        }

        // 3. Keep near the commander; walk straight to him when stuck or when
        //    no path reaches him.
        if (--moveCooldown <= 0 && !BreakBuildGoal.isSteering(mob)) {
            moveCooldown = MOVE_TICKS;
            if (war.stuck || !canReach(commander)) {
                mob.getNavigation().moveTo(commander, 1.0);
                return;
            }
            double dx = mob.getX() - commander.getX();
            double dz = mob.getZ() - commander.getZ();
            // He only repositions beyond 16 blocks, and then walks to a point 12 blocks out on his
            // own side. For example, 20 blocks east of the commander becomes a target 12 blocks
            // east. Between 12 and 16 blocks he stays put.
            if (dx * dx + dz * dz > 16.0 * 16.0) {
                Vec3 fromCommander = new Vec3(dx, 0, dz).normalize();
                Vec3 spot = commander.position().add(fromCommander.scale(KEEP_DISTANCE));
                mob.getNavigation().moveTo(spot.x, spot.y, spot.z, 1.0);
            }
        }
    }

    /**
     * The engineer's job during a settlement siege: go through open gates,
     * otherwise walk to the nearest closed gate block and charge it.
     */
    private void tickBreacher(ServerLevel level, War war, LivingEntity commander) {
        SettlementPlan.Gate breach = SettlementSieges.currentGate(level, war);
        if (breach == null) return;
        Vec3 via = SettlementSieges.viaOpenGates(level, war, mob);
        if (via != null) {
            if (--moveCooldown <= 0 && !BreakBuildGoal.isSteering(mob)) {
                moveCooldown = 20;
                mob.getNavigation().moveTo(via.x, via.y, via.z, 1.0);
            }
            return;
        }
        if (!SettlementSieges.mayBreach(war)) return; // holding
        BlockPos hole = SettlementSieges.nearestClosed(level, breach, mob.position());
        if (hole == null) return; // already open
        long now = level.getGameTime();
        Vec3 at = Vec3.atCenterOf(hole);
        // Distance is measured from mid-body to the block centre, so the hole must be within 3.5
        // blocks.
        if (mob.position().add(0, mob.getBbHeight() * 0.5, 0).distanceToSqr(at) <= BREACH_REACH * BREACH_REACH) {
            Config.BreachMode mode = Config.FW_SIEGE_BREACH.get();
            mob.getNavigation().stop();
            mob.getLookControl().setLookAt(at);
            // He halts and faces the hole even when breaching is off or cooling down, so he holds
            // his place at the gate.
            if (mode == Config.BreachMode.OFF || now < nextBreachTick) return;
            // The cooldown is configured in seconds and stored as an absolute game tick.
            nextBreachTick = now + Config.FW_SIEGE_BREACH_COOLDOWN.get() * 20L;
            Direction face = Direction.getNearest(mob.getX() - at.x, 0, mob.getZ() - at.z);
            BlockHitResult target = new BlockHitResult(at, face, hole, false);
            mob.swing(InteractionHand.MAIN_HAND);
            Breach.announce(level, war);
            if (mode == Config.BreachMode.TNT) Breach.placeCharge(level, war, mob, target);
            else startFuse(level, war, commander, hole);
        } else if (--moveCooldown <= 0 && !BreakBuildGoal.isSteering(mob)) {
            moveCooldown = 20;
            Vec3 front = SettlementSieges.front(breach);
            // Close to the wall is close enough — and never detour past the hole.
            if (mob.position().distanceToSqr(front) > 3.0 * 3.0
                    && mob.position().distanceToSqr(at) > front.distanceToSqr(at)) {
                mob.getNavigation().moveTo(front.x, front.y, front.z, 1.0);
            } else {
                mob.getNavigation().moveTo(at.x, hole.getY(), at.z, 1.0);
            }
        }
    }

    /**
     * Breach an obstacle between the engineer and an unreachable commander, or
     * arm the charge on the spot when standing beside the commander. Returns
     * whether a breach was started.
     */
    private boolean tryBreach(ServerLevel level, War war, LivingEntity commander) {
        Config.BreachMode mode = Config.FW_SIEGE_BREACH.get();
        long now = level.getGameTime();
        // Two separate timers: one between breaches, and one for the throttled obstacle scan.
        if (mode == Config.BreachMode.OFF || now < nextBreachTick || now < nextBreachCheck) return false;
        nextBreachCheck = now + 20; // wall scans and paths are not free, every tick

        if (mode == Config.BreachMode.EXPLODE && Config.FW_SIEGE_EXPLODE_AT_COMMANDER.get()) {
            double dx = mob.getX() - commander.getX();
            double dz = mob.getZ() - commander.getZ();
            // Within 3 blocks horizontally and 6 vertically of the commander, he arms the charge
            // where he stands.
            if (dx * dx + dz * dz <= 3.0 * 3.0 && Math.abs(mob.getY() - commander.getY()) <= 6.0) {
                nextBreachTick = now + Config.FW_SIEGE_BREACH_COOLDOWN.get() * 20L;
                startFuse(level, war, commander, mob.blockPosition());
                return true;
            }
        }

        if (war.settlement != 0 && !SettlementSieges.mayBreach(war)) return false; // holding: march, don't demolish
        // This is computed before the reach test because a close engineer breaches even while
        // navigation is still running.
        boolean close = mob.distanceTo(commander) <= Config.FW_SIEGE_BREACH_RANGE.get();
        if (canReach(commander)) return false;               // a road exists — walk it
        // Far away, not stuck and still walking, he waits to see whether the path works out.
        if (!close && !war.stuck && !mob.getNavigation().isDone()) return false; // still hoping for one
        BlockHitResult target = Breach.findObstacle(level, war, mob, commander, 5.0);
        if (target == null) return false;                    // no obstacle found

        nextBreachTick = now + Config.FW_SIEGE_BREACH_COOLDOWN.get() * 20L;
        mob.getNavigation().stop();
        mob.getLookControl().setLookAt(Vec3.atCenterOf(target.getBlockPos()));
        mob.swing(InteractionHand.MAIN_HAND);
        Breach.announce(level, war);
        if (mode == Config.BreachMode.TNT) {
            Breach.placeCharge(level, war, mob, target);
        } else {
            startFuse(level, war, commander, target.getBlockPos());
        }
        return true;
    }

    /** Arm the charge: stand still, glow, and warn the war's owner by radio. */
    private void startFuse(ServerLevel level, War war, LivingEntity commander, BlockPos center) {
        // Seconds are converted to ticks. Glowing lasts one second longer than the fuse, so it
        // cannot fade before the blast.
        int ticks = Config.FW_SIEGE_FUSE_SECONDS.get() * 20;
        fuse = ticks;
        // Kept as an immutable copy so the blast centre cannot shift if a mutable position is
        // passed in.
        fuseCenter = center.immutable();
        Breach.arm(mob);
        mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, ticks + 20, 0, false, false));
        mob.getNavigation().stop();
        level.playSound(null, mob.blockPosition(), SoundEvents.CREEPER_PRIMED, SoundSource.HOSTILE, 2.0f, 0.8f);
        Notices.radio(level, commander.position(), war.owner,
                "A sapper is arming his charge to the "
                        + WarManager.direction(commander.position(), mob.blockPosition())
                        + "! Shoot him before it blows!");
    }

    /** Hurts the commander if he stands within the blast radius at detonation. */
    private void damageCommander(ServerLevel level, War war) {
        double damage = Config.FW_SIEGE_ENGINEER_DAMAGE.get();
        LivingEntity commander = SiegeManager.commanderEntity(level, war);
        // Zero or negative damage turns the commander hit off.
        if (damage <= 0 || commander == null) return;
        // The reach is the blast radius plus 1.5 blocks. A radius of 3 hurts the commander within
        // 4.5 blocks of the centre.
        double reach = Config.FW_SIEGE_BREACH_RADIUS.get() + 1.5;
        if (commander.position().distanceToSqr(Vec3.atCenterOf(fuseCenter)) <= reach * reach) {
            commander.hurt(level.damageSources().explosion(mob, mob), (float) damage);
        }
    }

    private boolean canReach(LivingEntity commander) {
        long now = mob.level().getGameTime();
        // The path result is cached for 20 ticks, because pathfinding on every tick is costly.
        if (now >= reachCheckTick) {
            reachCheckTick = now + 20;
            Path path = mob.getNavigation().createPath(commander, 1);
            reachable = path != null && path.canReach();
        }
        return reachable;
    }

    /** Count the fuse down, then blast and remove the engineer. */
    private void tickFuse(ServerLevel level, War war) {
        mob.getNavigation().stop();
        level.sendParticles(ParticleTypes.SMOKE, mob.getX(), mob.getY() + mob.getBbHeight(),
                mob.getZ(), 2, 0.2, 0.1, 0.2, 0.01);
        // Pre-decrement: a fuse of N ticks blows on its Nth call, with a chime each whole second.
        if (--fuse > 0) {
            if (fuse % 20 == 0) {
                level.playSound(null, mob.blockPosition(), SoundEvents.TNT_PRIMED, SoundSource.HOSTILE, 1.0f, 1.6f);
            }
            return;
        }
        // Reset before the blast so that stop(), if it runs after the discard, does not disarm a
        // second time.
        fuse = -1;
        Breach.disarm(mob);
        Breach.blast(level, war, fuseCenter);
        damageCommander(level, war);
        // He is removed from the war's engineer roster before the entity goes, so the war is not
        // left counting a dead engineer.
        war.engineers.remove(mob.getUUID());
        SiegeManager.engineerLost(level, war);
        WarManager.setDirty();
        mob.discard();
    }

    /** The attacker hurting one of his own men within range of the engineer. */
    private LivingEntity findThreat(ServerLevel level, War war) {
        for (UUID id : war.side(1).members) {
            // A hurtTime above zero means the ally was hit recently.
            if (!(level.getEntity(id) instanceof LivingEntity ally) || !ally.isAlive() || ally.hurtTime <= 0) continue;
            if (ally.distanceToSqr(mob) > SQUAD_RANGE * SQUAD_RANGE) continue;
            LivingEntity shooter = ally.getLastHurtByMob();
            // Shooters within 4 blocks of the engineer are ignored.
            if (shooter != null && shooter.isAlive() && shooter.distanceToSqr(mob) > 4 * 4) return shooter;
        }
        return null;
    }

    /** A two-block-tall, three-wide screen between the engineer and the shooter. */
    private void planWall(ServerLevel level, LivingEntity shooter) {
        Direction toward = Direction.getNearest(shooter.getX() - mob.getX(), 0, shooter.getZ() - mob.getZ());
        if (toward.getAxis().isVertical()) return;
        Direction across = toward.getClockWise();
        // The wall stands two blocks toward the shooter. It is 3 wide and 2 high, so it holds at
        // most six blocks.
        BlockPos start = mob.blockPosition().relative(toward, 2);
        for (int h = 0; h < 2; h++) {
            for (int off = -1; off <= 1; off++) {
                BlockPos pos = start.relative(across, off).above(h);
                if (canPlace(level, pos)) queue.add(pos);
            }
        }
    }

    private static boolean canPlace(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A spot is usable only when it is replaceable, holds no fluid, and contains no living
        // entity.
        return state.canBeReplaced() && state.getFluidState().isEmpty()
                && level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty();
    }

    private static boolean hasSupport(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }
}
