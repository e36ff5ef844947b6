/*
 * Runs as a mob AI goal that fetches ammunition. Every 100 ticks it checks whether the mob's ammo
 * for its main-hand gun covers fewer than two magazines. The check only passes while the mob is a
 * mercenary, on duty, not in follow mode, without a target and awake. When it passes, canUse
 * stores the nearest container near home holding matching ammo, the ammo id and the amount wanted.
 * start, tick and stop then work from those fields. The static BUSY set holds the mob's UUID from
 * start until stop, so isBusy can report a run in progress.
 */
package dev.lorvilor.mercenary;

import dev.lorvilor.AmmoUtil;
import dev.lorvilor.Config;
import dev.lorvilor.weapons.Guns;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Ammunition logistics: when the carried ammo runs low, the mercenary walks
 * to the nearest container around his home that holds matching ammo and
 * takes enough for a few magazines.
 */
public class MercResupplyGoal extends Goal {
    /**
     * Ticks between checks once the first one has run; the constructor's random start of 20 to 119
     * ticks keeps mercenaries from checking on the same tick.
     */
    private static final int CHECK_EVERY = 100;
    /** Cooldown after no container with matching ammo was found. */
    private static final int RETRY_AFTER = 600;
    /**
     * canContinueToUse ends a run once ticks reaches this, so a container that can't be reached is
     * abandoned after 20 seconds at 20 ticks per second.
     */
    private static final int GIVE_UP_TICKS = 400;
    /** Mercenaries currently on a resupply run. */
    private static final Set<UUID> BUSY = ConcurrentHashMap.newKeySet();

    private final PathfinderMob mob;
    private int cooldown;
    private BlockPos chest;
    private ResourceLocation ammoId;
    private int wanted;
    private int ticks;

    public MercResupplyGoal(PathfinderMob mob) {
        this.mob = mob;
        this.cooldown = 20 + mob.getRandom().nextInt(100);
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // cooldown is reset before any early return, so a failed check also waits a full interval
        // before the next.
        if (--cooldown > 0) {
            return false;
        }
        cooldown = CHECK_EVERY;

        if (!Mercenaries.isMercenary(mob) || !(mob.level() instanceof ServerLevel level)
                || Mercenaries.target(mob) != null || mob.isSleeping() || !MercWork.onDuty(mob)) {
            return false;
        }
        MercData data = Mercenaries.data(mob);
        if (data.mode() == MercData.FOLLOW) {
            return false;
        }
        Vec3 home = MercWork.home(mob);
        this.ammoId = Guns.ammoId(mob.getMainHandItem());
        if (home == null || ammoId == null) {
            return false;
        }

        // Clamping to 1 keeps the low-ammo threshold and the wanted amount above zero for guns
        // that report no magazine size.
        int perMagazine = Math.max(1, Guns.ammoPerMagazine(mob.getMainHandItem()));
        int have = AmmoUtil.countAmmo(mob, ammoId);
        if (have >= perMagazine * 2) {
            return false;
        }

        // Example: 30 per magazine, config 2 is raised to 3, so 90 minus 10 carried gives wanted
        // 80.
        this.wanted = perMagazine * Math.max(3, Config.MERC_START_MAGAZINES.get()) - have;
        this.chest = nearestWithAmmo(level, home);
        if (this.chest == null) {
            // The longer 600-tick wait also limits how often the no-ammo notice can be sent.
            cooldown = RETRY_AFTER;
            MercWork.notice(mob, "no_ammo", "I'm running out of ammo and there's none in the chests nearby.");
            return false;
        }
        return true;
    }

    private BlockPos nearestWithAmmo(ServerLevel level, Vec3 home) {
        List<BlockPos> containers = MercWork.containersNear(level, home, Config.MERC_WORK_RADIUS.get());
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : containers) {
            IItemHandler handler = MercWork.handler(level, pos);
            if (handler == null || !MercWork.contains(handler, stack -> AmmoUtil.isMatchingAmmo(stack, ammoId))) {
                continue;
            }
            // Distance is measured from where the mob stands now, not from home.
            double distance = mob.distanceToSqr(Vec3.atCenterOf(pos));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos;
            }
        }
        return best;
    }

    @Override
    public boolean canContinueToUse() {
        // tick sets chest to null after reaching the container, and that is what ends a successful
        // run here.
        return chest != null && ticks < GIVE_UP_TICKS
                && Mercenaries.target(mob) == null && !mob.isSleeping();
    }

    @Override
    public void start() {
        ticks = 0;
        BUSY.add(mob.getUUID());
        walk();
    }

    @Override
    public void stop() {
        chest = null;
        BUSY.remove(mob.getUUID());
        mob.getNavigation().stop();
    }

    /** Whether the mercenary is currently fetching ammo. */
    public static boolean isBusy(Entity entity) {
        return BUSY.contains(entity.getUUID());
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        ticks++;
        if (chest == null || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        mob.getLookControl().setLookAt(Vec3.atCenterOf(chest));
        // 6.25 is 2.5 squared, so extraction happens within 2.5 blocks of the container's centre.
        if (mob.distanceToSqr(Vec3.atCenterOf(chest)) <= 6.25) {
            IItemHandler handler = MercWork.handler(level, chest);
            if (handler != null) {
                int moved = MercWork.extract(handler, stack -> AmmoUtil.isMatchingAmmo(stack, ammoId),
                        wanted, mob);
                if (moved > 0) {
                    mob.swing(InteractionHand.MAIN_HAND);
                    level.playSound(null, chest, SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 0.5f, 1.1f);
                }
            }
            // Cleared even when the handler is gone or nothing moved, so one arrival always ends
            // the run.
            chest = null;
            return;
        }
        // Re-path once a second while walking to the container.
        if (ticks % 20 == 1) {
            walk();
        }
    }

    private void walk() {
        // An accuracy of 1 lets the path end next to the container instead of inside the block.
        Path path = mob.getNavigation().createPath(chest, 1);
        mob.getNavigation().moveTo(path, 1.0);
    }
}
