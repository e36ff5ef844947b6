/*
 * Lets a scheduled mercenary that is off duty and has no target walk to a bed near its post and
 * sleep in it. canUse runs its checks once every 20 calls (every SEARCH_EVERY after a failed
 * search) and picks the bed with findBed, which may store the claim in the mob's data. tick walks
 * toward the bed, lies down once close, or drops the claim if the bed is gone or taken. stop wakes
 * the mob and clears the bed field, so the next search starts afresh.
 */
package dev.lorvilor.mercenary;

import dev.lorvilor.Config;
import dev.lorvilor.platform.MobData;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A merc on schedule who is off duty and is not fighting finds a bed near its home and
 * sleeps in it.
 */
public class MercSleepGoal extends Goal {
    /**
     * Back-off in canUse calls after a search finds no bed, longer than the usual 20-call wait.
     */
    private static final int SEARCH_EVERY = 100;

    private final PathfinderMob mob;
    private int cooldown;
    private BlockPos bed;
    private int repath;

    public MercSleepGoal(PathfinderMob mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // With cooldown at 20, the next 19 calls decrement and return false and the 20th reaches
        // the checks, so a fresh goal checks on its first call.
        if (--cooldown > 0) {
            return false;
        }
        cooldown = 20;
        if (!Mercenaries.isMercenary(mob) || !(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        if (Mercenaries.target(mob) != null) {
            return false;
        }
        MercData data = Mercenaries.data(mob);
        if (!data.hasSchedule() || MercWork.onDuty(mob)) {
            return false;
        }
        this.bed = findBed(level, data);
        if (this.bed == null) {
            this.cooldown = SEARCH_EVERY;
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.bed == null || !Mercenaries.isMercenary(mob) || Mercenaries.target(mob) != null
                || MercWork.onDuty(mob)) {
            return false;
        }
        // Ends the goal if the bed block is broken or replaced, or the schedule is removed.
        return isBed(mob.level().getBlockState(this.bed)) && Mercenaries.data(mob).hasSchedule();
    }

    @Override
    public void start() {
        // Zero makes the first tick build a path at once.
        this.repath = 0;
    }

    @Override
    public void stop() {
        if (mob.isSleeping()) {
            mob.stopSleeping();
        }
        mob.getNavigation().stop();
        this.bed = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // Once asleep the goal just holds until canContinueToUse fails, and stop wakes the mob.
        if (this.bed == null || mob.isSleeping()) {
            return;
        }
        Vec3 spot = Vec3.atBottomCenterOf(this.bed);
        // A squared distance of 3 means within about 1.73 blocks of the bed's bottom centre.
        if (mob.position().distanceToSqr(spot) <= 3.0) {
            BlockState state = mob.level().getBlockState(this.bed);
            if (isBed(state) && !state.getValue(BedBlock.OCCUPIED)) {
                mob.getNavigation().stop();
                mob.startSleeping(this.bed);
            } else {
                // The claim is dropped and bed nulled, so canContinueToUse fails next time and the
                // next search picks another bed.
                forget();
                this.bed = null;
            }
            return;
        }
        // Paths are rebuilt every 20 ticks so a moved or blocked mob still heads for the bed.
        if (--this.repath <= 0) {
            this.repath = 20;
            Path path = mob.getNavigation().createPath(this.bed, 1);
            mob.getNavigation().moveTo(path, 0.9);
        }
    }

    /** The bed this merc claims in its area, reusing the remembered one if still free. */
    private BlockPos findBed(ServerLevel level, MercData data) {
        Vec3 home = MercWork.home(mob);
        if (home == null) {
            return null;
        }
        int radius = Config.MERC_REST_RADIUS.get();
        if (data.bed().isPresent()) {
            BlockPos remembered = data.bed().get();
            BlockState state = level.getBlockState(remembered);
            // A bed counts as occupied while this mob sleeps in it, so that case must not
            // disqualify its own claim.
            boolean sleepingHere = mob.isSleeping() && mob.getSleepingPos().map(remembered::equals).orElse(false);
            // The remembered bed may sit 2 blocks beyond the search radius (and 10 blocks
            // vertically) before it is given up.
            if (isBed(state) && (sleepingHere || !state.getValue(BedBlock.OCCUPIED))
                    && MercWork.inArea(home, radius + 2, Vec3.atCenterOf(remembered))) {
                return remembered;
            }
            forget();
        }
        BlockPos center = BlockPos.containing(home);
        // Point-of-interest search around the post with any occupancy, sorted by distance to the
        // mob, not to the post.
        List<BlockPos> beds = level.getPoiManager()
                .findAll(type -> type.is(PoiTypes.HOME), pos -> true, center, radius, PoiManager.Occupancy.ANY)
                .sorted(Comparator.comparingDouble(pos -> pos.distSqr(mob.blockPosition())))
                .toList();
        for (BlockPos pos : beds) {
            BlockState state = level.getBlockState(pos);
            // Occupancy is read from the block state because the point-of-interest query ignores
            // it.
            if (isBed(state) && !state.getValue(BedBlock.OCCUPIED) && !claimedByOther(level, pos, radius)) {
                // Remember our bed so the next night we return to it.
                MobData.set(mob, MobData.MERCENARY, data.withBed(Optional.of(pos.immutable())));
                return pos.immutable();
            }
        }
        return null;
    }

    private static boolean isBed(BlockState state) {
        // Only the head half counts, so each bed is seen once and its position matches the
        // sleeping position.
        return state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.HEAD;
    }

    /** Whether another merc already claimed this bed, so we do not sleep in theirs. */
    private boolean claimedByOther(ServerLevel level, BlockPos pos, int radius) {
        // With a radius of 16 the box reaches 32 blocks each way from the bed, and only mercs
        // within it are checked.
        AABB box = new AABB(pos).inflate(2.0 * radius);
        List<Mob> others = level.getEntitiesOfClass(Mob.class, box,
                other -> other != mob && Mercenaries.isMercenary(other)
                        && Mercenaries.data(other).bed().map(pos::equals).orElse(false));
        return !others.isEmpty();
    }

    private void forget() {
        MobData.set(mob, MobData.MERCENARY, Mercenaries.data(mob).withBed(Optional.empty()));
    }
}
