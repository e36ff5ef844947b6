package dev.lorvilor.settlement;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionRegistry;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Naturally generated settlements: a castle or village appears wherever the
 * world generator places one, founded by a faction picked from the
 * {@code fw_settle_natural_factions} table.
 *
 * <p>Once its start chunk loads, the generated settlement is registered as a
 * {@link Settlement}, and its loaded chunks are touched up a few per tick
 * from the stored plan.</p>
 */
public final class NaturalSettlements {

    /** Deferred registers, wired in {@link #register(IEventBus)}. */
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "lorvilor");
    public static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "lorvilor");

    public static final Supplier<StructureType<SettlementStructure>> STRUCTURE_TYPE =
            STRUCTURE_TYPES.register("settlement", () -> () -> SettlementStructure.CODEC);
    /**
     * The cast picks the piece type that builds a piece from saved data alone.
     */
    @SuppressWarnings("deprecation")
    public static final Supplier<StructurePieceType> PIECE =
            PIECES.register("settlement", () -> (StructurePieceType.ContextlessType) SettlementPiece::new);

    private NaturalSettlements() {}

    // --- plans ----------------------------------------------------------------

    /**
     * Plans are deterministic per placement, so each one is computed once and
     * reused by registration. LRU of at most {@link #PLAN_CACHE} entries.
     */
    private static final int PLAN_CACHE = 6;
    /**
     * Access-ordered map: a lookup moves its entry to the tail, so iteration starts at the least
     * recently used plan. Every read or write happens under synchronized (PLANS) because worldgen
     * threads call in concurrently and even get() reorders the map.
     */
    private static final Map<String, CompletableFuture<WorldgenPlan>> PLANS =
            new LinkedHashMap<>(16, 0.75f, true);

    // --- faction table ----------------------------------------------------------

    /** Parsed rules, re-parsed only when the config list object changes. */
    private record Rule(ResourceLocation biome, TagKey<Biome> tag, boolean any, List<String> factions) {
        boolean matches(Holder<Biome> biome) {
            if (any) {
                return true;
            }
            if (tag != null) {
                return biome.is(tag);
            }
            return biome.unwrapKey().map(key -> key.location().equals(this.biome)).orElse(false);
        }
    }

    private static volatile List<Rule> rules;
    private static volatile List<? extends String> rulesSource;

    /** A chunk that loaded, by dimension and packed position. */
    private record Loaded(ResourceKey<Level> dimension, long chunk) {}

    /**
     * Chunks loaded since the last tick. Filled by {@link #onChunkLoad} and
     * drained in {@link #tick}.
     */
    private static final Queue<Loaded> LOADED = new ConcurrentLinkedQueue<>();

    /** Chunks waiting for their touch-up, as {settlement id, packed chunk}. */
    private static final ArrayDeque<long[]> REPAIRS = new ArrayDeque<>();
    private static final Set<String> QUEUED = new HashSet<>();

    /** Plans of the settlements being repaired, by id. Kept until every chunk of the settlement is done. */
    private static final Map<Integer, WorldgenPlan> REPAIR_PLANS = new HashMap<>();

    // --- registration ---------------------------------------------------------

    public static void register(IEventBus modEventBus) {
        STRUCTURE_TYPES.register(modEventBus);
        PIECES.register(modEventBus);
    }

    /** Config loaded, settlements enabled and natural generation switched on. */
    static boolean generates() {
        // Checked first so the config values below are never read before the config is loaded.
        return Config.SPEC.isLoaded()
                && Settlements.enabled()
                && Config.FW_SETTLE_NATURAL.get();
    }

    /** At least the configured distance from world 0 0 and from the overworld spawn. */
    static boolean farFromSpawn(int x, int z) {
        long distance = Config.FW_SETTLE_NATURAL_SPAWN_DISTANCE.get();
        // Squared in long: at x = 50000, x * x is already 2.5e9, beyond int.
        if ((long) x * x + (long) z * z < distance * distance) {
            return false;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel overworld = server == null ? null : server.overworld();
        // Without a running server or overworld the spawn position is unknown.
        if (overworld == null) {
            // No level info yet: the world 0 0 distance alone decides.
            return true;
        }
        BlockPos spawn = overworld.getSharedSpawnPos();
        long dx = x - spawn.getX(), dz = z - spawn.getZ();
        return dx * dx + dz * dz >= distance * distance;
    }

    /** Ocean, river and beach biomes. */
    static boolean unsuitable(Holder<Biome> biome) {
        return biome.is(BiomeTags.IS_OCEAN)
                || biome.is(BiomeTags.IS_DEEP_OCEAN)
                || biome.is(BiomeTags.IS_RIVER)
                || biome.is(BiomeTags.IS_BEACH);
    }

    /**
     * The radius for this placement, drawn uniformly from the configured range
     * clamped to the type's limits. An empty configured range falls back to the
     * default radius.
     */
    static int pickRadius(SettlementType kind, RandomSource random) {
        String key = kind == SettlementType.CASTLE
                ? Config.FW_SETTLE_NATURAL_CASTLE_RADIUS.get()
                : Config.FW_SETTLE_NATURAL_VILLAGE_RADIUS.get();
        // Only the first and last parsed values are used.
        List<Long> parsed = SettlementCosts.parse(key);
        int low = parsed.isEmpty()
                ? Settlements.defaultRadius(kind)
                : (int) parsed.get(0).longValue();
        int high = parsed.isEmpty() ? low : (int) parsed.get(parsed.size() - 1).longValue();
        // Both ends are clamped to the type's limits and b is never below a, so nextInt gets at
        // least 1. For a type limited to 8..32, "10 40" gives 10..32 and "20" always gives 20.
        int a = Math.max(kind.minRadius, Math.min(kind.maxRadius, Math.min(low, high)));
        int b = Math.max(a, Math.min(kind.maxRadius, Math.max(a, high)));
        return a + random.nextInt(b - a + 1);
    }

    /** One or two values, each between 1 and 200 - the configuration check. */
    public static boolean validRadius(Object value) {
        if (!(value instanceof String key)) {
            return false;
        }
        List<Long> parsed = SettlementCosts.parse(key);
        // Inclusive 1..200; more than two values is rejected.
        return !parsed.isEmpty() && parsed.size() <= 2
                && parsed.stream().allMatch(v -> v >= 1 && v <= 200);
    }

    private static List<Rule> rules() {
        List<? extends String> source = Config.FW_SETTLE_NATURAL_FACTIONS.get();
        List<Rule> cached = rules;
        // Identity check: parsing happens again only when the config hands back a different list
        // object. Two threads may both parse at once; they build the same rules from the same
        // list.
        if (cached != null && source == rulesSource) {
            return cached;
        }
        List<Rule> parsed = new ArrayList<>();
        for (String line : source) {
            int eq = line.indexOf('=');
            // Skips lines without '=' and lines with an empty key such as "=a".
            if (eq <= 0) continue;
            String key = line.substring(0, eq).trim();
            List<String> factions = new ArrayList<>();
            for (String faction : line.substring(eq + 1).split(",")) {
                // Empty entries are dropped: "plains=a,,b" gives [a, b].
                if (!faction.isBlank()) {
                    factions.add(faction.trim());
                }
            }
            if (key.equals("*")) {
                parsed.add(new Rule(null, null, true, factions));
            } else if (key.startsWith("#")) {
                ResourceLocation id = ResourceLocation.tryParse(key.substring(1));
                if (id != null) {
                    parsed.add(new Rule(null, TagKey.create(Registries.BIOME, id), false, factions));
                }
            } else {
                ResourceLocation id = ResourceLocation.tryParse(key);
                if (id != null) {
                    parsed.add(new Rule(id, null, false, factions));
                }
            }
        }
        rules = parsed;
        rulesSource = source;
        return parsed;
    }

    /**
     * The founding faction for this biome: the first matching rule with at least
     * one existing faction that takes part in settlements, one of those at
     * random. Fallback villagers.
     */
    static String pickFaction(Holder<Biome> biome, RandomSource random) {
        for (Rule rule : rules()) {
            // Rules are tried in config order, so a "*" rule placed first shadows every later one.
            // A matching rule with no usable faction falls through to the next.
            if (!rule.matches(biome)) continue;
            List<String> existing = new ArrayList<>();
            for (String faction : rule.factions()) {
                if (FactionRegistry.get(faction) != null
                        && FactionRegistry.get(faction).takesPart("settlement")) {
                    existing.add(faction);
                }
            }
            if (!existing.isEmpty()) {
                return existing.get(random.nextInt(existing.size()));
            }
        }
        // Returned even when no "villagers" faction exists; register then substitutes through
        // fallbackFaction.
        return "villagers";
    }

    /**
     * Cheap terrain check before the expensive plan: the centre and eight points
     * at three quarters of the radius. Water at the centre, more than one wet
     * point or too large a height spread rejects the spot.
     */
    static boolean quickCheck(SettlementType kind, int centerX, int centerZ, int radius,
                              TerrainGrid.Heights heights) {
        int minFloor = Integer.MAX_VALUE, maxFloor = Integer.MIN_VALUE, interiorWater = 0;
        for (int i = -1; i < 8; i++) {
            int x = centerX, z = centerZ;
            if (i >= 0) {
                // Eight points 45 degrees apart. With radius 32 the offset is 24 blocks; at 45
                // degrees that rounds to 17 on each axis.
                double a = 2 * Math.PI * i / 8.0;
                x += (int) Math.round(Math.cos(a) * radius * 0.75);
                z += (int) Math.round(Math.sin(a) * radius * 0.75);
            }
            int floor = heights.floor(x, z);
            // A surface above the floor means water stands over the ground there.
            if (heights.surface(x, z) > floor) {
                // The center itself in water: not worth any more checks.
                if (i < 0) return false;
                interiorWater++;
            }
            minFloor = Math.min(minFloor, floor);
            maxFloor = Math.max(maxFloor, floor);
        }
        // At most one wet point, and a height spread within the type's limit plus eight.
        return interiorWater <= 1
                && maxFloor - minFloor <= Settlements.maxHeightDifference(kind) + 8;
    }

    // --- worldgen: plan + record ---------------------------------------------

    /**
     * The deterministic plan for this placement, computed once per key even
     * under concurrent callers (future per key); the others wait for it. The
     * sampled {@link TerrainGrid} is turned into a {@link TerrainSample} for
     * the generation.
     */
    static WorldgenPlan worldgenPlan(SettlementType kind, int centerX, int centerZ,
                                     int radius, String faction, long seed, TerrainGrid grid) {
        // Every input the plan depends on is part of the key, faction included since it picks the
        // palette.
        String key = kind.id + "|" + centerX + "|" + centerZ + "|" + radius + "|" + seed + "|" + faction;
        CompletableFuture<WorldgenPlan> future;
        boolean creator = false;
        synchronized (PLANS) {
            future = PLANS.get(key);
            if (future == null) {
                future = new CompletableFuture<>();
                PLANS.put(key, future);
                creator = true;
                // The new entry sits at the tail, so eviction removes only older plans. A caller
                // still holding an evicted future can go on using it.
                Iterator<String> lru = PLANS.keySet().iterator();
                while (PLANS.size() > PLAN_CACHE && lru.hasNext()) {
                    lru.next();
                    lru.remove();
                }
            }
        }
        if (!creator) {
            // If the creator failed, join throws a CompletionException wrapping its error.
            return future.join(); // may wait on the one creating this plan
        }
        try {
            long started = System.nanoTime();
            TerrainSample terrain = grid.toSample(centerX, centerZ, kind.extent(radius));
            SettlementPlan plan = kind.generate(terrain, centerX, centerZ, radius, seed,
                    Settlements.palette(faction));
            WorldgenPlan prepared = WorldgenPlan.of(plan, terrain, faction);
            // Completed before logging so waiting callers are released at once.
            future.complete(prepared);
            LorviLor.LOGGER.debug("Settlement plan for the {} at {} {} ready in {} ms",
                    kind.id, centerX, centerZ, (System.nanoTime() - started) / 1_000_000);
            return prepared;
        } catch (RuntimeException ex) {
            // A failed plan is not cached, so the next call retries instead of
            // inheriting a bad future.
            synchronized (PLANS) {
                // Removed before the future fails, so any caller arriving afterwards creates a
                // fresh future and retries.
                PLANS.remove(key);
            }
            future.completeExceptionally(ex); // waiters get it too, not a hang
            throw ex;
        }
    }

    /** The plan of a settlement, cached or regenerated from its stored terrain. */
    private static WorldgenPlan planOf(Settlement settlement) {
        // The map is not saved, so after a restart the plan is regenerated from the stored
        // terrain. Main thread only.
        WorldgenPlan plan = REPAIR_PLANS.get(settlement.id);
        if (plan == null) {
            SettlementPlan full = settlement.type.generate(settlement.terrain, settlement.centerX,
                    settlement.centerZ, settlement.radius, settlement.seed,
                    Settlements.palette(settlement.style));
            plan = WorldgenPlan.of(full, settlement.terrain, settlement.style);
            REPAIR_PLANS.put(settlement.id, plan);
        }
        return plan;
    }

    // --- registration + repairs (main thread) ---------------------------------

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && !level.isClientSide()) {
            // Only dimension and position are kept; the chunk is fetched again on the main thread,
            // where it may already be gone.
            LOADED.add(new Loaded(level.dimension(), event.getChunk().getPos().toLong()));
        }
    }

    /** The stored-settlement key of a chunk in a dimension. */
    private static String key(ResourceKey<Level> dimension, long chunk) {
        return dimension.location() + "|" + chunk;
    }

    /**
     * Registers generated settlements found in freshly loaded chunks and queues
     * touch-ups. Only chunks that are already loaded are touched.
     */
    static void tick(MinecraftServer server) {
        if (!Settlements.enabled()) {
            // Dropped rather than kept while disabled, so the queue cannot grow without bound;
            // those chunks register on a later load.
            LOADED.clear();
            return;
        }
        // Registration: a generated settlement of a yet unknown chunk is recorded.
        // Budgeted: a massive backlog empties across ticks instead of spiking one.
        int budget = 512;
        Loaded loaded;
        // The budget test comes first, so once it runs out no element is polled and lost; anything
        // left stays queued for the next tick.
        while (budget-- > 0 && (loaded = LOADED.poll()) != null) {
            ServerLevel level = server.getLevel(loaded.dimension());
            if (level == null) continue;
            ChunkPos pos = new ChunkPos(loaded.chunk());
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
            if (chunk == null) continue;
            for (StructureStart start : chunk.getAllStarts().values()) {
                // Only the start chunk carries the start, and its first piece holds the placement
                // data.
                if (start.isValid() && start.getStructure() instanceof SettlementStructure
                        && !start.getPieces().isEmpty()
                        && start.getPieces().get(0) instanceof SettlementPiece piece) {
                    try {
                        register(level, piece);
                    } catch (RuntimeException ex) {
                        // Mark it handled so it is not retried on every load.
                        Settlements.data(server).markNatural(key(level.dimension(), piece.startChunk()));
                        LorviLor.LOGGER.error(
                                "Could not register the generated {} at {} {}", piece.kind.id,
                                piece.centerX, piece.centerZ, ex);
                    }
                }
            }
            // Touch-up: this chunk belongs to an unfinished natural settlement.
            Settlement settlement = Settlements.data(server).at(level.dimension(), pos.x, pos.z);
            if (settlement != null && settlement.natural && !settlement.repaired.contains(pos.toLong())) {
                queueRepair(settlement, pos.toLong());
            }
        }

        runRepairs(server);
    }

    /** Turns a generated settlement piece into a live {@link Settlement}. */
    private static void register(ServerLevel level, SettlementPiece piece) {
        SettlementData data = Settlements.data(level.getServer());
        String key = key(level.dimension(), piece.startChunk());
        // Keyed by dimension and start chunk, so each generated settlement registers once.
        if (data.hasNatural(key)) return;

        String faction = piece.faction;
        if (FactionRegistry.get(faction) == null) {
            faction = fallbackFaction();
            // Nothing is marked, so this start is looked at again the next time its chunk loads.
            if (faction == null) return;
        }
        // No founding on top of an existing settlement, whatever its faction.
        int outer = piece.kind.outerRadius(piece.radius);
        for (Settlement other : data.all()) {
            // Resource keys are interned, so reference comparison is enough.
            if (other.dimension != level.dimension()) continue;
            double clearance = outer + other.outerRadius;
            // The outer radii must not overlap; +0.5 measures from the centre of the centre block.
            if (other.distanceSqr(piece.centerX + 0.5, piece.centerZ + 0.5) < clearance * clearance) {
                // Marked so the overlap is not tested again on every load.
                data.markNatural(key);
                LorviLor.LOGGER.info(
                        "Generated {} at {} {} overlaps settlement #{}, not registered",
                        piece.kind.id, piece.centerX, piece.centerZ, other.id);
                return;
            }
        }

        long started = System.nanoTime();
        // The terrain was sampled during worldgen; the plan is shared with the
        // generation pass through the plan cache.
        TerrainSample terrain = piece.terrain();
        // piece.faction, not the possibly substituted faction, so the key matches the worldgen
        // pass and its cached plan is reused instead of recomputed.
        WorldgenPlan plan = worldgenPlan(piece.kind, piece.centerX, piece.centerZ,
                piece.radius, piece.faction, piece.seed, piece.grid);
        Settlement settlement = new Settlement(data.nextId(), piece.kind, faction,
                level.dimension(), piece.centerX, piece.centerZ, piece.radius, piece.seed,
                terrain, level.getGameTime());
        // The palette stays the generated faction's even under a fallback resident, so plans
        // rebuilt in planOf match the blocks already placed.
        settlement.style = piece.faction; // the building set is the generated faction's
        settlement.apply(plan.meta); // metadata of the generated plan
        settlement.state = Settlement.State.ACTIVE; // ready, not building
        settlement.natural = true;
        settlement.naturalChunk = piece.startChunk();
        data.markNatural(key);
        data.add(settlement);
        Settlements.cachePlan(settlement.id, plan.meta);
        REPAIR_PLANS.put(settlement.id, plan);

        // Queue the loaded chunks of the area right away.
        int r = settlement.outerRadius;
        // >> 4 turns block into chunk coordinates, rounding down for negatives too: -25 >> 4 is
        // -2. inArea is tested at each chunk's minimum corner, the same walk as finished().
        for (int cx = (settlement.centerX - r) >> 4; cx <= (settlement.centerX + r) >> 4; cx++) {
            for (int cz = (settlement.centerZ - r) >> 4; cz <= (settlement.centerZ + r) >> 4; cz++) {
                if (settlement.inArea(cx << 4, cz << 4)
                        && level.getChunkSource().getChunkNow(cx, cz) != null) {
                    queueRepair(settlement, ChunkPos.asLong(cx, cz));
                }
            }
        }
        Faction resident = FactionRegistry.get(faction);
        LorviLor.LOGGER.info(
                "Settlement #{} ({} {}) found at {} {} in {}: radius {}, {} houses ({} ms)",
                settlement.id, settlement.type.id, resident == null ? faction : resident.id(),
                settlement.centerX, settlement.centerZ, level.dimension().location(),
                settlement.radius, settlement.houses,
                (System.nanoTime() - started) / 1_000_000);
    }

    private static String fallbackFaction() {
        if (FactionRegistry.get("villagers") != null) {
            return "villagers";
        }
        for (Faction faction : FactionRegistry.all()) {
            if ("villagers".equals(faction.family())) {
                return faction.id();
            }
        }
        return null;
    }

    private static void queueRepair(Settlement settlement, long chunk) {
        // Keys "id|chunk" mirror REPAIRS, so a chunk waits in the queue at most once.
        if (QUEUED.add(settlement.id + "|" + chunk)) {
            REPAIRS.add(new long[] {settlement.id, chunk});
        }
    }

    private static void runRepairs(MinecraftServer server) {
        int budget = 2;
        while (budget > 0 && !REPAIRS.isEmpty()) {
            long[] job = REPAIRS.poll();
            QUEUED.remove(job[0] + "|" + job[1]);
            SettlementData data = Settlements.data(server);
            Settlement settlement = data.get((int) job[0]);
            if (settlement == null || !settlement.natural
                    || settlement.repaired.contains(job[1])) {
                continue;
            }
            ServerLevel level = server.getLevel(settlement.dimension);
            ChunkPos pos = new ChunkPos(job[1]);
            LevelChunk chunk = level == null ? null : level.getChunkSource().getChunkNow(pos.x, pos.z);
            // Already taken out of QUEUED, so the next load of this chunk can queue it again.
            if (chunk == null) continue; // unloaded: queued again when it loads
            // Only chunks that are actually loaded use up the budget of two; skipped jobs cost
            // nothing.
            budget--;
            // Marked repaired before the attempt, so a chunk that throws or is not referenced is
            // never retried, and it still counts toward finished().
            settlement.repaired.add(job[1]);
            data.setDirty();
            // Only chunks referencing this settlement's start get touched up.
            if (referenced(chunk, settlement)) {
                try {
                    int touched = planOf(settlement).repair(level, pos, settlement);
                    if (touched > 0) {
                        LorviLor.LOGGER.debug(
                                "Settlement #{}: chunk {} touched up ({} blocks)", settlement.id, pos, touched);
                    }
                } catch (RuntimeException ex) {
                    // A failed chunk is logged and skipped; the rest of the pass goes on.
                    LorviLor.LOGGER.error(
                            "Settlement #{}: could not touch up chunk {}", settlement.id, pos, ex);
                }
            }
            if (finished(settlement)) {
                // Drops the plan once every chunk in the area is done, however the last one went;
                // planOf rebuilds it if needed later.
                REPAIR_PLANS.remove(settlement.id);
            }
        }
    }

    /** Does this chunk's map reference this exact settlement? */
    private static boolean referenced(LevelChunk chunk, Settlement settlement) {
        for (Map.Entry<Structure, LongSet> entry : chunk.getAllReferences().entrySet()) {
            // A chunk references each structure start it overlaps by the start's packed chunk,
            // which is naturalChunk here.
            if (entry.getKey() instanceof SettlementStructure && entry.getValue().contains(settlement.naturalChunk)) {
                return true;
            }
        }
        return false;
    }

    private static boolean finished(Settlement settlement) {
        int r = settlement.outerRadius;
        for (int cx = (settlement.centerX - r) >> 4; cx <= (settlement.centerX + r) >> 4; cx++) {
            for (int cz = (settlement.centerZ - r) >> 4; cz <= (settlement.centerZ + r) >> 4; cz++) {
                if (settlement.inArea(cx << 4, cz << 4) && !settlement.repaired.contains(ChunkPos.asLong(cx, cz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Drops all volatile state. */
    static void reset() {
        LOADED.clear();
        REPAIRS.clear();
        QUEUED.clear();
        REPAIR_PLANS.clear();
        synchronized (PLANS) {
            PLANS.clear();
        }
        // Cleared so the next lookup parses the rules again.
        rules = null;
        rulesSource = null;
    }
}
