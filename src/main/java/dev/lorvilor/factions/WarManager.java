package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.EntityListHandler;
import dev.lorvilor.ResupplyHandler;
import dev.lorvilor.SpawnHandler;
import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.platform.MobData;
import dev.lorvilor.platform.Modifiers;
import dev.lorvilor.teams.Teams;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.MedievalGear;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.SpellcasterIllager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The war director: starts battles, reinforces the sides over time, judges
 * when one side is broken, cleans up after a grace period, and restores the
 * battlefield (see {@link WorldRestore}).
 */
public final class WarManager {

    private static final int SPAWN_RADIUS = 5;
    private static final int SPAWN_ATTEMPTS = 16;
    private static final int MIN_SPACING_SQR = 9;
    private static final int MAX_SIZE = 48;
    private static final int MAX_TOTAL = 1000;
    private static final int PENDING_PER_TICK = 4;

    private static WarData cached;

    private WarManager() {
    }

    /** The world data, created on first use; null while no overworld is available. */
    public static WarData data() {
        // The data stays cached until reset(), which must run between worlds or the previous
        // world's data stays in use.
        if (cached == null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerLevel overworld = server == null ? null : server.overworld();
            if (overworld == null) {
                return null;
            }
            cached = WarData.getOrCreate(overworld);
        }
        return cached;
    }

    /** Drops the cached data and resets the sub-managers. */
    public static void reset() {
        cached = null;
        SiegeManager.reset();
        SettlementSieges.reset();
        CaravanManager.reset();
        Surrender.reset();
    }

    public static War get(int id) {
        WarData data = data();
        return data == null ? null : data.get(id);
    }

    public static Collection<War> all() {
        WarData data = data();
        return data == null ? List.of() : data.all();
    }

    public static void setDirty() {
        WarData data = data();
        if (data != null) {
            data.setDirty();
        }
    }

    /** True while the player should be treated as an enemy by this member. */
    public static boolean isHostile(WarMember member, Player player) {
        War war = get(member.war());
        if (war == null) {
            return false;
        }
        // A player who fought this side is an enemy of it.
        if (war.side(member.side()).hostilePlayers.contains(player.getUUID())) {
            return true;
        }
        // Siege attackers also fight the owner's teammates.
        if (war.isSiege() && member.side() == 1
                && war.owner != null && !war.owner.equals(player.getUUID())
                && Teams.sameTeam(war.owner, player.getUUID())) {
            return true;
        }
        // Caravans decide for themselves.
        if (war.isCaravan() && CaravanManager.isHostile(war, member.side(), player.getUUID())) {
            return true;
        }
        // Spared players are left alone (see Surrender).
        if (war.spared.contains(player.getUUID())) {
            return false;
        }
        // Otherwise the faction's reputation decides.
        return Reputation.isHostile(player, FactionRegistry.get(member.faction()));
    }

    /** True if the mob is a member of a war and currently fleeing. */
    public static boolean isFleeing(Entity entity) {
        WarMember member = Factions.member(entity);
        if (member == null) {
            return false;
        }
        War war = get(member.war());
        return war != null && war.fleeing.containsKey(entity.getUUID());
    }

    static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    public record StartResult(War war, String error) {
        public static StartResult fail(String error) {
            return new StartResult(null, error);
        }
    }

    /**
     * Start a battle where the player is looking.
     */
    public static StartResult start(ServerPlayer player, Faction factionA, Faction factionB, Integer size) {
        // Factions are compared by identity.
        if (factionA == factionB) {
            return StartResult.fail("A faction can't fight itself. Pick two different factions.");
        }
        // A faction with no positive spawn weight gives FactionEvents.pick nothing to choose from.
        if (factionA.totalSpawnWeight() <= 0 || factionB.totalSpawnWeight() <= 0) {
            Faction missing = factionA.totalSpawnWeight() <= 0 ? factionA : factionB;
            return StartResult.fail("Faction '" + missing.id() + "' has no mob with a spawn_weight in factions.json.");
        }

        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves almost no horizontal component, so the direction
        // falls back to +Z instead of normalizing a near-zero vector.
        dir = dir.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : dir.normalize();
        Vec3 center = player.position().add(dir.scale(Config.FW_EVENT_BATTLE.minDistance.get()));
        int count = size != null ? size : Config.FW_EVENT_BATTLE.size.get();
        return startAt(player.serverLevel(), center, dir, factionA, factionB, count, size != null, player.getUUID(),
                false, Adaptive.powerFor(player));
    }

    /** Start a battle between two factions at an explicit spot ({@code power} < 0 = use config sizes). */
    public static StartResult startAt(ServerLevel level, Vec3 center, Vec3 forward, Faction factionA, Faction factionB, int size, boolean exactSize, UUID notify, boolean natural, float power) {
        if (factionA == factionB) {
            return StartResult.fail("A faction can't fight itself. Pick two different factions.");
        }
        WarData data = data();
        if (data == null) {
            return StartResult.fail("World data is not ready yet.");
        }
        // Exact sizes and non-adaptive wars are capped at MAX_SIZE (48) per side, while adaptive
        // scaling may reach MAX_TOTAL (1000). For example, a non-adaptive size of 60 becomes 48,
        // and 0 becomes 1.
        int finalSize = power < 0.0F || exactSize
                ? Mth.clamp(size, 1, MAX_SIZE)
                : Mth.clamp(Adaptive.scaleSize(size, power), 1, MAX_TOTAL);
        // This rotates forward by 90 degrees in the horizontal plane, (x, z) to (-z, x). With
        // forward (0, 0, 1) and a gap of 20, centerA sits 10 blocks towards -X and centerB 10
        // blocks towards +X.
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        double gap = Config.FW_WAR_SIDE_GAP.get() / 2.0;
        Vec3 centerA = center.add(side.scale(gap));
        Vec3 centerB = center.subtract(side.scale(gap));

        // The battlefield must be loaded: we are spawning fighters there.
        for (Vec3 c : List.of(centerA, centerB, center)) {
            if (!level.isLoaded(BlockPos.containing(c))) {
                return StartResult.fail("The battlefield is not loaded. Look another way (it starts min_distance of [faction_wars.rules.events.battle] in front of you).");
            }
        }
        BlockPos centerPos = surface(level, Mth.floor(center.x), Mth.floor(center.z));

        // The war must exist before spawning, because every member stores its id.
        War war = data.create(War.Type.BATTLE, level.dimension(), centerPos, now(level.getServer()), factionA.id(), factionB.id());
        war.natural = natural;
        war.power = power; // < 0: not adaptive
        war.sides[0].anchor = BlockPos.containing(centerA);
        war.sides[1].anchor = BlockPos.containing(centerB);

        // Passing the configured default gun chance lets spawnMember swap in the adaptive chance
        // for adaptive wars.
        int groupA = spawnPooled(level, war, 0, factionA, centerA, centerB, finalSize, "", Config.FW_WAR_GUN_CHANCE.get().doubleValue(), null);
        int groupB = spawnPooled(level, war, 1, factionB, centerB, centerA, finalSize, "", Config.FW_WAR_GUN_CHANCE.get().doubleValue(), null);
        war.sides[0].initial = groupA;
        war.sides[1].initial = groupB;
        data.setDirty();

        // One empty side rolls the whole war back. Members already spawned are discarded first, so
        // no mob keeps a war id that no longer exists.
        if (groupA == 0 || groupB == 0) {
            discardMembers(level, war);
            data.remove(war.id);
            return StartResult.fail("Could not spawn both sides (no free ground, or the mobs refused to spawn there).");
        }

        Vec3 towards = Vec3.atCenterOf(war.center);
        Notices.send(level, towards, notify, Notices.Kind.FACTION_WAR,
                Component.literal("⚔ FACTION WAR ⚔").withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                player -> factionA.displayName().append(Component.literal(" vs ").withStyle(ChatFormatting.GRAY))
                        .append(factionB.displayName())
                        .append(Component.literal(" - " + distanceText(player.position(), war.center)).withStyle(ChatFormatting.GRAY)),
                true);
        return new StartResult(war, null);
    }

    /** Spawns {@code count} members right away, split into squads facing {@code lookAt}. */
    static int spawnGroup(ServerLevel level, War war, int sideIndex, Faction faction, Vec3 anchor, Vec3 lookAt, int count, String role, double gunChance, Consumer<Mob> afterSpawn) {
        War.Side side = war.side(sideIndex);
        RandomSource random = level.getRandom();
        List<Vec3> squads = squadAnchors(level, anchor, lookAt, count);
        List<BlockPos> taken = new ArrayList<>();
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            // Members are dealt round-robin over the squad anchors. squadAnchors may return fewer
            // anchors than squads when some are unloaded.
            Vec3 squad = squads.get(i % squads.size());
            float yaw = yawTowards(squad, lookAt);
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(
                    FactionEvents.pick(faction, FactionEvents.of(war), random).entity());
            BlockPos pos = findSpawnPos(level, type, squad, random, taken);
            if (pos == null) {
                continue;
            }
            // A spot stays reserved even if spawnMember then fails, so later members keep their
            // spacing from it.
            taken.add(pos);
            Mob mob = spawnMember(level, type, pos, yaw, war, sideIndex, faction, role, gunChance, afterSpawn);
            if (mob != null) {
                side.members.add(mob.getUUID());
                spawned++;
            }
        }
        return spawned;
    }

    /**
     * Spawn up to {@code total} immediately (capped by each side's room for
     * alive fighters) and queue the rest as pending reinforcements.
     */
    static int spawnPooled(ServerLevel level, War war, int sideIndex, Faction faction, Vec3 center, Vec3 towardsOther, int total, String role, double gunChance, java.util.function.Consumer<Mob> transform) {
        War.Side side = war.side(sideIndex);
        // The room left under the per-side alive cap. Example: with a cap of 30, 25 members and a
        // total of 10, 5 spawn now and 5 go to pending. Only the overflow is queued; members that
        // found no spot are not.
        int roomNow = Math.max(0, Config.FW_WAR_MAX_ALIVE.get() - side.members.size());
        int now = Math.min(total, roomNow);
        int spawned = now > 0 ? spawnGroup(level, war, sideIndex, faction, center, towardsOther, now, role, gunChance, transform) : 0;
        side.pending += Math.max(0, total - now);
        setDirty();
        return spawned;
    }

    /** Spawns queued reinforcements, a few at a time. */
    private static void tickPending(ServerLevel level, War war) {
        for (int i = 0; i < 2; i++) {
            War.Side side = war.side(i);
            if (side.pending <= 0) {
                continue;
            }
            // A routed siege, or one whose leader fell, gets no more reinforcements.
            if (war.isSiege() && (war.routed || war.leaderFell)) {
                side.pending = 0;
                setDirty();
                continue;
            }
            // At most 4 per tick, never more than is pending or than fits under the alive cap. A
            // negative room gives count <= 0 and the side waits.
            int count = Math.min(PENDING_PER_TICK, Math.min(side.pending, Config.FW_WAR_MAX_ALIVE.get() - side.members.size()));
            if (count <= 0) {
                continue; // full enough - the rest waits for deaths
            }
            Faction faction = FactionRegistry.get(side.faction);
            Vec3[] spot = pendingSpot(level, war, i);
            // Pending is kept untouched here, so a missing faction or an unloaded spot is retried
            // on the next tick.
            if (faction == null || faction.totalSpawnWeight() <= 0 || spot == null) {
                continue;
            }
            // Pending drops by the full count even if fewer members find a spot; those are not
            // queued again.
            side.pending -= count;
            int added = spawnGroup(level, war, i, faction, spot[0], spot[1], count, "", Config.FW_WAR_GUN_CHANCE.get().doubleValue(), null);
            // initial grows with every reinforcement, so the final "survived" figure counts
            // everyone who ever fought on the side.
            side.initial += added;
            if (war.isSiege()) {
                war.lastWaveSize += added;
            }
            setDirty();
        }
    }

    /**
     * Periodic supply: living members that are neither fleeing nor engineers
     * get fresh ammunition (see {@link ResupplyHandler}).
     */
    private static void tickSupply(ServerLevel level, War war, long now) {
        int seconds = Config.FW_WAR_RESUPPLY_SECONDS.get().intValue();
        // True only during the first 20 ticks of each period of seconds * 20 ticks, and never in
        // the war's first second. Example: with 30 seconds the window is ticks 600-619, 1200-1219
        // and so on after the start.
        if (seconds <= 0 || (now - war.startTick) % (seconds * 20L) >= 20L || now - war.startTick < 20L) {
            return;
        }
        int magazines = Config.FW_WAR_RESUPPLY_MAGAZINES.get().intValue();
        int max = Config.FW_WAR_RESUPPLY_MAX.get().intValue();
        for (War.Side side : war.sides) {
            for (UUID id : side.members) {
                // Unloaded members (getEntity returns null), dead, fleeing and engineer members
                // are skipped.
                if (!(level.getEntity(id) instanceof Mob mob) || !mob.isAlive()
                        || war.fleeing.containsKey(id) || war.engineers.contains(id)) {
                    continue;
                }
                ResupplyHandler.giveAmmo(mob, magazines, max);
            }
        }
    }

    /**
     * The spawn spots for a pending spawn: battles come from each side's own
     * start spot towards the other; sieges and hunts use their managers'
     * reinforcement spots.
     */
    private static Vec3[] pendingSpot(ServerLevel level, War war, int sideIndex) {
        if (war.isSiege()) {
            return SiegeManager.reinforcementSpot(level, war);
        }
        if (war.isHunt()) {
            return HuntManager.reinforcementSpot(level, war);
        }
        War.Side side = war.side(sideIndex);
        War.Side other = war.side(1 - sideIndex);
        // A battle side whose start spot is unloaded gets no spot, and its pending waits.
        if (side.anchor == null || !level.isLoaded(side.anchor)) {
            return null;
        }
        Vec3 from = Vec3.atBottomCenterOf(side.anchor);
        // Without the other side's anchor the battle centre is used as the facing target.
        Vec3 to = other.anchor != null ? Vec3.atBottomCenterOf(other.anchor) : Vec3.atCenterOf(war.center);
        return new Vec3[]{from, to};
    }

    /** True once a side has no fighters left and none on the way. */
    static boolean defeated(War.Side side) {
        // Both conditions are required: a side with queued reinforcements is not broken even with
        // no one alive.
        return side.members.isEmpty() && side.pending <= 0;
    }

    static Mob spawnMember(ServerLevel level, EntityType<?> type, BlockPos pos, float yaw, War war, int sideIndex, Faction faction, String role, double gunChance, Consumer<Mob> beforeAdd) {
        Entity entity = type.create(level);
        // type.create may yield a non-Mob entity; it is discarded so nothing half-made is left
        // around.
        if (!(entity instanceof Mob mob)) {
            if (entity != null) {
                entity.discard();
            }
            return null;
        }
        // The +0.5 places the mob in the middle of the block.
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0.0F);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        // Full spawn finalization, including the spawn event.
        Compat.finalizeSpawnWithEvent(mob, level, level.getCurrentDifficultyAt(pos), MobSpawnType.EVENT);
        SpawnHandler.clearPending(mob);
        mob.setPersistenceRequired();

        MobData.set(mob, MobData.WAR_MEMBER, new WarMember(war.id, sideIndex, faction.id(), role));
        // The exact comparison means only the configured default is replaced by the adaptive
        // chance; a caller's own chance, such as 0, is kept.
        double guns = war.power >= 0.0F && gunChance == Config.FW_WAR_GUN_CHANCE.get().doubleValue()
                ? Adaptive.gunChance(war.power) : gunChance; // adaptive wars use their own gun chance
        boolean isLeader = "Leader".equals(role);
        boolean magic = AdaptiveStyles.magic();
        // A gun chance of 0 skips all weapon handling (mage, guns, fallback, gear tiers, faction
        // weapons); armor and war attributes still apply.
        boolean mage = magic && gunChance > 0.0 && IronSpells.tryEquipWarMage(mob, faction);
        if (!mage && magic && gunChance > 0.0 && mob instanceof ArmedGuard armedGuard) {
            mage = armedGuard.tryBecomeWarMage();
        }
        if (!mage && AdaptiveStyles.guns() && canCarryGun(mob, faction) && mob.getRandom().nextDouble() < guns) {
            if (Guns.equip(mob, level.registryAccess(), mob.getRandom(), FactionWeapons.gunFilter(faction, isLeader))) {
                // Guns drop with the configured chance.
                float drop = Config.FW_DROP_CHANCE.get().floatValue();
                mob.setDropChance(EquipmentSlot.MAINHAND, drop);
                mob.setDropChance(EquipmentSlot.OFFHAND, drop);
            }
        }
        // Armed guards get a fallback weapon.
        if (!mage && gunChance > 0.0 && mob instanceof ArmedGuard guard) {
            guard.equipFallbackWeapon();
        }
        // Siege balance may mirror the gear; otherwise the war gear tiers apply.
        boolean mirrored = !mage && gunChance > 0.0 && SiegeBalance.applyMirror(level, mob, war, sideIndex, mob.getRandom());
        if (!mage && gunChance > 0.0 && !mirrored) {
            // Attackers of the fourth siege wave get elite gear.
            int elite = war.isSiege() && sideIndex == 1 && war.wave == 4 ? 1 : 0;
            Predicate<ItemStack> filter = FactionWeapons.itemFilter(faction, isLeader);
            // GearTiers is the fallback only when MedievalGear reports that it applied nothing.
            if (!MedievalGear.applyWar(mob, war.power, mob.getRandom(), elite, filter)) {
                GearTiers.apply(mob, war.power, mob.getRandom(), elite, filter);
            }
        }
        // the faction's weapon rules
        if (!mage && gunChance > 0.0) {
            FactionWeapons.enforce(mob, faction, isLeader, war.power, mob.getRandom());
        }
        FactionArmor.apply(mob, faction, isLeader, mob.getRandom());
        applyWarAttributes(mob, war);
        // piglins and hoglins must not zombify mid-war
        if (mob instanceof AbstractPiglin piglin) {
            piglin.setImmuneToZombification(true);
        } else if (mob instanceof Hoglin hoglin) {
            hoglin.setImmuneToZombification(true);
        }
        // The callback runs before the nameplate is built and before the mob enters the world, so
        // its changes show up in both.
        if (beforeAdd != null) {
            beforeAdd.accept(mob);
        }
        applyNameplate(mob, Roles.nameplate(mob, faction, factionName(war, sideIndex)));
        // When the world rejects the mob the method returns null, and callers then do not list it
        // as a member.
        return level.addFreshEntity(mob) ? mob : null;
    }

    /** Sets the nameplate per the FW_NAMEPLATES mode (OFF: leave vanilla names alone). */
    static void applyNameplate(Mob mob, Component name) {
        NaturalFactions.Nameplate mode = Config.FW_NAMEPLATES.get();
        if (mode == NaturalFactions.Nameplate.OFF) {
            return;
        }
        mob.setCustomName(name);
        mob.setCustomNameVisible(mode == NaturalFactions.Nameplate.ALWAYS);
    }

    /**
     * Ally mid-war: register an already-made mob as a defender. No faction =
     * the defender side's primary faction. Returns null when the world refuses it.
     */
    static Mob addHelper(ServerLevel level, War war, Mob mob, Faction faction, String role) {
        // Helpers always join side 0. They get no war attribute modifiers here, and they are
        // listed and counted in initial only once the world accepts them.
        mob.setPersistenceRequired();
        String factionId = faction != null ? faction.id() : war.side(0).faction;
        MobData.set(mob, MobData.WAR_MEMBER, new WarMember(war.id, 0, factionId, role));
        applyNameplate(mob, Roles.nameplate(mob, faction, factionName(war, 0)));
        if (!level.addFreshEntity(mob)) {
            return null;
        }
        war.side(0).members.add(mob.getUUID());
        war.side(0).initial++;
        setDirty();
        return mob;
    }

    /** Whether a mob may pick up a gun under its faction's rules. */
    public static boolean canCarryGun(Mob mob, Faction faction) {
        // guard villagers and native spell casters keep their own weapons
        if (GuardVillagers.isGuard(mob) || IronSpells.isNativeCaster(mob)) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        // armed guards may carry guns unless the faction forbids it
        if (mob instanceof ArmedGuard) {
            // Armed guards may carry guns unless their faction maps their type to false.
            Boolean extra = faction == null ? null : faction.guns().get(id);
            return extra == null || extra;
        }
        // other mobs need AI support; the faction decides, else the default types
        if (EntityListHandler.support(id) != EntityListHandler.Support.AI) {
            return false;
        }
        Boolean extra = faction == null ? null : faction.guns().get(id);
        if (extra != null) {
            return extra;
        }
        // The default gun carriers. Spellcasting illagers are excluded even though they are
        // illagers.
        return Config.isGunExtraEntity(mob.getType())
                || mob instanceof Zombie
                || mob instanceof AbstractSkeleton
                || (mob instanceof AbstractIllager && !(mob instanceof SpellcasterIllager))
                || mob instanceof AbstractPiglin;
    }

    // -- adaptive softening -----------------------------------------------------

    private static final ResourceLocation WAR_HEALTH_ID = Ids.of("lorvilor", "war_health");
    private static final ResourceLocation WAR_ARMOR_ID = Ids.of("lorvilor", "war_armor");
    private static final ResourceLocation WAR_TOUGHNESS_ID = Ids.of("lorvilor", "war_armor_toughness");

    /**
     * Adaptive wars re-read the group: when participants leave, the fight
     * eases - existing fighters' bonus health, armor and toughness are
     * rescaled to the lower score. This only ever weakens.
     */
    private static void weakenIfGroupShrank(ServerLevel level, War war, long now) {
        // The group is re-read at most every 400 ticks (20 s), and only in adaptive wars with the
        // weakening option on.
        if (war.power < 0.0F || !Adaptive.enabled() || !Config.FW_ADAPTIVE_WEAKEN.get() || now - war.lastPowerCheck < 400) {
            return; // not adaptive / disabled / checked recently
        }
        if (!(war.isSiege() || war.isHunt() || war.isCaravan()) || war.owner == null) {
            return; // battles have no owner group
        }
        // The check time is stamped before the owner lookup, so an offline owner or one in another
        // dimension is retried 400 ticks later, not every tick.
        war.lastPowerCheck = now;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(war.owner);
        if (owner == null || owner.level() != level) {
            return;
        }
        // Sieges measure the group around the war centre; hunts and caravans measure it around the
        // owner.
        Vec3 origin = war.isSiege() && war.center != null
                ? Vec3.atCenterOf(war.center) : owner.position();
        double radius = Config.FW_ADAPTIVE_GROUP_RADIUS.get();
        double total = Adaptive.score(owner).total();
        for (ServerPlayer other : level.players()) {
            if (other != owner && !other.isSpectator() && !other.isCreative()
                    && other.isAlive() && other.position().distanceToSqr(origin) <= radius * radius) {
                total += Adaptive.score(other).total();
            }
        }
        // This is the new score: the owner's score plus every alive, non-spectator, non-creative
        // player within the radius, capped at the configured maximum.
        float fresh = (float) Math.min(total, Config.FW_ADAPTIVE_MAX_SCORE.get());
        // Rises and drops under 1.0 are ignored. Example: with power 12.5, a fresh score of 11.8
        // changes nothing and 11.4 rescales.
        if (fresh >= war.power - 1.0F) {
            return; // no meaningful drop
        }
        war.power = fresh;
        setDirty();
        for (int sideIndex = 0; sideIndex < war.sides.length; sideIndex++) {
            for (UUID id : war.side(sideIndex).members) {
                if (!(level.getEntity(id) instanceof Mob member) || !member.isAlive()) {
                    continue;
                }
                AttributeInstance health = member.getAttribute(Attributes.MAX_HEALTH);
                // only mobs carrying the war's own modifier are rescaled
                if (health == null || !Modifiers.has(health, WAR_HEALTH_ID)) {
                    continue;
                }
                // The health fraction is kept across the rescale. Example: 15 of 30 (0.5) with a
                // new max of 24 gives 12. Dividing by at least 1 avoids division by zero.
                float ratio = member.getHealth() / Math.max(1.0F, member.getMaxHealth());
                replaceModifier(member, Attributes.MAX_HEALTH, WAR_HEALTH_ID,
                        SiegeBalance.bonusHealth(war, member));
                replaceModifier(member, Attributes.ARMOR, WAR_ARMOR_ID, SiegeBalance.bonusArmor(war));
                replaceModifier(member, Attributes.ARMOR_TOUGHNESS, WAR_TOUGHNESS_ID,
                        SiegeBalance.bonusToughness(war));
                // The floor of 1 means rescaling never kills a member.
                member.setHealth(Math.max(1.0F, ratio * member.getMaxHealth()));
            }
        }
    }

    /** Replaces a modifier with a new ADD amount; an amount of 0 only removes it. */
    private static void replaceModifier(Mob mob, Holder<Attribute> type, ResourceLocation id, double bonus) {
        AttributeInstance attribute = mob.getAttribute(type);
        if (attribute == null) {
            return;
        }
        Modifiers.remove(attribute, id);
        if (bonus != 0.0) {
            Modifiers.addPermanent(attribute, id, bonus, Modifiers.Op.ADD);
        }
    }

    private static void applyWarAttributes(Mob mob, War war) {
        addModifier(mob, Attributes.MAX_HEALTH, WAR_HEALTH_ID, SiegeBalance.bonusHealth(war, mob));
        addModifier(mob, Attributes.ARMOR, WAR_ARMOR_ID, SiegeBalance.bonusArmor(war));
        addModifier(mob, Attributes.ARMOR_TOUGHNESS, WAR_TOUGHNESS_ID, SiegeBalance.bonusToughness(war));
        // Newly spawned members start at full health, bonus included.
        mob.setHealth(mob.getMaxHealth());
    }

    static void addModifier(Mob mob, Holder<Attribute> type, ResourceLocation id, double amount) {
        AttributeInstance attribute = mob.getAttribute(type);
        // An amount of 0 leaves any existing modifier with this id in place.
        if (attribute == null || amount == 0.0) {
            return;
        }
        Modifiers.remove(attribute, id);
        Modifiers.addPermanent(attribute, id, amount, Modifiers.Op.ADD);
    }

    /**
     * Sets the total of an attribute: removes {@code id}, then adds the delta
     * so the attribute sums exactly to {@code total}.
     */
    static void setTotal(Mob mob, Holder<Attribute> type, ResourceLocation id, double total) {
        AttributeInstance attribute = mob.getAttribute(type);
        if (attribute == null) {
            return;
        }
        Modifiers.remove(attribute, id);
        // The delta is measured after removing id, so it is relative to the value without it.
        // Example: with 20 without it and a total of 30, the delta is 10.
        double delta = total - attribute.getValue();
        if (delta != 0.0) {
            Modifiers.addPermanent(attribute, id, delta, Modifiers.Op.ADD);
        }
    }

    static Faction.SpawnEntry pick(Faction faction, RandomSource random) {
        return FactionEvents.pick(faction, null, random);
    }

    /**
     * Places one anchor per squad along an arc around the opposing point, at
     * roughly the anchor's distance, spread by the configured width.
     */
    static List<Vec3> squadAnchors(ServerLevel level, Vec3 anchor, Vec3 opposing, int total) {
        int size = Math.max(1, Config.FW_SQUAD_SIZE.get());
        // This is ceiling division: 10 members with a squad size of 4 give 3 squads.
        int squads = Math.max(1, (total + size - 1) / size);
        List<Vec3> out = new ArrayList<>();
        double ox = anchor.x - opposing.x;
        double oz = anchor.z - opposing.z;
        double offset = Math.sqrt(ox * ox + oz * oz);
        // A single squad, or an anchor under 4 blocks from the opposing point, uses the anchor
        // alone; the spread below divides by this offset.
        if (squads == 1 || offset < 4.0) {
            out.add(anchor);
            return out;
        }

        double baseAngle = Math.atan2(oz, ox); // from the opposing side towards the anchor
        // The arc length divided by the radius gives the angle, capped at half a circle. Example:
        // a width of 20 at an offset of 40 gives 0.5 rad.
        double spread = Math.min(Math.PI, Config.FW_SPREAD_WIDTH.get() / offset);
        RandomSource random = level.getRandom();
        for (int i = 0; i < squads; i++) {
            double t = squads == 1 ? 0.5 : (double) i / (squads - 1);
            // Squads are evenly spaced over the arc, then jittered by up to ±0.05 rad and ±4
            // blocks in distance.
            double angle = baseAngle + (t - 0.5) * spread + (random.nextDouble() - 0.5) * 0.1;
            double distance = offset + (random.nextDouble() - 0.5) * 8.0;
            // The height is irrelevant here; findSpawnPos takes only the column and re-reads the
            // surface.
            Vec3 squad = new Vec3(opposing.x + Math.cos(angle) * distance, anchor.y, opposing.z + Math.sin(angle) * distance);
            // Unloaded squad spots are dropped; if all are dropped the anchor alone is used.
            if (level.isLoaded(BlockPos.containing(squad))) {
                out.add(squad);
            }
        }
        if (out.isEmpty()) {
            out.add(anchor);
        }
        return out;
    }

    /** Finds a surface spot near the column, with enough room for the mob, or null. */
    public static BlockPos findSpawnPos(ServerLevel level, EntityType<?> type, Vec3 column, RandomSource random) {
        return findSpawnPos(level, type, column, random, List.of());
    }

    /** Like above, but spreads the squad: no spot within 3 blocks of {@code taken}. */
    static BlockPos findSpawnPos(ServerLevel level, EntityType<?> type, Vec3 column, RandomSource random, List<BlockPos> taken) {
        for (int i = 0; i < SPAWN_ATTEMPTS; i++) {
            // Offsets run from -5 to +5, 11 values on each axis.
            int x = Mth.floor(column.x) + random.nextInt(SPAWN_RADIUS * 2 + 1) - SPAWN_RADIUS;
            int z = Mth.floor(column.z) + random.nextInt(SPAWN_RADIUS * 2 + 1) - SPAWN_RADIUS;
            // The spacing is strict: squared distance under 9. Example: dx 2, dz 2 (8) is too
            // close, while dx 3, dz 0 (9) is allowed.
            if (tooClose(x, z, taken)) {
                continue;
            }
            BlockPos pos = surface(level, x, z);
            BlockPos below = pos.below();
            BlockState ground = level.getBlockState(below);
            // The block below must have a sturdy top face and no fluid; the spot itself must be
            // dry, and the mob's spawn box must not collide.
            if (!ground.getFluidState().isEmpty() || !ground.isFaceSturdy(level, below, Direction.UP)) {
                continue;
            }
            if (!level.getFluidState(pos).isEmpty()
                    || !level.noCollision(Compat.spawnBox(type, x + 0.5, pos.getY(), z + 0.5))) {
                continue;
            }
            return pos;
        }
        return null;
    }

    private static boolean tooClose(int x, int z, List<BlockPos> taken) {
        for (BlockPos other : taken) {
            int dx = other.getX() - x;
            int dz = other.getZ() - z;
            if (dx * dx + dz * dz < MIN_SPACING_SQR) {
                return true;
            }
        }
        return false;
    }

    /** Surface position of a column, ignoring leaves. */
    static BlockPos surface(ServerLevel level, int x, int z) {
        // This is the first position above the highest motion-blocking block, ignoring leaves, so
        // mobs stand on the ground under tree canopies. Over water it is the block above the
        // fluid, which findSpawnPos rejects.
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    /** Vanilla yaw (Minecraft convention) facing from one point to another. */
    static float yawTowards(Vec3 from, Vec3 to) {
        // atan2 gives the angle from +X, while Minecraft yaw 0 faces +Z (south), hence the -90.
        // Example: a target due south is 90 degrees from +X, giving a yaw of 0.
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * (180.0 / Math.PI)) - 90.0F;
    }

    /** Stops wars: a single id, or (null) all of them. Returns how many were stopped. */
    public static int stop(MinecraftServer server, Integer id) {
        WarData data = data();
        if (data == null) {
            return 0;
        }
        int stopped = 0;
        // The list is copied because remove() changes the data while it is walked.
        for (War war : new ArrayList<>(data.all())) {
            if (id != null && war.id != id) {
                continue;
            }
            // With the dimension not loaded, no message is sent and nothing is discarded or
            // restored, but the war record is still removed.
            ServerLevel level = server.getLevel(war.dimension);
            if (level != null) {
                String what = war.isSiege() ? "The siege by " : war.isHunt() ? "The hunt by "
                        : war.isCaravan() ? "The caravan of " : "The battle between ";
                MutableComponent line = Component.literal("⚔ " + what).withStyle(ChatFormatting.GRAY)
                        .append(factionName(war, war.isSiege() || war.isHunt() ? 1 : 0));
                if (!war.isSiege() && !war.isHunt() && !war.isCaravan()) {
                    line.append(Component.literal(" and ").withStyle(ChatFormatting.GRAY)).append(factionName(war, 1));
                }
                line.append(Component.literal(" was called off.").withStyle(ChatFormatting.GRAY));
                chat(level, war, line);
                // release an active siege's settlement
                if (war.isSiege() && war.settlement != 0 && war.isRunning()) {
                    SettlementSieges.onStopped(level, war);
                }
                // a running siege's war chest and perks end here too, so defenders lose their bonuses
                if (war.isSiege() && war.isRunning()) {
                    WarChest.onFinish(level, war);
                    WarPerks.onFinish(level, war);
                }
                discardMembers(level, war);
                WorldRestore.restore(level, war, true);
            }
            remove(war);
            stopped++;
        }
        return stopped;
    }

    private static void remove(War war) {
        SiegeManager.onRemoved(war);
        CaravanManager.removeBossBar(war);
        WarData data = data();
        if (data != null) {
            data.remove(war.id);
        }
    }

    private static void discardMembers(ServerLevel level, War war) {
        // Engineers and cargo are discarded along with the fighters. Only entities currently
        // loaded in this level are found.
        List<UUID> ids = new ArrayList<>(war.engineers);
        ids.addAll(war.cargo);
        for (War.Side side : war.sides) {
            ids.addAll(side.members);
        }
        for (UUID id : ids) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                entity.discard();
            }
        }
    }

    public static void tick(MinecraftServer server) {
        WarData data = data();
        if (data == null) {
            return;
        }
        long now = now(server);
        // temp chests are ticked even without wars
        if (!data.tempChests().isEmpty()) {
            CaravanManager.tickTempChests(server, data, now);
        }
        if (data.all().isEmpty()) {
            return;
        }
        Surrender.tick(server, now);
        // The list is copied because tickEnded may remove wars during the loop.
        for (War war : new ArrayList<>(data.all())) {
            ServerLevel level = server.getLevel(war.dimension);
            if (level == null) {
                continue;
            }
            if (war.isRunning()) {
                // Weakening runs before reinforcements, so members spawned this tick already pick
                // gear from the lowered power.
                weakenIfGroupShrank(level, war, now); // adaptive: power eases off when the group shrinks
                updateNameplates(level, war);
                tickPending(level, war);
                tickSupply(level, war, now);
                if (war.isSiege()) {
                    SiegeManager.tick(level, war, now);
                } else if (war.isHunt()) {
                    HuntManager.tick(level, war, now);
                } else if (war.isCaravan()) {
                    CaravanManager.tick(level, war, now);
                } else {
                    tickBattle(level, war, now);
                }
            } else {
                if (war.isSiege() || war.isHunt() || war.isCaravan()) {
                    SiegeManager.tickFleeing(level, war, now);
                }
                tickEnded(level, war, now);
            }
        }
    }

    /** After the war: clean up the members after a delay, then restore the world. */
    private static void tickEnded(ServerLevel level, War war, long now) {
        long sinceEnd = now - war.endTick;
        // Caravans use their own cargo or arrival timers.
        long cleanupTicks;
        if (war.isCaravan()) {
            // A caravan won by side 1 waits for the longer of cleanup and cargo time; otherwise it
            // waits for the arrival time.
            cleanupTicks = war.winner == 1
                    ? 20L * Math.max(Config.FW_WAR_CLEANUP_SECONDS.get(), Config.FW_CARAVAN_CARGO_SECONDS.get())
                    : 20L * Config.FW_CARAVAN_ARRIVAL_SECONDS.get();
        } else {
            cleanupTicks = 20L * Config.FW_WAR_CLEANUP_SECONDS.get();
        }
        boolean cleaned = sinceEnd > cleanupTicks;
        if (cleaned) {
            if (war.isCaravan()) {
                CaravanManager.onDeparted(level, war);
            }
            // Discarding repeats on every tick until restore is done too; members already gone are
            // simply not found.
            discardMembers(level, war);
        }
        boolean done = true;
        if (!war.restore.isEmpty()) {
            if (sinceEnd > 20L * Config.FW_RESTORE_DELAY.get()) {
                // Restore after the delay; force it once another minute has passed.
                boolean forced = sinceEnd > 20L * (Config.FW_RESTORE_DELAY.get() + 60L);
                done = WorldRestore.restore(level, war, forced);
            } else {
                done = false;
            }
        }
        // the war persists until cleanup and restore are both done
        if (cleaned && done) {
            remove(war);
        }
    }

    /** Battle endings: a broken side, or the timeout (no winner). */
    private static void tickBattle(ServerLevel level, War war, long now) {
        boolean aBroken = defeated(war.sides[0]);
        boolean bBroken = defeated(war.sides[1]);
        if (aBroken || bBroken) {
            // Winner codes: -1 is no winner, otherwise the side index. Both sides broken at once
            // is a draw.
            finish(level, war, aBroken && bBroken ? War.NO_WINNER : (aBroken ? 1 : 0), now);
        } else if (now - war.startTick > 20L * Config.FW_WAR_MAX_SECONDS.get()) {
            finish(level, war, War.NO_WINNER, now);
        }
    }

    /**
     * Keeps the nameplates up to date. A settlement siege's commander is
     * skipped, and a mob is only renamed when its name actually changed.
     */
    private static void updateNameplates(ServerLevel level, War war) {
        if (Config.FW_NAMEPLATES.get() == NaturalFactions.Nameplate.OFF) {
            return;
        }
        for (int s = 0; s < 2; s++) {
            War.Side side = war.side(s);
            Faction faction = FactionRegistry.get(side.faction);
            for (UUID id : side.members) {
                // A settlement siege's commander keeps its own name.
                if ((war.settlement != 0 && id.equals(war.commander))
                        || !(level.getEntity(id) instanceof Mob mob) || !mob.isAlive()) {
                    continue;
                }
                Component name = Roles.nameplate(mob, faction, factionName(war, s));
                // Comparing first avoids resetting the name on every tick.
                if (!name.equals(mob.getCustomName())) {
                    applyNameplate(mob, name);
                }
            }
        }
    }

    /** End of a war - one place for every ending (battle, siege, hunt, caravan). */
    static void finish(ServerLevel level, War war, int winner, long now) {
        // An ending is applied once; a second call is ignored.
        if (!war.isRunning()) {
            return;
        }
        war.endTick = now;
        war.winner = winner;
        // Clearing pending stops any further reinforcements for both sides.
        war.sides[0].pending = 0;
        war.sides[1].pending = 0;
        setDirty();

        // Sieges, hunts and caravans announce their own endings; only battles use the notices
        // below.
        if (war.isSiege()) {
            SiegeManager.onFinish(level, war);
            return;
        }
        if (war.isHunt()) {
            HuntManager.onFinish(level, war);
            return;
        }
        if (war.isCaravan()) {
            CaravanManager.onFinish(level, war);
            return;
        }

        Vec3 center = Vec3.atCenterOf(war.center);
        if (winner == War.NO_WINNER) {
            Notices.send(level, center, null, Notices.Kind.FACTION_WAR,
                    Component.literal("Battle over").withStyle(ChatFormatting.GRAY),
                    target -> factionName(war, 0).append(Component.literal(" and ").withStyle(ChatFormatting.GRAY))
                            .append(factionName(war, 1)).append(Component.literal(" - no winner").withStyle(ChatFormatting.GRAY)),
                    false);
        } else {
            War.Side won = war.side(winner);
            Notices.send(level, center, null, Notices.Kind.FACTION_WAR,
                    factionName(war, winner).append(Component.literal(" won").withStyle(ChatFormatting.GOLD)),
                    target -> Component.literal("against ").withStyle(ChatFormatting.GRAY)
                            .append(factionName(war, 1 - winner))
                            .append(Component.literal(" (" + won.members.size() + " of " + won.initial + " survived)")
                                    .withStyle(ChatFormatting.GRAY)),
                    false);
        }
    }

    /** Removes a dead member from its war and passes the death on to the war's manager. */
    public static void onMemberDeath(LivingEntity entity, WarMember member) {
        WarData data = data();
        War war = data == null ? null : data.get(member.war());
        if (war == null) {
            return;
        }
        War.Side side = war.side(member.side());
        // Losses count only if the member was still listed, so a repeated death event is counted
        // once.
        if (side.members.remove(entity.getUUID())) {
            side.losses++;
            data.setDirty();
        }
        war.fleeing.remove(entity.getUUID());
        // caravans handle their own deaths
        if (war.isCaravan() && entity.level() instanceof ServerLevel caravanLevel) {
            CaravanManager.onMemberDeath(caravanLevel, war, entity);
            return;
        }
        // a dead engineer's breach is disarmed and the siege is told
        if (war.engineers.remove(entity.getUUID())) {
            Breach.disarm(entity);
            data.setDirty();
            if (war.isSiege() && war.isRunning() && entity.level() instanceof ServerLevel level) {
                SiegeManager.engineerLost(level, war);
                Notices.radio(level, Vec3.atCenterOf(war.center), war.owner, "Sapper down! Good shot!");
            }
            return;
        }
        // other deaths in a running siege go to the siege manager
        if (war.isSiege() && war.isRunning() && entity.level() instanceof ServerLevel level) {
            SiegeManager.onMemberDeath(level, war, entity);
        }
    }

    /**
     * A player laid a hand on this side: they are an enemy of it from now on
     * (see {@link #isHostile}).
     */
    public static void onPlayerAttack(ServerPlayer player, WarMember member) {
        WarData data = data();
        War war = data == null ? null : data.get(member.war());
        if (war == null || !war.isRunning()) {
            return; // an ended war no longer interferes
        }
        // the hit counts for surrender (see Surrender)
        Surrender.onPlayerHit(player, now(player.server));
        War.Side side = war.side(member.side());
        // add is true only the first time, so the warning comes once per side.
        if (side.hostilePlayers.add(player.getUUID())) {
            data.setDirty();
            // the owner gets no warning
            if (!player.getUUID().equals(war.owner)) {
                player.sendSystemMessage(Component.literal("You attacked the ").withStyle(ChatFormatting.RED)
                        .append(factionName(war, member.side())).append(Component.literal(". They now treat you as an enemy.").withStyle(ChatFormatting.RED)));
            }
        }
    }

    public static MutableComponent factionName(War war, int sideIndex) {
        War.Side side = war.side(sideIndex);
        // a siege's defenders are the claim's owner, not a faction
        if ((war.isSiege() && sideIndex == 0 && war.settlement == 0) || (war.isHunt() && sideIndex == 0)) {
            return Component.literal(war.ownerName.isEmpty() ? (war.isHunt() ? "Prey" : "Defenders") : war.ownerName)
                    .withStyle(ChatFormatting.AQUA);
        }
        // a bandit caravan's escort is bandits, not a faction
        if (sideIndex == 1 && CaravanManager.isBandit(war)) {
            return Component.literal("Bandits").withStyle(ChatFormatting.RED);
        }
        Faction faction = FactionRegistry.get(side.faction);
        return faction != null
                ? faction.displayName()
                : Component.literal(side.faction).withStyle(ChatFormatting.GRAY);
    }

    /** Sends a line to every player in range of the war (owners at any distance). */
    static void chat(ServerLevel level, War war, Component line) {
        Vec3 center = Vec3.atCenterOf(war.center);
        for (ServerPlayer player : level.players()) {
            // The owner hears the message at any distance.
            if (Notices.isInRange(player, center) || player.getUUID().equals(war.owner)) {
                player.sendSystemMessage(line);
            }
        }
    }

    public static String distanceText(Vec3 from, BlockPos to) {
        long distance = Math.round(Math.sqrt(from.distanceToSqr(Vec3.atCenterOf(to))));
        return distance + " blocks " + direction(from, to);
    }

    public static String direction(Vec3 from, BlockPos to) {
        double dx = to.getX() + 0.5 - from.x;
        double dz = to.getZ() + 0.5 - from.z;
        // North is -Z, so the arguments are (dx, -dz). Example: dx 0, dz -10 gives 0 (north); dx
        // 10, dz 0 gives 90 (east).
        double angle = Math.toDegrees(Math.atan2(dx, -dz)); // 0 = north, 90 = east
        // The angle is rounded to the nearest 45 degrees, and floorMod wraps negatives. Example:
        // -90 gives -2, which becomes 6, "west".
        int octant = Math.floorMod((int) Math.round(angle / 45.0), 8);
        return new String[]{"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"}[octant];
    }
}
