package dev.lorvilor.mercenary;

import dev.lorvilor.AmmoUtil;
import dev.lorvilor.Config;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.platform.MobData;
import dev.lorvilor.pouch.GuardPouch;
import dev.lorvilor.weapons.Guns;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Does the mercenary's job while it is on work duty: a farmhand harvests and replants fields, a
 * shepherd culls and breeds penned animals, and a crafter turns barrel stock into its queued recipes.
 *
 * <p>Picking a job is throttled by a cooldown. Once it has a job it re-evaluates every tick but only
 * re-paths every second, and it only acts once it is actually within reach of the job.</p>
 */
public class MercWorkGoal extends Goal {
    /** Re-scan fields this often (ticks). */
    private static final int SCAN_EVERY = 200;
    /** Re-group nearby animals this often (ticks). */
    private static final int ANIMAL_SCAN_EVERY = 60;
    /** Give up on a job after this long (ticks). */
    private static final int JOB_TIMEOUT = 400;
    /** How long a job that failed outright stays off the list (ticks). */
    private static final int BLACKLIST_TICKS = 1200;
    /** How long a barrel that ran out of room stays off the list (ticks). */
    private static final int FULL_PAUSE = 600;
    /** How many breeding items are fetched from a barrel at once. */
    private static final int KEEP_FOOD = 32;
    /** Give up on a job after this many path updates with no real approach (wedged in a corner). */
    private static final int STUCK_CHECKS = 4;
    /** A successful reachability probe counts for this many ticks. */
    private static final int REACH_OK_TICKS = 200;
    private static final int MAX_PATH_CHECKS = 3;
    /** How close to a block (crops, seed-beds) it has to be before it counts as there. */
    private static final double BLOCK_REACH = 2.4;
    /** Reach for containers and crafting stations. */
    private static final double CONTAINER_REACH = 3.0;

    private final PathfinderMob mob;

    /** Ticks until the next job selection. */
    private int cooldown;
    /** What it's last chosen to do, and the ticks spent on it. */
    private Job job;
    private int jobTicks;
    /** Ticks until the route to the job block is next re-evaluated. */
    private int repath;
    /** Ticks until the next action at the job. */
    private int actionDelay;
    /** Closest distance to the job reached so far, and re-paths without getting closer. */
    private double bestDistance;
    private int noProgress;
    /** Jobs that failed outright are taken off the list for a while — a wedged full barrel must not
     *  stall the whole farmhand behind it. */
    private final Map<BlockPos, Long> blacklist = new HashMap<>();
    private final Map<UUID, Long> entityBlacklist = new HashMap<>();
    /** Recent reachability probes (key -> valid until tick) — see {@link #canReach}. */
    private final Map<Object, Long> reachOk = new HashMap<>();

    /** Where fields still hold something to do (running jobs re-scan these, not the world). */
    private final List<BlockPos> harvest = new ArrayList<>();
    private final List<BlockPos> empty = new ArrayList<>();
    /** Barrels that just ran out of room (deposit target -> pause until tick), so deposits turn
     *  toward the next barrel instead. */
    private final Map<BlockPos, Long> fullUntil = new HashMap<>();
    /** The recipe the crafter is currently working on, the station that crafts it, and how many more
     *  times it is to be crafted — kept so fetching and crafting continue across ticks. */
    private MercCrafting.Candidate craftPlan;
    private BlockPos craftStation;
    private int craftTimes;
    /** Round-robin cursor so a crafter cycles through its active slots instead of starving late ones. */
    private int nextSlot;
    /** {@link MercRecipes} revision the plan was made against (detects mid-craft queue edits). */
    private int planRevision;
    /** Crafting tables in work-area range (rescan on the field-scan cadence). */
    private final List<BlockPos> workbenches = new ArrayList<>();
    /** Loaded TaCZ gunsmith tables in range -> their table id. */
    private final Map<BlockPos, ResourceLocation> gunsmithTables = new HashMap<>();
    /**
     * -1 means never scanned.
     */
    private long lastStationScan = -1;
    /** Distance within which linked containers count as one stash. */
    private static final double NEARBY_CONTAINER = 6.0;
    private long lastAnimalScan = -1;
    private final Map<EntityType<?>, List<Animal>> animals = new HashMap<>();
    private long lastScan = -1;

    public MercWorkGoal(PathfinderMob mob) {
        this.mob = mob;
        // Desynced start: a whole group spawned together must not re-evaluate in lockstep.
        this.cooldown = 1 + mob.getRandom().nextInt(20);
        // With MOVE and LOOK claimed, goals using the same flags can't run alongside this one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private enum Kind { DEPOSIT, PICKUP, HARVEST, PLANT, FETCH, FEED, SLAUGHTER, FETCH_CRAFT, CRAFT }

    /**
     * pos is set for block jobs and entity for entity jobs. A FETCH for animals carries both, and
     * the barrel position drives the walking.
     */
    private record Job(Kind kind, BlockPos pos, Entity entity) {}

    private MercData data() {
        return Mercenaries.data(mob);
    }

    /** Whether this mercenary is currently free to do its mode's job at all. */
    private boolean working() {
        return Mercenaries.isMercenary(mob) && data().mode() == MercData.WORK
                && MercWork.onDuty(mob)
                && Mercenaries.target(mob) == null && !mob.isSleeping()
                && MercWork.home(mob) != null;
    }

    @Override
    public boolean canUse() {
        // Selection runs at most once every 20 ticks after the desynced first delay.
        if (--cooldown > 0) return false;
        cooldown = 20;
        if (!working() || !(mob.level() instanceof ServerLevel level)) return false;
        job = selectJob(level);
        return job != null;
    }

    @Override
    public boolean canContinueToUse() {
        // After a while anyway, it lets a job go and looks again rather than chasing one forever.
        return job != null && working() && jobTicks < JOB_TIMEOUT;
    }

    @Override
    public void start() {
        jobTicks = 0;
        repath = 0;
        actionDelay = 0;
        bestDistance = Double.MAX_VALUE;
        noProgress = 0;
    }

    @Override
    public void stop() {
        // It timed out on the job: let this one go for a while so it isn't re-picked the next tick,
        // but come back to it later.
        if (job != null && jobTicks >= JOB_TIMEOUT) {
            long retry = mob.level().getGameTime() + BLACKLIST_TICKS;
            // Entity jobs are blacklisted by UUID, and block jobs by position.
            if (atEntity(job.kind())) {
                entityBlacklist.put(job.entity().getUUID(), retry);
            } else if (job.pos() != null) {
                blacklist.put(job.pos(), retry);
                if (isContainerJob(job.kind()))
                    unreachableNotice(job.pos());
            }
        }
        this.job = null;
        // Navigation stops with the job, so the mob doesn't keep walking to a job it has dropped.
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (job == null) return;
        if (!(mob.level() instanceof ServerLevel level)) return;
        jobTicks++;

        boolean entity = atEntity(job.kind());
        // A target that died or was removed is dropped at once in favour of the next job, without
        // waiting for the timeout.
        if (entity && (!job.entity().isAlive() || job.entity().isRemoved())) {
            job = next(level);
            return;
        }
        Vec3 spot = entity ? job.entity().position() : Vec3.atCenterOf(job.pos());
        mob.getLookControl().setLookAt(spot.x, spot.y, spot.z);

        double reach = entity ? entityReach(job.entity()) : blockReach(job.kind());
        double dist = eyes().distanceToSqr(spot);
        // Squared distances are compared, so no square root is taken every tick.
        if (dist <= reach * reach) {
            mob.getNavigation().stop();
            // actionDelay starts at 0, so the first action happens the tick it arrives. Later
            // actions wait the delay set below.
            if (--actionDelay > 0) return;
            // Crafting paces itself by the configured craft time. Every other action repeats every
            // 6 ticks.
            actionDelay = job.kind() == Kind.CRAFT ? craftTicks() : 6;
            if (act(level, job))
                job = next(level);
            else if (job.kind() == Kind.CRAFT)
                jobTicks = 0;   // plan continues: reset the timeout
            return;
        }

        if (--repath <= 0) {
            repath = 20;
            double d = Math.sqrt(dist);
            // Progress means getting at least 0.3 blocks nearer than the best distance so far.
            // Re-paths happen every 20 ticks, so four without progress give up after about 80
            // ticks.
            if (d < bestDistance - 0.3) {
                bestDistance = d;
                noProgress = 0;
            } else if (++noProgress >= STUCK_CHECKS) {
                // Wedged: not getting nearer on successive re-paths. Time the job out now so the
                // normal blacklist treatment applies and work moves on.
                jobTicks = JOB_TIMEOUT;
                return;
            }
            if (entity) {
                mob.getNavigation().moveTo(job.entity(), 1.0);
            } else {
                // Path to the job block itself, with an accuracy of one block.
                Path path = mob.getNavigation().createPath(job.pos(), 1);
                mob.getNavigation().moveTo(path, 1.0);
            }
        }
    }

    /** Next job at the current stop, or nothing if it's no longer working. */
    private Job next(ServerLevel level) {
        // Progress tracking is reset as in start(). actionDelay keeps the value just set, so the
        // first action of the next job still waits it out.
        jobTicks = 0;
        repath = 0;
        bestDistance = Double.MAX_VALUE;
        noProgress = 0;
        return working() ? selectJob(level) : null;
    }

    /** The job to work on now: a nearly full pouch is unloaded first, then loose items get picked
     *  up, then the task's own work is done, and finally whatever is left to deliver goes out. */
    private Job selectJob(ServerLevel level) {
        Vec3 home = MercWork.home(mob);
        double radius = Config.MERC_WORK_RADIUS.get();
        long now = level.getGameTime();
        // Entries whose time has passed are cleared before selection, so they count as free again.
        blacklist.values().removeIf(t -> t < now);
        entityBlacklist.values().removeIf(t -> t < now);
        reachOk.values().removeIf(t -> t < now);
        fullUntil.values().removeIf(t -> t < now);
        GuardPouch pouch = MercWork.pouch(mob);
        List<BlockPos> barrels = MercWork.linkedPositions(mob);
        BlockPos stash = depositTarget(level, barrels);
        boolean canDeposit = stash != null;

        // The crafting task has its own loop.
        int task = data().task();
        if (task == MercData.TASK_CRAFT) return craftJob(level, home, radius, pouch, barrels, stash);
        // Any task other than crafting discards a leftover plan, so switching back to crafting
        // starts fresh.
        craftPlan = null;
        boolean farming = task == MercData.TASK_FARM;
        int free = MercWork.freeSlots(pouch);

        // Unload once the pouch is nearly full.
        if (hasDeliverables(pouch, task) && free <= 4) {
            if (canDeposit) return new Job(Kind.DEPOSIT, stash, null);
            noRoomNotice(barrels);
        }
        // Pickups need at least two free slots, which keeps one free for the job's own yield.
        if (free > 1) {
            ItemEntity loose = nearestDrop(level, home, radius);
            if (loose != null) return new Job(Kind.PICKUP, null, loose);
        }
        Job work = farming
                ? farmJob(level, home, radius, pouch, barrels, canDeposit, free)
                : animalJob(level, home, radius, pouch, barrels, canDeposit, free);
        if (work != null) return work;

        // No work left: unload whatever can go.
        if (hasDeliverables(pouch, task) && canDeposit) return new Job(Kind.DEPOSIT, stash, null);
        return null;
    }

    /** The pouch is full and there's no barrel linked or none with room: say so. */
    private void noRoomNotice(List<BlockPos> barrels) {
        if (barrels.isEmpty()) {
            MercWork.notice(mob, "no_container", "My pouch is full. Link a barrel for me (button in my window).");
        } else {
            MercWork.notice(mob, "full", "All my barrels are full!");
        }
    }

    /** A linked container that isn't paused as full and can be reached, or null. */
    private BlockPos depositTarget(ServerLevel level, List<BlockPos> barrels) {
        for (BlockPos c : barrels) {
            if (fullUntil.containsKey(c)) continue;
            if (MercWork.handler(level, c) == null) continue;
            if (reachableContainer(c)) return c;
        }
        return null;
    }

    /** A linked container that still holds one of the wanted items and can be walked/reached to. */
    private BlockPos firstContaining(ServerLevel level, List<BlockPos> barrels, Predicate<ItemStack> wanted) {
        for (BlockPos c : barrels) {
            if (blacklist.containsKey(c)) continue;
            IItemHandler handler = MercWork.handler(level, c);
            if (handler != null && MercWork.contains(handler, wanted) && reachableContainer(c)) return c;
        }
        return null;
    }

    /** A job's chosen container plus the linked containers standing within six blocks of it, so
     *  depositing and fetching ingredients use them all as one stash. */
    private List<IItemHandler> nearbyHandlers(ServerLevel level, BlockPos primary) {
        List<IItemHandler> handlers = new ArrayList<>();
        IItemHandler main = MercWork.handler(level, primary);
        if (main != null) handlers.add(main);
        for (BlockPos c : MercWork.linkedPositions(mob)) {
            // 36 is the squared six-block radius of NEARBY_CONTAINER.
            if (c.equals(primary) || c.distSqr(primary) > 36.0) continue;
            IItemHandler handler = MercWork.handler(level, c);
            if (handler != null) handlers.add(handler);
        }
        return handlers;
    }

    /** Harvest → replant → fetch seeds, one job at a time; re-scans the fields on a cooldown. */
    private Job farmJob(ServerLevel level, Vec3 home, double radius, GuardPouch pouch,
                        List<BlockPos> barrels, boolean stash, int free) {
        long now = level.getGameTime();
        if (lastScan < 0 || now - lastScan >= SCAN_EVERY) {
            scanFields(level, home, radius);
            lastScan = now;
        }
        // Harvesting needs a free slot to spare or a barrel with room.
        if (free > 1 || stash) {
            // Harvesting needs a spare slot beyond one, or a container with room.
            BlockPos ripe = nearest(harvest, level, p -> mature(level.getBlockState(p), level, p));
            if (ripe != null) return new Job(Kind.HARVEST, ripe, null);
        }
        // A seed-bed re-checks its state before sowing: it can have changed since the scan.
        BlockPos bare = nearest(empty, level, p -> plantable(level, p));
        if (bare != null) {
            if (MercWork.has(pouch, stack -> seedFits(level, bare, stack)))
                return new Job(Kind.PLANT, bare, null);
            // Fetching seeds needs at least one free slot.
            BlockPos barrelWithSeeds = free > 0
                    ? firstContaining(level, barrels, MercWork::isSeed) : null;
            if (barrelWithSeeds != null) return new Job(Kind.FETCH, barrelWithSeeds, null);
            MercWork.notice(mob, "no_seeds", "I need seeds to plant the empty fields. Put some in my barrel.");
        }
        return null;
    }

    /** Cull → breed → fetch food, one job at a time; re-groups the penned animals on a cooldown. */
    private Job animalJob(ServerLevel level, Vec3 home, double radius, GuardPouch pouch,
                          List<BlockPos> barrels, boolean stash, int free) {
        long now = level.getGameTime();
        if (lastAnimalScan < 0 || now - lastAnimalScan >= ANIMAL_SCAN_EVERY) {
            scanAnimals(level, home, radius);
            lastAnimalScan = now;
        }
        int keep = MercWork.animalTarget(data());
        for (Map.Entry<EntityType<?>, List<Animal>> group : animals.entrySet()) {
            List<Animal> list = group.getValue();
            list.removeIf(a -> !a.isAlive());
            List<Animal> adults = list.stream().filter(a -> !a.isBaby()).toList();

            // Cull before breeding, and only when the haul has somewhere to go.
            if (adults.size() > keep && (free > 1 || stash)) {
                // Animals already in love are spared, so a pair being bred is never culled.
                Animal butcher = nearestReachable(adults.stream().filter(a -> !a.isInLove()).toList());
                if (butcher != null) return new Job(Kind.SLAUGHTER, null, butcher);
            }
            // Breeding needs two adults, and it stops once the whole group, babies included,
            // reaches twice the keep target.
            if (adults.size() >= 2 && list.size() < keep * 2) {
                List<Animal> ready = adults.stream()
                        .filter(a -> a.getAge() == 0 && a.canFallInLove())
                        .filter(a -> !entityBlacklist.containsKey(a.getUUID()))
                        .toList();
                long inLove = adults.stream().filter(Animal::isInLove).count();
                // A single ready animal with no partner already in love would waste its food, so
                // the group is skipped.
                if (ready.isEmpty() || (ready.size() < 2 && inLove == 0)) continue;
                // All animals in a group share one type, so the first ready one stands for the
                // group's breeding food.
                Animal example = ready.get(0);
                if (MercWork.has(pouch, example::isFood)) {
                    Animal target = nearestReachable(ready);
                    if (target != null) return new Job(Kind.FEED, null, target);
                    MercWork.notice(mob, "animals_unreachable", "I can't reach the animals. Set my work spot inside their pen.");
                    continue;
                }
                BlockPos barrelWithFood = free > 0
                        ? firstContaining(level, barrels, example::isFood) : null;
                // Carrying the animal makes fetch() draw its food instead of seeds. FETCH is still
                // a block job at the barrel, because atEntity doesn't include it.
                if (barrelWithFood != null) return new Job(Kind.FETCH, barrelWithFood, example);
                MercWork.notice(mob, "no_food", "I need food to breed the animals. Put some in my barrel.");
            }
        }
        return null;
    }

    /** Does the job at this stop. True means it's done and should move on; false means it has more
     *  work queued right here (a crafting plan keeps stepping at the same station), so selection
     *  must not flip it away mid-plan. */
    private boolean act(ServerLevel level, Job job) {
        switch (job.kind()) {
            case DEPOSIT -> deposit(level, job.pos());
            case PICKUP -> pickup((ItemEntity) job.entity());
            case HARVEST -> harvest(level, job.pos());
            case PLANT -> plant(level, job.pos());
            case FETCH -> fetch(level, job);
            case FEED -> feed((Animal) job.entity());
            case SLAUGHTER -> { return slaughter((Animal) job.entity()); }
            case FETCH_CRAFT -> fetchIngredients(level, job.pos());
            case CRAFT -> { return craftOnce(level); }
        }
        return true;
    }

    /** Breaks a ripe crop, replants it with one of its own seeds and stores the rest of the yield. */
    private void harvest(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Removed from the list before the maturity check, so a stale entry is never retried.
        harvest.remove(pos);
        if (!mature(state, level, pos)) return;     // raced against another worker or the stage moved

        mob.swing(InteractionHand.MAIN_HAND);
        List<ItemStack> drops = new ArrayList<>(Block.getDrops(
                state, level, pos, null, mob, ItemStack.EMPTY));
        // The drops were computed from the state before destroying, and the block is broken
        // without dropping anything. Swapping these two lines would lose the yield.
        level.destroyBlock(pos, false, mob);        // no stray drops — the pouch is the destination
        if (state.getBlock() instanceof CropBlock || state.getBlock() instanceof NetherWartBlock) {
            // The crop's clone item is its seed. One matching drop is shrunk by one and stands in
            // for the seed used to replant.
            ItemStack planted = state.getBlock().getCloneItemStack(level, pos, state);
            for (ItemStack drop : drops) {
                if (!planted.isEmpty() && ItemStack.isSameItem(drop, planted)) {
                    drop.shrink(1);                 // keep one seed back
                    // Replant in place with that seed.
                    BlockState reset = state.getBlock().defaultBlockState();
                    if (reset.canSurvive(level, pos)) level.setBlock(pos, reset, 3);
                    break;
                }
            }
        }
        for (ItemStack drop : drops)
            if (!drop.isEmpty()) MercWork.store(mob, drop);

        // A crop that wasn't replanted leaves an empty seed-bed behind.
        if (level.getBlockState(pos).isAir()
                && level.getBlockState(pos.below()).getBlock() instanceof FarmBlock)
            empty.add(pos);
    }

    /** Sows one fitting seed from the pouch into the bed. */
    private void plant(ServerLevel level, BlockPos pos) {
        empty.remove(pos);
        if (!plantable(level, pos)) return;         // someone beat it to this bed
        // Only a seed that survives at this very bed.
        ItemStack seed = MercWork.takeOne(MercWork.pouch(mob), stack -> seedFits(level, pos, stack));
        // The seed is already taken from the pouch at this point, so a non-block seed here is
        // consumed without planting.
        if (seed.isEmpty() || !(seed.getItem() instanceof BlockItem item)) return;
        mob.swing(InteractionHand.MAIN_HAND);
        level.setBlock(pos, item.getBlock().defaultBlockState(), 3);
        level.playSound(null, pos, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    /** Scoops up an item lying loose in the work area. */
    private void pickup(ItemEntity item) {
        if (!item.isAlive()) return;
        // A copy is offered, so the entity keeps its stack until the leftover is known.
        ItemStack rest = MercWork.pouch(mob).insert(item.getItem().copy());
        // The pickup is shown for only the amount that actually went in.
        mob.take(item, item.getItem().getCount() - rest.getCount());
        if (rest.isEmpty()) item.discard();
        else item.setItem(rest);
    }

    /** Empties the pouch into the linked containers at this stop, keeping back one stack of what the
     *  task needs (seeds or breeding food). */
    private void deposit(ServerLevel level, BlockPos pos) {
        List<IItemHandler> targets = nearbyHandlers(level, pos);
        if (targets.isEmpty()) return;
        GuardPouch pouch = MercWork.pouch(mob);
        int task = data().task();
        // Only the first keepable stack met in slot order stays behind. Every later keepable stack
        // is deposited.
        boolean keptBuffer = false;
        boolean overflow = false;

        // Only the crafter banks ammo, and it keeps a reserve of its weapon's ammo in the pouch.
        int ammoLeft = ammoInPouch(pouch);
        int ammoReserve = ammoReserve();
        for (int i = 0; i < pouch.getContainerSize(); i++) {
            ItemStack stack = pouch.getItem(i);
            if (stack.isEmpty()) continue;
            if (isAmmo(stack)) {
                if (task != MercData.TASK_CRAFT) continue;      // only the crafter banks surplus ammo
                // The same rule as hasDeliverables: a whole ammo stack is banked only if the
                // rounds left behind stay at or above the reserve. ammoLeft is reduced only for
                // stacks that actually go, so later stacks are judged against what would really
                // remain.
                if (ammoLeft - stack.getCount() < ammoReserve) continue;
                ammoLeft -= stack.getCount();
            }
            if (!keepable(stack, task) || keptBuffer) {
                // Try each container in turn; whatever none of them can take stays in the pouch.
                ItemStack rest = stack;
                for (IItemHandler target : targets) {
                    rest = MercWork.insert(target, rest);
                    if (rest.isEmpty()) break;
                }
                // The slot is replaced by whatever no container took, which is empty when
                // everything fit.
                pouch.setItem(i, rest);
                if (!rest.isEmpty()) overflow = true;
            } else {
                keptBuffer = true;
            }
        }
        mob.swing(InteractionHand.MAIN_HAND);
        level.playSound(null, pos, SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 0.5F, 1.0F);
        // Ran out of room: this barrel and its neighbours are off the list for a while.
        if (overflow) {
            // Containers within six blocks were filled as one stash, so all of them pause
            // together.
            fullUntil.put(pos, level.getGameTime() + FULL_PAUSE);
            for (BlockPos c : MercWork.linkedPositions(mob))
                if (c.distSqr(pos) <= 36) fullUntil.put(c, level.getGameTime() + FULL_PAUSE);
        }
    }

    /** Takes what the job needs out of the barrel it was sent to. */
    private void fetch(ServerLevel level, Job job) {
        IItemHandler handler = MercWork.handler(level, job.pos());
        if (handler == null) return;
        // Breeding food is drawn up to KEEP_FOOD items and seeds up to a full stack of 64.
        if (job.entity() instanceof Animal animal) MercWork.extract(handler, animal::isFood, KEEP_FOOD, mob);
        else MercWork.extract(handler, MercWork::isSeed, 64, mob);
        mob.swing(InteractionHand.MAIN_HAND);
        level.playSound(null, job.pos(), SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 0.5F, 1.0F);
    }

    /** Feeds one breeding item to an animal and puts it in love. */
    private void feed(Animal animal) {
        if (!animal.isAlive() || !animal.canFallInLove()) return;
        ItemStack food = MercWork.takeOne(MercWork.pouch(mob), animal::isFood);
        if (food.isEmpty()) return;
        mob.swing(InteractionHand.MAIN_HAND);
        // No player is passed as the cause of the love mode.
        animal.setInLove(null);
    }

    /** Butchers the culled animal as the mercenary. True once it's done with (dead, or never going
     *  to be). */
    private boolean slaughter(Animal animal) {
        if (!animal.isAlive()) return true;
        mob.swing(InteractionHand.MAIN_HAND);
        // Heavy damage dealt with the mercenary as the attacker.
        boolean hit = Mercenaries.workHit(mob, animal, animal.getMaxHealth() + 10.0F);
        // If the hit failed while the animal is past its post-hit immunity window
        // (invulnerableTime above 10 blocks damage), it won't land on a retry either. One still
        // inside that window just gets swung at again on the next action.
        if (!hit && animal.isAlive() && animal.invulnerableTime <= 10) {
            // The hit didn't land: blacklist it so a worker isn't stuck swinging at it forever.
            entityBlacklist.put(animal.getUUID(), mob.level().getGameTime() + BLACKLIST_TICKS);
            return true;
        }
        // Returning false keeps the slaughter job, so another swing follows after the 6-tick
        // action delay.
        return !animal.isAlive();
    }

    // --- crafting ----------------------------------------------------------

    /** Ticks per crafting step — {@link Config#MERC_CRAFT_SECONDS}. */
    private int craftTicks() {
        // Seconds become ticks with a floor of 5. For example, 1.5 s gives 30 ticks, while 0.1 s
        // rounds to 2 and is raised to 5.
        return Math.max(5, (int) Math.round(Config.MERC_CRAFT_SECONDS.get() * 20.0));
    }

    /** The crafter's whole loop: a running plan is stepped (craft at the station, or fetch its
     *  missing ingredients), deliverables leave the pouch, then a new plan is made. No linked barrel
     *  stops it outright with a notice. */
    private Job craftJob(ServerLevel level, Vec3 home, double radius, GuardPouch pouch,
                         List<BlockPos> barrels, BlockPos stash) {
        if (barrels.isEmpty()) {
            MercWork.notice(mob, "no_container", "Link the barrels with my ingredients (button in my window).");
            return null;
        }
        scanStations(level, home, radius);
        dropStalePlan();
        // Running plan first: it owns the station until its last batch is out.
        if (craftPlan != null) {
            // Enough ingredients for a single craft send it to the station now. Otherwise the rest
            // is fetched first.
            if (MercCrafting.times(MercCrafting.copy(pouch), craftPlan.ingredients(), 1) > 0
                    && craftStation != null) {
                return new Job(Kind.CRAFT, craftStation, null);
            }
            Job fetch = fetchFor(level, pouch, barrels);
            if (fetch != null) return fetch;
            // It can neither craft nor fetch, so the plan is abandoned and a new one may be chosen
            // below.
            craftPlan = null;
        }
        // The pouch is emptied before a new plan, so ingredients fetched for it have room.
        if (hasDeliverables(pouch, 2)) {
            if (stash != null) return new Job(Kind.DEPOSIT, stash, null);
            noRoomNotice(barrels);
            return null;
        }
        if (plan(level, barrels)) {
            Job fetch = fetchFor(level, pouch, barrels);
            if (fetch != null) return fetch;
            craftPlan = null;   // nothing to fetch: drop the plan
        }
        return null;
    }

    /** A job to fetch missing plan ingredients from a reachable barrel. null when nothing is missing,
     *  the pouch has no free slot, or nothing can be reached. */
    private Job fetchFor(ServerLevel level, GuardPouch pouch, List<BlockPos> barrels) {
        List<Ingredient> missing = MercCrafting.missing(
                MercCrafting.copy(pouch), craftPlan.ingredients(), Math.max(1, craftTimes));
        // A fetch needs at least one free pouch slot.
        if (missing.isEmpty() || MercWork.freeSlots(pouch) <= 0) return null;
        BlockPos barrel = firstContaining(level, barrels,
                stack -> missing.stream().anyMatch(ing -> ing.test(stack)));
        return barrel == null ? null : new Job(Kind.FETCH_CRAFT, barrel, null);
    }

    /** Chooses the next crafting plan: round-robin over the 9 recipe slots, first one whose result is
     *  short of its target, has a station, and whose ingredients are covered by the barrels' stock.
     *  Returns whether a plan was made; a notice explains the first blocked need if nothing could be
     *  chosen. */
    private boolean plan(ServerLevel level, List<BlockPos> barrels) {
        MercRecipes recipes = MobData.get(mob, MobData.MERC_RECIPES);
        // Stock held in the linked barrels.
        List<ItemStack> stock = new ArrayList<>();
        for (BlockPos c : barrels) {
            IItemHandler handler = MercWork.handler(level, c);
            if (handler == null) continue;
            for (int s = 0; s < handler.getSlots(); s++) {
                ItemStack stack = handler.getStackInSlot(s);
                if (!stack.isEmpty()) stock.add(stack.copy());
            }
        }
        String blocker = null;
        for (int k = 0; k < MercRecipes.SLOTS; k++) {
            // The scan starts at nextSlot and wraps after slot 8. For example, with nextSlot 7 the
            // order is 7, 8, 0, 1, and so on.
            int slot = (nextSlot + k) % MercRecipes.SLOTS;
            if (recipes.isEmpty(slot)) continue;
            ItemStack result = recipes.result(slot);
            int have = 0;
            for (ItemStack s : stock) if (MercCrafting.sameKind(s, result)) have += s.getCount();
            // A slot whose result already meets its target in barrel stock is skipped.
            if (have >= recipes.target(slot)) continue;
            List<MercCrafting.Candidate> candidates = MercCrafting.candidates(level, recipes, slot);
            // Only the first obstacle met is reported, so the notice names one concrete need.
            if (candidates.isEmpty() && blocker == null)
                blocker = "I don't know any recipe for " + result.getHoverName().getString() + ".";
            for (MercCrafting.Candidate candidate : candidates) {
                BlockPos station = stationFor(level, candidate);
                if (station == null) {
                    if (blocker == null)
                        blocker = candidate.tacz()
                                ? "I need a TaCZ gunsmith table that offers " + result.getHoverName().getString() + "."
                                : "I need a crafting table within my work area.";
                    continue;
                }
                // Batch up the shortfall (target gap ÷ yield), at most 8 crafts per plan.
                int yield = Math.max(1, candidate.result().getCount());
                // Ceiling division of the shortfall by the recipe yield, kept between 1 and 8
                // crafts. For example, a target of 20 with 3 in stock and a yield of 4 gives (17 +
                // 3) / 4 = 5 crafts.
                int want = Math.min(8, Math.max(1, (recipes.target(slot) - have + yield - 1) / yield));
                // Each candidate is counted against its own copy of the stock.
                List<ItemStack> pool = new ArrayList<>();
                for (ItemStack s : stock) pool.add(s.copy());
                int times = MercCrafting.times(pool, candidate.ingredients(), want);
                if (times <= 0) {
                    if (blocker == null)
                        blocker = "I'm missing ingredients for " + result.getHoverName().getString() + ".";
                    continue;
                }
                craftPlan = candidate;
                craftStation = station;
                craftTimes = times;
                planRevision = recipes.revision();
                // The cursor advances only when a plan is made, so a blocked slot doesn't push
                // later slots back.
                nextSlot = (slot + 1) % MercRecipes.SLOTS;      // next plan starts on the following slot (round-robin)
                return true;
            }
        }
        if (blocker != null) MercWork.notice(mob, "craft_problem", blocker);
        return false;
    }

    /** The station a candidate crafts at: a scanned crafting table for regular recipes; for TaCZ, a
     *  gunsmith table that allows the candidate. Nearest first. */
    private BlockPos stationFor(ServerLevel level, MercCrafting.Candidate candidate) {
        if (!candidate.tacz())
            return nearestOf(workbenches.stream().filter(p -> !blacklist.containsKey(p)).toList());
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (Map.Entry<BlockPos, ResourceLocation> entry : gunsmithTables.entrySet()) {
            if (blacklist.containsKey(entry.getKey())) continue;
            if (!MercCrafting.tableAllows(level, entry.getValue(), candidate.id())) continue;
            double d = mob.distanceToSqr(Vec3.atCenterOf(entry.getKey()));
            if (d < bestDist) {
                bestDist = d;
                best = entry.getKey();
            }
        }
        return best;
    }

    private BlockPos nearestOf(List<BlockPos> positions) {
        return positions.stream()
                .min(Comparator.comparingDouble(p -> mob.distanceToSqr(Vec3.atCenterOf(p))))
                .orElse(null);
    }

    /** Drops the plan when the recipe queue was edited since it was made. */
    private void dropStalePlan() {
        if (craftPlan != null
                && MobData.get(mob, MobData.MERC_RECIPES).revision() != planRevision) {
            craftPlan = null;
            craftTimes = 0;
        }
    }

    /** Draws the plan's missing ingredients out of the containers at this stop into the pouch. */
    private void fetchIngredients(ServerLevel level, BlockPos pos) {
        dropStalePlan();
        if (craftPlan == null) return;
        GuardPouch pouch = MercWork.pouch(mob);
        List<Ingredient> needed = new ArrayList<>(MercCrafting.missing(
                MercCrafting.copy(pouch), craftPlan.ingredients(), Math.max(1, craftTimes)));
        for (IItemHandler handler : nearbyHandlers(level, pos)) {
            for (int s = 0; s < handler.getSlots() && !needed.isEmpty(); s++) {
                Iterator<Ingredient> it = needed.iterator();
                // The slot is re-read on every pass because each extraction takes one item and can
                // empty it.
                while (it.hasNext() && !handler.getStackInSlot(s).isEmpty()) {
                    Ingredient ingredient = it.next();
                    if (!ingredient.test(handler.getStackInSlot(s))) continue;
                    // One item per missing ingredient entry; the entry is removed only after the
                    // item is safely in the pouch.
                    ItemStack taken = handler.extractItem(s, 1, false);
                    if (taken.isEmpty()) break;
                    ItemStack rest = pouch.insert(taken);
                    if (!rest.isEmpty()) {
                        // Whatever the pouch couldn't hold goes back into the slot it came from.
                        handler.insertItem(s, rest, false);
                        needed.clear();     // pouch full: stop the whole fetch
                        break;
                    }
                    it.remove();
                }
            }
        }
        mob.swing(InteractionHand.MAIN_HAND);
        level.playSound(null, pos, SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 0.5F, 1.0F);
    }

    /** One craft step at the station: consume one set of ingredients (keeping crafting remainders),
     *  store the result, play the station's sound. True when the plan is finished (or fell apart). */
    private boolean craftOnce(ServerLevel level) {
        dropStalePlan();
        if (craftPlan == null) return true;
        GuardPouch pouch = MercWork.pouch(mob);
        // Without a full set of ingredients the step ends the plan, and selection then fetches
        // again or drops it.
        if (MercCrafting.times(MercCrafting.copy(pouch), craftPlan.ingredients(), 1) <= 0) return true;
        List<ItemStack> carryBack = new ArrayList<>();
        for (Ingredient ingredient : craftPlan.ingredients()) {
            ItemStack taken = MercWork.takeOne(pouch, ingredient::test);
            // TaCZ recipes give no crafting remainders back.
            if (!craftPlan.tacz() && taken.hasCraftingRemainingItem())
                carryBack.add(taken.getCraftingRemainingItem());
        }
        MercWork.store(mob, craftPlan.result().copy());
        for (ItemStack returned : carryBack) MercWork.store(mob, returned);
        mob.swing(InteractionHand.MAIN_HAND);
        level.playSound(null, mob.blockPosition(),
                craftPlan.tacz() ? SoundEvents.SMITHING_TABLE_USE : SoundEvents.VILLAGER_WORK_TOOLSMITH,
                SoundSource.NEUTRAL, 0.6F, 1.1F);
        // The plan finishes after craftTimes successful steps.
        if (--craftTimes <= 0) {
            craftPlan = null;
            return true;
        }
        return false;
    }

    /** Re-scans the work area for crafting tables and TaCZ gunsmith tables, on the field-scan cadence. */
    private void scanStations(ServerLevel level, Vec3 home, double radius) {
        long now = level.getGameTime();
        // A negative lastStationScan means never scanned, so the first call always scans.
        if (lastStationScan >= 0 && now - lastStationScan < SCAN_EVERY) return;
        lastStationScan = now;
        workbenches.clear();
        gunsmithTables.clear();
        BlockPos center = BlockPos.containing(home);
        int r = (int) radius;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Columns whose chunk isn't loaded are skipped, and only four layers above and
                // below the work spot are checked.
                if (dx * dx + dz * dz > r * r || !level.hasChunkAt(center.offset(dx, 0, dz))) continue;
                for (int dy = -4; dy <= 4; dy++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (Compat.isCraftingTable(level.getBlockState(cursor))) workbenches.add(cursor.immutable());
                }
            }
        }
        if (Guns.available()) {
            for (BlockPos table : MercWork.blockEntitiesNear(level, home, radius, Guns::isGunsmithTable)) {
                ResourceLocation tableId = Guns.gunsmithTableId(level, table);
                if (tableId != null) gunsmithTables.put(table, tableId);
            }
        }
    }

    /** Compact state for the debug stick: what it thinks it's doing and what keeps failing. */
    public String debugState() {
        StringBuilder s = new StringBuilder("job ").append(job == null ? "-" : job.kind().name());
        if (job != null && job.entity() != null) s.append(" ").append(job.entity().getName().getString());
        if (job != null && job.pos() != null) s.append(" @").append(job.pos().toShortString());
        s.append(", blocked ").append(blacklist.size()).append("/").append(entityBlacklist.size());
        if (data().task() == MercData.TASK_ANIMALS && !animals.isEmpty()) {
            int keep = MercWork.animalTarget(data());
            s.append("\n animals (keep ").append(keep).append(" adults, breed up to ").append(keep * 2).append("):");
            for (Map.Entry<EntityType<?>, List<Animal>> group : animals.entrySet()) {
                List<Animal> list = group.getValue();
                long adults = list.stream().filter(a -> a.isAlive() && !a.isBaby()).count();
                long ready = list.stream()
                        .filter(a -> a.isAlive() && !a.isBaby() && a.getAge() == 0 && a.canFallInLove()).count();
                s.append(" ").append(group.getKey().getDescription().getString())
                        .append(" ").append(list.size())
                        .append(" (").append(adults).append(" adult, ").append(ready).append(" ready)");
            }
        }
        return s.toString();
    }

    /** Whether the stack is ammo for the mainhand weapon. */
    private boolean isAmmo(ItemStack stack) {
        // When the main-hand item has no ammo id, nothing counts as ammo.
        ResourceLocation ammoId = Guns.ammoId(mob.getMainHandItem());
        return ammoId != null && AmmoUtil.isMatchingAmmo(stack, ammoId);
    }

    /** Total rounds in the pouch matching the mainhand weapon. */
    private int ammoInPouch(GuardPouch pouch) {
        int count = 0;
        for (int i = 0; i < pouch.getContainerSize(); i++) {
            ItemStack s = pouch.getItem(i);
            if (!s.isEmpty() && isAmmo(s)) count += s.getCount();
        }
        return count;
    }

    /** The ammo kept back in the pouch: the configured starting magazines, at least three, of the
     *  mainhand weapon. */
    private int ammoReserve() {
        int perMag = Guns.ammoPerMagazine(mob.getMainHandItem());
        // For example, 30 rounds per magazine with 2 configured magazines gives 30 × max(3, 2) =
        // 90 rounds.
        return perMag * Math.max(3, Config.MERC_START_MAGAZINES.get());
    }

    /** Matches a breeding item for any of the groups it's tending. */
    private boolean isAnimalFood(ItemStack stack) {
        for (List<Animal> list : animals.values())
            for (Animal animal : list)
                if (animal.isAlive() && animal.isFood(stack)) return true;
        return false;
    }

    /** Whether the stack is what the task keeps one stack of across unload passes (seeds for a
     *  farmhand, breeding food for a shepherd). */
    private boolean keepable(ItemStack stack, int task) {
        return switch (task) {
            case MercData.TASK_FARM -> MercWork.isSeed(stack);
            case MercData.TASK_ANIMALS -> isAnimalFood(stack);
            default -> false;
        };
    }

    /** Whether the pouch holds anything to deliver, given what the task keeps back. The crafter
     *  counts ammo only above its reserve. */
    private boolean hasDeliverables(GuardPouch pouch, int task) {
        // Ammo is deliverable only for the crafter. The loop below skips ammo, so other tasks
        // never unload it.
        if (task == MercData.TASK_CRAFT && ammoInPouch(pouch) - ammoReserve() > 0) {
            for (int i = 0; i < pouch.getContainerSize(); i++) {
                ItemStack s = pouch.getItem(i);
                // A stack counts as deliverable only if banking all of it still leaves the reserve
                // in the pouch. For example, with 30 rounds per magazine and a reserve of 90, a
                // pouch holding 64 and 64 rounds has 128; moving one stack leaves 64, which is
                // below 90, so nothing is deliverable yet.
                if (isAmmo(s) && ammoInPouch(pouch) - s.getCount() >= ammoReserve()) return true;
            }
        }
        boolean kept = false;
        for (int i = 0; i < pouch.getContainerSize(); i++) {
            ItemStack stack = pouch.getItem(i);
            if (stack.isEmpty() || isAmmo(stack)) continue;
            // The first keepable stack is the buffer. Any second keepable stack, or anything else,
            // is deliverable.
            if (!keepable(stack, task) || kept) return true;
            kept = true;
        }
        return false;
    }

    private static boolean mature(BlockState state, ServerLevel level, BlockPos pos) {
        Block block = state.getBlock();
        if (block instanceof CropBlock crop) return crop.isMaxAge(state);
        // Nether wart has no CropBlock age helper, and 3 is its last growth stage.
        if (block instanceof NetherWartBlock) return state.getValue(NetherWartBlock.AGE) >= 3;
        // Melon and pumpkin blocks count while an attached stem points at them.
        if (block == Blocks.MELON || block == Blocks.PUMPKIN) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                BlockState stem = level.getBlockState(pos.relative(facing));
                if (stem.getBlock() instanceof AttachedStemBlock
                        && stem.getValue(AttachedStemBlock.FACING) == facing.getOpposite())
                    return true;
            }
        }
        return false;
    }

    private static boolean plantable(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).isAir()
                && level.getBlockState(pos.below()).getBlock() instanceof FarmBlock;
    }

    /** A seed whose block can survive at this bed. */
    private static boolean seedFits(ServerLevel level, BlockPos pos, ItemStack stack) {
        // Only a seed whose crop block can survive at this exact bed qualifies.
        return MercWork.isSeed(stack) && stack.getItem() instanceof BlockItem item
                && item.getBlock().defaultBlockState().canSurvive(level, pos);
    }

    /** The closest candidate still valid in a loaded chunk. Stale entries are dropped from the list
     *  as they're met, instead of being re-examined every time. */
    private BlockPos nearest(List<BlockPos> candidates, ServerLevel level, Predicate<BlockPos> valid) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // The loop iterates over a copy because stale entries are removed from the list during the
        // loop.
        for (BlockPos pos : new ArrayList<>(candidates)) {
            // Blacklisted entries are kept in the list so they come back when the blacklist
            // expires.
            if (blacklist.containsKey(pos)) continue;   // blacklisted: skip it, but keep it listed
            if (!level.isLoaded(pos) || !valid.test(pos)) {
                candidates.remove(pos);
                continue;
            }
            double dist = mob.distanceToSqr(Vec3.atCenterOf(pos));
            if (dist < bestDist) {
                bestDist = dist;
                best = pos;
            }
        }
        return best;
    }

    /** Only loose drops inside the work area — never items a player threw. */
    private ItemEntity nearestDrop(ServerLevel level, Vec3 home, double radius) {
        // The search box is centred on the mob, but only drops inside the work area around home
        // are kept.
        AABB box = mob.getBoundingBox().inflate(16, 4, 16);
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, box,
                e -> e.isAlive() && !e.hasPickUpDelay() && !(e.getOwner() instanceof Player)
                        && MercWork.inArea(home, radius, e.position()));
        return nearestReachable(drops);
    }

    private static boolean atEntity(Kind kind) {
        return kind == Kind.PICKUP || kind == Kind.FEED || kind == Kind.SLAUGHTER;
    }

    /** Jobs done at a linked container. */
    private static boolean isContainerJob(Kind kind) {
        return kind == Kind.DEPOSIT || kind == Kind.FETCH || kind == Kind.FETCH_CRAFT;
    }

    /** Containers and crafting stations share the longer reach. */
    private static double blockReach(Kind kind) {
        return isContainerJob(kind) || kind == Kind.CRAFT ? CONTAINER_REACH : BLOCK_REACH;
    }

    /** The reach to an entity grows with its size. */
    private static double entityReach(Entity target) {
        // For example, a target 0.9 blocks wide is reached at 2.0 + 0.45 = 2.45 blocks.
        return 2.0 + target.getBbWidth() / 2.0;
    }

    /** Measured half a block above the feet. */
    private Vec3 eyes() {
        // Every reach check in this class measures from this point, so the reach constants are
        // tuned to it and not to the real eye height.
        return mob.position().add(0, 0.5, 0);
    }

    /**
     * Whether the worker can actually reach the target. A positive answer is cached per key for a
     * while. {@code createPath} returning null is taken as reachable.
     */
    private boolean canReach(BlockPos goal, Vec3 target, double reach, Object key) {
        long now = mob.level().getGameTime();
        Long ok = reachOk.get(key);
        if (ok != null && ok > now) return true;    // recent probe still counts
        boolean reachable;
        // A target already within reach needs no path search.
        if (eyes().distanceToSqr(target) <= reach * reach) {
            reachable = true;
        } else {
            Path path = mob.getNavigation().createPath(goal, 1);
            if (path == null) {
                return true;
            }
            // A partial path still counts if its end lies within reach of the target.
            Node end = path.getEndNode();
            // A partial path counts when its last node, raised half a block like eyes(), is within
            // reach of the target.
            reachable = path.canReach()
                    || (end != null && Vec3.atBottomCenterOf(end.asBlockPos())
                            .add(0, 0.5, 0).distanceToSqr(target) <= reach * reach);
        }
        // Only positive answers are cached. Callers blacklist a negative answer, so it isn't
        // probed again soon.
        if (reachable)
            reachOk.put(key, now + REACH_OK_TICKS);
        return reachable;
    }

    /** The closest candidate it can actually reach; unreachable ones are blacklisted for a while. */
    private <T extends Entity> T nearestReachable(List<T> candidates) {
        // Only the closest few get a path search.
        List<T> sorted = candidates.stream()
                .filter(c -> !entityBlacklist.containsKey(c.getUUID()))
                .sorted(Comparator.comparingDouble(mob::distanceToSqr))
                .toList();
        // At most three path searches per call. Each failure is blacklisted, so the next call
        // moves on to the next three.
        for (int i = 0; i < sorted.size() && i < 3; i++) {
            T candidate = sorted.get(i);
            if (canReach(candidate.blockPosition(), candidate.position(),
                    entityReach(candidate), candidate.getUUID()))
                return candidate;
            entityBlacklist.put(candidate.getUUID(), mob.level().getGameTime() + BLACKLIST_TICKS);
        }
        return null;
    }

    /** Whether a container can be reached; one that can't is blacklisted for a while and, if linked,
     *  reported to the player. */
    private boolean reachableContainer(BlockPos c) {
        if (blacklist.containsKey(c)) return false;
        if (canReach(c, Vec3.atCenterOf(c), CONTAINER_REACH, c)) return true;
        blacklist.put(c, mob.level().getGameTime() + BLACKLIST_TICKS);
        unreachableNotice(c);
        return false;
    }

    /** Tells the player that a linked barrel can't be reached. */
    private void unreachableNotice(BlockPos c) {
        // Only containers actually linked are reported. Other blacklisted blocks, such as
        // stations, stay silent.
        if (!MercWork.linkedPositions(mob).contains(c)) return;
        MercWork.notice(mob, "barrel_unreachable", "I can't reach my barrel at " + c.toShortString()
                + ". Put it where I can walk up to it (inside the pen or right at the fence).");
    }

    private void scanFields(ServerLevel level, Vec3 home, double radius) {
        harvest.clear();
        empty.clear();
        BlockPos center = BlockPos.containing(home);
        int r = (int) radius;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // The long cast keeps r * r from overflowing int for very large radii.
                if (dx * dx + dz * dz > (long) r * r) continue;
                int x = center.getX() + dx;
                int z = center.getZ() + dz;
                if (!level.hasChunkAt(new BlockPos(x, center.getY(), z))) continue;
                // A few layers above and below the work spot.
                for (int dy = -4; dy <= 4; dy++) {
                    cursor.set(x, center.getY() + dy, z);
                    BlockState state = level.getBlockState(cursor);
                    if (state.isAir()) continue;
                    if (mature(state, level, cursor)) harvest.add(cursor.immutable());
                    // Farmland with air above is a seed-bed.
                    else if (state.getBlock() instanceof FarmBlock
                            && level.getBlockState(cursor.above()).isAir())
                        empty.add(cursor.above().immutable());
                }
            }
        }
    }

    /** Groups the animals in the work area by species, leaving out named, leashed or tamed ones,
     *  other mercenaries' and war mobs. */
    private void scanAnimals(ServerLevel level, Vec3 home, double radius) {
        animals.clear();
        // The box reaches 10 blocks up and down; inArea then narrows the match to the actual work
        // area.
        AABB box = new AABB(home.x - radius, home.y - 10, home.z - radius,
                home.x + radius, home.y + 10, home.z + radius);
        for (Animal a : level.getEntitiesOfClass(Animal.class, box,
                a -> a.isAlive() && MercWork.inArea(home, radius, a.position())
                        && !a.hasCustomName() && !a.isLeashed()
                        && !(a instanceof TamableAnimal tame && tame.isTame())
                        && !(a instanceof AbstractHorse horse && horse.isTamed())
                        && Mercenaries.mercOf(a) == null && !Factions.isWarMob(a))) {
            // Groups are keyed by entity type, so breeding and culling are counted per species.
            animals.computeIfAbsent(a.getType(), t -> new ArrayList<>()).add(a);
        }
    }
}
