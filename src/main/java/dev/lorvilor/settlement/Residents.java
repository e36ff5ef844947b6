/*
 * Keeps each active settlement stocked with resident mobs and tracks them through tags in each
 * mob's persistent data: settlement id, role, home, generation and gear version. Every CHECK_TICKS
 * the server tick walks all settlements. For each active one with a player near and its entities
 * loaded, it discards mobs from an older generation, keeps residents home and refreshes their
 * gear. Unless a siege is running, it then fills the roster toward the target derived from the
 * settlement plan, in the order leader, knights, guards, merchants, civilians. Every spawn ends in
 * add, which lifts the mob clear of blocks, tags it and puts it in the level. Counts come only
 * from live mobs inside box(), so residents in unloaded chunks are not seen by the fill logic or
 * by describe.
 */
package dev.lorvilor.settlement;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionArmor;
import dev.lorvilor.factions.FactionBanners;
import dev.lorvilor.factions.FactionEvents;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.factions.FactionWeapons;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.NaturalFactions;
import dev.lorvilor.factions.SettlementSieges;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.platform.MobData;
import dev.lorvilor.platform.Modifiers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/**
 * Who lives in a settlement: civilians at the homes, guards on the posts, heavy knights,
 * merchants and a leader who stays in place. Residents move in and respawn only while a player
 * is near, the settlement's entities are loaded and no siege is running.
 */
public final class Residents {

    /**
     * Keys into the mob's persistent data. The settlement key holds the id and also serves as the
     * resident marker; home is a packed BlockPos long, and generation ties the mob to one
     * incarnation of the settlement.
     */
    private static final String KEY_SETTLEMENT = "lorvilor:settlement";
    private static final String KEY_ROLE = "lorvilor:settlement_role";
    private static final String KEY_HOME = "lorvilor:settlement_home";
    private static final String KEY_GENERATION = "lorvilor:settlement_generation";
    private static final String KEY_GEAR = "lorvilor:settlement_gear";
    private static final String KEY_GEAR_TIER = "lorvilor:settlement_gear_tier";
    // Block position a heavy knight faces.
    static final String KEY_LOOK = "lorvilor:settlement_look";
    /**
     * Stored under KEY_GEAR by equip; a guard or knight whose stored value is lower is re-equipped
     * by updateGear, so raising this re-gears every idle guard and knight on the next check.
     */
    private static final int GEAR_VERSION = 1;
    // Bumped whenever the resident roster changes shape. A settlement older than that is
    // fully populated again on the next check.
    private static final int RESIDENTS_VERSION = 3;

    /**
     * The ordinals index the per-role count arrays in describe and populate, so the counts follow
     * this declaration order.
     */
    public enum Role { CIVILIAN, GUARD, LEADER, KNIGHT, MERCHANT }

    /**
     * Id of the movement-speed modifier that keeps leaders in place; makeLeader checks for it by
     * this id so it is never added twice.
     */
    private static final ResourceLocation LEADER_FROZEN_ID =
            Ids.of("lorvilor", "settlement_leader_frozen");

    // Every 10 seconds: stale sweep, keep-home, gear updates, move-in and respawn timers.
    private static final int CHECK_TICKS = 200;
    // Only dealt-with while a player is around to see it.
    private static final double PLAYER_RANGE = 64;
    // Beyond this distance from home residents walk back.
    private static final double HOME_RANGE = 24;

    private Residents() {}

    /**
     * Only Mobs count, and only by the presence of the settlement key, not its value; release
     * removes the key to end residency.
     */
    public static boolean isResident(Entity entity) {
        return entity instanceof Mob && entity.getPersistentData().contains(KEY_SETTLEMENT);
    }

    public static int settlementId(Entity entity) {
        // A mob without the key reads as 0, which factionOf treats as "no settlement".
        return entity instanceof Mob ? entity.getPersistentData().getInt(KEY_SETTLEMENT) : 0;
    }

    /**
     * A missing or unrecognised role name makes valueOf throw, so any such mob is treated as a
     * CIVILIAN rather than failing.
     */
    public static Role role(Entity entity) {
        try {
            return Role.valueOf(entity.getPersistentData().getString(KEY_ROLE));
        } catch (IllegalArgumentException e) {
            return Role.CIVILIAN;
        }
    }

    public static BlockPos home(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        // Null when no home was ever stored; callers such as keepHome and the merchant and knight
        // counting read it through this or the raw key.
        return data.contains(KEY_HOME) ? BlockPos.of(data.getLong(KEY_HOME)) : null;
    }

    /**
     * An unaffiliated mob inside the settlement whose natural faction is the settlement's own
     * or allied with it.
     */
    public static boolean localAlly(Settlement settlement, Entity entity) {
        // Rejects null settlements, non-mobs, existing residents, faction members, mercenaries and
        // mobs outside the settlement's dimension or area, so only unaffiliated locals inside the
        // area can qualify.
        if (settlement == null || !(entity instanceof Mob mob) || isResident(mob)
                || Factions.member(mob) != null
                || Mercenaries.isMercenary(mob)
                || !settlement.dimension.equals(mob.level().dimension())
                || !settlement.inArea(mob.getBlockX(), mob.getBlockZ())) {
            return false;
        }
        Faction own = FactionRegistry.get(settlement.faction);
        Faction faction = Factions.factionOf(mob);
        // Same faction or an alliance both count; if either faction lookup fails the mob is not an
        // ally.
        return own != null && faction != null && (faction == own || own.isAlliedWith(faction));
    }

    /** The faction of the settlement this mob belongs to, or null. */
    public static Faction factionOf(Entity entity) {
        int id = settlementId(entity);
        // Only server levels keep the settlement registry, so client-side entities and
        // non-residents yield null.
        if (id == 0 || !(entity.level() instanceof ServerLevel level)) {
            return null;
        }
        // A resident whose settlement record no longer exists also yields null.
        Settlement settlement = Settlements.data(level.getServer()).get(id);
        return settlement == null ? null : FactionRegistry.get(settlement.faction);
    }

    private static void mark(Mob mob, Settlement settlement, Role role, BlockPos home) {
        // Writes the four identity keys together; the generation copy is what later decides
        // whether the mob is current or stale.
        CompoundTag data = mob.getPersistentData();
        data.putInt(KEY_SETTLEMENT, settlement.id);
        data.putString(KEY_ROLE, role.name());
        data.putLong(KEY_HOME, home.asLong());
        data.putInt(KEY_GENERATION, settlement.generation);
    }

    /** A mob that still belongs to this settlement's current generation and should be counted. */
    public static boolean isCurrent(Mob mob, Settlement settlement) {
        // Both the id and the generation must match. A mob tagged for this id but with an older
        // generation is not counted, and the tick discards it.
        return settlementId(mob) == settlement.id
                && mob.getPersistentData().getInt(KEY_GENERATION) == settlement.generation;
    }

    public static List<Mob> residents(ServerLevel level, Settlement settlement) {
        // Filters to living, current mobs inside box(), so the result covers only loaded entities
        // in that volume.
        return level.getEntitiesOfClass(Mob.class, box(settlement),
                mob -> mob.isAlive() && isCurrent(mob, settlement));
    }

    public static Mob leader(ServerLevel level, Settlement settlement) {
        // Returns the first LEADER found; with several present, which one comes back depends on
        // the order of the entity query.
        for (Mob mob : residents(level, settlement)) {
            if (role(mob) == Role.LEADER) {
                return mob;
            }
        }
        return null;
    }

    /** Turns an existing mob into a resident of the settlement. */
    public static void adopt(Mob mob, Settlement settlement, Faction faction, Role role, BlockPos home) {
        // Persistence is set first so the adopted mob is not despawned; the custom name is cleared
        // so only makeLeader can give it a visible title.
        mob.setPersistenceRequired();
        mob.setCustomName(null);
        mob.setCustomNameVisible(false);
        mark(mob, settlement, role, home);
        // Records the settlement faction as the mob's natural faction, the same value add writes
        // for freshly spawned residents.
        MobData.set(mob, MobData.NATURAL_FACTION, new NaturalFactions.Assigned(faction.id(), false));
        if (role == Role.LEADER) {
            makeLeader(mob, settlement, faction);
        }
    }

    private static void makeLeader(Mob mob, Settlement settlement, Faction faction) {
        // Named and frozen in place: leaders never leave their spot.
        String title = villagerFaction(faction)
                ? (settlement.type == SettlementType.CASTLE ? "Lord" : "Village Elder")
                : faction.name() + " Warlord";
        mob.setCustomName(Component.literal(title));
        mob.setCustomNameVisible(true);
        // Mobs without a movement-speed attribute get only the name and are not held in place.
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null && !Modifiers.has(speed, LEADER_FROZEN_ID)) {
            Modifiers.addPermanent(speed, LEADER_FROZEN_ID, -1, Modifiers.Op.MULTIPLY_TOTAL);
        }
    }

    /** Towers first, then the walk. */
    public static List<BlockPos> posts(SettlementPlan plan) {
        // Tower posts come first, so the stride in populateGuards counts from them; walkway
        // positions follow in plan order.
        List<BlockPos> posts = new ArrayList<>();
        plan.towerPosts.forEach(post -> posts.add(at(post)));
        plan.walkway.forEach(p -> posts.add(at(p)));
        return posts;
    }

    public static BlockPos leaderSpot(SettlementPlan plan) {
        // Null when the plan has no leader position; populate then spawns no leader.
        return plan.leader == null ? null : at(plan.leader);
    }

    /** Strips the settlement markers from every mob of this settlement in range. */
    static void release(ServerLevel level, Settlement settlement) {
        // Matches only on the id, not the generation, so stale mobs of this settlement are
        // released too. Only loaded mobs inside box() are reached, and the mobs stay in the world
        // as ordinary mobs.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box(settlement),
                candidate -> settlementId(candidate) == settlement.id)) {
            CompoundTag data = mob.getPersistentData();
            data.remove(KEY_SETTLEMENT);
            data.remove(KEY_ROLE);
            data.remove(KEY_HOME);
            data.remove(KEY_GENERATION);
            data.remove(KEY_GEAR);
            data.remove(KEY_GEAR_TIER);
            data.remove(KEY_LOOK);
        }
    }

    /**
     * Desired head count per role; populate and the per-role fillers compare present counts
     * against these.
     */
    record Target(int civilians, int guards, int leaders, int knights, int merchants) {}

    static Target target(Settlement settlement, SettlementPlan plan) {
        // Example: 55 beds gives 40 civilians because of the cap, and 12 beds gives 12.
        int civilians = Math.min(40, plan.beds.size());
        boolean castle = settlement.type == SettlementType.CASTLE;
        // Castles add one guard per 10 walkway posts, other types one per 20. Example: a castle
        // with 4 tower posts and 50 walkway posts has base 4 + 5 = 9; a village with 2 towers and
        // 30 walkway posts has base 2 + 1 = 3.
        int base = castle ? plan.towerPosts.size() + plan.walkway.size() / 10
                : plan.towerPosts.size() + plan.walkway.size() / 20;
        double multiplier = Config.FW_SETTLE_GUARD_MULTIPLIER.get()
                * SettlementUpgrades.guardMultiplier(settlement);
        // The base is clamped to between 2 and the type cap (40 or 16) before scaling, and the
        // product is rounded. Example: base 9 with a combined multiplier of 1.5 gives 13.5, which
        // rounds to 14.
        int guards = (int) Math.round(Math.min(castle ? 40 : 16, Math.max(2, base)) * multiplier);
        // Without heavy-knight posts the knight count is 0 whatever the upgrades give, so
        // populateKnights returns at once.
        int knights = HeavyKnights.posts(plan).isEmpty() ? 0 : SettlementUpgrades.knights(settlement);
        // The guard count is raised to 1 after scaling, so a small multiplier never removes all
        // guards; there is always one leader, and the merchant target equals the number of
        // merchant spots.
        return new Target(civilians, Math.max(1, guards), 1, knights,
                Merchants.spots(settlement, plan).size());
    }

    private static boolean villagerFaction(Faction faction) {
        return "villagers".equals(faction.family());
    }

    public static String describe(ServerLevel level, Settlement settlement) {
        // Counts per role ordinal over current loaded residents, then pairs each count with its
        // target.
        int[] counts = new int[Role.values().length];
        for (Mob mob : residents(level, settlement)) {
            counts[role(mob).ordinal()]++;
        }
        Target target = target(settlement, Settlements.plan(settlement));
        return counts[Role.CIVILIAN.ordinal()] + "/" + target.civilians() + " residents, "
                + counts[Role.GUARD.ordinal()] + "/" + target.guards() + " guards, "
                + counts[Role.KNIGHT.ordinal()] + "/" + target.knights() + " Heavy Knights, "
                + counts[Role.MERCHANT.ordinal()] + "/" + target.merchants() + " merchants, "
                + (counts[Role.LEADER.ordinal()] > 0 ? "leader present" : "no leader")
                + " (only loaded chunks count)";
    }

    static void tick(MinecraftServer server) {
        // The modulo gate runs the body once every CHECK_TICKS server ticks; turning the residents
        // option off stops all upkeep, including stale sweeps and gear updates.
        if (server.getTickCount() % CHECK_TICKS != 0 || !Config.FW_SETTLE_RESIDENTS.get()) {
            return;
        }
        // Minutes converted to ticks at 20 per second. Example: 5 minutes gives 5 * 60 * 20 = 6000
        // ticks. The long literals keep the product in long arithmetic.
        long respawnTicks = Config.FW_SETTLE_RESPAWN_MINUTES.get() * 60L * 20L;
        long knightTicks = Config.FW_SETTLE_KNIGHT_RESPAWN_MINUTES.get() * 60L * 20L;
        // Iterates a fixed snapshot of the settlement collection, so changes made to it during the
        // pass do not affect this loop.
        for (Settlement settlement : List.copyOf(Settlements.data(server).all())) {
            if (settlement.state != Settlement.State.ACTIVE) {
                continue;
            }
            ServerLevel level = server.getLevel(settlement.dimension);
            // Skipping unloaded settlements matters: counts come from loaded entities, so filling
            // an area whose entities are not loaded would add mobs on top of residents that are
            // merely unseen.
            if (level == null || !playerNear(level, settlement) || !entitiesLoaded(level, settlement)) {
                continue;
            }
            // Mobs marked for an older generation of this settlement are removed.
            for (Mob stale : level.getEntitiesOfClass(Mob.class, box(settlement),
                    mob -> settlementId(mob) == settlement.id && !isCurrent(mob, settlement))) {
                stale.discard();
            }
            List<Mob> residents = residents(level, settlement);
            // Home keeping, gear refresh and merchant rotation still run during a siege; only the
            // filling below is skipped.
            for (Mob resident : residents) {
                keepHome(level, settlement, resident);
                updateGear(resident, settlement);
                if (role(resident) == Role.MERCHANT) {
                    Merchants.rotateIfDue(level, resident, settlement);
                }
            }
            long now = level.getGameTime();
            if (SettlementSieges.underSiege(settlement.id)) {
                continue;
            }
            // The post-siege refill fires once refillAt has passed and only for a settlement
            // already populated; clearing refillAt first keeps it from firing again on the next
            // check.
            if (settlement.refillAt > 0 && now >= settlement.refillAt && settlement.populated) {
                settlement.refillAt = 0;
                // Refill everything at once after a siege
                int back = populate(level, settlement, residents, Integer.MAX_VALUE, true);
                // Both respawn timers are reset so the slow top-ups wait a full interval after the
                // refill.
                settlement.lastResidentSpawn = now;
                settlement.lastKnightSpawn = now;
                Settlements.data(server).setDirty();
                if (back > 0) {
                    LorviLor.LOGGER.info("Settlement #{}: {} resident(s) moved back in after the siege",
                            settlement.id, back);
                }
            } else if (!settlement.populated || settlement.residentsVersion < RESIDENTS_VERSION) {
                // First contact with this settlement: move everyone in at once
                populate(level, settlement, residents, Integer.MAX_VALUE, true);
                settlement.populated = true;
                settlement.residentsVersion = RESIDENTS_VERSION;
                settlement.lastResidentSpawn = now;
                settlement.lastKnightSpawn = now;
                Settlements.data(server).setDirty();
            } else {
                // Slow top-ups: at most one resident and one knight per respawn interval
                if (now - settlement.lastResidentSpawn >= respawnTicks
                        && populate(level, settlement, residents, 1, false) > 0) {
                    settlement.lastResidentSpawn = now;
                    Settlements.data(server).setDirty();
                }
                // Knights follow their own interval from the config, independent of the resident
                // timer.
                if (now - settlement.lastKnightSpawn >= knightTicks
                        && populateKnights(level, settlement, residents, 1) > 0) {
                    settlement.lastKnightSpawn = now;
                    Settlements.data(server).setDirty();
                }
            }
        }
    }

    public static int reinforceAfterWave(ServerLevel level, Settlement settlement) {
        // Unlike tick, this path skips the player-range and siege checks; it needs the residents
        // option, the upgrade checked here and loaded entities.
        if (!Config.FW_SETTLE_RESIDENTS.get() || !SettlementUpgrades.has(settlement, 1)
                || !entitiesLoaded(level, settlement)) {
            return 0;
        }
        int spawned = populateKnights(level, settlement, residents(level, settlement), Integer.MAX_VALUE);
        // The residents are queried again so the guard count starts from a fresh list taken after
        // the knights spawned.
        spawned += populateGuards(level, settlement, residents(level, settlement), Integer.MAX_VALUE);
        if (spawned > 0) {
            // A successful reinforcement resets both slow top-up timers, as the other bulk fills
            // do.
            settlement.lastResidentSpawn = level.getGameTime();
            settlement.lastKnightSpawn = level.getGameTime();
            Settlements.data(level.getServer()).setDirty();
        }
        return spawned;
    }

    static void moveIn(ServerLevel level, Settlement settlement) {
        if (!Config.FW_SETTLE_RESIDENTS.get() || !entitiesLoaded(level, settlement)) {
            return;
        }
        // Fills everything at once and marks the settlement as populated at the current roster
        // version, so the next tick treats it as settled and uses slow top-ups.
        populate(level, settlement, residents(level, settlement), Integer.MAX_VALUE, true);
        settlement.populated = true;
        settlement.residentsVersion = RESIDENTS_VERSION;
        settlement.lastResidentSpawn = level.getGameTime();
        settlement.lastKnightSpawn = level.getGameTime();
    }

    /**
     * Returns how many mobs were spawned in total, never more than max. The present list is not
     * updated as mobs spawn; each filler counts only its own role from it, so these spawns are not
     * counted twice.
     */
    private static int populate(ServerLevel level, Settlement settlement, List<Mob> present, int max,
            boolean withKnights) {
        Faction faction = FactionRegistry.get(settlement.faction);
        if (faction == null) {
            return 0;
        }
        SettlementPlan plan = Settlements.plan(settlement);
        Target target = target(settlement, plan);
        int[] have = new int[Role.values().length];
        for (Mob mob : present) {
            have[role(mob).ordinal()]++;
        }
        int spawned = 0;
        // The leader counts against max like any other spawn, so a top-up with max 1 spends its
        // single spawn on the leader when one is missing.
        if (have[Role.LEADER.ordinal()] < target.leaders() && spawned < max && plan.leader != null
                && spawnLeader(level, settlement, faction, at(plan.leader)) != null) {
            spawned++;
        }
        if (withKnights) {
            // Each later filler gets only what is left of max; the fillers return 0 at once when
            // that is zero or less.
            spawned += populateKnights(level, settlement, present, max - spawned);
        }
        spawned += populateGuards(level, settlement, present, max - spawned);
        spawned += populateMerchants(level, settlement, present, max - spawned);
        // Civilians live at the doors, or at the beds when the plan has no doors
        List<BlockPos> homes = new ArrayList<>();
        plan.doors.forEach(pos -> homes.add(at(pos)));
        if (homes.isEmpty()) {
            plan.beds.forEach(pos -> homes.add(at(pos)));
        }
        // Starts rotating at the number of civilians present, so new civilians continue around the
        // homes. Example: 3 doors and 4 civilians present give a start index of 4, so the next
        // civilian tries door 1 first, then door 2.
        int homeIndex = have[Role.CIVILIAN.ordinal()];
        // Each civilian slot tries every home once at most; when all fail, the slot is given up
        // and the loop moves on to the next one.
        for (int i = have[Role.CIVILIAN.ordinal()]; i < target.civilians() && spawned < max && !homes.isEmpty(); i++) {
            for (int attempt = 0; attempt < homes.size(); attempt++) {
                // The index advances on every attempt, including failed ones, so a blocked home is
                // not retried first by the next civilian.
                BlockPos home = homes.get(homeIndex++ % homes.size());
                if (spawnCivilian(level, settlement, faction, home) != null) {
                    spawned++;
                    break;
                }
            }
        }
        if (spawned > 0) {
            LorviLor.LOGGER.debug("Settlement #{}: {} resident(s) moved in", settlement.id, spawned);
        }
        return spawned;
    }

    private static int populateGuards(ServerLevel level, Settlement settlement,
            List<Mob> present, int max) {
        Faction faction = FactionRegistry.get(settlement.faction);
        if (faction == null || max <= 0) {
            return 0;
        }
        SettlementPlan plan = Settlements.plan(settlement);
        // Counts only guards; counting every resident would leave guards short.
        int have = 0;
        for (Mob mob : present) {
            if (role(mob) == Role.GUARD) {
                have++;
            }
        }
        List<BlockPos> posts = posts(plan);
        int spawned = 0;
        int guardIndex = have;
        // The target is computed again from the plan, so an upgrade or config change takes effect
        // on the next call. An empty post list spawns nothing.
        for (int i = have; i < target(settlement, plan).guards() && spawned < max && !posts.isEmpty(); i++) {
            // Stride through the posts so consecutive guards spread out
            int start = guardIndex++ * 7;
            for (int attempt = 0; attempt < posts.size(); attempt++) {
                // The index advances once per guard, spawned or not, and is multiplied by 7
                // so consecutive guards land far apart. Example: with 10 posts and no guards
                // present, the first three guards that spawn on their first try stand on posts 0,
                // 7 and 4.
                BlockPos post = posts.get((start + attempt) % posts.size());
                if (spawnGuard(level, settlement, faction, post) != null) {
                    spawned++;
                    break;
                }
            }
        }
        return spawned;
    }

    /** Re-gears the present guards and knights and tops up missing ones. */
    public static void refresh(ServerLevel level, Settlement settlement) {
        if (!Config.FW_SETTLE_RESIDENTS.get() || settlement.state != Settlement.State.ACTIVE
                || !entitiesLoaded(level, settlement) || SettlementSieges.underSiege(settlement.id)) {
            return;
        }
        List<Mob> present = residents(level, settlement);
        for (Mob mob : present) {
            updateGear(mob, settlement);
        }
        populateKnights(level, settlement, present, Integer.MAX_VALUE);
        populateGuards(level, settlement, residents(level, settlement), Integer.MAX_VALUE);
    }

    private static int populateMerchants(ServerLevel level, Settlement settlement,
            List<Mob> present, int max) {
        Faction faction = FactionRegistry.get(settlement.faction);
        if (faction == null || max <= 0) {
            return 0;
        }
        List<BlockPos> spots = Merchants.spots(settlement, Settlements.plan(settlement));
        // A merchant spot counts as filled only when a present merchant's stored home equals that
        // exact spot.
        List<BlockPos> taken = new ArrayList<>();
        for (Mob mob : present) {
            if (role(mob) == Role.MERCHANT) {
                taken.add(home(mob));
            }
        }
        int spawned = 0;
        // Spots are filled in list order; a failed spawn leaves its spot empty for the next call
        // and does not stop the loop.
        for (int i = 0; i < spots.size() && spawned < max; i++) {
            BlockPos spot = spots.get(i);
            if (taken.contains(spot)) {
                continue;
            }
            if (spawnMerchant(level, settlement, faction, spot,
                    Merchants.jobFor(settlement, faction, i, Merchants.week(level)), i) != null) {
                spawned++;
            }
        }
        return spawned;
    }

    private static int populateKnights(ServerLevel level, Settlement settlement,
            List<Mob> present, int max) {
        Faction faction = FactionRegistry.get(settlement.faction);
        SettlementPlan plan = Settlements.plan(settlement);
        // The target is computed before the faction check; with no knights wanted, no max left or
        // no faction, nothing spawns.
        int wanted = target(settlement, plan).knights();
        if (faction == null || wanted <= 0 || max <= 0) {
            return 0;
        }
        // Holds the posts of present knights plus those spawned in this call, so its size counts
        // all knights toward the wanted number.
        List<BlockPos> taken = new ArrayList<>();
        for (Mob mob : present) {
            if (role(mob) == Role.KNIGHT) {
                taken.add(home(mob));
            }
        }
        List<BlockPos> posts = HeavyKnights.posts(plan);
        BlockPos look = HeavyKnights.lookAt(plan);
        int spawned = 0;
        // Example: 3 posts, 4 knights wanted, none present. The first pass fills posts 0, 1 and 2;
        // at i = 3 the second pass puts a second knight on post 0, and the loop stops with 4
        // taken. With no posts the limit is 0 and the loop never runs.
        for (int i = 0; i < posts.size() * 2 && taken.size() < wanted && spawned < max; i++) {
            BlockPos post = posts.get(i % posts.size());
            // In the second pass taken posts are not skipped, since a second knight per post is
            // wanted there.
            if (i < posts.size() && taken.contains(post)) {
                continue; // two passes: every post first, a second man each only after that
            }
            if (spawnKnight(level, settlement, faction, post, look) != null) {
                taken.add(post);
                spawned++;
            }
        }
        return spawned;
    }

    private static Mob spawnCivilian(ServerLevel level, Settlement settlement, Faction faction,
            BlockPos pos) {
        // Villager factions get plain villagers; other factions draw a random faction spawn entry.
        // finish returns null if creation failed.
        Mob mob = villagerFaction(faction) ? EntityType.VILLAGER.create(level) : soldier(level, faction);
        return finish(level, settlement, faction, mob, pos, Role.CIVILIAN);
    }

    private static Mob spawnMerchant(ServerLevel level, Settlement settlement, Faction faction,
            BlockPos pos, String job, int slot) {
        // The same entity choice as civilians; only the setup afterwards differs.
        Mob mob = villagerFaction(faction) ? EntityType.VILLAGER.create(level) : soldier(level, faction);
        if (mob == null) {
            return null;
        }
        // Positioning and spawn finalization happen before Merchants.setup, which then receives
        // the merchant's job and slot.
        prepare(level, mob, pos);
        Merchants.setup(mob, faction, job, slot);
        return add(level, settlement, faction, mob, pos, Role.MERCHANT);
    }

    private static Mob spawnGuard(ServerLevel level, Settlement settlement, Faction faction,
            BlockPos pos) {
        if (villagerFaction(faction)) {
            // The armed guard is created directly at the post, so prepare is not called for it;
            // its home is set to the same post.
            ArmedGuard guard = ArmedGuard.create(level, pos, MobSpawnType.STRUCTURE);
            if (guard == null) {
                return null;
            }
            guard.setHome(pos);
            // Gear is applied before add, so the guard enters the world already equipped.
            equip(guard, Role.GUARD, settlement);
            return add(level, settlement, faction, guard, pos, Role.GUARD);
        }
        Mob soldier = soldier(level, faction);
        if (soldier == null) {
            return null;
        }
        prepare(level, soldier, pos);
        equip(soldier, Role.GUARD, settlement);
        return add(level, settlement, faction, soldier, pos, Role.GUARD);
    }

    private static Mob spawnKnight(ServerLevel level, Settlement settlement, Faction faction,
            BlockPos post, BlockPos look) {
        // The knight stands at a spot derived from the post and faces the look-at point.
        BlockPos stand = HeavyKnights.standSpot(level, post);
        if (stand == null) {
            return null;
        }
        ArmedGuard knight = ArmedGuard.create(level, stand, MobSpawnType.EVENT);
        if (knight == null) {
            return null;
        }
        // The knight's home is the post, not the stand spot, so populateKnights matches present
        // knights by post.
        knight.setHome(post);
        if (look != null) {
            // Turns the direction from the knight to the centre of the look block into a yaw.
            // Example: a look point straight along +Z gives atan2 of 90 degrees and a yaw of 0.
            float yaw = (float) (Math.toDegrees(Math.atan2(look.getZ() + 0.5 - knight.getZ(),
                    look.getX() + 0.5 - knight.getX())) - 90.0);
            knight.moveTo(knight.getX(), knight.getY(), knight.getZ(), yaw, 0);
            knight.setYHeadRot(yaw);
            knight.setYBodyRot(yaw);
            // The look position is stored on the knight under KEY_LOOK; release removes it
            // together with the other keys.
            knight.getPersistentData().putLong(KEY_LOOK, look.asLong());
        }
        equip(knight, Role.KNIGHT, settlement);
        Mob added = add(level, settlement, faction, knight, post, Role.KNIGHT);
        if (added != null) {
            // The extra knight goals are attached only to a knight that was actually added to the
            // level.
            HeavyKnights.attachGoals(added);
        }
        return added;
    }

    private static void equip(Mob mob, Role role, Settlement settlement) {
        if (role == Role.KNIGHT) {
            HeavyKnights.equip(mob);
        } else if (role == Role.GUARD) {
            GuardGear.equipGuard(mob, settlement.guardLevel, mob.getRandom());
        }
        if (role == Role.KNIGHT || role == Role.GUARD) {
            // Guard strength scales with the guard level clamped to 0 through 3. Example: level 2
            // gives 0.35 + 0.30 = 0.65, so guards range from 0.35 to 0.80, while knights always
            // use 1.0.
            double strength = role == Role.KNIGHT ? 1.0 : 0.35 + 0.15 * Math.max(0, Math.min(3, settlement.guardLevel));
            Faction faction = settlement.faction == null ? null : FactionRegistry.get(settlement.faction);
            FactionWeapons.enforceAt(mob, faction, strength, mob.getRandom());
            FactionArmor.apply(mob, faction, false, mob.getRandom());
        }
        // The version and tier written here are what updateGear compares against later; civilians
        // and leaders get the tags as well but are never re-equipped.
        mob.getPersistentData().putInt(KEY_GEAR, GEAR_VERSION);
        mob.getPersistentData().putInt(KEY_GEAR_TIER, settlement.guardLevel);
    }

    /** Re-equips idle guards and knights whose gear is outdated. */
    private static void updateGear(Mob mob, Settlement settlement) {
        Role role = role(mob);
        // A mob with a target is skipped, so gear is never swapped in the middle of a fight.
        if ((role != Role.GUARD && role != Role.KNIGHT) || mob.getTarget() != null) {
            return;
        }
        CompoundTag data = mob.getPersistentData();
        boolean old = data.getInt(KEY_GEAR) < GEAR_VERSION;
        // Only guards react to a guard-level change; knights are re-equipped only when
        // GEAR_VERSION rises.
        boolean tier = role == Role.GUARD && data.getInt(KEY_GEAR_TIER) != settlement.guardLevel;
        if (old || tier) {
            equip(mob, role, settlement);
        }
    }

    private static Mob spawnLeader(ServerLevel level, Settlement settlement, Faction faction,
            BlockPos pos) {
        boolean villagers = villagerFaction(faction);
        Mob mob = null;
        if (!villagers) {
            // Non-villager factions first try their dedicated leader entries and fall back to an
            // ordinary soldier when none fits or creation fails.
            mob = create(level, FactionEvents.leaders(faction, "settlement"));
        }
        if (mob == null) {
            mob = villagers ? EntityType.VILLAGER.create(level) : soldier(level, faction);
        }
        if (mob == null) {
            return null;
        }
        // Title and frozen speed are applied before the leader is positioned and added.
        makeLeader(mob, settlement, faction);
        Mob added = finish(level, settlement, faction, mob, pos, Role.LEADER);
        if (added != null && !villagers) {
            // Faction gear is applied only after a successful add, and only for non-villager
            // leaders; villager leaders keep what the spawn gave them.
            FactionWeapons.enforceAt(added, faction, true, 0.8, added.getRandom());
            FactionArmor.apply(added, faction, true, added.getRandom());
            FactionBanners.putOnHead(added, faction);
        }
        return added;
    }

    private static Mob soldier(ServerLevel level, Faction faction) {
        return create(level, FactionEvents.spawns(faction, "settlement"));
    }

    /** A weighted pick among the entries that are small enough and not water creatures. */
    private static Mob create(ServerLevel level, List<Faction.SpawnEntry> entries) {
        // Entities wider than 1 block, taller than 2.6 blocks, or in either water category are
        // left out, so large and aquatic types never become residents.
        List<Faction.SpawnEntry> fitting = new ArrayList<>();
        for (Faction.SpawnEntry entry : entries) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(entry.entity());
            if (type.getWidth() <= 1.0F && type.getHeight() <= 2.6F
                    && type.getCategory() != MobCategory.WATER_CREATURE
                    && type.getCategory() != MobCategory.UNDERGROUND_WATER_CREATURE) {
                fitting.add(entry);
            }
        }
        if (fitting.isEmpty()) {
            return null;
        }
        // Weights below 1 count as 1, so no entry is impossible to pick and the total is always
        // positive once any entry fits.
        int total = fitting.stream().mapToInt(entry -> Math.max(1, entry.weight())).sum();
        int roll = level.getRandom().nextInt(total);
        for (Faction.SpawnEntry entry : fitting) {
            // Example: weights 3 and 1 give a total of 4. Rolls 0 to 2 drop below zero on the
            // first entry; roll 3 reaches 0 there, continues, and picks the second entry at -1.
            roll -= Math.max(1, entry.weight());
            if (roll >= 0) {
                continue;
            }
            var created = BuiltInRegistries.ENTITY_TYPE.get(entry.entity()).create(level);
            if (created instanceof Mob mob) {
                return mob;
            }
            // A created entity that is not a Mob is discarded and the pick returns null; it does
            // not try another entry.
            if (created != null) {
                created.discard();
            }
            return null;
        }
        return null;
    }

    private static Mob finish(ServerLevel level, Settlement settlement, Faction faction, Mob mob,
            BlockPos pos, Role role) {
        if (mob == null) {
            return null;
        }
        // A failed creation passes null in, and finish returns null before any positioning.
        prepare(level, mob, pos);
        return add(level, settlement, faction, mob, pos, role);
    }

    private static void prepare(ServerLevel level, Mob mob, BlockPos pos) {
        // Spawns at the block centre with a random facing; finalization runs with the structure
        // spawn type and the local difficulty.
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                level.getRandom().nextFloat() * 360, 0);
        Compat.finalizeSpawnWithEvent(mob, level, level.getCurrentDifficultyAt(pos),
                MobSpawnType.STRUCTURE);
    }

    /**
     * Lifts the mob in small steps until it stands in free air; a mob that fits nowhere is
     * discarded rather than spawned inside a block.
     */
    private static Mob add(ServerLevel level, Settlement settlement, Faction faction, Mob mob,
            BlockPos home, Role role) {
        double baseY = mob.getY();
        boolean free = false;
        // Tries offsets of 0, 1/16, 9/16 and one full block above the original height, in that
        // order, keeping the first that is free of collisions.
        for (double lift : new double[] {0.0, 0.0625, 0.5625, 1.0}) {
            mob.setPos(mob.getX(), baseY + lift, mob.getZ());
            if (level.noCollision(mob)) {
                free = true;
                break;
            }
        }
        if (!free) {
            mob.discard();
            return null;
        }
        // Persistence keeps residents from despawning while their chunks stay loaded.
        mob.setPersistenceRequired();
        // Piglins and hoglins would otherwise zombify outside the Nether, which would quietly cost
        // the settlement residents.
        if (mob instanceof AbstractPiglin piglin) {
            piglin.setImmuneToZombification(true);
        } else if (mob instanceof Hoglin hoglin) {
            hoglin.setImmuneToZombification(true);
        }
        mark(mob, settlement, role, home);
        MobData.set(mob, MobData.NATURAL_FACTION, new NaturalFactions.Assigned(faction.id(), false));
        // The marking and faction assignment happen before the mob enters the level, so it is
        // tagged from its first tick.
        return level.addFreshEntity(mob) ? mob : null;
    }

    /**
     * Merchants are put back on their spot. Other idle pathfinding residents (not villagers or
     * armed guards) are teleported home from far outside the settlement and walk home when
     * they strayed past the home range.
     */
    private static void keepHome(ServerLevel level, Settlement settlement, Mob mob) {
        if (role(mob) == Role.MERCHANT) {
            BlockPos home = home(mob);
            // Merchants are pulled back once they are more than 2 blocks from their spot (squared
            // distance above 4), and only when the spot's chunk is loaded.
            if (home != null && mob.distanceToSqr(home.getX() + 0.5, home.getY(), home.getZ() + 0.5) > 4
                    && level.isLoaded(home)) {
                mob.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
            }
            return;
        }
        // Villagers, armed guards and mobs with a target are left alone, as are mobs that cannot
        // pathfind.
        if (mob instanceof Villager || mob instanceof ArmedGuard || mob.getTarget() != null
                || !(mob instanceof PathfinderMob pathfinder)) {
            return;
        }
        CompoundTag data = mob.getPersistentData();
        if (!data.contains(KEY_HOME)) {
            return;
        }
        BlockPos home = BlockPos.of(data.getLong(KEY_HOME));
        double distance = mob.distanceToSqr(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        // Example: with an outer radius of 40, a resident more than 72 blocks from home is
        // teleported back, one between 24 and 72 blocks away walks home, and one closer is left
        // where it is.
        if (distance > (settlement.outerRadius + 32.0) * (settlement.outerRadius + 32.0)) {
            mob.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        } else if (distance > HOME_RANGE * HOME_RANGE) {
            pathfinder.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 1.0);
        }
    }

    static BlockPos at(long[] coords) {
        // Takes the first three entries as x, y and z, narrowing each to int.
        return new BlockPos((int) coords[0], (int) coords[1], (int) coords[2]);
    }

    public static AABB box(Settlement settlement) {
        // Reaches 16 blocks past the outer radius horizontally, 48 below and 64 above ground.
        // Example: radius 40, centre (100, 200) and ground 64 give x from 44 to 157, y from 16 to
        // 128 and z from 144 to 257.
        int r = settlement.outerRadius + 16;
        return new AABB(settlement.centerX - r, settlement.groundY - 48, settlement.centerZ - r,
                settlement.centerX + r + 1, settlement.groundY + 64, settlement.centerZ + r + 1);
    }

    public static boolean playerNear(ServerLevel level, Settlement settlement) {
        // Spectators never count. The distance is measured horizontally from the settlement, out
        // to 64 blocks beyond its outer radius.
        double range = settlement.outerRadius + PLAYER_RANGE;
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && settlement.distanceSqr(player.getX(), player.getZ()) < range * range) {
                return true;
            }
        }
        return false;
    }

    /** Every chunk of the settlement area has its entities loaded. */
    public static boolean entitiesLoaded(ServerLevel level, Settlement settlement) {
        int r = settlement.outerRadius;
        // Scans every chunk whose index lies between those of the area's bounds; the arithmetic
        // shift rounds negative coordinates down, so -1 falls in chunk -1. Example: centre x 100
        // and radius 40 give chunks 3 through 8.
        for (int cx = (settlement.centerX - r) >> 4; cx <= (settlement.centerX + r) >> 4; cx++) {
            for (int cz = (settlement.centerZ - r) >> 4; cz <= (settlement.centerZ + r) >> 4; cz++) {
                // Only chunks whose north-west corner block is inside the settlement area are
                // checked; the other chunks in the square are ignored.
                if (settlement.inArea(cx << 4, cz << 4)
                        && !level.areEntitiesLoaded(ChunkPos.asLong(cx, cz))) {
                    return false;
                }
            }
        }
        return true;
    }
}
