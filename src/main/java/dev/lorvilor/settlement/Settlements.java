package dev.lorvilor.settlement;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.factions.FactionBanners;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.SettlementSieges;
import dev.lorvilor.factions.War;
import dev.lorvilor.factions.WarChest;
import dev.lorvilor.factions.WarManager;
import dev.lorvilor.factions.events.Bases;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Ties settlements into the world: spawn blocking for hostile mobs, construction ticking
 * and the per-tick settlement systems. Entry point and shared plan cache plus the queries:
 * {@link #create}, {@link #at}, {@link #nearest}, {@link #plan(Settlement)},
 * {@link #data(MinecraftServer)}.
 */
public final class Settlements {

    /** Minimum spacing between settlements, in excess of their radii. */
    private static final int SPACING = 16;

    /** Ticks between progress messages and the range to the creator they need. */
    private static final int PROGRESS_TICKS = 20;
    /**
     * Compared against squared distances, so it is squared where used.
     */
    private static final double PROGRESS_RANGE = 256;

    /** Generated plans by id: deterministic from the seed, so cheap to recompute. */
    private static final Map<Integer, SettlementPlan> PLANS = new HashMap<>();
    /**
     * Jobs live only in memory and are cleared on server stop. The tick regenerates a missing job
     * from the stored seed and terrain, and the saved progress indexes into it, so the build
     * resumes where it stopped.
     */
    private static final Map<Integer, BuildJob> JOBS = new HashMap<>();

    private Settlements() {
    }

    /** Master switch: the module needs faction warfare to exist. */
    public static boolean enabled() {
        return Factions.enabled() && Config.FW_SETTLE_ENABLED.get();
    }

    /** The configured default radius for a type. */
    public static int defaultRadius(SettlementType type) {
        return type == SettlementType.CASTLE
                ? Config.FW_SETTLE_CASTLE_RADIUS.get()
                : Config.FW_SETTLE_VILLAGE_RADIUS.get();
    }

    /** Terrain gate: how much height difference the type's site accepts. */
    static int maxHeightDifference(SettlementType type) {
        return type == SettlementType.CASTLE
                ? Config.FW_SETTLE_CASTLE_MAX_HEIGHT.get()
                : Config.FW_SETTLE_VILLAGE_MAX_HEIGHT.get();
    }

    public static SettlementData data(MinecraftServer server) {
        return SettlementData.get(server);
    }

    /** A create result: a settlement or an error, plus an optional warning. */
    public record CreateResult(Settlement settlement, String error, String warning) {
        static CreateResult fail(String error) {
            return new CreateResult(null, error, null);
        }
    }

    /**
     * Founds a settlement: spacing, base and terrain checks, tree felling, then registration
     * and the start of the gradual build.
     *
     * @return the settlement, or nothing plus a refusal reason (too close, terrain,
     * base inside)
     */
    public static CreateResult create(ServerLevel level, int centerX, int centerZ, SettlementType type, String style,
                                      int radius, boolean force, UUID creator) {
        // Only dimensions without a ceiling are accepted, before anything else is checked.
        if (level.dimensionType().hasCeiling()) {
            return CreateResult.fail("Settlements need open sky, not possible in "
                    + level.dimension().location() + ".");
        }
        SettlementData data = data(level.getServer());
        int outer = type.outerRadius(radius);

        // Spacing: no settlements on top of each other.
        for (Settlement other : data.all()) {
            if (other.dimension != level.dimension()) {
                continue;
            }
            // Both outer radii plus SPACING, measured centre to centre: outer radii 40 and 30 need
            // 86 blocks. Squared distances are compared, and the +0.5 measures from the block's
            // centre.
            double minimum = outer + other.outerRadius + SPACING;
            if (other.distanceSqr(centerX + 0.5, centerZ + 0.5) < minimum * minimum) {
                return CreateResult.fail("Too close to settlement #" + other.id + " ("
                        + (int) Math.sqrt(other.distanceSqr(centerX + 0.5, centerZ + 0.5))
                        + " blocks, needs " + (int) minimum + ").");
            }
        }

        // Base refusal: settlements level the ground, bases must not get flattened with it.
        String warning = null;
        // Checked even with force, so a forced founding still carries the warning.
        String base = baseInside(level, centerX, centerZ, outer);
        if (base != null) {
            if (!force) {
                return CreateResult.fail("This is inside the " + base
                        + ". Settlements level the ground, choose another place (or add force).");
            }
            warning = "Built inside the " + base + ".";
        }

        // One terrain sample: the plan is generated from this grid only. Taken before any
        // tree is felled.
        long start = System.nanoTime();
        TerrainSample terrain = TerrainScanner.sample(level, centerX, centerZ, type.extent(radius));

        // Terrain gate: each type decides which sites it accepts.
        if (!force) {
            // force skips the terrain gate entirely. Spacing and the ceiling check still apply.
            String problem = type.checkTerrain(terrain, centerX, centerZ,
                    radius, maxHeightDifference(type));
            if (problem != null) {
                return CreateResult.fail("Bad place for a settlement: " + problem
                        + ". Try another place, a smaller radius, or add force.");
            }
        }

        // The seed picks the layout: every founding looks different.
        long seed = level.getRandom().nextLong();
        // The seed and terrain are stored on the settlement, so generate(Settlement) can rebuild
        // the same plan later without resampling the world.
        SettlementPlan plan = type.generate(terrain, centerX, centerZ, radius, seed, palette(style));
        int trees = TerrainScanner.fellTrees(level, terrain, centerX, centerZ, plan.outerRadius);

        Settlement settlement = new Settlement(data.nextId(), type, style, level.dimension(),
                centerX, centerZ, radius, seed, terrain, level.getGameTime());
        settlement.apply(plan);
        settlement.creator = creator;
        BuildJob job = new BuildJob(plan);
        // total counts placements plus shape updates, so progress and percent cover both passes.
        settlement.total = job.total();

        data.add(settlement);
        JOBS.put(settlement.id, job);
        // The cache keeps only the block-less plan. The blocks live in the job until the build
        // finishes.
        PLANS.put(settlement.id, plan.withoutBlocks());

        LorviLor.LOGGER.info("Settlement #{} ({} {}) founded at {} {} in {}: radius {}, {} houses, {} blocks, {} trees felled, {} ms",
                settlement.id, type.id, style, centerX, centerZ, level.dimension().location(), radius,
                settlement.houses, job.placeCount, trees, (System.nanoTime() - start) / 1_000_000);
        return new CreateResult(settlement, null, warning);
    }

    /** First other-base label in the footprint, ring-sampled for speed. */
    private static String baseInside(ServerLevel level, int centerX, int centerZ, int outer) {
        // Probes 17 points: the centre, eight at half the outer radius and eight at the full
        // radius, turned half a step (22.5°). With outer 40 the rings sit at 20 and 40 blocks. A
        // base between probes is not seen.
        for (int ring = 0; ring <= 2; ring++) {
            int points = ring == 0 ? 1 : 8;
            for (int i = 0; i < points; i++) {
                double angle = 2 * Math.PI * (i + (ring == 2 ? 0.5 : 0.0)) / points;
                int x = centerX + (int) Math.round(Math.cos(angle) * outer * ring / 2.0);
                int z = centerZ + (int) Math.round(Math.sin(angle) * outer * ring / 2.0);
                // Each probe checks the top solid block of its column, leaves excluded.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                String label = Bases.describe(level, new BlockPos(x, y, z));
                if (label != null) {
                    return label;
                }
            }
        }
        return null;
    }

    /** Restarts construction from the first block, without touching residents. */
    public static void rebuild(MinecraftServer server, Settlement settlement) {
        // Dropping the job makes the next tick regenerate it with the current generator. Blocks
        // already correct are skipped without using the budget.
        settlement.state = Settlement.State.BUILDING;
        settlement.progress = 0;
        JOBS.remove(settlement.id);
        data(server).setDirty();
    }

    /** Removes the settlement: releases the residents and drops its caches. */
    public static boolean remove(MinecraftServer server, int id) {
        // A running siege of the settlement is stopped first.
        War siege = SettlementSieges.siegeOf(id);
        // The siege is stopped before the settlement disappears from the data.
        if (siege != null) {
            WarManager.stop(server, siege.id);
        }
        Settlement settlement = data(server).get(id);
        // If the dimension is not available, residents are not released, but the settlement is
        // still removed.
        ServerLevel level = settlement == null ? null : server.getLevel(settlement.dimension);
        if (level != null) {
            Residents.release(level, settlement);
        }
        JOBS.remove(id);
        PLANS.remove(id);
        return data(server).remove(id);
    }

    /** Warms the plan cache. */
    static void cachePlan(int id, SettlementPlan meta) {
        PLANS.put(id, meta);
    }

    /**
     * Lazily regenerated when missing. The cached plan never holds blocks.
     */
    public static SettlementPlan plan(Settlement settlement) {
        SettlementPlan plan = PLANS.get(settlement.id);
        if (plan == null) {
            plan = generate(settlement).withoutBlocks();
            PLANS.put(settlement.id, plan);
        }
        return plan;
    }

    /** The settlement a block position lies in, if any. */
    public static Settlement at(ServerLevel level, BlockPos pos) {
        // The lookup is by chunk. The shift floors negative coordinates too, so x -1 lies in chunk
        // -1.
        return data(level.getServer()).at(level.dimension(), pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The nearest settlement on the dimension, regardless of radius. */
    public static Settlement nearest(ServerLevel level, double x, double z) {
        Settlement best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Settlement settlement : data(level.getServer()).all()) {
            if (settlement.dimension != level.dimension()) {
                continue;
            }
            double distance = settlement.distanceSqr(x, z);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = settlement;
            }
        }
        return best;
    }

    /** The faction's palette with its banner recolored to the faction base color. */
    static SettlementPalette palette(String faction) {
        return SettlementPalette.of(faction)
                .withBannerColor(FactionBanners.baseColor(faction).getName());
    }

    private static SettlementPlan generate(Settlement settlement) {
        long start = System.nanoTime();
        SettlementPlan plan = settlement.type.generate(settlement.terrain,
                settlement.centerX, settlement.centerZ, settlement.radius, settlement.seed,
                palette(settlement.style));
        // A plan regenerated with a newer generator version no longer matches what was placed.
        // This is logged but not acted on.
        if (settlement.version != settlement.type.version()) {
            LorviLor.LOGGER.warn("Settlement #{} was built with generator version {}, now {}: "
                    + "the plan differs, use rebuild to update it", settlement.id,
                    settlement.version, settlement.type.version());
        }
        LorviLor.LOGGER.debug("Settlement #{}: plan generated in {} ms",
                settlement.id, (System.nanoTime() - start) / 1_000_000);
        return plan;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Config values are read only once the spec is loaded.
        if (!Config.SPEC.isLoaded() || !enabled()) {
            return;
        }
        MinecraftServer server = event.getServer();
        SettlementData data = data(server);

        NaturalSettlements.tick(server);
        Residents.tick(server);
        SettlementDefense.tick(server);
        SettlementSieges.tickNatural(server);

        // At most one settlement makes progress per tick, the budget is the guard
        int budget = Config.FW_SETTLE_BLOCKS_PER_TICK.get();
        // Iterates a copy, so changes to the settlement set during the loop do not disturb the
        // iteration.
        for (Settlement settlement : List.copyOf(data.all())) {
            if (settlement.state != Settlement.State.BUILDING) {
                continue;
            }
            ServerLevel level = server.getLevel(settlement.dimension);
            if (level == null) {
                continue;
            }
            // A missing job after a restart or rebuild is rebuilt from the regenerated plan. The
            // saved progress is kept.
            BuildJob job = JOBS.computeIfAbsent(settlement.id, id -> {
                SettlementPlan plan = generate(settlement);
                PLANS.put(settlement.id, plan.withoutBlocks());
                return new BuildJob(plan);
            });
            // Refreshed every tick, since a regenerated job can hold a different count.
            settlement.total = job.total();
            int before = settlement.progress;
            boolean done = job.run(level, settlement, budget);
            if (settlement.progress != before) {
                data.setDirty();
            }
            if (done) {
                finish(level, settlement);
                data.setDirty();
            } else if (server.getTickCount() % PROGRESS_TICKS == 0) {
                showProgress(level, settlement);
                unstuck(level, settlement);
            }
            if (settlement.progress != before) {
                return;
            }
        }
    }

    /**
     * Lifts living entities inside the footprint that collide with blocks onto the top
     * block of their column. Runs with the progress messages and when the build finishes.
     */
    private static void unstuck(ServerLevel level, Settlement settlement) {
        // The box reaches one block past the outer radius, from 16 below to 24 above ground level.
        // contains() then narrows it to the footprint.
        int r = settlement.outerRadius + 1;
        AABB area = new AABB(settlement.centerX - r, settlement.groundY - 16, settlement.centerZ - r,
                settlement.centerX + r + 1, settlement.groundY + 24, settlement.centerZ + r + 1);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area)) {
            if (entity.isSpectator() || !settlement.contains(entity.getBlockX(), entity.getBlockZ())
                    || level.noCollision(entity)) {
                continue;
            }
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    entity.getBlockX(), entity.getBlockZ());
            // Entities are only ever lifted, never moved down.
            if (top > entity.getY()) {
                entity.teleportTo(entity.getX(), top, entity.getZ());
            }
        }
    }

    /** Ends construction: residents move in and the creator is told. */
    private static void finish(ServerLevel level, Settlement settlement) {
        settlement.state = Settlement.State.ACTIVE;
        // The job is dropped and stuck entities are lifted before residents move in.
        JOBS.remove(settlement.id);
        unstuck(level, settlement);
        Residents.moveIn(level, settlement);
        // Items dropped within the last minute around the site are cleared.
        int r = settlement.outerRadius + 2;
        AABB area = new AABB(settlement.centerX - r, settlement.groundY - 24, settlement.centerZ - r,
                settlement.centerX + r + 1, settlement.groundY + 40, settlement.centerZ + r + 1);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, area)) {
            // 1200 ticks is 60 seconds at 20 ticks per second. Older drops are left alone.
            if (item.getAge() < 1200) {
                item.discard();
            }
        }
        LorviLor.LOGGER.info("Settlement #{} finished", settlement.id);
        ServerPlayer creator = settlement.creator == null ? null
                : level.getServer().getPlayerList().getPlayer(settlement.creator);
        if (creator != null) {
            creator.displayClientMessage(Component.literal("Settlement #" + settlement.id + " is finished.")
                    .withStyle(ChatFormatting.GREEN), true);
            creator.sendSystemMessage(Component.literal("Settlement #" + settlement.id + " is finished: "
                    + settlement.houses + " houses, " + settlement.beds + " beds.").withStyle(ChatFormatting.GREEN));
        }
    }

    private static void showProgress(ServerLevel level, Settlement settlement) {
        ServerPlayer creator = settlement.creator == null ? null
                : level.getServer().getPlayerList().getPlayer(settlement.creator);
        // Only sent while the creator is online, in the same level and within PROGRESS_RANGE
        // blocks horizontally.
        if (creator == null || creator.level() != level
                || settlement.distanceSqr(creator.getX(), creator.getZ()) >= PROGRESS_RANGE * PROGRESS_RANGE) {
            return;
        }
        creator.displayClientMessage(Component.literal("Building settlement #" + settlement.id + ": "
                        + settlement.percent() + "%").withStyle(ChatFormatting.GRAY), true);
    }

    /** Natural, chunk generation and patrol monster spawns are cancelled inside settlements when configured. */
    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        MobSpawnType spawnType = event.getSpawnType();
        // Spawners, spawn eggs, commands and other spawn types are never blocked.
        if (spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION
                && spawnType != MobSpawnType.PATROL) {
            return;
        }
        Mob mob = event.getEntity();
        if (mob.getType().getCategory() != MobCategory.MONSTER || !Config.SPEC.isLoaded() || !enabled()
                || !Config.FW_SETTLE_NO_MONSTERS.get()) {
            return;
        }
        ServerLevel level = event.getLevel().getLevel();
        if (at(level, BlockPos.containing(event.getX(), event.getY(), event.getZ())) != null) {
            event.setSpawnCancelled(true);
        }
    }

    /** Server side: joining mobs go to the knights, projectiles to the war chest. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only the server side hands entities on.
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof Mob mob) {
            HeavyKnights.onJoin(mob);
        } else if (event.getEntity() instanceof Projectile projectile) {
            WarChest.onProjectile(projectile);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        HeavyKnights.reset();
        NaturalSettlements.reset();
        SettlementDefense.reset();
        PLANS.clear();
        JOBS.clear();
        BlockStrings.clear();
        SettlementProtection.reset();
    }

    /**
     * The gradual build: places the plan's four layers in order, then runs shape updates
     * on the non-air blocks of layers 2 and up.
     *
     * Placement goes through {@code setBlock} without neighbour updates, so the shape pass
     * afterwards lets stairs, fences and similar blocks connect.
     */
    static final class BuildJob {

        /**
         * positions and states share one index. shapes holds indices into them.
         */
        final long[] positions;   // packed: placement order
        final BlockState[] states;
        final int placeCount;
        final int[] shapes;       // indices of non-air positions, for shape updates

        BuildJob(SettlementPlan plan) {
            int count = plan.size();
            positions = new long[count];
            states = new BlockState[count];
            int[] shapeList = new int[count];
            int shapeCount = 0;
            int i = 0;
            // Layers are placed in order 0 to 3. Within a layer, the map's iteration order
            // decides.
            for (int layer = 0; layer < 4; layer++) {
                for (var entry : plan.layer(layer).entrySet()) {
                    positions[i] = entry.getKey();
                    states[i] = BlockStrings.parse(entry.getValue());
                    // The shape pass covers only non-air blocks of layers 2 and 3.
                    if (layer >= 2 && !states[i].isAir()) {
                        shapeList[shapeCount++] = i;
                    }
                    i++;
                }
            }
            placeCount = i;
            shapes = Arrays.copyOf(shapeList, shapeCount);
        }

        int total() {
            return placeCount + shapes.length;
        }

        /** Works until the budget is spent or the region is not loaded; true once done. */
        boolean run(ServerLevel level, Settlement settlement, int budget) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int work = 0;
            int checks = 0;
            int total = total();
            // Stops at the first position in an unloaded chunk and resumes there later.
            while (settlement.progress < total && work < budget && checks < budget * 8) {
                int step = settlement.progress;
                // Steps first walk all placements, then the shape list: with placeCount 1000, step
                // 1003 uses shapes[3].
                int index = step < placeCount ? step : shapes[step - placeCount];
                long key = positions[index];
                pos.set(SettlementPlan.x(key), SettlementPlan.y(key), SettlementPlan.z(key));
                // Progress is not advanced, so this position is retried on a later tick.
                if (!level.isLoaded(pos)) {
                    return false;
                }
                BlockState current = level.getBlockState(pos);
                if (step < placeCount) {
                    BlockState wanted = states[index];
                    // Block states are shared instances, so the identity check detects any
                    // difference.
                    if (current != wanted) {
                        level.setBlock(pos, wanted, Block.UPDATE_CLIENTS);
                        work++;
                    }
                    // Banners get the faction's pattern unless already marked.
                    if (wanted.getBlock() instanceof AbstractBannerBlock) {
                        FactionBanners.applyIfUnmarked(level.getBlockEntity(pos),
                                settlement.style, level.registryAccess());
                    }
                } else if (current.getBlock() == states[index].getBlock()) {
                    // Shape pass, only where the planned block is still in place.
                    BlockState shaped = Block.updateFromNeighbourShapes(current, level, pos);
                    if (shaped != current) {
                        // UPDATE_KNOWN_SHAPE keeps the set from recomputing neighbour shapes
                        // again.
                        level.setBlock(pos, shaped, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                        work++;
                    }
                }
                checks++;
                // Progress advances whether or not work was done, so already-correct positions
                // cost only a check.
                settlement.progress++;
            }
            return settlement.progress >= total;
        }
    }
}
