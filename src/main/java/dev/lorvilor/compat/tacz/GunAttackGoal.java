package dev.lorvilor.compat.tacz;

import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import dev.lorvilor.AmmoUtil;
import dev.lorvilor.Config;
import dev.lorvilor.Messages;
import dev.lorvilor.ai.CombatProfile;
import dev.lorvilor.ai.GunGoal;
import dev.lorvilor.diplomacy.Diplomacy;
import dev.lorvilor.factions.BreakBuildGoal;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.Relation;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Core shooting brain for TaCZ guns: aims with line-of-sight checks,
 * manages reloads, strafes between shots, and triggers the underlying TaCZ guns
 * through the {@link IGunOperator} façade.
 *
 * <p>Engagement ranges, spread and movement speed come from {@link CombatProfile},
 * which is resolved from the held gun whenever it is drawn.</p>
 */
public class GunAttackGoal extends Goal implements GunGoal {

    /**
     * Line of sight is only re-checked every 5 ticks; in between, cachedLineOfSight may be up to 5
     * ticks stale.
     */
    private static final int LOS_CHECK_INTERVAL = 5;
    private static final int PATH_UPDATE_INTERVAL = 10;
    /** Cooldown set after each reposition attempt so we don't move every tick. */
    private static final int REPOSITION_COOLDOWN_TICKS = 40;
    /** Backward and sideways strafe factors while retreating. */
    private static final float RETREAT_BACKWARD = 0.9F;
    private static final float RETREAT_SIDEWAYS = 0.35F;

    private final PathfinderMob mob;
    private final boolean hostileShooter;
    /**
     * Set when the mob's brain registers an attack-target memory. The brain then owns
     * movement, so this goal issues no navigation or strafing of its own.
     */
    private final boolean brainMovement;

    /** The stack currently drawn in the main hand, so we can re-draw on switches. */
    private ItemStack drawnStack = ItemStack.EMPTY;
    private CombatProfile profile;

    /** Ticks left before the current mag-reload finishes; -1 when not reloading. */
    private int reloadTicks = -1;

    /** Throttle for LOS and pathing checks. */
    private int losCheckCooldown;
    private boolean cachedLineOfSight;
    private int pathCooldown;
    private int repositionCooldown;

    /** Whether the next shot aims at the target's head rather than its body centre. */
    private boolean aimAtHead;

    /** The player last warned, and the ticks left in their warning. */
    private UUID warnedTarget;
    private int warningTicks;

    /**
     * Ticks spent waiting on the gun's shoot cooldown while the target stays in
     * range and visible. Past {@link #MAX_COOLDOWN_WAIT_TICKS} the shot is tried anyway.
     */
    private int cooldownWaitTicks;
    private static final int MAX_COOLDOWN_WAIT_TICKS = 40;

    /** Game tick before which the next shot is held back (smart-fire pacing). */
    private long nextShotTick;

    /** Rounds fired in a row, for the auto/burst pacing rhythm. */
    private int burstCount;

    /** Whether we are currently back-pedalling away from the target. */
    private boolean retreating;

    /** Countdown until the next random strafing direction switch. */
    private int strafeSwitchTicks;

    /** +1 or -1: which side we strafe toward while backing off. */
    private float strafeSide = 1f;

    public GunAttackGoal(final PathfinderMob shooter) {
        this.mob = shooter;
        this.hostileShooter = shooter instanceof Enemy;
        this.brainMovement = shooter.getBrain()
                .checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED);
        // MOVE and LOOK make this goal exclusive with other goals claiming either flag.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        final LivingEntity target = this.mob.getTarget();
        return target != null
                && target.isAlive()
                && this.holdsGun()
                && (this.hasAnyAmmo() || this.keepsDistanceWithoutAmmo());
    }

    @Override
    public boolean canContinueToUse() {
        final LivingEntity target = this.mob.getTarget();
        // An in-progress reload keeps the goal alive even when hasAnyAmmo reports nothing, so the
        // timer can finish.
        return target != null
                && target.isAlive()
                && this.holdsGun()
                && (this.reloadTicks >= 0 || this.hasAnyAmmo() || this.keepsDistanceWithoutAmmo());
    }

    /** Stay active without ammo so the mob can keep its distance from the target. */
    private static boolean keepsDistanceWithoutAmmo() {
        return Config.AI_OUT_OF_AMMO.get() == Config.OutOfAmmo.KEEP_DISTANCE;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Every counter here (reload, warning, cooldowns, pacing) counts game ticks, so the goal
        // must tick every game tick.
        return true;
    }

    @Override
    public void start() {
        // Force gunners to be right-handed.
        if (this.mob.isLeftHanded()) this.mob.setLeftHanded(false);
        if (this.hostileShooter) this.mob.setAggressive(true);
        // Zero cooldowns make the first tick check line of sight and path at once.
        this.losCheckCooldown = 0;
        this.pathCooldown = 0;
        this.retreating = false;
    }

    @Override
    public void stop() {
        final IGunOperator op = IGunOperator.fromLivingEntity(this.mob);
        op.aim(false);
        if (this.hostileShooter) this.mob.setAggressive(false);
        if (!this.brainMovement) this.mob.getNavigation().stop();
        this.stopStrafing();
        // Abandons any reload in progress without transferring ammo.
        this.reloadTicks = -1;
        // Clearing this means the same player is warned afresh the next time the goal starts.
        this.warnedTarget = null;
    }

    @Override
    public void tick() {
        final LivingEntity target = this.mob.getTarget();
        final ItemStack gunStack = this.mob.getMainHandItem();
        final IGun iGun = IGun.getIGunOrNull(gunStack);
        // drawIfNeeded below is what makes profile non-null, so nothing may read profile before it
        // runs.
        if (target == null || iGun == null) return;

        final IGunOperator op = IGunOperator.fromLivingEntity(this.mob);

        // Counted down before any early return so they also run during reloads and approach.
        if (this.repositionCooldown > 0) this.repositionCooldown--;
        if (this.pathCooldown > 0) this.pathCooldown--;

        this.drawIfNeeded(gunStack, op);
        this.mob.getLookControl().setLookAt(target, 30f, 30f);

        final double dist = this.mob.distanceTo(target);

        // Reload state machine: spin down the timer, don't shoot, hold ground.
        if (this.reloadTicks >= 0) {
            op.aim(false);
            this.holdOrRetreat(target, dist);
            this.tickReload(gunStack, iGun);
            return;
        }

        // Nothing to fire: stand by, backing off inside the preferred range.
        if (!this.hasAnyAmmo()) {
            op.aim(false);
            this.holdOrRetreat(target, dist);
            return;
        }

        // After start() the counter is 0, so the pre-decrement makes it -1 and forces an immediate
        // check.
        if (--this.losCheckCooldown <= 0) {
            this.cachedLineOfSight = this.mob.getSensing().hasLineOfSight(target);
            this.losCheckCooldown = LOS_CHECK_INTERVAL;
        }

        if (!this.cachedLineOfSight || dist > this.profile.maxRange()) {
            // Approach the target until line-of-sight comes back within engagement range.
            op.aim(false);
            this.stopStrafing();
            this.retreating = false;
            this.moveTowards(target);
            return;
        }

        this.keepDistance(target, dist);
        // Aims down sights only while holding ground; a retreating mob shoots from the hip.
        op.aim(!this.retreating);

        // The player gets a beat to lower their weapon before any shot is fired.
        if (this.isInWarningPhase(target)) return;

        // Too close to the target to shoot safely.
        if (dist < this.profile.minSafeShootingDistance()) return;

        // Magazine-fed gun with nothing loaded: reload instead of shooting.
        if (!AmmoUtil.isInventoryFed(gunStack)
                && AmmoUtil.loadedRounds(gunStack) <= 0) {
            this.startReload(gunStack);
            return;
        }

        // Intentional rate limiting (semi cadence / burst rhythm), not a cooldown dance.
        if (Config.SMART_FIRE_ENABLED.get() && this.mob.level().getGameTime() < this.nextShotTick) {
            return;
        }

        // Don't fire into the shoot cooldown — wait it out, up to the wait bound.
        if (op.getSynShootCoolDown() > 0) {
            if (this.cooldownWaitTicks < MAX_COOLDOWN_WAIT_TICKS) {
                this.cooldownWaitTicks++;
                return;
            }
            // Stuck waiting too long: let the shot take.
        }
        // Any tick that gets past the wait, including one that gave up waiting, starts the next
        // wait from zero.
        this.cooldownWaitTicks = 0;

        if (this.hasFriendlyInLineOfFire(this.mob.getEyePosition(), target)) {
            // A friendly in the lane would eat the shot — try to find a clean angle instead.
            if (this.repositionCooldown <= 0 && !this.retreating) this.repositionAround(target);
            return;
        }

        // Element 0 is pitch, element 1 is yaw.
        float[] aim = this.computeAim(target);
        float pitch = aim[0];
        float yaw = aim[1];
        // The body is turned only while not following a path, so an active path keeps its walking
        // direction.
        if (this.mob.getNavigation().isDone()) {
            this.mob.setYRot(yaw);
            this.mob.setYBodyRot(yaw);
        }
        this.mob.setYHeadRot(yaw);
        this.mob.setXRot(pitch);

        final ShootResult result = op.shoot(() -> pitch, () -> yaw);
        switch (result) {
            case SUCCESS -> {
                // Roll for a deliberate head shot on the next shot.
                this.aimAtHead = this.mob.getRandom().nextDouble() < Config.AI_HEADSHOT_CHANCE.get();
                this.scheduleNextShot(gunStack, iGun);
            }
            case NEED_BOLT -> op.bolt();
            case NO_AMMO -> {
                if (!AmmoUtil.isInventoryFed(gunStack)) this.startReload(gunStack);
            }
            // Forgetting the drawn stack makes drawIfNeeded draw again next tick.
            case NOT_DRAW -> this.drawnStack = ItemStack.EMPTY;
            default -> {}
        }
    }

    /**
     * Spaces out the next shot per the gun's fire mode, mimicking a player's rhythm.
     * Auto and burst guns pause after every configured number of shots.
     */
    private void scheduleNextShot(final ItemStack gunStack, final IGun iGun) {
        if (!Config.SMART_FIRE_ENABLED.get()) return;
        final long now = this.mob.level().getGameTime();
        // After a long reload/out-of-range gap the burst count would be stale — restart the rhythm.
        if (now - this.nextShotTick > 40) this.burstCount = 0;

        final double rate;
        final FireMode mode = iGun.getFireMode(gunStack);
        // The sniper profile uses its own rate whatever the gun's fire mode.
        if ("sniper".equals(this.profile.name())) {
            rate = Config.SMART_FIRE_SNIPER_RATE.get();
        } else if (mode == FireMode.AUTO
                || mode == FireMode.BURST) {
            final int burst = Config.SMART_FIRE_BURST_SHOTS.get();
            // With burst 3 the third consecutive shot triggers the pause; burst 0 or below
            // disables pauses.
            if (burst > 0 && ++this.burstCount >= burst) {
                this.burstCount = 0;
                this.nextShotTick = now
                        + Math.max(1, Math.round(Config.SMART_FIRE_BURST_PAUSE.get() * 20));
                return;
            }
            rate = Config.SMART_FIRE_AUTO_RATE.get();
        } else {
            rate = Config.SMART_FIRE_SEMI_RATE.get();
        }
        // Rate is shots per second: rate 4 gives 5 ticks; rate 30 gives 0.67, rounded and floored
        // to 1.
        this.nextShotTick = now + Math.max(1, Math.round(20.0 / rate));
    }

    private void moveTowards(final LivingEntity target) {
        if (this.brainMovement) return;
        // A BreakBuildGoal is steering this mob — don't override its path.
        if (BreakBuildGoal.isSteering(this.mob)) return;
        if (this.pathCooldown <= 0) {
            this.mob.getNavigation().moveTo(target, this.profile.moveSpeed());
            // Re-paths at most every 10 ticks, keeping the current path in between.
            this.pathCooldown = PATH_UPDATE_INTERVAL;
        }
    }

    /**
     * Holds at the profile's preferred range. Inside {@link CombatProfile#retreatDistance()}
     * the mob back-pedals, and keeps backing off until it is back out at the preferred
     * range. Beyond the preferred range plus {@link #DISTANCE_TOLERANCE} it advances,
     * unless it is a war mob; otherwise it holds position.
     */
    private void keepDistance(final LivingEntity target, final double dist) {
        if (this.brainMovement) {
            // The brain owns movement — don't back-pedal manually and fight it.
            this.retreating = false;
            return;
        }
        // Hysteresis: retreat starts below retreatDistance and ends only at preferredDistance,
        // e.g. 4 and 10 blocks. A retreatDistance of 0 or less never starts one.
        if (this.profile.retreatDistance() > 0 && dist < this.profile.retreatDistance()) {
            this.retreating = true;
        } else if (dist >= this.profile.preferredDistance()) {
            this.stopStrafing();
            this.retreating = false;
        }
        if (this.retreating) {
            this.retreatFrom(target);
        } else if (dist > this.profile.preferredDistance() + DISTANCE_TOLERANCE
                && !Factions.isWarMob(this.mob)) {
            this.stopStrafing();
            this.moveTowards(target);
        } else {
            // Hold and fire; clear any stale approach path unless a reposition is underway.
            this.stopStrafing();
            // A positive reposition cooldown means a sidestep path may be running, so it is left
            // alone.
            if (this.repositionCooldown <= 0) this.mob.getNavigation().stop();
        }
    }

    /** While not shooting: backs off inside the preferred distance, otherwise holds position. */
    private void holdOrRetreat(final LivingEntity target, final double dist) {
        if (this.brainMovement) return;
        // No hysteresis here: any distance under the preferred range backs off.
        if (dist < this.profile.preferredDistance()) {
            this.retreatFrom(target);
        } else {
            this.stopStrafing();
            this.mob.getNavigation().stop();
        }
    }

    /** Steps backward (diagonally) to regain safe distance while facing the foe. */
    private void retreatFrom(final LivingEntity target) {
        if (this.brainMovement) return;
        // The path is dropped so navigation does not overwrite the strafe input.
        this.mob.getNavigation().stop();
        this.faceTarget(target);

        // Periodically flip which side we drift toward so it doesn't look robotic.
        if (--this.strafeSwitchTicks <= 0) {
            this.strafeSide = this.mob.getRandom().nextBoolean() ? 1f : -1f;
            // Next switch in 30 to 59 ticks.
            this.strafeSwitchTicks = 30 + this.mob.getRandom().nextInt(30);
        }

        final float speed = (float) this.profile.moveSpeed();
        // Negative forward = move back; strafe = drift to the side.
        this.mob.getMoveControl().strafe(
                -RETREAT_BACKWARD * speed,
                RETREAT_SIDEWAYS * this.strafeSide * speed);
        this.retreating = true;
    }

    /** Zeroes the strafe input if a retreat was in progress. */
    private void stopStrafing() {
        // Only a retreat sets strafe input, so otherwise it is left untouched.
        if (this.retreating) this.mob.getMoveControl().strafe(0f, 0f);
    }

    private void faceTarget(final LivingEntity target) {
        final double dx = target.getX() - this.mob.getX();
        final double dz = target.getZ() - this.mob.getZ();
        // atan2 angle minus 90 gives Minecraft yaw, where 0 faces +Z: a target due +Z gives
        // atan2(1, 0) = 90, so yaw 0.
        final float yaw = (float) (Mth.atan2(dz, dx) * (180f / Math.PI)) - 90f;
        this.mob.setYRot(yaw);
        this.mob.setYBodyRot(yaw);
        this.mob.setYHeadRot(yaw);
    }

    /**
     * Player targets of a non-hostile shooter get a {@code WARNING_SECONDS} grace period
     * on sight: the mob holds fire while aiming and sends a "lower your weapon" warning.
     * Hostile shooters never warn, and enemies and aggressors get no warning.
     *
     * <p>If enabled, lowering your weapon during the warning makes the mob stand down,
     * unless you are disguised.</p>
     *
     * @return true while still warning — the caller must not fire
     */
    private boolean isInWarningPhase(final LivingEntity target) {
        if (this.hostileShooter || !(target instanceof Player player)) return false;
        // An enemy of the mob's faction is shot without warning.
        if (Factions.relation(this.mob, player)
                == Relation.ENEMY) {
            return false;
        }

        // Known aggressors get no warning, only a one-time announcement.
        if (Diplomacy.isAggressor(player)) {
            // One announcement per player; warningTicks 0 means that player later gets no warning
            // until warnedTarget changes.
            if (!player.getUUID().equals(this.warnedTarget)) {
                this.warnedTarget = player.getUUID();
                this.warningTicks = 0;
                Messages.guard(player, "aggressor",
                        "You'll pay for that! Open fire!");
            }
            return false;
        }

        // Read live so config changes take effect without re-spawning the mob.
        final double warningSeconds = Config.WARNING_SECONDS.get();
        if (warningSeconds <= 0) return false;

        // First sighting of this player: start the warning.
        if (!player.getUUID().equals(this.warnedTarget)) {
            this.warnedTarget = player.getUUID();
            // Seconds to ticks: 3 s gives 60 ticks.
            this.warningTicks = (int) Math.round(warningSeconds * 20);

            // Players with earlier strikes get a sharper warning.
            if (Diplomacy.getStrikes(player) > 0) {
                Messages.guard(player, "strike_warning",
                        "Hey! Watch it! Lower your weapon, or we open fire!");
            } else {
                Messages.guard(player, "warning",
                        "Halt! Lower your weapon, or we open fire!");
            }
        }

        // Each warning tick returns true; only once the count reaches 0 does the caller fire.
        if (this.warningTicks > 0) {
            this.warningTicks--;
            // Weapon lowered: stand down early. Disguised players don't get to stand down.
            final boolean standDownAllowed = Config.LOWER_WEAPON_STANDS_DOWN.get();
            // Checked on every warning tick, so lowering the weapon at any point stands the mob
            // down.
            if (standDownAllowed && !Diplomacy.isHoldingWeapon(player)
                    && !Diplomacy.isDisguised(player)) {
                this.standDown(player);
            }
            return true;
        }
        return false;
    }

    /** The player lowered their weapon: forgive the standoff, clear targeting. */
    private void standDown(final Player player) {
        Diplomacy.standDown(player);
        Diplomacy.clearDisguiseTarget(this.mob);
        // With no target, canContinueToUse fails and the goal stops.
        this.mob.setTarget(null);
        if (this.mob instanceof NeutralMob neutral) {
            neutral.stopBeingAngry();
        }
        Messages.guard(player, "stand_down", "Good. Keep it that way.");
    }

    private boolean holdsGun() {
        return IGun.getIGunOrNull(this.mob.getMainHandItem()) != null;
    }

    /** Keeps the gun drawn: re-draws when the held stack changes or on first use. */
    private void drawIfNeeded(final ItemStack gunStack, final IGunOperator op) {
        // Compared by reference: a new stack instance of the same gun also re-draws, re-resolves
        // the profile and drops any reload in progress.
        if (this.drawnStack != gunStack) {
            op.draw(this.mob::getMainHandItem);
            this.drawnStack = gunStack;
            this.profile = CombatProfile.forGun(gunStack);
            this.reloadTicks = -1;
        }
        // Also resolves the profile when the goal first ticks holding the stack it last drew.
        if (this.profile == null) this.profile = CombatProfile.forGun(gunStack);
    }

    /** @return true if any rounds are loaded in the gun or available in inventory. */
    private boolean hasAnyAmmo() {
        final ItemStack gunStack = this.mob.getMainHandItem();
        final IGun iGun = IGun.getIGunOrNull(gunStack);
        if (iGun == null) return false;
        if (AmmoUtil.loadedRounds(gunStack) > 0) return true;

        final Optional<GunData> data = TaczGuns.getGunData(gunStack);
        // A gun with no ammo id counts no inventory ammo.
        final ResourceLocation ammoId = data.map(GunData::getAmmoId).orElse(null);
        return ammoId != null && AmmoUtil.countAmmo(this.mob, ammoId) > 0;
    }

    /** Kicks off a mag-reload, deferring the actual ammo transfer to {@link #tickReload}. */
    private void startReload(final ItemStack gunStack) {
        if (AmmoUtil.isInventoryFed(gunStack)) {
            this.reloadTicks = -1;
            return;
        }
        final Optional<GunData> data = TaczGuns.getGunData(gunStack);
        if (data.isEmpty() || data.get().getAmmoId() == null
                || AmmoUtil.countAmmo(this.mob, data.get().getAmmoId()) <= 0) {
            this.reloadTicks = -1;
            return;
        }
        // Falls back to 2.5 s when the gun has no feed data; the empty-mag time is always used.
        float reloadSeconds = 2.5f;
        if (data.get().getReloadData() != null
                && data.get().getReloadData().getFeed() != null) {
            reloadSeconds = data.get().getReloadData().getFeed().getEmptyTime();
        }
        // 2.5 s at multiplier 1.0 gives 50 ticks; multiplier 0.1 gives 5, raised to the 10-tick
        // floor.
        this.reloadTicks = Math.max(MIN_RELOAD_TICKS,
                Math.round(reloadSeconds * 20f * Config.AI_RELOAD_TIME_MULTIPLIER.get().floatValue()));
    }

    /** Finishes a completed reload: pulls ammo, chambers a round as needed. */
    private void tickReload(final ItemStack gunStack, final IGun iGun) {
        // The transfer happens on the tick the counter reaches 0; the -1 reset returns the goal to
        // shooting.
        if (--this.reloadTicks > 0) return;
        this.reloadTicks = -1;
        final Optional<GunData> data = TaczGuns.getGunData(gunStack);
        if (data.isEmpty() || data.get().getAmmoId() == null) return;

        final GunData gunData = data.get();
        // Capacity is at least 1 so a zero ammo amount still loads something.
        final int capacity = Math.max(1, gunData.getAmmoAmount());
        final int currentLoaded = iGun.getCurrentAmmoCount(gunStack);
        final int newLoaded;
        if (TaczGuns.isFuelFedData(gunData)) {
            // A fuel tank brims to capacity in one transfer; a canister item is consumed.
            newLoaded = AmmoUtil.takeAmmo(this.mob, gunData.getAmmoId(), 1) > 0
                    ? capacity : currentLoaded;
        } else {
            // Asks only for the missing rounds; taken may be fewer if inventory runs short.
            final int taken = AmmoUtil.takeAmmo(this.mob, gunData.getAmmoId(),
                    Math.max(0, capacity - currentLoaded));
            newLoaded = currentLoaded + taken;
        }
        // Closed-bolt guns need a chambered round; one loaded round moves into the barrel.
        if (gunData.getBolt() != Bolt.OPEN_BOLT
                && !iGun.hasBulletInBarrel(gunStack) && newLoaded > 0) {
            iGun.setBulletInBarrel(gunStack, true);
            iGun.setCurrentAmmoCount(gunStack, newLoaded - 1);
        } else {
            iGun.setCurrentAmmoCount(gunStack, newLoaded);
        }
    }

    /** Total aim wobble: the profile's inherent spread plus any configured side penalty. */
    private double spreadDegrees() {
        // Hostile shooters take the monster penalty, all others the friendly one.
        final double penalty = this.hostileShooter ? Config.MONSTER_SPREAD_DEGREES.get()
                : Config.FRIENDLY_SPREAD_DEGREES.get();
        return this.profile.spreadDegrees() + penalty;
    }

    /** Pitch and yaw toward the target's head or body centre, with spread wobble. */
    private float[] computeAim(final LivingEntity target) {
        final double targetY = this.aimAtHead
                ? target.getEyeY()
                : target.getY() + target.getBbHeight() * 0.5;

        final double dx = target.getX() - this.mob.getX();
        final double dy = targetY - this.mob.getEyeY();
        final double dz = target.getZ() - this.mob.getZ();
        final double horiz = Math.sqrt(dx * dx + dz * dz);

        float yaw = (float) (Mth.atan2(dz, dx) * (180f / Math.PI)) - 90f;
        // Negated because Minecraft pitch is negative when looking up.
        float pitch = (float) -(Mth.atan2(dy, horiz) * (180f / Math.PI));

        // Gaussian wobble: the profile's inherent spread plus the side's accuracy penalty.
        final double spreadDeg = this.spreadDegrees();
        if (spreadDeg > 0) {
            // Gaussian standard deviation is half the spread: 4 degrees gives 2 degrees.
            final float scatterFactor = 0.5f;
            yaw += (float) (this.mob.getRandom().nextGaussian() * spreadDeg * scatterFactor);
            pitch += (float) (this.mob.getRandom().nextGaussian() * spreadDeg * scatterFactor);
        }
        // Pitch is clamped to the valid look range; yaw is left unbounded.
        return new float[] { Mth.clamp(pitch, -90f, 90f), yaw };
    }

    /** Shortest reload the AI will take, in ticks. */
    private static final int MIN_RELOAD_TICKS = 10;
    /** Blocks beyond the preferred distance before the mob advances again. */
    private static final double DISTANCE_TOLERANCE = 2.0;

    /** Whether {@code entity} should be shielded from this mob's fire, per relations. */
    private boolean isFriendly(final LivingEntity entity) {
        final Boolean override = Factions.avoidHitting(this.mob, entity);
        // A faction answer, when present, overrides the side rule below.
        if (override != null) return override;
        // Hostile shooters protect their own kind; guards/neutrals protect everyone but monsters.
        final boolean sameSide = entity instanceof Enemy;
        // Hostile shooters spare other Enemy mobs; everyone else spares every non-Enemy.
        return this.hostileShooter ? sameSide : !sameSide;
    }

    /** How many random positions to try when repositioning. */
    private static final int REPOSITION_ATTEMPTS = 10;

    /**
     * Whether any shielded entity sits close enough to the from→target ray to eat the shot.
     * The protection corridor starts at the configured width and widens toward the target
     * with the gun's spread cone.
     */
    private boolean hasFriendlyInLineOfFire(final Vec3 from,
                                            final LivingEntity target) {
        final double baseWidth = Config.AI_FRIENDLY_FIRE_WIDTH.get();
        // A width of 0 or less turns friendly-fire avoidance off.
        if (baseWidth <= 0) return false;

        final Vec3 to = target.getBoundingBox().getCenter();
        final Vec3 along = to.subtract(from);
        final double lenSqr = along.lengthSqr();
        // Muzzle and target centre nearly coincide, so there is no lane to test.
        if (lenSqr < 1.0e-4) return false;
        // Extra corridor width at the target caused by spread.
        final double spreadMargin = Math.tan(Math.toRadians(this.spreadDegrees()))
                * Math.sqrt(lenSqr);

        // Search the box spanning the ray, inflated by the widest corridor.
        final double searchRadius = baseWidth + spreadMargin;
        // Inflating by the widest corridor keeps every entity that could overlap the lane in the
        // search.
        final AABB lane =
                new AABB(from, to).inflate(searchRadius);
        final List<LivingEntity> nearby = this.mob.level().getEntitiesOfClass(
                LivingEntity.class, lane,
                e -> e != this.mob && e != target && e.isAlive() && this.isFriendly(e));

        for (final LivingEntity friendly : nearby) {
            final Vec3 point = friendly.getBoundingBox().getCenter();
            // Projection fraction along the ray: 0 at the muzzle, 1 at the target centre.
            final double t = point.subtract(from).dot(along) / lenSqr;
            // At the muzzle or at the target: can't block the lane.
            if (t <= 0.02 || t >= 0.98) continue;
            final Vec3 onAim = from.add(along.scale(t));
            // Corridor widens linearly from the base width at the muzzle to the full spread margin at the target.
            final double corridor = baseWidth + spreadMargin * t;
            // Half the corridor plus half the entity's width: base 1, margin 1.75, t 0.5 and width
            // 0.6 give 0.9375 + 0.3 = 1.2375.
            final double tolerance = corridor * 0.5 + friendly.getBbWidth() * 0.5;
            if (onAim.distanceToSqr(point) <= tolerance * tolerance) return true;
        }
        return false;
    }

    /**
     * Tries a handful of nearby positions, keeping the first that preserves an unblocked
     * view of the target — the "sidestep into a clear lane" move when a friendly sits
     * between us and the enemy.
     */
    private void repositionAround(final LivingEntity target) {
        // Set before any attempt, so a failed or brain-driven reposition still waits 40 ticks.
        this.repositionCooldown = REPOSITION_COOLDOWN_TICKS;
        if (this.brainMovement) return;
        for (int i = 0; i < REPOSITION_ATTEMPTS; i++) {
            final Vec3 dest =
                    DefaultRandomPos.getPos(this.mob, 5, 2);
            if (dest == null) continue;
            // Tests the view from the eyes the mob would have standing at the candidate spot.
            final Vec3 eye = dest.add(0, this.mob.getEyeHeight(), 0);
            if (this.hasClearBlockView(eye, target) && !this.hasFriendlyInLineOfFire(eye, target)) {
                this.mob.getNavigation().moveTo(dest.x, dest.y, dest.z, this.profile.moveSpeed());
                return;
            }
        }
    }

    /** Whether a straight ray from {@code from} to the target's eyes touches no block colliders. */
    private boolean hasClearBlockView(final Vec3 from,
                                      final LivingEntity target) {
        // Only block collision shapes can block; fluids and entities are ignored here.
        final HitResult hit = this.mob.level().clip(new ClipContext(
                from, target.getEyePosition(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this.mob));
        return hit.getType() == HitResult.Type.MISS;
    }
}
