package dev.lorvilor.ai;

import dev.lorvilor.Config;
import dev.lorvilor.diplomacy.Diplomacy;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.Relation;
import dev.lorvilor.factions.SiegeManager;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.weapons.Guns;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Targets the nearest visible enemy within the held gun's range (or a fixed
 * search range without a gun). Line of sight is required.
 */
public class GunTargetGoal extends Goal {

    /** canUse() scans at most once every this many calls (can be very hot path). */
    private static final int SCAN_EVERY_CALLS = 5;

    /** How far a mob without a usable gun scans. */
    private static final double MELEE_SEARCH_RANGE = 16.0;

    private final Mob guard;
    private final boolean requireGun;
    private LivingEntity candidate;
    private int scanCountdown;

    public GunTargetGoal(Mob guard) {
        this(guard, true);
    }

    /**
     * @param requireGun when true the goal only runs while holding a gun;
     *                   when false it scans as a melee pursuit goal.
     */
    public GunTargetGoal(Mob guard, boolean requireGun) {
        this.guard = guard;
        this.requireGun = requireGun;
        this.setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        // The countdown starts at 0, so the first call scans. After that, only every 5th call
        // scans.
        scanCountdown--;
        if (scanCountdown > 0) return false;
        scanCountdown = SCAN_EVERY_CALLS;

        if (requireGun && !Guns.isGun(guard.getMainHandItem())) return false;

        LivingEntity current = guard.getTarget();
        // An existing live target is kept. A new target is picked only when there is none or it
        // has died.
        if (current != null && current.isAlive()) return false;

        candidate = findNearestVisibleEnemy();
        // A dead target that no one replaces is dropped, so the guard leaves combat.
        if (candidate == null && current != null) guard.setTarget(null);
        return candidate != null;
    }

    @Override
    public void start() {
        guard.setTarget(candidate);
        // Record the disguised player this guard has targeted.
        if (candidate instanceof Player player && guard.getTarget() == player) {
            Diplomacy.markDisguiseTarget(guard, player);
        }
        candidate = null;
    }

    @Override
    public boolean canContinueToUse() {
        // This is a one-shot goal: it sets the target in start() and ends immediately.
        return false;
    }

    private LivingEntity findNearestVisibleEnemy() {
        double range = Guns.isGun(guard.getMainHandItem())
                ? CombatProfile.forGun(guard.getMainHandItem()).maxRange()
                : MELEE_SEARCH_RANGE;
        // The box is only a prefilter. Its corners reach past range, so the exact distance is
        // filtered next.
        AABB box = guard.getBoundingBox().inflate(range);
        List<LivingEntity> nearby = guard.level().getEntitiesOfClass(
                LivingEntity.class, box, this::isValidTarget);
        return nearby.stream()
                .filter(e -> guard.distanceTo(e) <= range)
                .filter(e -> guard.getSensing().hasLineOfSight(e))
                .min(Comparator.comparingDouble(e -> guard.distanceToSqr(e)))
                .orElse(null);
    }

    private boolean isValidTarget(LivingEntity entity) {
        if (!entity.isAlive() || entity.isInvisible() || !guard.canAttack(entity)) return false;
        // Siege engineers are never picked as targets.
        if (SiegeManager.isEngineer(entity)) return false;
        Relation relation = Factions.relation(guard, entity);
        if (relation == Relation.ALLY) return false;
        // Enemy-faction players are targeted unless they are in creative or spectator mode.
        if (relation == Relation.ENEMY) {
            return !(entity instanceof Player p) || (!p.isCreative() && !p.isSpectator());
        }
        // Players with no faction relation are targeted only while disguised, and only when the
        // config allows it.
        if (entity instanceof Player player) {
            return Boolean.TRUE.equals(Config.DISGUISE_GUARDS_ATTACK.get())
                    && !player.isCreative()
                    && !player.isSpectator()
                    && Diplomacy.isDisguised(player);
        }
        // Armed guards respect their attack-monsters setting; extra mobs fight
        // any hostile living (monster), but never neutral mob types.
        if (guard instanceof ArmedGuard && !Config.ARMED_GUARD.attackMonsters.get()) return false;
        // NeutralMob types are excluded even when they also implement Enemy.
        return entity instanceof Enemy && !(entity instanceof NeutralMob);
    }
}
