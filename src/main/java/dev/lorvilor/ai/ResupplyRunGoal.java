package dev.lorvilor.ai;

import dev.lorvilor.AmmoUtil;
import dev.lorvilor.Config;
import dev.lorvilor.Messages;
import dev.lorvilor.ResupplyHandler;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.station.Stations;
import dev.lorvilor.weapons.Guns;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.ItemStack;

/**
 * Sends an armed guard walking to the nearest supply station (a meeting-point POI, i.e. a bell) to top up
 * its ammo when it runs low, then walks back to where it started. Uses pathfinding only. A target in
 * combat cancels the walk, unless the guard is completely out of ammo and still heading to the bell,
 * in which case it falls back to the station.
 *
 * <p>A station that is loaded but no longer a bell is reported through {@link Stations#reportLost}.
 *
 * <p>The enabled toggles, low-ammo threshold and search radius are read live from {@link Config}.
 */
public class ResupplyRunGoal extends Goal {

    /** Number of {@code canUse} calls between scans. */
    private static final int CHECK_EVERY_CALLS = 20;
    /**
     * At 20 ticks per second, a run times out after two minutes, a finished run waits one minute
     * and an aborted run waits ten seconds.
     */
    private static final int PATH_UPDATE_TICKS = 20;
    private static final int TIMEOUT_TICKS = 2400;
    private static final int COOLDOWN_TICKS = 20 * 60;
    private static final int ABORT_COOLDOWN_TICKS = 200;
    private static final double ARRIVE_AT_BELL_DISTANCE = 4.0;
    private static final double ARRIVE_HOME_DISTANCE = 3.0;
    private static final double SPEED = 0.8;
    private static final double TALK_RADIUS = 24.0;

    private final PathfinderMob guard;

    private enum Phase { TO_BELL, RETURNING, DONE }

    private Phase phase = Phase.DONE;
    private BlockPos bellPos;
    private BlockPos origin;
    /**
     * Set only on reaching the bell. Stop then picks the long cooldown after a refill, even if the
     * walk home is later cut short, and the short one otherwise.
     */
    private boolean completed;
    /**
     * Keeps the fallback shout to once per run, whether the run began in combat or combat started
     * on the way.
     */
    private boolean fallingBack;
    private int checkCountdown;
    private int cooldown;
    private int ticksRunning;
    private int pathCooldown;
    /**
     * Game time before which the no-station warning stays quiet. It starts at zero, so the first
     * warning goes out at once.
     */
    private long nextNoStationMessage;

    public ResupplyRunGoal(PathfinderMob guard) {
        this.guard = guard;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Each call stands for two ticks, so the cooldown stays counted in ticks. The scan
        // countdown does not advance during it.
        if (cooldown > 0) { cooldown -= 2; return false; }
        // Starting at zero, the first call scans at once. After that a scan happens every 20
        // calls.
        if (--checkCountdown > 0) return false;   // scan on a timer instead of every tick
        checkCountdown = CHECK_EVERY_CALLS;

        if (!walkEnabled()) return false;
        if (isFollowing() || !(guard.level() instanceof ServerLevel level)) return false;
        if (!ResupplyHandler.isEligible(guard) || !isLowOnAmmo()) return false;

        // Mid-combat, only leave when completely out of ammo; otherwise keep fighting.
        if (guard.getTarget() != null && !isOutOfAmmo()) return false;

        // Occupancy ANY lets any meeting point count, whatever its occupancy state.
        Optional<BlockPos> found = level.getPoiManager().findClosest(
                h -> h.is(PoiTypes.MEETING), guard.blockPosition(), bellSearchRadius(), PoiManager.Occupancy.ANY);
        if (found.isEmpty()) {
            // Out of ammo with no station in range: announce it, at most once per cooldown.
            if (isOutOfAmmo() && level.getGameTime() >= nextNoStationMessage) {
                nextNoStationMessage = level.getGameTime() + COOLDOWN_TICKS;
                Messages.guardNearby(guard, TALK_RADIUS, "station_none",
                        "No supply station in range! Holding position.");
            }
            return false;
        }
        bellPos = found.get();
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Reaching the timeout before the bell leaves completed false, so the shorter abort
        // cooldown applies.
        if (phase == Phase.DONE || isFollowing() || ticksRunning >= TIMEOUT_TICKS) return false;
        // With a target, only keep going while heading to the bell completely out of ammo (a fallback).
        if (guard.getTarget() != null) {
            if (phase == Phase.TO_BELL && isOutOfAmmo()) {
                if (!fallingBack) {
                    fallingBack = true;
                    Messages.guardNearby(guard, TALK_RADIUS, "resupply_fallback",
                            "Out of ammo! Falling back to Station %s!", stationName());
                }
                return true;
            }
            // Any target while returning, or while ammo remains, ends the run. A guard that
            // already refilled keeps the long cooldown.
            return false;
        }
        return true;
    }

    @Override
    public void start() {
        origin = guard.blockPosition();
        phase = Phase.TO_BELL;
        ticksRunning = 0;
        pathCooldown = 0;
        completed = false;
        // canUse lets a guard with a target through only when it is fully out of ammo, so a target
        // here always means a fallback.
        fallingBack = guard.getTarget() != null;
        if (fallingBack) {
            Messages.guardNearby(guard, TALK_RADIUS, "resupply_fallback",
                    "Out of ammo! Falling back to Station %s!", stationName());
        } else {
            Messages.guardNearby(guard, TALK_RADIUS, "resupply_leaving",
                    "Running low on ammo! Heading to Station %s to resupply.", stationName());
        }
    }

    @Override
    public void stop() {
        this.guard.getNavigation().stop();
        this.phase = Phase.DONE;
        this.cooldown = completed ? COOLDOWN_TICKS : ABORT_COOLDOWN_TICKS;
        this.fallingBack = false;
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        ticksRunning++;
        if (pathCooldown > 0) pathCooldown--;

        if (phase == Phase.TO_BELL) {
            // The station check shares the repath timer, so it runs on the first tick and then
            // about every 20 ticks. A bell in an unloaded chunk is never reported as lost.
            if (pathCooldown == 0 && guard.level() instanceof ServerLevel level
                    && level.isLoaded(bellPos) && !Stations.isBell(level, bellPos)) {
                Stations.reportLost(level, bellPos, false);
                // DONE makes canContinueToUse fail, and stop then applies the abort cooldown.
                phase = Phase.DONE;
                return;
            }
            if (guard.blockPosition().closerThan(bellPos, ARRIVE_AT_BELL_DISTANCE)) {
                ResupplyHandler.refillToCap(guard);
                completed = true;
                Messages.guardNearby(guard, TALK_RADIUS, "resupply_done",
                        "Restocked. Heading back to my post.");
                phase = hasPatrolPoint() ? Phase.DONE : Phase.RETURNING;
                // Zeroed so the path home is requested on the next tick.
                pathCooldown = 0;
                return;
            }
            moveTo(bellPos);
        } else if (phase == Phase.RETURNING) {
            if (guard.blockPosition().closerThan(origin, ARRIVE_HOME_DISTANCE)) {
                phase = Phase.DONE;
                return;
            }
            moveTo(origin);
        }
    }

    /** Ask the pathfinder to walk to the target, re-pathing at most every {@link #PATH_UPDATE_TICKS}. */
    private void moveTo(BlockPos target) {
        if (pathCooldown <= 0) {
            // Half-block offsets aim at the block centre on X and Z.
            guard.getNavigation()
                    .moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, SPEED);
            pathCooldown = PATH_UPDATE_TICKS;
        }
    }

    public String debugState() {
        // canUse runs every other tick, so each countdown step is two ticks
        return "phase=" + phase + (fallingBack ? " (falling back)" : "") + ", cooldown=" + Math.max(0, cooldown / 20)
                + "s, next check in ~" + Math.max(0, checkCountdown * 2 / 20) + "s";
    }

    /** The named station (bell) we're heading to, or {@code ?} if unknown. */
    private String stationName() {
        return guard.level() instanceof ServerLevel level && bellPos != null
                ? Stations.nameOf(level, bellPos) : "?";
    }

    /** True once the guard is completely out of ammo for its gun (no loaded rounds and none carried). */
    private boolean isOutOfAmmo() {
        ItemStack gun = guard.getMainHandItem();
        ResourceLocation ammoId = Guns.ammoId(gun);
        if (ammoId == null) return false;   // not a gun we track — it has no ammo to run out of
        int loaded = AmmoUtil.loadedRounds(gun);
        int carried = AmmoUtil.countAmmo(guard, ammoId);
        return loaded <= 0 && carried <= 0;
    }

    /** True when combined rounds (loaded + carried) are below N magazines, so it's worth a supply run. */
    private boolean isLowOnAmmo() {
        ItemStack gun = guard.getMainHandItem();
        ResourceLocation ammoId = Guns.ammoId(gun);
        if (ammoId == null) return false;
        int rounds = AmmoUtil.loadedAmmoUnits(gun) + AmmoUtil.countAmmo(guard, ammoId);
        int perMag = Guns.ammoPerMagazine(gun);
        // For example, 30 rounds per magazine and a setting of 2 start a run below 60 rounds. A
        // setting of 0 never starts one.
        return rounds < perMag * walkBelowMagazines();
    }

    /** Only armed guards walk, and only while both config switches are on. */
    private boolean walkEnabled() {
        return guard instanceof ArmedGuard
                && Config.RESUPPLY_ARMED_GUARDS.get()
                && Config.ARMED_GUARD.walkToBell.get();
    }

    // Tuning is read live from the config so changes apply on the next scan.
    private int bellSearchRadius() { return Config.ARMED_GUARD.bellSearchRadius.get(); }
    private int walkBelowMagazines() { return Config.ARMED_GUARD.walkBelowMagazines.get(); }

    /** The guard is never treated as following here. */
    private boolean isFollowing() { return false; }

    /** The guard is never treated as having a patrol point here, so it always walks back. */
    private boolean hasPatrolPoint() { return false; }
}
