package dev.lorvilor.ai;

import dev.lorvilor.factions.Factions;
import dev.lorvilor.weapons.VanillaWeapons;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Combat behaviour for vanilla-style ranged weapons (bows and crossbows): the mob draws the weapon
 * and fires a real vanilla arrow.
 *
 * <p>Behaviour:
 * <ul>
 *   <li><b>Re-position</b>: if the target is too far or hasn't been seen for long enough, path toward
 *       it; once it can see the target and is in range it stops and shoots.</li>
 *   <li><b>De-bunch</b>: if the target is right on top of it (&lt; {@link #TOO_CLOSE}), path to a random
 *       spot away from the target.</li>
 *   <li><b>Friendly-fire</b>: never looses a shot with a {@link #isFriendly friendly} in the line of
 *       fire — it sidesteps instead.</li>
 * </ul>
 */
public class VanillaRangedGoal extends Goal {

    /**
     * A bow is ready after 20 ticks of drawing. A crossbow is ready after 25 + 8 = 33, with the
     * load-end sound at tick 25.
     */
    private static final int BOW_DRAW_TICKS = 20;
    private static final int BOW_COOLDOWN_TICKS = 15;
    // Crossbow rhythm: charge, then aim, before the shot.
    private static final int CROSSBOW_CHARGE_TICKS = 25;
    private static final int CROSSBOW_AIM_TICKS = 8;
    private static final int CROSSBOW_COOLDOWN_TICKS = 10;     // gap after a shot before re-drawing
    private static final double BOW_RANGE = 18.0;               // past this, close in
    private static final double CROSSBOW_RANGE = 20.0;
    private static final double TOO_CLOSE = 4.5;                // under this, spread out
    private static final double SPEED = 1.0;
    private static final int SIDESTEP_COOLDOWN_TICKS = 30;

    private final PathfinderMob mob;
    private LivingEntity target;
    /** Ticks spent drawing; {@code -1} = idle. */
    private int drawTicks = -1;
    private int cooldown;
    private int seeTicks;
    private int sidestepCooldown;
    private int repathCooldown;

    public VanillaRangedGoal(PathfinderMob mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity t = mob.getTarget();
        return t != null && t.isAlive() && VanillaWeapons.isRanged(mob.getMainHandItem());
    }

    @Override
    public boolean canContinueToUse() {
        // A switch to another target ends the goal, so start captures the new target and resets
        // the draw.
        return canUse() && mob.getTarget() == target;
    }

    @Override
    public void start() {
        target = mob.getTarget();
        drawTicks = -1;
        seeTicks = 0;
        mob.setAggressive(true);
    }

    @Override
    public void stop() {
        target = null;
        drawTicks = -1;
        if (mob.isUsingItem()) mob.stopUsingItem();
        mob.setAggressive(false);
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    private boolean crossbow() { return VanillaWeapons.isCrossbow(mob.getMainHandItem()); }

    private double range() { return crossbow() ? CROSSBOW_RANGE : BOW_RANGE; }

    @Override
    public void tick() {
        LivingEntity t = target;
        if (t == null) return;

        if (cooldown > 0) cooldown--;
        if (sidestepCooldown > 0) sidestepCooldown--;
        if (repathCooldown > 0) repathCooldown--;

        mob.getLookControl().setLookAt(t, 30.0F, 30.0F);
        boolean sees = mob.getSensing().hasLineOfSight(t);
        // Clamped to [-60, 100]. After a long loss of sight the mob needs up to 65 visible ticks
        // before it stops re-pathing, and sight held for 20 ticks halts an approach under way.
        seeTicks = sees ? Math.min(seeTicks + 1, 100) : Math.max(seeTicks - 1, -60);
        double dist = mob.distanceTo(t);
        double range = range();

        // Re-position: too far, or can't see the target → path in to reacquire; stand and shoot once held.
        if (dist > range || seeTicks < 5) {
            if (repathCooldown <= 0) {
                mob.getNavigation().moveTo(t, SPEED);
                // The path is re-issued at most every 10 ticks, so a moving target is followed
                // without replanning each tick.
                repathCooldown = 10;
            }
        } else if (dist < TOO_CLOSE && mob.getNavigation().isDone()) {
            // De-bunch: too close — random spot away from the target.
            var away = DefaultRandomPos.getPosAway(mob, 8, 4, t.position());
            // Chosen only while navigation is idle, so a running escape path is not replaced each
            // tick. If no spot is found, the mob stays put.
            if (away != null) mob.getNavigation().moveTo(away.x, away.y, away.z, SPEED);
        } else if (dist >= TOO_CLOSE && sidestepCooldown <= 0 && mob.getNavigation().isInProgress() && seeTicks >= 20) {
            mob.getNavigation().stop();
        }

        // Draw only while the target is visible, whether or not a teammate is momentarily in the way.
        if (drawTicks < 0) {
            if (cooldown <= 0 && sees) {
                mob.startUsingItem(InteractionHand.MAIN_HAND);
                drawTicks = 0;
                if (crossbow()) loadingSound(true);
            }
            // Nothing more this tick; drawing counts from the next one.
            return;
        }

        drawTicks++;
        boolean ready = crossbow() ? drawTicks >= CROSSBOW_CHARGE_TICKS + CROSSBOW_AIM_TICKS : drawTicks >= BOW_DRAW_TICKS;
        if (crossbow() && drawTicks == CROSSBOW_CHARGE_TICKS) loadingSound(false);
        if (!ready) return;

        // Hold the shot while out of position (lost sight or too far) — retried on a later tick.
        if (!sees || dist > range + 4.0) return;

        // A friendly in the line of fire: sidestep instead of shooting.
        if (hasFriendlyInLineOfFire()) {
            // The draw is kept, so the shot fires on the first tick the lane is clear. Sidesteps
            // are spaced 30 ticks apart.
            sidestep();
            return;
        }
        shoot();
    }

    private void shoot() {
        boolean cb = crossbow();
        ItemStack weapon = mob.getMainHandItem();
        AbstractArrow arrow = ProjectileUtil.getMobArrow(mob, new ItemStack(Items.ARROW), 1.6F, weapon);
        // Mobs don't use up arrows, so the shot can't be picked back up.
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        double dx = target.getX() - mob.getX();
        // Aims at one third of the target's height above its feet.
        double dy = target.getY(0.3333333333333333) - arrow.getY();
        double dz = target.getZ() - mob.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Difficulty ids run 0 to 3 from Peaceful to Hard, giving a spread of 14, 10, 6 or 2. The
        // crossbow takes 2 less with a floor of 1, giving 12, 8, 4 or 1.
        float inaccuracy = 14 - mob.level().getDifficulty().getId() * 4;   // higher difficulty tightens the spread
        float speed = cb ? 2.0F : 1.6F;
        // Lift grows with horizontal distance to counter arrow drop. At 15 blocks the bow adds 3
        // blocks and the crossbow 1.8.
        arrow.shoot(dx, dy + horiz * (cb ? 0.12 : 0.20), dz, speed, cb ? Math.max(1.0F, inaccuracy - 2.0F) : inaccuracy);
        mob.level().addFreshEntity(arrow);
        // Pitch falls between about 0.83 and 1.25.
        if (cb) mob.playSound(SoundEvents.CROSSBOW_SHOOT, 1.0F, 1.0F / (mob.getRandom().nextFloat() * 0.4F + 0.8F));
        else mob.playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (mob.getRandom().nextFloat() * 0.4F + 0.8F));
        mob.stopUsingItem();
        drawTicks = -1;
        cooldown = cb ? CROSSBOW_COOLDOWN_TICKS : BOW_COOLDOWN_TICKS;
    }

    private void loadingSound(boolean start) {
        var ev = start ? SoundEvents.CROSSBOW_LOADING_START : SoundEvents.CROSSBOW_LOADING_END;
        mob.playSound(ev.value(), 0.6F, 1.0F);
    }

    /** Step to a random nearby spot rather than fire a shot that might hit a friendly. */
    private void sidestep() {
        if (sidestepCooldown > 0) return;
        sidestepCooldown = SIDESTEP_COOLDOWN_TICKS;
        Vec3 spot = DefaultRandomPos.getPos(mob, 5, 2);
        if (spot != null) mob.getNavigation().moveTo(spot.x, spot.y, spot.z, SPEED);
    }

    private boolean isFriendly(LivingEntity e) {
        Boolean f = Factions.avoidHitting(mob, e);
        if (f != null) return f;
        // Without a faction verdict, spare anything that isn't a hostile monster.
        return !(e instanceof Enemy);
    }

    private boolean hasFriendlyInLineOfFire() {
        Vec3 from = mob.getEyePosition();
        Vec3 to = target.getBoundingBox().getCenter();
        Vec3 dir = to.subtract(from);
        double lenSq = dir.lengthSqr();
        // With the target centre at the eye point there is no lane to check.
        if (lenSq < 1.0E-4) return false;
        // The lane widens with distance: 0.6 at point blank, 1.4 at 20 blocks.
        double lineWidth = 0.6 + Math.sqrt(lenSq) * 0.04;
        // A coarse box around the shot; the exact distance test below narrows it.
        AABB lane = new AABB(from, to).inflate(lineWidth);
        for (LivingEntity other : mob.level().getEntitiesOfClass(LivingEntity.class, lane,
                e -> e != mob && e != target && e.isAlive() && !e.isSpectator() && isFriendly(e))) {
            Vec3 c = other.getBoundingBox().getCenter();
            double along = c.subtract(from).dot(dir) / lenSq;
            // Entities in the first or last 2% of the path, or behind either end, are ignored.
            if (along <= 0.02 || along >= 0.98) continue;
            // A hit means the centre lies within half the lane width plus half its own width of
            // the shot line. For a 0.6-wide mob in a 1.4 lane, that is 1.0.
            double reach = (lineWidth) * 0.5 + other.getBbWidth() * 0.5;
            if (from.add(dir.scale(along)).distanceToSqr(c) <= reach * reach) return true;
        }
        return false;
    }
}
