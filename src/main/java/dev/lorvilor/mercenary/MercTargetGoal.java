package dev.lorvilor.mercenary;

import dev.lorvilor.Config;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.teams.TeamInfo;
import dev.lorvilor.teams.Teams;
import dev.lorvilor.weapons.Guns;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Target selection for a mercenary. The goal never runs itself; every few ticks it drops a
 * target that is no longer valid or has left the area and sets a new one.
 *
 * Order, first match wins:
 *   1. whoever recently hurt the merc, if still valid and close;
 *   2. while asleep, only an enemy close to the bed;
 *   3. the attacker or the victim of the owner or a nearby team member;
 *   4. the current target, if still kept;
 *   5. a mob hunting the owner, a squad merc or a player on our side;
 *   6. the nearest visible enemy in the area.
 */
public class MercTargetGoal extends Goal {
    private static final int SCAN_EVERY = 10;
    /**
     * 200 ticks is 10 seconds at 20 ticks per second.
     */
    private static final int MEMORY_TICKS = 200;
    private static final double MELEE_RANGE = 24.0D;
    private static final double WAIT_RANGE = 20.0D;
    // How close an enemy must be to wake a sleeping merc.
    private static final double WAKE_RANGE = 12.0D;
	// Limits line-of-sight checks per scan.
	private static final int MAX_SIGHT_CHECKS = 6;

    private final PathfinderMob mob;
    private int countdown;

    public MercTargetGoal(PathfinderMob mob) {
        this.mob = mob;
        // A random first delay of 1 to SCAN_EVERY spreads the scans of many mercs over different
        // ticks.
        this.countdown = 1 + mob.getRandom().nextInt(SCAN_EVERY);
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (--this.countdown > 0) {
            return false;
        }
        this.countdown = SCAN_EVERY;
        if (!Mercenaries.isMercenary(this.mob)) {
            return false;
        }
		LivingEntity current = Mercenaries.target(this.mob);
		if (current != null
				&& (!Mercenaries.validTarget(this.mob, current, false) || !this.inArea(current, 8.0D))) {
			Mercenaries.setTarget(this.mob, null);
			current = null;
		}
		LivingEntity picked = this.pick(current);
		// The target is set only on a change. A null pick leaves the current target in place.
		if (picked != null && picked != current) {
			Mercenaries.setTarget(this.mob, picked);
		}
		// Always false: all the work happens here, and the goal never starts or ticks.
		return false;
    }

    /** The best target right now. Combat truth is Mercenaries.validTarget; everything else is reason. */
    private LivingEntity pick(LivingEntity current) {
        ServerPlayer owner = Mercenaries.owner(this.mob);
        LivingEntity lastAttacker = this.mob.getLastHurtByMob();

        // 1. Whoever hit us recently, if still a valid target nearby.
        if (lastAttacker != null
                && this.mob.tickCount - this.mob.getLastHurtByMobTimestamp() < MEMORY_TICKS
                && Mercenaries.validTarget(this.mob, lastAttacker, false)
                && this.mob.distanceTo(lastAttacker) < 32.0D) {
            return lastAttacker;
        }

        // Asleep: react only to danger close to the bed.
        if (this.mob.isSleeping()) {
            // Ally fights and the current target are skipped while asleep. A null result here does
            // not clear the current target.
            return this.nearestEnemy(WAKE_RANGE, false);
        }

        // 2. Join the fights of the owner and nearby team members: their attacker or their victim.
        for (ServerPlayer ally : this.friends(owner)) {
            LivingEntity theirAttacker = ally.getLastHurtByMob();
            if (theirAttacker != null
                    && ally.tickCount - ally.getLastHurtByMobTimestamp() < MEMORY_TICKS
                    && Mercenaries.validTarget(this.mob, theirAttacker, false) && this.inArea(theirAttacker, 0.0D)) {
                return theirAttacker;
            }
            LivingEntity theirVictim = ally.getLastHurtMob();
            if (theirVictim != null
                    && ally.tickCount - ally.getLastHurtMobTimestamp() < MEMORY_TICKS
                    && this.worthJoining(theirVictim)
                    && Mercenaries.validTarget(this.mob, theirVictim, false) && this.inArea(theirVictim, 0.0D)) {
                return theirVictim;
            }
        }
		// A kept target wins over new squad threats and nearer enemies, so the choice does not
		// flip every scan.
		if (current != null) {
			return current;
		}

        double range = this.scanRange();
        // The box reaches half as far vertically: with range 24 it spans 24 blocks sideways and 12
        // up and down.
        AABB box = this.mob.getBoundingBox().inflate(range, range * 0.5D, range);

        // 3. Mobs hunting the owner, one of our mercs or a player on our side.
        UUID side = Mercenaries.data(this.mob).owner();
        List<Mob> squad = this.mob.level().getEntitiesOfClass(Mob.class, box, other ->
                other.getTarget() != null
                        && (other.getTarget() == owner || this.isSquad(other.getTarget())
                        || other.getTarget() instanceof Player player && Mercenaries.sameSide(side, player.getUUID()))
                        && Mercenaries.validTarget(this.mob, other, false));
        // Nearest first; the first hunter inside the area is picked.
        squad.sort(Comparator.comparingDouble(this.mob::distanceToSqr));
        for (Mob attacker : squad) {
            if (this.inArea(attacker, 0.0D)) {
                return attacker;
            }
        }

        // 4. The nearest visible enemy in the area.
        return this.nearestEnemy(range, true);
    }

	/** Nearest valid enemy in line of sight within range, optionally limited to the merc's area. */
	private LivingEntity nearestEnemy(double range, boolean checkArea) {
		boolean crossfire = this.hasGun();
		AABB box = this.mob.getBoundingBox().inflate(range, range * 0.5D, range);
		List<LivingEntity> nearby = this.mob.level().getEntitiesOfClass(LivingEntity.class, box,
				other -> (crossfire || !(other instanceof Creeper)) && Mercenaries.validTarget(this.mob, other, true)
						&& !other.isInvisible());
		nearby.sort(Comparator.comparingDouble(this.mob::distanceToSqr));
		int checks = 0;
		for (LivingEntity other : nearby) {
			// The box is a cuboid, so its corners lie beyond range. The list is sorted by
			// distance, so the first entry past range ends the loop.
			if (this.mob.distanceTo(other) > range) {
				break;
			}
			if (checkArea && !this.inArea(other, 0.0D)) {
				continue;
			}
			// At most six line-of-sight checks run per scan. Candidates skipped for lying outside
			// the area do not use one.
			if (++checks > MAX_SIGHT_CHECKS) {
				break;
			}
			if (this.mob.getSensing().hasLineOfSight(other)) {
				return other;
			}
		}
		return null;
	}

    private boolean hasGun() {
		return Guns.isGun(this.mob.getMainHandItem());
    }

    /** Whether a friend's victim is worth joining the fight against. */
    private static boolean worthJoining(LivingEntity victim) {
		return victim instanceof Enemy || victim instanceof Player || victim instanceof NeutralMob
				|| Factions.isWarMob(victim) || Mercenaries.mercOf(victim) != null;
    }

    /** Whether the entity is a mercenary on our side. */
    private boolean isSquad(LivingEntity other) {
        Mob mercenary = Mercenaries.mercOf(other);
        return mercenary != null && Mercenaries.sameSide(Mercenaries.data(this.mob).owner(), Mercenaries.data(mercenary).owner());
    }

    /**
     * Every player whose fight this mercenary shares: its owner in the same dimension, and
     * online members of the owner's team within 48 blocks.
     */
    private List<ServerPlayer> friends(ServerPlayer owner) {
        List<ServerPlayer> result = new ArrayList<>();
		// The owner counts anywhere in the same dimension. Team members must also be within 48
		// blocks.
		if (owner != null && owner.level() == this.mob.level()) {
			result.add(owner);
		}
        TeamInfo team = Teams.of(Mercenaries.data(this.mob).owner());
        if (team != null && this.mob.level().getServer() != null) {
            for (UUID id : team.members()) {
                ServerPlayer member = this.mob.level().getServer().getPlayerList().getPlayer(id);
                if (member != null && member != owner && member.level() == this.mob.level()
                        && member.distanceToSqr(this.mob) <= 48.0D * 48.0D) {
                    result.add(member);
                }
            }
        }
        return result;
    }

    private double scanRange() {
        return this.hasGun() ? Config.MERC_ENGAGE_RADIUS.get() : MELEE_RANGE;
    }

    /** Whether the target lies within the merc's area, widened by slack. */
    private boolean inArea(LivingEntity target, double slack) {
        MercData data = Mercenaries.data(this.mob);
		double range = this.scanRange();
        if (data.mode() == MercData.FOLLOW) {
            // Measured from the owner when in the same dimension.
			ServerPlayer owner = Mercenaries.owner(this.mob);
			if (owner != null && owner.level() == this.mob.level()) {
				return owner.distanceTo(target) <= range + slack;
            }
			// No owner nearby: measure from the merc itself.
			return this.mob.distanceTo(target) <= range + slack;
		}
        if (data.home().isEmpty()) {
			return this.mob.distanceTo(target) <= range + slack;
        }
        GlobalPos home = data.home().get();
		if (home.dimension() != this.mob.level().dimension()) {
			return this.mob.distanceTo(target) <= range + slack;
		}
		// With a gun the engage range counts; otherwise mode 1 keeps 20 blocks around home and
		// other modes use the work area plus a margin.
        double radius = this.hasGun() ? range : (data.mode() == MercData.WAIT ? WAIT_RANGE : MercWork.areaRadius(data) + 8.0D);
        return Mercenaries.distance(target.position(), Vec3.atBottomCenterOf(home.pos())) <= radius + slack;
    }
}
