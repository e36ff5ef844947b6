package dev.lorvilor.guard;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.ResupplyHandler;
import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.platform.ModSavedData;
import dev.lorvilor.settlement.Settlements;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Garrisons villages with Armed Guards. Periodically, for every level with players, it finds the
 * village bells (meeting points) and configured {@code [armed_guard] structures} near each
 * non-spectator player and tops up their guards according to the villager count. Bells inside a
 * settlement are skipped.
 *
 * <p>A village seen for the first time gets its full quota; after that at most one guard is added per
 * check, and none while a guard was spawned (or recruited) nearby within {@code replace_minutes}.
 *
 * <p>Piece garrisons (see {@link #piecesActive}) are suspended while Guard Villagers is installed.
 */
public final class VillageGuards {

    private static final int CHECK_TICKS = 200;               // every 10s
    private static final int PLAYER_RADIUS = 96;              // search radius around each player
    private static final int SPAWN_SPREAD = 8;
    private static final int SPAWN_ATTEMPTS = 12;
    /** Blocks added around a structure's bounding box when counting/spawning its Armed Guards. */
    private static final int STRUCTURE_MARGIN = 8;

    private VillageGuards() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once every 200 ticks. Every other tick returns before touching any level.
        if (server.getTickCount() % CHECK_TICKS != 0 || !Config.SPEC.isLoaded() || Config.ARMED_GUARD == null
                || !Config.ARMED_GUARD.villageEnabled.get()) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (level.players().isEmpty()) {
                continue;
            }
            // Collect village bells (meeting points) and configured structures near every player.
            Set<BlockPos> bells = new HashSet<>();
            // Keyed by the box center's packed position, so a structure found from several players
            // is staffed only once per check.
            Map<Long, BoundingBox> structures = new HashMap<>();
            for (ServerPlayer player : level.players()) {
                if (player.isSpectator()) {
                    continue;
                }
                level.getPoiManager().findAll(holder -> holder.is(PoiTypes.MEETING), pos -> true,
                                player.blockPosition(), PLAYER_RADIUS, PoiManager.Occupancy.ANY)
                        .forEach(pos -> bells.add(pos.immutable()));
                collectStructures(level, player.blockPosition(), structures);
            }
            if (bells.isEmpty() && structures.isEmpty()) {
                continue;
            }
            Data data = Data.get(level);
            ArmedGuardConfig cfg = Config.ARMED_GUARD;
            int bellRadius = cfg.villageRadius.get();
            for (BlockPos bell : bells) {
                // Unloaded bells are skipped because their entity counts would be wrong.
                // Settlements are left to their own logic.
                if (!level.isLoaded(bell) || Settlements.at(level, bell) != null) {
                    continue; // not loaded, or inside a settlement
                }
                // Half the radius vertically, e.g. a radius of 32 gives a 65 x 33 x 65 box around
                // the bell.
                AABB area = new AABB(bell).inflate(bellRadius, bellRadius / 2.0, bellRadius);
                staff(level, bell, area, SPAWN_SPREAD, true, data);
            }
            for (BoundingBox box : structures.values()) {
                BlockPos anchor = box.getCenter();
                if (!level.isLoaded(anchor)) {
                    continue;
                }
                AABB area = AABB.of(box).inflate(STRUCTURE_MARGIN);
                // Spread spawns over about half the structure's smaller span, clamped to 4..16 blocks.
                int spread = Math.max(4, Math.min(16, Math.min(box.getXSpan(), box.getZSpan()) / 2));
                // Bells always require villagers. Structures require them only if
                // structuresNeedVillagers is set.
                staff(level, anchor, area, spread, cfg.structuresNeedVillagers.get(), data);
            }
        }
    }

    /**
     * Adds the bounding box of every configured structure at {@code pos} to {@code result}, keyed by
     * the box's center so a structure found from several players is added only once.
     */
    private static void collectStructures(ServerLevel level, BlockPos pos, Map<Long, BoundingBox> result) {
        List<? extends String> ids = Config.ARMED_GUARD.structures.get();
        if (ids.isEmpty()) {
            return;
        }
        Map<Structure, LongSet> here = level.structureManager().getAllStructuresAt(pos);
        if (here.isEmpty()) {
            return;
        }
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (Structure structure : here.keySet()) {
            if (!ResupplyHandler.matchesStructure(registry, structure, ids)) {
                continue;
            }
            StructureStart start = level.structureManager().getStructureAt(pos, structure);
            // getStructureAt yields an invalid start when pos is outside this structure's box, so
            // only structures containing the player are kept.
            if (start.isValid()) {
                BoundingBox box = start.getBoundingBox();
                result.putIfAbsent(box.getCenter().asLong(), box);
            }
        }
    }

    /**
     * Staffs one village/structure around {@code anchor}: counts its villagers and guards within
     * {@code area} and computes the quota from {@code villagersPerGuard}, clamped to the configured
     * minimum and maximum. A place not seen before gets guards up to the full quota; a known one gets
     * a single guard, unless a guard was spawned nearby within the replace cooldown. Skipped entirely
     * if {@code needVillagers} and no villagers live there. Guards spawn within {@code spread} blocks
     * of {@code anchor}.
     */
    private static void staff(ServerLevel level, BlockPos anchor, AABB area, int spread, boolean needVillagers,
                              Data data) {
        ArmedGuardConfig cfg = Config.ARMED_GUARD;
        int villagers = level.getEntitiesOfClass(Villager.class, area, LivingEntity::isAlive).size();
        if (villagers <= 0 && needVillagers) {
            return;
        }
        // Rounds up, then clamps: 7 villagers at 3 per guard gives (7 + 2) / 3 = 3. Min is applied
        // before max, so max wins if they conflict.
        int needed = Math.min(cfg.maxGuards.get(), Math.max(cfg.minGuards.get(),
                (villagers + cfg.villagersPerGuard.get() - 1) / cfg.villagersPerGuard.get()));
        int guards = level.getEntitiesOfClass(Mob.class, area, VillageGuards::isVillageGuard).size();

        // Bells and structure centers share this key space, the anchor's packed BlockPos.
        long key = anchor.asLong();
        boolean known = data.known.contains(key);
        // Marked known even when the garrison is already full. Such a place later only ever gets
        // one guard per check.
        if (!known) {
            data.known.add(key);
            data.setDirty();
        }
        if (guards >= needed) {
            return; // already fully garrisoned
        }
        long now = level.getGameTime();
        // Minutes to ticks at 20 per second, e.g. 5 minutes gives 6000. The long cast keeps large
        // values from overflowing int.
        long cooldownTicks = (long) cfg.replaceMinutes.get() * 60 * 20;
        int toSpawn;
        if (!known) {
            toSpawn = needed - guards; // first time we staff it, up to the full quota
        } else {
            // Already staffed: add one guard, but only if nothing was spawned nearby within the cooldown.
            boolean recentSpawn = recentSpawnInRegion(data, anchor, cfg.villageRadius.get(), now, cooldownTicks);
            if (recentSpawn) {
                return;
            }
            toSpawn = 1;
        }
        int spawned = 0;
        for (int i = 0; i < toSpawn; i++) {
            if (spawnNear(level, anchor, spread) != null) {
                spawned++;
            }
        }
        // Time is recorded only if something actually spawned. A check where every attempt failed
        // is retried on the next check without a cooldown.
        if (spawned > 0) {
            data.lastSpawn.put(key, now);
            data.setDirty();
            LorviLor.LOGGER.debug("Village at {}: {} villagers, {} guards, spawned {} Armed Guard(s)",
                    anchor.toShortString(), villagers, guards, spawned);
        }
    }

    /**
     * Whether this mob counts toward a village's garrison: any living {@link ArmedGuard}, plus Guard
     * Villagers' guards when {@code count_guard_villagers_guards} is on. Mercenaries (see
     * {@link Mercenaries#isMercenary}) and faction members (see {@link Factions#member}) never count.
     */
    private static boolean isVillageGuard(Mob mob) {
        // Mercenaries and faction members are excluded even when they are ArmedGuards.
        if (!mob.isAlive() || Mercenaries.isMercenary(mob) || Factions.member(mob) != null) {
            return false;
        }
        if (mob instanceof ArmedGuard) {
            return true;
        }
        return GuardVillagers.isGuard(mob) && Config.ARMED_GUARD.countVillagersGuards.get();
    }

    /** Whether a guard was spawned within {@code radius} of {@code bell} less than
     *  {@code cooldownTicks} ago. */
    private static boolean recentSpawnInRegion(Data data, BlockPos bell, int radius, long now, long cooldownTicks) {
        // Scans every recorded spawn. The cost grows with the number of entries in lastSpawn.
        double radiusSqr = (double) radius * radius;
        for (Map.Entry<Long, Long> entry : data.lastSpawn.entrySet()) {
            if (now - entry.getValue() < cooldownTicks && BlockPos.of(entry.getKey()).distSqr(bell) <= radiusSqr) {
                return true;
            }
        }
        return false;
    }

    /** Tries a handful of spots within {@code spread} blocks of the bell and spawns an ArmedGuard. */
    private static ArmedGuard spawnNear(ServerLevel level, BlockPos bell, int spread) {
        for (int i = 0; i < SPAWN_ATTEMPTS; i++) {
            // Uniform offset in -spread..+spread inclusive, e.g. spread 8 gives nextInt(17) - 8.
            int x = bell.getX() + level.random.nextInt(spread * 2 + 1) - spread;
            int z = bell.getZ() + level.random.nextInt(spread * 2 + 1) - spread;
            // Checked before the heightmap lookup, so it never queries an unloaded chunk.
            if (!level.isLoaded(new BlockPos(x, bell.getY(), z))) {
                continue;
            }
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // A candidate more than 12 blocks above or below the anchor is rejected.
            if (Math.abs(y - bell.getY()) > 12) {
                continue; // keep the guard near the village, not on a far cliff
            }
            BlockPos pos = new BlockPos(x, y, z);
            // Both the spawn block and the block under it must be free of fluid.
            if (!level.getFluidState(pos).isEmpty() || !level.getFluidState(pos.below()).isEmpty()) {
                continue; // not dry land
            }
            ArmedGuard guard = ArmedGuard.create(level, pos, MobSpawnType.STRUCTURE);
            if (guard == null) {
                continue;
            }
            // Rejects spots where the guard's hitbox would overlap blocks or other entities.
            if (!level.noCollision(guard)) {
                continue;
            }
            // Home is set before the guard enters the world; PatrolWorkstationsGoal does nothing
            // without it.
            guard.setHome(bell);
            level.addFreshEntityWithPassengers(guard);
            return guard;
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Structure piece garrisons
    // ------------------------------------------------------------------

    private static List<? extends String> cachedPatterns;
    /**
     * Patterns compiled from cachedPatterns. They are rebuilt only when the config hands out a
     * different list instance.
     */
    private static List<Pattern> compiled = List.of();

    /**
     * Whether a structure piece id matches any configured {@code [armed_guard] structure_pieces}
     * pattern ({@code *} matches any run of characters; other characters are literal).
     */
    public static boolean matchesPiece(String pieceId) {
        List<? extends String> list = Config.ARMED_GUARD.structurePieces.get();
        // Identity comparison: a reloaded config yields a new list and triggers recompilation. The
        // null initial value forces the first build.
        if (list != cachedPatterns) {
            List<Pattern> built = new ArrayList<>();
            for (String pattern : list) {
                // The -1 limit keeps empty ends, so "*_tower" splits into "" and "_tower" and
                // becomes .* followed by a quoted "_tower". matches() needs the whole id to fit.
                String regex = Arrays.stream(pattern.trim().split("\\*", -1))
                        .map(Pattern::quote)
                        .collect(Collectors.joining(".*"));
                built.add(Pattern.compile(regex));
            }
            compiled = built;
            cachedPatterns = list;
        }
        for (Pattern pattern : compiled) {
            if (pattern.matcher(pieceId).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether piece garrisons should run: villages on, guards per piece configured, and Guard
     * Villagers not installed.
     */
    public static boolean piecesActive() {
        return Config.SPEC.isLoaded() && Config.ARMED_GUARD != null
                && Config.ARMED_GUARD.villageEnabled.get()
                && Config.ARMED_GUARD.guardsPerPiece.get() > 0
                && !GuardVillagers.INSTALLED;
    }

    /**
     * Minutes (rounded up) until another guard may be recruited at {@code pos}, or 0 if one can be
     * recruited now. Measured from the latest recruit within the village radius.
     */
    public static int recruitWaitMinutes(ServerLevel level, BlockPos pos) {
        // A cooldown of zero or less disables the wait.
        long cooldownTicks = (long) Config.ARMED_GUARD.recruitCooldownMinutes.get() * 60 * 20;
        if (cooldownTicks <= 0) {
            return 0;
        }
        Data data = Data.get(level);
        long now = level.getGameTime();
        double radiusSqr = (double) Config.ARMED_GUARD.villageRadius.get() * Config.ARMED_GUARD.villageRadius.get();
        long remaining = 0;
        for (Map.Entry<Long, Long> entry : data.recruited.entrySet()) {
            // Ticks left on this recruit's cooldown. Expired or future-dated entries yield nothing
            // once negative.
            long left = entry.getValue() + cooldownTicks - now;
            if (left > 0 && BlockPos.of(entry.getKey()).distSqr(pos) <= radiusSqr) {
                remaining = Math.max(remaining, left);
            }
        }
        // Ceiling to whole minutes of 1200 ticks: 1201 ticks left gives 2, and 600 gives 1.
        return remaining <= 0 ? 0 : (int) Math.max(1, (remaining + 1200 - 1) / 1200);
    }

    /**
     * Records a recruit at {@code pos}; it also counts as a spawn there, so the automatic staffing
     * waits out its cooldown before adding another guard nearby.
     */
    public static void markRecruited(ServerLevel level, BlockPos pos) {
        Data data = Data.get(level);
        long now = level.getGameTime();
        // Entries older than the longer of the two cooldowns can no longer delay either a recruit
        // or an automatic spawn.
        long cooldownTicks = (long) Math.max(Config.ARMED_GUARD.recruitCooldownMinutes.get(),
                Config.ARMED_GUARD.replaceMinutes.get()) * 60 * 20;
        // Prune stale entries so the map stays bounded on a long-lived save.
        data.recruited.entrySet().removeIf(entry -> now - entry.getValue() > cooldownTicks);
        data.recruited.put(pos.asLong(), now);
        // Also counted as a spawn, so recentSpawnInRegion holds automatic staffing back here.
        data.lastSpawn.put(pos.asLong(), now);
        data.setDirty();
    }

    /** Per-level record of villages already staffed, and when guards were last spawned or recruited. */
    static final class Data extends ModSavedData {
        static final String FILE_ID = "lorvilor_village_guards";

        /**
         * Packed anchor positions of places already given their first full quota.
         */
        final Set<Long> known = new HashSet<>();
        /**
         * Packed anchor position mapped to the game time of the last successful spawn there.
         */
        final Map<Long, Long> lastSpawn = new HashMap<>();
        /** BlockPos long → game time of the last recruit there (see markRecruited). */
        final Map<Long, Long> recruited = new HashMap<>();

        static Data get(ServerLevel level) {
            return ModSavedData.get(level, FILE_ID, Data::new, Data::load);
        }

        private static Data load(CompoundTag tag) {
            Data data = new Data();
            // Entries that are not long tags come back as an empty list and load nothing.
            for (Tag entry : tag.getList("Known", Tag.TAG_LONG)) {
                data.known.add(((LongTag) entry).getAsLong());
            }
            readTimes(tag.getCompound("LastSpawn"), data.lastSpawn);
            readTimes(tag.getCompound("Recruited"), data.recruited);
            return data;
        }

        @Override
        public CompoundTag write(CompoundTag tag) {
            ListTag list = new ListTag();
            for (long pos : known) {
                list.add(LongTag.valueOf(pos));
            }
            tag.put("Known", list);
            tag.put("LastSpawn", writeTimes(lastSpawn));
            tag.put("Recruited", writeTimes(recruited));
            return tag;
        }

        /**
         * Keys are decimal strings of packed positions, because compound keys must be strings.
         * Unparsable keys are dropped.
         */
        private static void readTimes(CompoundTag tag, Map<Long, Long> into) {
            for (String key : tag.getAllKeys()) {
                try {
                    into.put(Long.parseLong(key), tag.getLong(key));
                } catch (NumberFormatException ignored) {
                }
            }
        }

        private static CompoundTag writeTimes(Map<Long, Long> times) {
            CompoundTag tag = new CompoundTag();
            for (Map.Entry<Long, Long> entry : times.entrySet()) {
                // Written with Long.toString so readTimes can parse the key back with
                // Long.parseLong.
                tag.putLong(Long.toString(entry.getKey()), entry.getValue());
            }
            return tag;
        }
    }
}
