package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.ai.CombatProfile;
import dev.lorvilor.weapons.Guns;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.player.Player;

/** Target goal for faction mobs: picks the nearest visible enemy-faction entity on a per-mob scan cadence.
 *  War mobs may prefer a siege commander ({@link #preferCommander}); fleeing war mobs and engineers do not
 *  pick targets. Brain-driven mobs get their target written into brain memories instead of going through
 *  {@link #start()}. */
public class FactionTargetGoal extends TargetGoal {
    private static final double MAX_RANGE = 64.0D;
    /** Cap on line-of-sight tests per scan; after this many the scan gives up until the next period. */
    private static final int MAX_SIGHT_CHECKS = 6;
    /** Brain mobs within this distance get an attack target; farther ones get a walk target. */
    private static final double BRAIN_ATTACK_RANGE = 15.0D;
    /** Expiry of the ANGRY_AT memory written for brain mobs. */
    private static final long BRAIN_ANGER_TICKS = 600L;
    /** A visible commander wins while his squared distance is at most this times the nearest enemy's. */
    private static final double COMMANDER_PREFERENCE = 2.25D;

    /** Ticks between scans. */
    private final int scanEvery;
    private int countdown;
    /** Enemy found during canUse(), consumed by the immediately-following start(). */
    private LivingEntity candidate;
    private int hurtTimestampAtStart;
    private int visibleCheck;
    /** Ticks between sight re-checks while holding a commander target. */
    private static final int VISIBLE_CHECK_TICKS = 20;

    public FactionTargetGoal(Mob mob, int scanEvery) {
        super(mob, true, false);
        // Floored at 1 so nextInt below gets a positive bound and the countdown always reaches
        // zero.
        this.scanEvery = Math.max(1, scanEvery);
        // First scan lands 1..scanEvery ticks after creation, so mobs spawned together spread
        // their scans; with scanEvery 20, between 1 and 20 ticks.
        this.countdown = 1 + mob.getRandom().nextInt(this.scanEvery);
        setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        // Pre-decrement: with scanEvery 1 every tick scans; otherwise one scan per scanEvery
        // ticks.
        if (--countdown > 0) return false;
        countdown = scanEvery;
        if (!Factions.enabled()) return false; // inert while the master switch is off
        // War mobs always target; other mobs only when relations apply outside events or while defending
        // a settlement.
        boolean warMob = Factions.isWarMob(mob);
        boolean relationsOnly = !warMob && Config.FW_RELATIONS_OUTSIDE_EVENTS.get();
        if (!warMob && !relationsOnly && !SettlementSieges.isDefending(mob)) return false;
        if (warMob && (WarManager.isFleeing(mob) || SiegeManager.isEngineer(mob))) return false;
        LivingEntity current = currentTarget(mob); // Brain memory or super target, uniformly

        // A live non-player target is kept, unless it is the commander and currently out of sight.
        LivingEntity commander = warMob ? SiegeManager.commanderFor(mob) : null;
        boolean blindOnCommander = current != null && current == commander
                && !mob.getSensing().hasLineOfSight(commander);
        // Player targets are never kept by this line, so each scan re-checks whether a closer
        // non-player enemy should replace them.
        if (current != null && current.isAlive() && !(current instanceof Player) && !blindOnCommander) return false;

        LivingEntity enemy = findEnemy(mob, getFollowDistance(), true);
        if (warMob) enemy = preferCommander(enemy);
        if (enemy == null || enemy == current) return false;
        // Player rules: never drop a live player target for another player or for an enemy that is not closer.
        if (current instanceof Player player) {
            // A live player target survives unless the new enemy is a non-player strictly closer
            // by squared distance.
            if (current.isAlive() && (enemy instanceof Player || mob.distanceToSqr(enemy) >= mob.distanceToSqr(player))) return false;
        }
        // Brain mobs never start this goal; their behaviours act on the memories written here.
        if (usesBrain(mob)) { applyBrainTarget(enemy); return false; }  // brain path writes memories; start() untouched
        candidate = enemy;
        return true;
    }

    @Override
    public void start() {
        mob.setTarget(candidate);
        targetMob = candidate;
        // Cleared so the goal holds no reference past the hand-off.
        candidate = null;
        // Snapshot compared in canContinueToUse to detect a new hit after this target was picked.
        hurtTimestampAtStart = mob.getLastHurtByMobTimestamp();
        super.start();
    }

    @Override
    public boolean canContinueToUse() {
        if (!Factions.enabled()) return false;
        // A commander target is held while alive and in range; losing sight alone does not drop it.
        LivingEntity commander = SiegeManager.commanderFor(mob);
        if (commander != null && mob.getTarget() == commander) {
            double range = getFollowDistance();
            // Squared distances on both sides avoid a square root.
            if (!commander.isAlive() || mob.distanceToSqr(commander) > range * range) return false;
            // Periodically: while the commander is out of sight, a visible enemy in gun range drops the hold.
            if (++visibleCheck >= VISIBLE_CHECK_TICKS) {
                visibleCheck = 0;
                if (!mob.getSensing().hasLineOfSight(commander) && visibleEnemyInGunRange() != null) return false;
            }
            return true;
        }
        // Hurt by a player since the target was picked: release so the attacker can be targeted.
        if (mob.getLastHurtByMobTimestamp() != hurtTimestampAtStart && mob.getLastHurtByMob() instanceof Player) return false;
        return super.canContinueToUse();
    }

    /** Awareness radius for this mob. */
    protected double getFollowDistance() {
        return rangeOf(mob);
    }

    /**
     * Commander choice for war mobs, given the nearest visible enemy (may be null):
     * no commander, or commander out of range → the enemy;
     * commander visible and not much farther than the enemy → the commander;
     * otherwise in a settlement war → the enemy;
     * otherwise a visible enemy in gun range, else the commander.
     */
    private LivingEntity preferCommander(LivingEntity enemy) {
        LivingEntity commander = SiegeManager.commanderFor(mob);
        if (commander == null || commander == enemy) return enemy;
        double range = getFollowDistance();
        double toCommander = mob.distanceToSqr(commander);
        if (toCommander > range * range) return enemy;
        boolean commanderVisible = mob.getSensing().hasLineOfSight(commander);
        // The factor applies to squared distances, so 2.25 is 1.5 times in blocks: with the enemy
        // 10 blocks away, a commander up to 15 blocks away wins.
        if (commanderVisible && (enemy == null || toCommander <= COMMANDER_PREFERENCE * mob.distanceToSqr(enemy))) {
            return commander;
        }
        War war = SiegeManager.warOf(mob);
        // A non-zero settlement marks a settlement war; there the enemy is returned even when
        // null.
        if (war != null && war.settlement != 0) return enemy;
        LivingEntity visible = visibleEnemyInGunRange();
        if (visible != null) return visible;
        return commander;
    }

    /** A visible enemy other than the commander within effective gun range, else null. */
    private LivingEntity visibleEnemyInGunRange() {
        if (!Guns.isGun(mob.getMainHandItem())) return null;
        // Gun range never exceeds the awareness radius, so the scan stays within what rangeOf
        // allows.
        double gunRange = Math.min(getFollowDistance(), CombatProfile.forGun(mob.getMainHandItem()).maxRange());
        LivingEntity enemy = findEnemy(mob, gunRange, true);
        return enemy == SiegeManager.commanderFor(mob) ? null : enemy;
    }

    /** Whether the mob is Brain-driven: keyed on the ATTACK_TARGET memory being registered. */
    public static boolean usesBrain(Mob mob) {
        // REGISTERED only asks whether the brain declares the memory, not whether it holds a
        // value.
        return mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED);
    }

    /** The mob's current target: Brain memory for brain mobs, super target for the rest. */
    private static LivingEntity currentTarget(Mob mob) {
        if (usesBrain(mob)) {
            return mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        }
        return mob.getTarget();
    }

    /**
     * Memory-write equivalent of {@link #start()} for Brain mobs.
     * Near: ANGRY_AT (with expiry) + ATTACK_TARGET, and CANT_REACH_WALK_TARGET_SINCE erased.
     * Far:  a WALK_TARGET toward the enemy.
     */
    private void applyBrainTarget(LivingEntity enemy) {
        Brain<?> brain = mob.getBrain();
        // Linear distance here, unlike the squared checks elsewhere.
        if (mob.distanceTo(enemy) <= BRAIN_ATTACK_RANGE) {
            brain.setMemoryWithExpiry(MemoryModuleType.ANGRY_AT, enemy.getUUID(), BRAIN_ANGER_TICKS);
            brain.setMemory(MemoryModuleType.ATTACK_TARGET, enemy);
            brain.eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
        } else {
            // Speed 1.0, stopping within 8 blocks of the enemy.
            brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(enemy, 1.0F, 8));
        }
    }

    /**
     * Effective awareness radius for a faction mob: follow range (16 if missing), extended to the gun's
     * maximum range when holding a gun, capped at {@link #MAX_RANGE}.
     */
    public static double rangeOf(Mob mob) {
        AttributeInstance follow = mob.getAttribute(Attributes.FOLLOW_RANGE);
        double range = follow == null ? 16.0D : follow.getValue();
        if (Guns.isGun(mob.getMainHandItem())) {
            range = Math.max(range, CombatProfile.forGun(mob.getMainHandItem()).maxRange());
        }
        // The cap also bounds the box searched in findEnemy, at most 128 blocks wide.
        return Math.min(MAX_RANGE, range);
    }

    /** Nearest hostile living entity, distance scan first, optional line-of-sight second. Null when none. */
    public static LivingEntity findEnemy(Mob mob, double range, boolean requireSight) {
        // The box is half as tall as it is wide: range 32 reaches 16 blocks up and down past the
        // bounding box. Its corners exceed the sphere and are cut by the squared check below.
        List<LivingEntity> enemies = mob.level().getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(range, range * 0.5D, range),
                entity -> isEnemy(mob, entity));
        if (enemies.isEmpty()) return null;
        enemies.sort(Comparator.comparingDouble(mob::distanceToSqr));
        int checks = 0;
        for (LivingEntity enemy : enemies) {
            if (mob.distanceToSqr(enemy) > range * range) break; // sorted: the rest is farther
            if (!requireSight) return enemy;
            // After six failed sight tests the scan returns null, even if a farther enemy would be
            // visible.
            if (++checks > MAX_SIGHT_CHECKS) break;
            if (mob.getSensing().hasLineOfSight(enemy)) return enemy;
        }
        return null;
    }

    /** Alive, visible, attackable entity of an enemy faction; engineers and creative/spectator players excluded. */
    private static boolean isEnemy(Mob mob, LivingEntity entity) {
        // Invisible entities are never chosen, even when within range.
        if (entity == mob || !entity.isAlive() || entity.isInvisible()) return false;
        if (SiegeManager.isEngineer(entity)) return false;
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) return false;
        return mob.canAttack(entity) && Factions.relation(mob, entity) == Relation.ENEMY;
    }
}
