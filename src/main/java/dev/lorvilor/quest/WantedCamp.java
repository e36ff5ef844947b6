/*
 * Handles the camp side of a Wanted quest, from choosing where a bandit chief lives to dropping
 * proof of his death. chooseSite runs first and stores only x, z and the dimension on the quest,
 * either reusing an outpost the world generator already placed or picking a free spot in the
 * configured distance band. tick is then called per player. Once that player is near and the
 * chunks are loaded, it builds or pins the camp, which may shift it nearby or move it to a new
 * site. After that it finds or spawns the chief and his escort and keeps the chief near home.
 * Every camp mob carries a compound tag under MARK holding the quest key, the owner's UUID and a
 * leader flag; findLeader, onDeath, dismiss, onJoin and stale recognise their mobs only through
 * that tag. The one piece of static state is the RETRY cooldown map, cleared per quest by dismiss
 * and entirely by reset.
 */
package dev.lorvilor.quest;

import com.mojang.datafixers.util.Pair;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.SpawnHandler;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.factions.Adaptive;
import dev.lorvilor.factions.AdaptiveStyles;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionArmor;
import dev.lorvilor.factions.FactionBanners;
import dev.lorvilor.factions.FactionEvents;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.factions.FactionWeapons;
import dev.lorvilor.factions.GearTiers;
import dev.lorvilor.factions.NaturalFactions;
import dev.lorvilor.factions.WarManager;
import dev.lorvilor.factions.events.Bases;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.platform.MobData;
import dev.lorvilor.platform.Modifiers;
import dev.lorvilor.settlement.Settlement;
import dev.lorvilor.settlement.Settlements;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.MedievalGear;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;

/** Builds, populates, watches and clears a Wanted quest's camp. */
public final class WantedCamp {

    /**
     * Key of the persistent-data compound that spawn writes on every camp mob, with the entries
     * "Quest" (quest key), "Owner" (player UUID) and "Leader" (boolean). isOf, isLeader, ownerOf,
     * onDeath, onJoin and stale all read it, so renaming the key orphans mobs already in saved
     * worlds.
     */
    static final String MARK = "lorvilor:wanted";

    /**
     * Fixed modifier ids, so spawn can test with Modifiers.has whether the chief already carries
     * the bonus before adding it, instead of stacking a second one.
     */
    private static final ResourceLocation HEALTH_ID = Ids.of("lorvilor", "wanted_leader_health");
    private static final ResourceLocation ARMOR_ID = Ids.of("lorvilor", "wanted_leader_armor");

    /**
     * A radius of 2 means a 5 by 5 square of 25 chunks centred on the camp's chunk, used by both
     * blocksLoaded and entitiesLoaded.
     */
    private static final int LOADED_RADIUS = 2; // chunks checked around a quest
    /**
     * Compared against quest.moves in build. After three moves a camp that finds no room settles
     * at its current spot instead of moving again.
     */
    private static final int MAX_MOVES = 3; // times a camp may move to a new site
    /**
     * keepHome compares squared distances. Beyond 24 blocks (576 squared) an idle chief walks
     * back, and beyond 64 (4096 squared) he is teleported.
     */
    private static final double HOME_RANGE = 24; // blocks a bandit roams from his camp
    /**
     * Also the half-width of the box findLeaderAt searches, so a chief is found anywhere within 64
     * blocks on each horizontal axis of the spot it is given.
     */
    private static final double LOST_RANGE = 64; // beyond this he is carried back

    /**
     * Second half of every chief's name, drawn independently of the first name in leaderName.
     */
    private static final String[] EPITHETS = {"the Cruel", "Blackhand", "the Butcher", "Ironjaw", "the Red",
            "One-Eye", "the Wolf", "Skullsplitter", "the Hangman", "Grimtooth", "the Viper", "Bloodaxe",
            "the Burner", "Crowfeeder"};

    /**
     * Keyed by faction family. A family missing from this map falls back to DEFAULT_NAMES through
     * getOrDefault in leaderName.
     */
    private static final Map<String, List<String>> NAMES = Map.of(
            "villagers", List.of("Gunther", "Roderick", "Ulfric", "Baldwin", "Osric", "Wendel", "Hagen"),
            "illagers", List.of("Vexmar", "Grisk", "Malvok", "Draven", "Kael", "Ostrik", "Zarek", "Dorn", "Hesk"),
            "undead", List.of("Mortis", "Grimwald", "Rotbeard", "Bonecrack", "Vesper", "Graves", "Silas", "Mildew"),
            "piglins", List.of("Grunthor", "Brakka", "Porkus", "Tusk", "Hogrim", "Bristle"),
            "wither", List.of("Kharos", "Skorn", "Varn", "Charn", "Pyrrh", "Cinder"));

    private static final List<String> DEFAULT_NAMES = List.of("Corvin", "Bram", "Fenwick", "Aldric", "Morgan", "Rurik");

    /**
     * Key is "playerUUID:questKey" and the value is the game time before which a camp that
     * answered WAIT is not tried again. Because it is a static map and not a quest field, it is
     * not part of the quest's saved state.
     */
    private static final Map<String, Long> RETRY = new HashMap<>(); // a camp refusing a build is not retried every tick
    /**
     * 100 ticks between build attempts, set whenever build or findNatural answers WAIT.
     */
    private static final long RETRY_TICKS = 100;

    private WantedCamp() {}

    /**
     * Read from the config on every call, so a changed setting applies at once to the range check
     * in tick.
     */
    static double spawnRange() {
        return Config.QUEST_WANTED_SPAWN_RANGE.get();
    }

    /**
     * Two draws in a fixed order: a first name from the faction family's list, then an epithet.
     * For the "piglins" family this can give "Tusk the Wolf"; a family with no entry draws from
     * DEFAULT_NAMES instead.
     */
    static String leaderName(Faction faction, Random random) {
        List<String> names = NAMES.getOrDefault(faction.family(), DEFAULT_NAMES);
        return names.get(random.nextInt(names.size())) + " "
                + EPITHETS[random.nextInt(EPITHETS.length)];
    }

    // ───────────────────────────── spawn pool ─────────────────────────────

    /** Every entry of a faction's spawn pool that fits a camp. */
    static List<Faction.SpawnEntry> fitting(Faction faction, boolean leader) {
        // Dedicated Wanted leaders of the faction come first.
        if (leader) {
            // Dedicated leader entries are run through the same camp filter. Only if none survive
            // does the chief come from the faction's ordinary "wanted" spawn pool, still filtered
            // as a leader so floating types stay out.
            List<Faction.SpawnEntry> marked = fitting(FactionEvents.leaders(faction, "wanted"), true);
            if (!marked.isEmpty()) return marked;
        }
        return fitting(FactionEvents.spawns(faction, "wanted"), leader);
    }

    /**
     * Keeps the pool's order and drops entries whose id is unknown to the entity registry or whose
     * weight is zero or below. It also drops types wider than 1.0 or taller than 2.6, and water,
     * underground-water and misc categories. For leaders it further removes blazes, vexes and
     * phantoms.
     */
    private static List<Faction.SpawnEntry> fitting(List<Faction.SpawnEntry> entries, boolean leader) {
        List<Faction.SpawnEntry> fitting = new ArrayList<>();
        for (Faction.SpawnEntry entry : entries) {
            Optional<EntityType<?>> found = BuiltInRegistries.ENTITY_TYPE.getOptional(entry.entity());
            if (found.isEmpty() || entry.weight() <= 0) continue;
            EntityType<?> type = found.get();
            if (type.getWidth() > 1.0F || type.getHeight() > 2.6F) continue; // nothing that does not fit a camp
            if (type.getCategory() == MobCategory.WATER_CREATURE
                    || type.getCategory() == MobCategory.UNDERGROUND_WATER_CREATURE
                    || type.getCategory() == MobCategory.MISC) continue; // nothing that cannot stand on land
            if (leader && (type == EntityType.BLAZE || type == EntityType.VEX || type == EntityType.PHANTOM)) {
                continue; // a bandit chief walks a camp, he does not float it
            }
            fitting.add(entry);
        }
        return fitting;
    }

    /** Weighted pick over a pool, if anything in it qualifies. */
    static EntityType<?> pick(List<Faction.SpawnEntry> entries, Random random) {
        // An empty pool gives null, which spawn turns into "no mob this time". Weights are clamped
        // to at least 1. With weights 3 and 1, total is 4: rolls 0 to 2 fall below zero on the
        // first entry, and roll 3 reaches 0 there and goes negative on the second.
        if (entries.isEmpty()) return null;
        int total = 0;
        for (Faction.SpawnEntry entry : entries) total += Math.max(1, entry.weight());
        int roll = random.nextInt(total);
        for (Faction.SpawnEntry entry : entries) {
            roll -= Math.max(1, entry.weight());
            if (roll < 0) return BuiltInRegistries.ENTITY_TYPE.get(entry.entity());
        }
        return BuiltInRegistries.ENTITY_TYPE.get(entries.get(0).entity());
    }

    // ───────────────────────────── site selection ─────────────────────────────

    /**
     * Picks the spot for a new quest: an outpost already generated in the world if
     * there is one near enough, otherwise a randomly offset point between the
     * configured distances. Stores the chosen x and z on the quest.
     */
    static boolean chooseSite(ServerLevel level, Settlement settlement, Quest quest, RandomSource random) {
        // Forces a band at least 32 blocks wide. With min 200 and a configured max of 150, max
        // becomes 232, so the random distances in freeSite always have room.
        int min = Config.QUEST_WANTED_MIN.get();
        int max = Math.max(min + 32, Config.QUEST_WANTED_MAX.get());
        // Clears any earlier placement. y 0 means "height unknown" to position, camp false makes
        // tick build the camp, and hasLeaderPos false drops a stale last-seen spot.
        quest.dimension = level.dimension().location().toString();
        quest.y = 0;
        quest.camp = false;
        quest.hasLeaderPos = false;

        // natural set to true makes tick later call findNatural, which only pins to the existing
        // structure, instead of build, which generates one.
        if (Config.QUEST_WANTED_EXISTING.get() && fitsOutpost(FactionRegistry.get(quest.target))) {
            BlockPos found = existingOutpost(level, settlement, min, max, random);
            if (found != null) {
                quest.natural = true;
                quest.x = found.getX();
                quest.z = found.getZ();
                return true;
            }
        }
        // A false return means 48 random attempts found no acceptable spot. The quest fields other
        // than the reset ones are left as they were.
        BlockPos site = freeSite(level, settlement, min, max, random, null);
        if (site == null) return false;
        quest.natural = false;
        quest.x = site.getX();
        quest.z = site.getZ();
        return true;
    }

    /** A pillager outpost suits a target that is of the pillagers' family or not hostile to them. */
    private static boolean fitsOutpost(Faction target) {
        // A missing target faction cannot use an outpost. If no faction is registered for
        // pillagers, any known target may.
        if (target == null) return false;
        Faction pillagers = FactionRegistry.of(EntityType.PILLAGER);
        return pillagers == null || target.family().equals(pillagers.family())
                || !target.isHostileTo(pillagers);
    }

    /**
     * Registry.get with a resource key yields null when the structure is absent from the loaded
     * data. findNatural and build both check for that null.
     */
    private static Structure outpost(ServerLevel level) {
        Registry<Structure> registry =
                level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        return registry.get(BuiltinStructures.PILLAGER_OUTPOST);
    }

    /**
     * Gives the first generated outpost that lies inside the distance band, measured from the
     * settlement and not from the probe. It must also be clear of every settlement's margin and
     * not protected. Any exception from the structure search ends the whole search with null
     * rather than trying the remaining probes.
     */
    private static BlockPos existingOutpost(ServerLevel level, Settlement settlement, int min, int max,
                                            RandomSource random) {
        Registry<Structure> registry =
                level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        Optional<Holder.Reference<Structure>> holder = registry.getHolder(BuiltinStructures.PILLAGER_OUTPOST);
        if (holder.isEmpty()) return null;
        HolderSet.Direct<Structure> direct = HolderSet.direct(holder.get());
        ChunkGenerator generator = level.getChunkSource().getGenerator();

        // A few search origins spread around the settlement, not just its heart:
        // outposts grow wherever the terrain generator put them.
        List<BlockPos> probes = new ArrayList<>();
        probes.add(new BlockPos(settlement.centerX, 64, settlement.centerZ));
        // Probes sit on a circle at the middle of the band. With min 200 and max 400 the two extra
        // probes lie 300 blocks from the centre in random directions.
        double middle = (min + max) / 2.0;
        for (int i = 0; i < 2; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            probes.add(new BlockPos(settlement.centerX + (int) Math.round(Math.cos(angle) * middle), 64,
                    settlement.centerZ + (int) Math.round(Math.sin(angle) * middle)));
        }
        for (BlockPos probe : probes) {
            Pair<BlockPos, Holder<Structure>> result;
            try {
                // Search radius 2 and skipKnownStructures false, so an outpost the world already
                // contains is still reported.
                result = generator.findNearestMapStructure(level, direct, probe, 2, false);
            } catch (RuntimeException e) {
                LorviLor.LOGGER.debug("Outpost search failed: {}", e.toString());
                return null;
            }
            if (result == null) continue;
            BlockPos pos = result.getFirst();
            double distance = Math.sqrt(settlement.distanceSqr(pos.getX(), pos.getZ()));
            if (distance < min || distance > max) continue; // too near or too far for this quest
            if (nearSettlement(level, pos.getX(), pos.getZ())) continue;
            if (Bases.isProtected(level, new BlockPos(pos.getX(), 64, pos.getZ()))) continue;
            return pos;
        }
        return null;
    }

    /** A free spot at a random distance inside the configured band, away from every reason not to camp. */
    private static BlockPos freeSite(ServerLevel level, Settlement settlement, int min, int max,
                                     RandomSource random, BlockPos avoid) {
        // 48 tries with a uniform angle and a uniform distance in the band. The first 36 are
        // strict and refuse beaches, and the last 12 accept them. The returned y is 0; the real
        // height is found when the camp is built.
        for (int attempt = 0; attempt < 48; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double distance = min + random.nextDouble() * (max - min);
            int x = settlement.centerX + (int) Math.round(Math.cos(angle) * distance);
            int z = settlement.centerZ + (int) Math.round(Math.sin(angle) * distance);
            // When a site is being abandoned, candidates within about 128 blocks of it
            // horizontally are skipped, so a moved camp really lands elsewhere.
            if (avoid != null && avoid.distToCenterSqr(x, avoid.getY(), z) < 128 * 128.0) continue;
            if (siteOk(level, x, z, attempt < 36)) return new BlockPos(x, 0, z);
        }
        return null;
    }

    /**
     * Checks run cheapest-first. Settlement margin and protection come first, then the biome at
     * sea level, which must not be ocean, deep ocean or river, or beach while strict. Last is the
     * generator's worldgen ocean-floor height, which is computed from terrain noise and so works
     * for chunks that are not generated yet.
     */
    private static boolean siteOk(ServerLevel level, int x, int z, boolean strict) {
        if (nearSettlement(level, x, z)) return false; // too close to a settlement to be in the wild
        if (Bases.isProtected(level, new BlockPos(x, 64, z))) return false; // not his ground to plunder
        Holder<Biome> biome = level.getBiome(new BlockPos(x, level.getSeaLevel(), z));
        if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_DEEP_OCEAN) || biome.is(BiomeTags.IS_RIVER)) {
            return false;
        }
        if (strict && biome.is(BiomeTags.IS_BEACH)) return false; // beaches only once the strict attempts are spent
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        int height = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level,
                level.getChunkSource().randomState());
        // Needs land at least two blocks above sea level. With sea level 63 the height must be 65
        // or more.
        return height > level.getSeaLevel() + 1;
    }

    /**
     * With settlements disabled nothing counts as near. Otherwise each settlement in the same
     * dimension reserves its outer radius plus 64 blocks; an outer radius of 96 keeps camps at
     * least 160 blocks from its centre.
     */
    private static boolean nearSettlement(ServerLevel level, int x, int z) {
        if (!Settlements.enabled()) return false;
        for (Settlement other : Settlements.data(level.getServer()).all()) {
            double keep = other.outerRadius + 64;
            if (other.dimension.equals(level.dimension()) && other.distanceSqr(x, z) < keep * keep) return true;
        }
        return false;
    }

    // ───────────────────────────── camp upkeep ─────────────────────────────

    private enum Placement { WAIT, READY, SHIFTED, MOVED }

    /**
     * Builds the camp, finds the chief or spawns him, and tells the
     * player when it happens. Returns true when the quest's saved state changed.
     */
    static boolean tick(ServerPlayer player, Quest quest) {
        // A slain quest needs nothing more from its camp; the poster was already dropped by
        // onDeath.
        if (quest.slain) return false;
        ServerLevel level = player.serverLevel();
        if (!level.dimension().location().toString().equals(quest.dimension)) return false;
        // Horizontal distance from the centre of the camp block. The player must be inside
        // spawnRange and all 25 chunks around the camp must be present before anything is built or
        // spawned.
        double dx = player.getX() - (quest.x + 0.5);
        double dz = player.getZ() - (quest.z + 0.5);
        double range = spawnRange();
        if (dx * dx + dz * dz > range * range) return false;
        if (!blocksLoaded(level, quest.x, quest.z)) return false;

        boolean changed = false;

        if (!quest.camp) {
            // Cooldowns are per player and quest, so one player's stalled camp does not delay
            // another's. With game time 1000 a WAIT blocks attempts until 1100.
            String retryKey = player.getUUID() + ":" + quest.key;
            Long retry = RETRY.get(retryKey);
            if (retry != null && level.getGameTime() < retry) return false;

            Placement placement = quest.natural ? findNatural(level, quest)
                    : build(level, quest, player.getRandom());
            if (placement == Placement.WAIT) {
                RETRY.put(retryKey, level.getGameTime() + RETRY_TICKS);
                return false;
            }
            // A success clears the cooldown so dismiss or a later quest with the same key starts
            // fresh.
            RETRY.remove(retryKey);
            // A shifted camp is still a finished camp: after the message, control falls through
            // and sets camp to true.
            if (placement == Placement.SHIFTED) {
                player.sendSystemMessage(Component.literal("[Wanted] ").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal("The gang of " + quest.leader + " camps a little further: X "
                                + quest.x + ", Z " + quest.z + ".").withStyle(ChatFormatting.YELLOW)));
            }
            if (placement == Placement.MOVED) {
                player.sendSystemMessage(Component.literal("[Wanted] ").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal("" + quest.leader + " saw you coming and moved his camp. "
                                + "Scouts report it at X " + quest.x + ", Z " + quest.z + ".")
                                .withStyle(ChatFormatting.YELLOW)));
                // camp stays false, so a later tick in range of the new coordinates builds there;
                // until the player comes that close, the range check returns early.
                return true; // the player must know the new position
            }
            quest.camp = true;
            changed = true;
        }

        // A found chief has his stored UUID refreshed if it differs, is steered home, and has his
        // last position saved only after moving more than 8 blocks on either axis. Small
        // wanderings therefore do not mark the quest as changed.
        Mob leader = findLeader(level, quest, player.getUUID());
        if (leader != null) {
            if (quest.leaderId == null || !quest.leaderId.equals(leader.getUUID())) {
                quest.leaderId = leader.getUUID();
                changed = true;
            }
            keepHome(level, leader, quest);
            if (!quest.hasLeaderPos || Math.abs(leader.getBlockX() - quest.leaderX) > 8
                    || Math.abs(leader.getBlockZ() - quest.leaderZ) > 8) {
                quest.hasLeaderPos = true;
                quest.leaderX = leader.getBlockX();
                quest.leaderZ = leader.getBlockZ();
                changed = true;
            }
            return changed;
        }
        // No spawning on peaceful. Waiting for the 25 chunks' entities avoids spawning a second
        // chief while the first is simply not loaded yet.
        if (level.getDifficulty() == Difficulty.PEACEFUL) return changed;
        if (!entitiesLoaded(level, quest.x, quest.z)) return changed;

        // He is not at the camp; unless he may still be at his last known spot, spawn him.
        if (quest.leaderId != null && quest.hasLeaderPos) {
            // A last-seen spot within 160 blocks of the camp is trusted. If its chunk's entities
            // are not loaded, or a marked leader still stands within 64 blocks of it, no new chief
            // is spawned.
            double ldx = quest.leaderX - quest.x;
            double ldz = quest.leaderZ - quest.z;
            boolean near = ldx * ldx + ldz * ldz <= 160 * 160.0;
            if (near && !level.areEntitiesLoaded(ChunkPos.asLong(quest.leaderX >> 4, quest.leaderZ >> 4))) {
                return changed; // beyond the simulation range he is not dead, he is away
            }
            if (near && findLeaderAt(level, quest, player.getUUID(), quest.leaderX, quest.leaderZ) != null) {
                return changed;
            }
        }
        // Reaching here means no living chief was found, so one is spawned and his id and position
        // recorded. A null spawn leaves the quest as it was for a later tick.
        Mob spawned = spawn(level, quest, player.getUUID(), player, true);
        if (spawned == null) return changed; // nothing of that faction fits here; try again later
        quest.leaderId = spawned.getUUID();
        quest.hasLeaderPos = true;
        quest.leaderX = spawned.getBlockX();
        quest.leaderZ = spawned.getBlockZ();
        // The escort and the discovery message come only with the first chief; a respawned chief
        // arrives alone.
        if (!quest.spawned) {
            quest.spawned = true;
            // Escort size is the configured value minus 1 plus 0 to 2, floored at 0. A setting of
            // 3 gives 2 to 4 companions, and a setting of 0 gives 0 or 1. Failed escort spawns are
            // not retried.
            int escort = Math.max(0, Config.QUEST_WANTED_ESCORT.get() - 1 + player.getRandom().nextInt(3));
            for (int i = 0; i < escort; i++) {
                spawn(level, quest, player.getUUID(), player, false);
            }
            player.sendSystemMessage(Component.literal("[Wanted] ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("You found the camp of " + quest.leader + "! Kill him and take his"
                            + " Wanted Poster.").withStyle(ChatFormatting.YELLOW)));
        }
        // true because the leader id and position were just written.
        return true;
    }

    /**
     * Chunk coordinates by arithmetic shift, which floors for negatives: block -1 lies in chunk
     * -1, not 0. hasChunk only tells whether the chunk is loaded; it does not load it.
     */
    private static boolean blocksLoaded(ServerLevel level, int x, int z) {
        for (int cx = (x >> 4) - LOADED_RADIUS; cx <= (x >> 4) + LOADED_RADIUS; cx++) {
            for (int cz = (z >> 4) - LOADED_RADIUS; cz <= (z >> 4) + LOADED_RADIUS; cz++) {
                if (!level.hasChunk(cx, cz)) return false;
            }
        }
        return true;
    }

    /**
     * Same 5 by 5 square as blocksLoaded, but it tests whether the entities of each chunk are
     * loaded, which can lag behind the blocks.
     */
    private static boolean entitiesLoaded(ServerLevel level, int x, int z) {
        for (int cx = (x >> 4) - LOADED_RADIUS; cx <= (x >> 4) + LOADED_RADIUS; cx++) {
            for (int cz = (z >> 4) - LOADED_RADIUS; cz <= (z >> 4) + LOADED_RADIUS; cz++) {
                if (!level.areEntitiesLoaded(ChunkPos.asLong(cx, cz))) return false;
            }
        }
        return true;
    }

    // ───────────────────────────── camp stamps ─────────────────────────────

    /** A world-generated outpost: pin the quest to its tower once the chunks are here. */
    private static Placement findNatural(ServerLevel level, Quest quest) {
        // Only the quest's own chunk must be loaded. When that chunk holds a valid outpost start,
        // the quest is pinned to the first piece's centre and floor; otherwise the camp stays at x
        // and z on the surface. It answers only WAIT or READY.
        Structure structure = outpost(level);
        int chunkX = quest.x >> 4;
        int chunkZ = quest.z >> 4;
        if (!level.hasChunk(chunkX, chunkZ)) return Placement.WAIT;
        StructureStart start = structure == null ? null
                : level.getChunk(chunkX, chunkZ).getStartForStructure(structure);
        if (start != null && start.isValid()) {
            BoundingBox box = tower(start);
            quest.x = box.getCenter().getX();
            quest.z = box.getCenter().getZ();
            quest.y = box.minY();
        } else {
            quest.y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, quest.x, quest.z);
        }
        return Placement.READY;
    }

    /**
     * Radii in blocks of the two rings of alternative spots tried around the chosen point.
     */
    private static final int[] SHIFT_RINGS = {40, 72}; // blocks around the chosen spot

    /** Places the camp: an outpost at or near the spot, else an open camp, else a move to a new site. */
    private static Placement build(ServerLevel level, Quest quest, RandomSource random) {
        Structure structure = outpost(level);
        int originX = quest.x;
        int originZ = quest.z;
        // With no outpost in the data, the camp is simply the surface at the spot and is never
        // shifted or moved.
        if (structure == null) { // the data pack lacks the outpost: camp in the open
            quest.y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, quest.x, quest.z);
            return Placement.READY;
        }
        // The chosen spot first, then eight spots on each ring around it.
        List<int[]> spots = new ArrayList<>();
        spots.add(new int[]{originX, originZ});
        double turn = random.nextDouble() * Math.PI * 2;
        for (int ring : SHIFT_RINGS) {
            for (int i = 0; i < 8; i++) {
                double angle = turn + i * Math.PI / 4;
                spots.add(new int[]{originX + (int) Math.round(Math.cos(angle) * ring),
                        originZ + (int) Math.round(Math.sin(angle) * ring)});
            }
        }
        // Remembers only the first spot where no outpost generated and no buildings stand nearby.
        // It is used only if no candidate takes an outpost.
        int[] openCamp = null; // a bare spot: the better option over a moved quest
        for (int i = 0; i < spots.size(); i++) {
            int x = spots.get(i)[0];
            int z = spots.get(i)[1];
            boolean origin = i == 0;
            // An unloaded origin holds up the whole build, while an unloaded ring spot is just
            // skipped.
            if (!level.hasChunk(x >> 4, z >> 4)) {
                if (origin) return Placement.WAIT;
                continue;
            }
            if (Bases.isProtected(level, new BlockPos(x, 64, z))) continue;
            if (nearSettlement(level, x, z)) continue;
            // Protected spots and settlement margins are excluded before generation is attempted,
            // for the origin too.
            StructureStart start = generate(level, structure, x, z);
            if (start == null) { // the structure did not generate here
                if (openCamp == null && !builtUpAround(level, x, z)) openCamp = new int[]{x, z};
                continue;
            }
            BoundingBox box = start.getBoundingBox();
            // Every chunk the structure touches must be loaded before it may be stamped
            // and the quest pinned to it; anything else loses half the structure.
            ChunkPos min = new ChunkPos(SectionPos.blockToSectionCoord(box.minX()),
                    SectionPos.blockToSectionCoord(box.minZ()));
            ChunkPos max = new ChunkPos(SectionPos.blockToSectionCoord(box.maxX()),
                    SectionPos.blockToSectionCoord(box.maxZ()));
            // The loop stops at the first missing chunk, because loaded turns false and ends both
            // loop conditions.
            boolean loaded = true;
            for (int cx = min.x; cx <= max.x && loaded; cx++) {
                for (int cz = min.z; cz <= max.z && loaded; cz++) loaded = level.hasChunk(cx, cz);
            }
            if (!loaded) {
                if (origin) return Placement.WAIT;
                continue;
            }
            // The box is padded by 8 blocks sideways, 4 below and 8 above before looking for
            // player-style blocks.
            if (builtUp(level, box)) continue; // someone's buildings stand there
            if (protectedArea(level, box)) continue;
            // Each chunk gets a bounding box limited to its own column at full height, so
            // placeInChunk stamps exactly that chunk's share of the pieces.
            for (int cx = min.x; cx <= max.x; cx++) {
                for (int cz = min.z; cz <= max.z; cz++) {
                    ChunkPos chunk = new ChunkPos(cx, cz);
                    start.placeInChunk(level, level.structureManager(), level.getChunkSource().getGenerator(),
                            level.getRandom(), new BoundingBox(chunk.getMinBlockX(), level.getMinBuildHeight(),
                                    chunk.getMinBlockZ(), chunk.getMaxBlockX(), level.getMaxBuildHeight(),
                                    chunk.getMaxBlockZ()), chunk);
                }
            }
            // The quest is pinned to the first piece's box: its centre for x and z and its lowest
            // y as the camp height used by position and restrictTo.
            BoundingBox tower = tower(start);
            quest.x = tower.getCenter().getX();
            quest.z = tower.getCenter().getZ();
            quest.y = tower.minY();
            LorviLor.LOGGER.info("Wanted quest {}: outpost of {} built at {} {} {}",
                    quest.key, quest.leader, quest.x, quest.y, quest.z);
            return origin ? Placement.READY : Placement.SHIFTED;
        }
        if (openCamp != null) { // no outpost fits the ground: a camp in the open
            quest.x = openCamp[0];
            quest.z = openCamp[1];
            quest.y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, quest.x, quest.z);
            LorviLor.LOGGER.info("Wanted quest {}: {} camps in the open at {} {} {}",
                    quest.key, quest.leader, quest.x, quest.y, quest.z);
            // Coordinates equal to the origin only when the origin itself was the open spot; any
            // ring spot reports SHIFTED so the player is told.
            return quest.x == originX && quest.z == originZ ? Placement.READY : Placement.SHIFTED;
        }
        // No room around the chosen spot: resettle within the band, at most MAX_MOVES times.
        Settlement settlement = Settlements.enabled()
                ? Settlements.data(level.getServer()).get(quest.settlement) : null;
        if (settlement != null && quest.moves < MAX_MOVES) {
            int minDistance = Config.QUEST_WANTED_MIN.get();
            int maxDistance = Math.max(minDistance + 32, Config.QUEST_WANTED_MAX.get());
            BlockPos site = freeSite(level, settlement, minDistance, maxDistance, random,
                    new BlockPos(originX, 0, originZ));
            if (site != null) {
                quest.x = site.getX();
                quest.z = site.getZ();
                quest.moves++;
                return Placement.MOVED;
            }
        }
        // Nothing fits, nowhere left to go: camp right at the chosen spot.
        quest.y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, quest.x, quest.z);
        return Placement.READY;
    }

    /**
     * Generates the structure for the chunk holding x and z with a reference count of 0 and a
     * biome test that accepts every biome, so biome rules of the structure do not block it. An
     * invalid start or any runtime exception gives null.
     */
    private static StructureStart generate(ServerLevel level, Structure structure, int x, int z) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        try {
            StructureStart start = structure.generate(level.registryAccess(), generator,
                    generator.getBiomeSource(), level.getChunkSource().randomState(), level.getStructureManager(),
                    level.getSeed(), new ChunkPos(x >> 4, z >> 4), 0, level, biome -> true);
            return start.isValid() ? start : null;
        } catch (RuntimeException e) {
            LorviLor.LOGGER.warn("Could not build the outpost of a Wanted quest: {}", e.toString());
            return null;
        }
    }

    /**
     * The first piece stands for the camp's centre; a start with no pieces falls back to its whole
     * box.
     */
    private static BoundingBox tower(StructureStart start) {
        return start.getPieces().isEmpty() ? start.getBoundingBox()
                : start.getPieces().get(0).getBoundingBox();
    }

    /** Whether the centre or any corner of the box is build-protected. */
    private static boolean protectedArea(ServerLevel level, BoundingBox box) {
        int y = box.getCenter().getY();
        int[][] points = {
                {box.getCenter().getX(), box.getCenter().getZ()},
                {box.minX(), box.minZ()}, {box.minX(), box.maxZ()},
                {box.maxX(), box.minZ()}, {box.maxX(), box.maxZ()}
        };
        for (int[] point : points) {
            if (Bases.isProtected(level, new BlockPos(point[0], y, point[1]))) return true;
        }
        return false;
    }

    /** Placed block entities in and around the structure box. */
    private static boolean builtUp(ServerLevel level, BoundingBox box) {
        return builtUp(level, box.minX() - 8, box.minY() - 4, box.minZ() - 8,
                box.maxX() + 8, box.maxY() + 8, box.maxZ() + 8);
    }

    /** Placed block entities within a camp-sized area around a spot. */
    private static boolean builtUpAround(ServerLevel level, int x, int z) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return builtUp(level, x - 24, y - 8, z - 24, x + 24, y + 16, z + 24);
    }

    private static boolean builtUp(ServerLevel level, int minX, int minY, int minZ,
                                   int maxX, int maxY, int maxZ) {
        // Only loaded chunks are looked at, so block entities in unloaded chunks do not count. One
        // container, bed, sign, lectern or campfire inside the box is enough to call the area
        // built up.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    BlockPos pos = entity.getBlockPos();
                    if (pos.getX() < minX || pos.getX() > maxX || pos.getZ() < minZ || pos.getZ() > maxZ
                            || pos.getY() < minY || pos.getY() > maxY) continue;
                    if (entity instanceof BaseContainerBlockEntity
                            || entity instanceof BedBlockEntity
                            || entity instanceof SignBlockEntity
                            || entity instanceof LecternBlockEntity
                            || entity instanceof CampfireBlockEntity) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ───────────────────────────── the people ─────────────────────────────

    /** The chief, by stored UUID or, failing that, anywhere near the quest spot. */
    private static Mob findLeader(ServerLevel level, Quest quest, UUID owner) {
        // The stored UUID is tried first and must resolve to a living Mob that carries this
        // quest's mark with the same owner. Otherwise the search falls back to the 128-block-wide
        // box around the camp, where the leader flag is also required.
        if (quest.leaderId != null && level.getEntity(quest.leaderId) instanceof Mob mob
                && mob.isAlive() && isOf(mob, quest, owner)) {
            return mob;
        }
        return findLeaderAt(level, quest, owner, quest.x, quest.z);
    }

    /**
     * Full build height, 64 blocks each way horizontally, so a chief standing on a tower or in a
     * cave below is found. The first match the entity query lists is returned.
     */
    private static Mob findLeaderAt(ServerLevel level, Quest quest, UUID owner, int x, int z) {
        AABB box = new AABB(x - LOST_RANGE, level.getMinBuildHeight(), z - LOST_RANGE,
                x + LOST_RANGE, level.getMaxBuildHeight(), z + LOST_RANGE);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box,
                mob -> mob.isAlive() && isOf(mob, quest, owner) && isLeader(mob))) {
            return mob;
        }
        return null;
    }

    /**
     * A mob without the mark has no "Owner" UUID in the empty compound getCompound returns, so it
     * never matches.
     */
    private static boolean isOf(Entity entity, Quest quest, UUID owner) {
        CompoundTag mark = entity.getPersistentData().getCompound(MARK);
        return quest.key.equals(mark.getString("Quest"))
                && mark.hasUUID("Owner") && owner.equals(mark.getUUID("Owner"));
    }

    /**
     * getBoolean on the compound gives false when the tag or the entry is missing, so unmarked
     * mobs are never leaders.
     */
    static boolean isLeader(Entity entity) {
        return entity.getPersistentData().getCompound(MARK).getBoolean("Leader");
    }

    private static Mob spawn(ServerLevel level, Quest quest, UUID owner, ServerPlayer player, boolean leader) {
        Faction faction = FactionRegistry.get(quest.target);
        if (faction == null) return null;
        // java.util.Random seeded from the level's random, used for the weighted pick.
        Random random = new Random(level.getRandom().nextLong());
        EntityType<?> type = null;
        // A quest holding a leader type id known to the registry reuses that type; an unknown id
        // falls back to a weighted pick from the faction's pool.
        if (leader && quest.leaderType != null) { // a respawned chief keeps his kind
            type = BuiltInRegistries.ENTITY_TYPE.getOptional(quest.leaderType).orElse(null);
        }
        if (type == null) type = pick(fitting(faction, leader), random);
        if (type == null) return null;
        Entity entity = type.create(level);
        // Types that create a non-Mob are discarded at once, since the camp logic needs Mob
        // methods.
        if (!(entity instanceof Mob mob)) {
            if (entity != null) entity.discard();
            return null;
        }
        // No free standing spot around the camp means no mob this time; the entity was never added
        // to the level.
        if (!position(level, mob, quest, level.getRandom())) {
            mob.discard();
            return null;
        }
        // Spawned as an event mob that never despawns.
        Compat.finalizeSpawnWithEvent(mob, level, level.getCurrentDifficultyAt(mob.blockPosition()),
                MobSpawnType.EVENT);
        SpawnHandler.clearPending(mob);
        // A persistence-required mob is never despawned for distance, so the gang stays even while
        // the player is away.
        mob.setPersistenceRequired();

        // Gear comes first so that the banner on the head replaces whatever helmet equip chose.
        // putOnHead reports the armor lost, which is added back below; non-leaders get -1, which
        // nothing uses.
        equip(level, mob, faction, player, leader);
        // The leader wears the faction banner; the armor it replaces is added back below.
        double lostArmor = leader ? FactionBanners.putOnHead(mob, faction) : -1;

        if (mob instanceof AbstractPiglin piglin) {
            piglin.setImmuneToZombification(true);
        } else if (mob instanceof Hoglin hoglin) {
            hoglin.setImmuneToZombification(true); // no zombification outside the Nether
        }
        // An undead camp is a camp of the dead: without a helmet the first
        // sunrise burns it down.
        if ((mob instanceof Zombie || mob instanceof AbstractSkeleton)
                && mob.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
            // Drop chance 0 so the helmet that keeps undead alive in daylight is not farmed as
            // loot.
            mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
            mob.setDropChance(EquipmentSlot.HEAD, 0.0F);
        }

        // Counts as a natural member of his faction.
        MobData.set(mob, MobData.NATURAL_FACTION, new NaturalFactions.Assigned(faction.id(), false));

        if (leader) {
            mob.setCustomName(Component.literal(quest.leader).withStyle(ChatFormatting.RED));
            mob.setCustomNameVisible(true);
            AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
            double multiplier = Config.QUEST_WANTED_HEALTH.get();
            // MULTIPLY_BASE with multiplier minus 1 adds that fraction of base health. A base of
            // 20 with a multiplier of 3 gives 20 + 20 × 2 = 60. A multiplier of 1 or below adds
            // nothing.
            if (health != null && multiplier > 1.0 && !Modifiers.has(health, HEALTH_ID)) {
                Modifiers.addPermanent(health, HEALTH_ID, multiplier - 1.0, Modifiers.Op.MULTIPLY_BASE);
            }
            AttributeInstance armor = mob.getAttribute(Attributes.ARMOR);
            if (armor != null && !Modifiers.has(armor, ARMOR_ID)) {
                // 4 armor points plus whatever the banner displaced: a lost helmet worth 2 gives
                // +6.
                Modifiers.addPermanent(armor, ARMOR_ID, 4.0 + Math.max(0, lostArmor), Modifiers.Op.ADD);
            }
            // Refilled after the modifiers so the chief starts at his raised maximum and not his
            // old health.
            mob.setHealth(mob.getMaxHealth());
            if (Config.QUEST_WANTED_GLOWING.get()) {
                // Duration -1 is infinite, and both flags false hide the particles and the icon.
                mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, -1, 0, false, false));
            }
        }

        // The mark is written before the mob enters the level, so findLeader and onJoin can
        // recognise it from its first tick.
        CompoundTag mark = new CompoundTag();
        mark.putString("Quest", quest.key);
        mark.putUUID("Owner", owner);
        mark.putBoolean("Leader", leader);
        mob.getPersistentData().put(MARK, mark);
        if (mob instanceof PathfinderMob pathfinder) {
            // Ties pathfinding mobs to a 24-block radius around the camp point; onJoin re-applies
            // the same leash.
            pathfinder.restrictTo(new BlockPos(quest.x, quest.y, quest.z), 24);
        }
        // A refused add gives null, and the caller treats the mob as never spawned.
        return level.addFreshEntity(mob) ? mob : null;
    }

    /** Arms a camp mob by the player's power; the leader gets better gun odds and a gear bonus. */
    private static void equip(ServerLevel level, Mob mob, Faction faction, ServerPlayer player, boolean leader) {
        // Without a player, or with a negative power, gear is scaled for power 100.
        float power = player == null ? -1F : Adaptive.powerFor(player);
        if (power < 0F) power = 100F;
        // A mob equipped as a mage gets no gun and no melee gear, only faction armor.
        boolean mage = AdaptiveStyles.magic() && IronSpells.tryEquipWarMage(mob, faction);
        // Leaders roll a flat 50 percent for a gun; others use the power-based chance. The drop
        // rates are set only when Guns.equip reports success.
        if (!mage && AdaptiveStyles.guns() && WarManager.canCarryGun(mob, faction)
                && mob.getRandom().nextDouble()
                < (leader ? 0.5 : Adaptive.gunChance(power))
                && Guns.equip(mob, level.registryAccess(), mob.getRandom(), FactionWeapons.gunFilter(faction, leader))) {
            // Guns drop at the configured war drop rate.
            float dropChance = Config.FW_DROP_CHANCE.get().floatValue();
            mob.setDropChance(EquipmentSlot.MAINHAND, dropChance);
            mob.setDropChance(EquipmentSlot.OFFHAND, dropChance);
        }
        if (!mage) {
            int bonus = leader ? 1 : 0;
            Predicate<ItemStack> allowed = FactionWeapons.itemFilter(faction, leader);
            // MedievalGear is tried first and GearTiers is used only when it returns false. The
            // leader's bonus of 1 is passed to whichever runs.
            if (!MedievalGear.applyWar(mob, power, mob.getRandom(), bonus, allowed)) {
                GearTiers.apply(mob, power, mob.getRandom(), bonus, allowed);
            }
            FactionWeapons.enforce(mob, faction, leader, power, mob.getRandom());
        }
        // Every camp mob, mage or not, gets faction armor last.
        FactionArmor.apply(mob, faction, leader, mob.getRandom());
    }

    /** On solid, dry ground near the camp, free of collisions. */
    private static boolean position(ServerLevel level, Mob mob, Quest quest, RandomSource random) {
        for (int attempt = 0; attempt < 40; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double radius = (attempt < 30 ? 6.0 : 2.0) + random.nextDouble() * 8.0;
            int x = quest.x + (int) Math.round(Math.cos(angle) * radius);
            int z = quest.z + (int) Math.round(Math.sin(angle) * radius);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (attempt < 30 && quest.y != 0 && Math.abs(y - quest.y) > 5) continue; // not off the cliff
            BlockPos pos = new BlockPos(x, y, z);
            BlockState below = level.getBlockState(pos.below());
            if (below.isAir() || !below.getFluidState().isEmpty()) continue;
            // moveTo already relocates the mob; when every try fails it is left at the last place
            // tried, which spawn discards and keepHome overrides.
            mob.moveTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360.0F, 0.0F);
            if (level.noCollision(mob)) return true;
        }
        return false;
    }

    /** Keeps the chief inside the camp unless he is fighting or already lost the way there. */
    private static void keepHome(ServerLevel level, Mob mob, Quest quest) {
        // A chief with no target is handled by distance: beyond 64 blocks he is teleported, and
        // between 24 and 64 he walks back once his current path is finished.
        if (mob.getTarget() != null) return; // whoever draws his sword gets chased
        double dx = mob.getX() - (quest.x + 0.5);
        double dz = mob.getZ() - (quest.z + 0.5);
        double distance = dx * dx + dz * dz;
        if (distance > LOST_RANGE * LOST_RANGE) {
            // Too far for restriction steering to bring him back: carry him to the
            // camp directly.
            double fromX = mob.getX();
            double fromY = mob.getY();
            double fromZ = mob.getZ();
            if (position(level, mob, quest, level.getRandom())) {
                double toX = mob.getX();
                double toY = mob.getY();
                double toZ = mob.getZ();
                mob.moveTo(fromX, fromY, fromZ);
                mob.teleportTo(toX, toY, toZ); // moved back first so the jump is a real teleport
            } else {
                // Fallback when no free spot is found: the surface block at the camp centre.
                mob.teleportTo(quest.x + 0.5,
                        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, quest.x, quest.z), quest.z + 0.5);
            }
        } else if (distance > HOME_RANGE * HOME_RANGE && mob instanceof PathfinderMob pathfinder
                && pathfinder.getNavigation().isDone()) {
            // Only started when navigation is idle, so a walk already under way is not restarted
            // every tick.
            pathfinder.getNavigation().moveTo(quest.x + 0.5, quest.y, quest.z + 0.5, 1.0);
        }
    }

    // ───────────────────────────── his death ─────────────────────────────

    /** Marks the quest slain and drops the Wanted Poster as proof. */
    static void onDeath(Mob mob, DamageSource source, MinecraftServer server) {
        // Only marked leaders with an owner count. A quest that is missing or already slain is
        // skipped, so a second death event cannot drop a second poster.
        if (!mob.getPersistentData().contains(MARK) || !isLeader(mob)) return;
        CompoundTag mark = mob.getPersistentData().getCompound(MARK);
        if (!mark.hasUUID("Owner")) return;
        UUID owner = mark.getUUID("Owner");
        QuestData data = QuestData.get(server);
        Quest quest = data.find(owner, mark.getString("Quest"));
        if (quest == null || quest.slain) return;
        quest.slain = true;
        // setDirty makes the saved quest data record that the chief is dead.
        data.setDirty();

        Entity killer = source.getEntity();
        // A death with no entity cause, such as a fall, names the killer "unknown causes" on the
        // poster.
        String killerName = killer != null ? killer.getName().getString() : "unknown causes";
        ItemStack poster = LordQuests.proofPoster(server, quest, owner, killerName);
        ItemEntity drop = mob.spawnAtLocation(poster);
        // The poster never expires, cannot be destroyed by damage and glows, so it stays findable
        // until picked up.
        if (drop != null) {
            drop.setUnlimitedLifetime();
            drop.setInvulnerable(true);
            drop.setGlowingTag(true);
        }
        // The message goes only to an owner who is online; the poster drops either way.
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player != null) {
            player.sendSystemMessage(Component.literal("[Wanted] ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("" + quest.leader + " is dead! Take the Wanted Poster he dropped"
                            + " to the lord as proof.").withStyle(ChatFormatting.GREEN)));
        }
    }

    // ───────────────────────────── cleanup & joins ─────────────────────────────

    /** Removes every mob of the quest within 128 blocks of its camp. */
    static void dismiss(MinecraftServer server, Quest quest, UUID owner) {
        // Clears the quest's build cooldown, then removes marked mobs of this quest and owner from
        // each level whose dimension matches. The box reaches 128 blocks out horizontally at full
        // height, and only mobs in loaded chunks are found.
        RETRY.remove(owner + ":" + quest.key);
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().location().toString().equals(quest.dimension)) continue;
            AABB box = new AABB(quest.x - 128, level.getMinBuildHeight(), quest.z - 128,
                    quest.x + 128, level.getMaxBuildHeight(), quest.z + 128);
            for (Mob mob : level.getEntitiesOfClass(Mob.class, box, mob -> isOf(mob, quest, owner))) {
                mob.discard();
            }
        }
    }

    /**
     * Drops every pending cooldown at once.
     */
    static void reset() {
        RETRY.clear();
    }

    /** A gang member that enters a world keeps its leash on the camp it guards. */
    static void onJoin(Mob mob, MinecraftServer server) {
        UUID owner = ownerOf(mob);
        if (owner == null || !(mob instanceof PathfinderMob pathfinder)) return;
        Quest quest = QuestData.get(server).find(owner, mob.getPersistentData().getCompound(MARK)
                .getString("Quest"));
        if (quest != null) pathfinder.restrictTo(new BlockPos(quest.x, quest.y, quest.z), 24);
    }

    /**
     * Null when the mob has no mark or its mark lacks an "Owner" UUID.
     */
    private static UUID ownerOf(Entity entity) {
        CompoundTag mark = entity.getPersistentData().getCompound(MARK);
        return mark.hasUUID("Owner") ? mark.getUUID("Owner") : null;
    }

    /** True for a quest mob without an owner or whose quest no longer exists. */
    static boolean stale(Entity entity, MinecraftServer server) {
        if (!entity.getPersistentData().contains(MARK)) return false;
        UUID owner = ownerOf(entity);
        String key = entity.getPersistentData().getCompound(MARK).getString("Quest");
        return owner == null || QuestData.get(server).find(owner, key) == null;
    }
}
