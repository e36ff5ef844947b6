package dev.lorvilor.factions;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.coins.Coins;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.platform.MobData;
import dev.lorvilor.platform.Modifiers;
import dev.lorvilor.settlement.Settlement;
import dev.lorvilor.settlement.SettlementProtection;
import dev.lorvilor.weapons.Guns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Sieges: a commander to protect, {@link #LAST_WAVE} waves of attackers with a
 * prep break between them, and a final wave led by a {@link #ROLE_LEADER}.
 * Engineers break and build their way in, stragglers are marked and eventually
 * removed, and once the leader has fallen the attackers may rout.
 */
public final class SiegeManager {

    /** Loot table of the reward chest. */
    public static final ResourceLocation REWARD_LOOT = Ids.of("lorvilor", "chests/war_reward");

    // --- Attribute modifier IDs -------------------------------------------
    private static final ResourceLocation COMMANDER_HEALTH_ID =
            Ids.of("lorvilor", "commander_health");
    private static final ResourceLocation COMMANDER_STEADY_ID =
            Ids.of("lorvilor", "commander_steady");
    private static final ResourceLocation COMMANDER_FROZEN_ID =
            Ids.of("lorvilor", "commander_frozen");
    private static final ResourceLocation LEADER_HEALTH_ID =
            Ids.of("lorvilor", "leader_health");
    private static final ResourceLocation LEADER_ARMOR_ID =
            Ids.of("lorvilor", "leader_armor");
    private static final ResourceLocation SCOUT_SPEED_ID =
            Ids.of("lorvilor", "scout_speed");

    // --- Role names of war members ------------------------------------------
    public static final String ROLE_COMMANDER = "Commander";
    public static final String ROLE_LEADER = "Leader";
    public static final String ROLE_SCOUT = "Scout";
    /** Breaks and places blocks to open a way to the commander. */
    public static final String ROLE_ENGINEER = "Engineer";

    /** Blocks the attackers never break. */
    public static final TagKey<Block> UNBREAKABLE = TagKey.create(
            Registries.BLOCK, Ids.of("lorvilor", "siege_unbreakable"));

    /** How often (in ticks) the attackers' path to the commander is checked. */
    private static final long PATH_CHECK_TICKS = 100;
    /**
     * How many of the attackers nearest to the commander get a path check; any
     * one of them being able to reach counts as progress.
     */
    private static final int PATH_CHECK_MOBS = 4;
    /** The final wave, which brings the leader. */
    public static final int LAST_WAVE = 5;
    /** How long a fleeing mob runs before it is removed. */
    private static final long FLEE_TICKS = 20 * 8;
    /** Extra movement speed of scouts, as a fraction of the base value. */
    private static final double SCOUT_SPEED_BONUS = 0.30;
    /** Attempts when picking a leader type, and per distance step when looking for a wave anchor. */
    private static final int LEADER_PICK_ATTEMPTS = 8;

    /** Per-siege boss bar with the commander's health. */
    private static final Map<Integer, ServerBossEvent> BOSS_BARS = new HashMap<>();

    // --- Stragglers -----------------------------------------------------------

    /**
     * Where an attacker was last seen and since when it stayed there, plus since
     * when it has been missing (-1 while it is present).
     */
    private record Straggler(net.minecraft.world.phys.Vec3 pos, long since, long missingSince) {}

    /** War id → attacker UUID → last observation. */
    private static final Map<Integer, Map<UUID, Straggler>> STRAGGLERS = new HashMap<>();
    /** How often (in ticks) stragglers are checked. */
    private static final long STRAGGLER_CHECK_TICKS = 100;

    /**
     * Unarmed engineers with a gun-carrying player nearby. Refreshed every tick
     * in {@link #updateShields}.
     */
    private static final java.util.Set<UUID> SHIELDED = new java.util.HashSet<>();
    /** Range of the shield check. */
    private static final double SHIELD_RANGE = 64.0;

    private SiegeManager() {}

    static void reset() {
        // Players are removed from each bar before the map is cleared, so no client keeps a bar
        // that the server no longer tracks.
        for (ServerBossEvent bar : BOSS_BARS.values()) bar.removeAllPlayers();
        BOSS_BARS.clear();
        STRAGGLERS.clear();
        SHIELDED.clear();
        WarChest.reset();
        WarPerks.reset();
    }

    /** The player-initiated entry point: place the commander where they stand. */
    public static WarManager.StartResult declare(ServerPlayer player, Faction attackers) {
        if (attackers.totalSpawnWeight() <= 0) {
            return WarManager.StartResult.fail(
                    "Faction '" + attackers.id() + "' has no mob with a spawn_weight in factions.json.");
        }
        WarData data = WarManager.data();
        if (data == null) return WarManager.StartResult.fail("World data is not ready yet.");

        for (War war : data.all()) {
            // One running siege per owner. The check lives only here; declareAt doesn't repeat it.
            if (war.isSiege() && war.isRunning() && player.getUUID().equals(war.owner)) {
                return WarManager.StartResult.fail("You are already under siege (war #" + war.id + ").");
            }
        }
        return declareAt(player.serverLevel(), player, attackers,
                player.blockPosition(), player.getYRot(), false, Adaptive.powerFor(player));
    }

    /** Starts a siege against {@code player} with the commander placed at {@code pos}. */
    public static WarManager.StartResult declareAt(ServerLevel level, ServerPlayer player, Faction attackers,
                                                   BlockPos pos, float yaw, boolean natural, float power) {
        WarData data = WarManager.data();
        if (data == null) return WarManager.StartResult.fail("World data is not ready yet.");
        long now = WarManager.now(level.getServer());
        War war = data.create(War.Type.SIEGE, level.dimension(), pos, now, "defenders", attackers.id());
        war.owner = player.getUUID();
        war.ownerName = player.getGameProfile().getName();
        war.natural = natural;
        war.power = power;
        Villager commander = spawnCommander(level, war, pos, yaw);
        if (commander == null) {
            // The war was created first to get an id for the commander's data, so it is removed
            // again when placement fails.
            data.remove(war.id);
            return WarManager.StartResult.fail("The commander could not be placed here. Try a free spot.");
        }
        war.commander = commander.getUUID();
        war.side(0).members.add(commander.getUUID());
        war.side(0).initial = 1;
        // Adding the player as hostile to the attackers makes defenders() count them as a
        // defender.
        war.side(1).hostilePlayers.add(player.getUUID());
        war.nextWaveTick = now + SiegeWaves.prepSeconds(1) * 20L;
        data.setDirty();
        Vec3 center = Vec3.atCenterOf(pos);
        Notices.send(level, center, war.owner, Notices.Kind.SIEGE,
                Component.literal("\u2694 SIEGE \u2694")
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                target -> attackers.displayName()
                        .append(Component.literal(" are coming for ").withStyle(ChatFormatting.GRAY))
                        .append(WarManager.factionName(war, 0)),
                true);
        Notices.radio(level, center, war.owner,
                "Commander reporting. Hold this position, the enemy is on its way!");
        WarChest.offer(level, war);
        return new WarManager.StartResult(war, null);
    }

    /** Starts a siege on a settlement, with its lord as the commander. */
    static WarManager.StartResult declareSettlement(ServerLevel level, int settlementId,
                                                    net.minecraft.core.BlockPos center, Faction defenders, Faction attackers,
                                                    Mob lord, boolean natural, float power,
                                                    float sizeMultiplier) {
        WarData data = WarManager.data();
        if (data == null) return WarManager.StartResult.fail("World data is not ready yet.");
        long now = WarManager.now(level.getServer());
        War war = data.create(War.Type.SIEGE, level.dimension(), center, now,
                defenders.id(), attackers.id());
        war.natural = natural;
        war.power = power;
        war.settlement = settlementId;
        war.sizeMultiplier = sizeMultiplier;
        // The lord becomes the commander: full health and steady, but it can still move.
        MobData.set(lord, MobData.WAR_MEMBER, new WarMember(war.id, 0, defenders.id(), ROLE_COMMANDER));
        // Unlike a spawned commander, the lord keeps its speed.
        WarManager.setTotal(lord, Attributes.MAX_HEALTH, COMMANDER_HEALTH_ID,
                Config.FW_SETTLE_SIEGE_LORD_HEALTH.get());
        WarManager.addModifier(lord, Attributes.KNOCKBACK_RESISTANCE, COMMANDER_STEADY_ID, 1.0);
        // Healed after the health change so it starts at the new maximum.
        lord.setHealth(lord.getMaxHealth());
        war.commander = lord.getUUID();
        war.side(0).members.add(lord.getUUID());
        war.side(0).initial = 1;
        war.nextWaveTick = now + SiegeWaves.prepSeconds(1) * 20L;
        data.setDirty();
        return new WarManager.StartResult(war, null);
    }

    /** Takes the commander role away from the war's commander. */
    static void releaseCommander(ServerLevel level, War war) {
        if (war.commander == null) return;
        war.side(0).members.remove(war.commander);
        WarManager.setDirty();
        if (level.getEntity(war.commander) instanceof Mob lord) {
            SiegeManager.stripCommander(lord);
        }
    }

    /** Removes the commander role from a mob and its buffs. */
    public static void stripCommander(Mob mob) {
        MobData.set(mob, MobData.WAR_MEMBER, WarMember.NONE);
        AttributeInstance hp = mob.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) Modifiers.remove(hp, COMMANDER_HEALTH_ID);
        AttributeInstance steady = mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (steady != null) Modifiers.remove(steady, COMMANDER_STEADY_ID);
        // Clamps health after the health buff is removed so it doesn't exceed the lowered maximum.
        if (mob.getHealth() > mob.getMaxHealth()) mob.setHealth(mob.getMaxHealth());
    }

    /** The commander: a persistent villager with high health that can't be moved. */
    private static Villager spawnCommander(ServerLevel level, War war, net.minecraft.core.BlockPos pos, float yaw) {
        Villager commander = EntityType.VILLAGER.create(level);
        if (commander == null) return null;
        commander.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0.0F);
        Compat.finalizeSpawnWithEvent(commander, level, level.getCurrentDifficultyAt(pos), MobSpawnType.EVENT);
        // Keeps the commander from despawning during the siege.
        commander.setPersistenceRequired();
        MobData.set(commander, MobData.WAR_MEMBER, new WarMember(war.id, 0, "defenders", ROLE_COMMANDER));

        WarManager.setTotal(commander, Attributes.MAX_HEALTH, COMMANDER_HEALTH_ID,
                Config.FW_SIEGE_COMMANDER_HEALTH.get());
        WarManager.addModifier(commander, Attributes.KNOCKBACK_RESISTANCE, COMMANDER_STEADY_ID, 1.0);
        AttributeInstance speed = commander.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // Remove first so the permanent modifier is never added twice.
            Modifiers.remove(speed, COMMANDER_FROZEN_ID);
            // -1 on the total speed: the commander can't walk.
            Modifiers.addPermanent(speed, COMMANDER_FROZEN_ID, -1.0, Modifiers.Op.MULTIPLY_TOTAL);
        }
        commander.setHealth(commander.getMaxHealth());

        WarManager.applyNameplate(commander, Roles.nameplate(commander, null, WarManager.factionName(war, 0)));
        // A rejected spawn returns null, which makes declareAt remove the war.
        return level.addFreshEntity(commander) ? commander : null;
    }

    // --- Tick ---------------------------------------------------------------

    static void tick(ServerLevel level, War war, long now) {
        LivingEntity commander = commanderEntity(level, war);
        updateBossBar(level, war, commander);
        updateShields(level, war);

        if (war.settlement != 0) {
            // The settlement tick may end the war, so it is checked before anything else runs.
            SettlementSieges.tick(level, war, now);
            if (!war.isRunning()) return;
        }

        WarChest.tick(level, war, now);
        WarPerks.tick(level, war, now);

        tickFleeing(level, war, now);
        steerBrainAttackers(level, war, commander);
        // Runs the path check on each of the first 20 ticks of every 100-tick window (ticks 0–19,
        // 100–119, …), so 20 of every 100 ticks.
        if (now % PATH_CHECK_TICKS < 20) checkProgress(level, war, commander, now);
        if (war.isRunning()) handleStuck(level, war, now);
        if (!war.isRunning()) return; // handleStuck may have finished the war

        // The setting is multiplied by 60 and then 20, so it is read as minutes: a value of 30
        // gives 36000 ticks.
        long max = Config.FW_SIEGE_MAX_MINUTES.get() * 60L * 20;
        if (now - war.startTick > max) {
            // Time limit reached: the siege ends without a winner.
            WarManager.finish(level, war, War.NO_WINNER, now);
            return;
        }

        War.Side raiders = war.side(1);
        if (war.wave < LAST_WAVE) {
            // A value of 0 or more means a prep break is running; spawnWave sets -1.
            if (war.nextWaveTick >= 0) {
                // Prep break: wait for the next wave.
                if (now >= war.nextWaveTick) spawnWave(level, war, war.wave + 1, now);
                return;
            }
            tickEngineerRefill(level, war, now);
            tickStragglers(level, war, now);
            if (WarManager.defeated(raiders)) waveBeaten(level, war, now);
            return;
        }
        tickEngineerRefill(level, war, now);
        tickReinforcements(level, war, now);
        checkMorale(level, war, now);
        tickStragglers(level, war, now);
        if (WarManager.defeated(raiders)) {
            WarManager.finish(level, war, 0, now);
        }
    }

    // --- Waves ----------------------------------------------------------------

    private static void waveBeaten(ServerLevel level, War war, long now) {
        // Prep time before the next wave.
        int prep = SiegeWaves.prepSeconds(war.wave + 1);
        war.nextWaveTick = now + prep * 20L;
        war.stragglers = false;
        // Straggler observations never carry over from one wave to the next.
        STRAGGLERS.remove(war.id);
        WarManager.setDirty();
        // Size 0 means no anchor was found or nothing spawned.
        if (war.lastWaveSize <= 0) {
            // Nobody spawned in this wave: no rewards.
            Notices.radio(level, center(war), war.owner,
                    "They're regrouping. The next wave arrives in " + prep + " seconds.");
            WarChest.onWaveBeaten(level, war);
            return;
        }
        for (ServerPlayer player : defenders(level, war)) {
            Coins.reward(player, Config.COINS_WAVE.get(), "wave beaten");
        }
        SiegeRewards.waveBeaten(level, war);
        Notices.radio(level, center(war), war.owner,
                "Wave " + war.wave + " beaten! Catch your breath, the next one arrives in "
                        + prep + " seconds.");
        WarChest.onWaveBeaten(level, war);
        WarPerks.offer(level, war);
    }

    private static net.minecraft.world.phys.Vec3 center(War war) {
        return net.minecraft.world.phys.Vec3.atCenterOf(war.center);
    }

    private static void spawnWave(ServerLevel level, War war, int wave, long now) {
        Faction faction = FactionRegistry.get(war.side(1).faction);
        if (faction == null || faction.totalSpawnWeight() <= 0) {
            // A faction that is gone or has no spawn weight ends the siege with no winner.
            WarManager.finish(level, war, War.NO_WINNER, now);
            return;
        }
        if (war.settlement != 0) {
            SettlementSieges.updatePower(level, war);
        }
        net.minecraft.world.phys.Vec3 target = waveTarget(level, war);
        net.minecraft.world.phys.Vec3 anchor = findWaveAnchor(level, war, target);
        // The wave counts as started even without an anchor.
        WarPerks.onWaveStart(level, war);
        war.wave = wave;
        war.waveStartTick = now;
        // -1 marks a wave in progress; tick treats any value of 0 or more as a pending prep break.
        war.nextWaveTick = -1;
        war.stragglers = false;
        STRAGGLERS.remove(war.id);
        SiegeBalance.prepareWave(level, war);
        WarManager.setDirty();
        if (anchor == null) {
            Notices.radio(level, center(war), war.owner,
                    "The enemy couldn't get through this time.");
            // The wave counts as started with size 0, so waveBeaten later pays no rewards for it.
            war.lastWaveSize = 0;
            return;
        }

        String direction = WarManager.direction(target, net.minecraft.core.BlockPos.containing(anchor));
        double gunChance = Config.FW_WAR_GUN_CHANCE.get();
        double preWave = SiegeWaves.baseSize(wave) * WarChest.waveFactor(war, wave);
        net.minecraft.network.chat.Component waveTitle = SiegeWaves.title(wave);
        String waveRadio = SiegeWaves.radio(wave, direction);
        int spawned;
        if (wave == 1) {
            // The first wave is made of fast scouts.
            spawned = WarManager.spawnPooled(level, war, 1, faction, anchor, target,
                    waveSize(war, preWave), ROLE_SCOUT, gunChance, SiegeManager::makeScout);
        } else if (wave >= LAST_WAVE) {
            // The final wave brings the leader.
            spawned = spawnLeader(level, war, faction, anchor, target) ? 1 : 0;
            spawned += WarManager.spawnPooled(level, war, 1, faction, anchor, target,
                    waveSize(war, preWave), "", gunChance, null);
        } else {
            spawned = WarManager.spawnPooled(level, war, 1, faction, anchor, target,
                    waveSize(war, preWave), "", gunChance, null);
        }
        war.lastWaveSize = spawned;
        if (wave >= LAST_WAVE) spawnAllyHelp(level, war, faction, target, anchor);
        // The build budget is reset for each wave, not added to.
        war.buildBudget = Config.FW_SIEGE_BUILD_BLOCKS.get();
        // Engineers come with LEADER_AND_ENGINEERS, or in settlement sieges with any setting other
        // than OFF. tickEngineerRefill uses the inverse of this test.
        if (Config.FW_SIEGE_BREAKERS.get() == Config.Breakers.LEADER_AND_ENGINEERS
                || (war.settlement != 0 && Config.FW_SIEGE_BREAKERS.get() != Config.Breakers.OFF)) {
            spawnEngineers(level, war, faction, anchor, target);
        }
        // The count of initial attackers accumulates over all waves.
        war.side(1).initial += spawned;
        WarManager.setDirty();

        if (spawned == 0) {
            Notices.radio(level, center(war), war.owner,
                    "The enemy couldn't get through this time.");
            return;
        }

        // The announced size includes the attackers still waiting to spawn.
        int announced = spawned + war.side(1).pending;
        Notices.send(level, center(war), war.owner, Notices.Kind.SIEGE,
                net.minecraft.network.chat.Component.literal("Wave " + wave + "/" + LAST_WAVE + ": ")
                        .withStyle(net.minecraft.ChatFormatting.GOLD).append(waveTitle),
                player -> faction.displayName().append(net.minecraft.network.chat.Component
                        .literal(" from the "
                                + WarManager.direction(player.position(), net.minecraft.core.BlockPos.containing(anchor))
                                + " (" + announced + ")")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)),
                wave == 1 || wave == 4 || wave == LAST_WAVE);
        Notices.radio(level, center(war), war.owner, waveRadio);
        WarChest.onWaveStart(level, war, wave);
    }

    /**
     * In the final wave, a faction allied with the owner and hostile to the
     * attackers sends soldiers to help.
     */
    private static void spawnAllyHelp(ServerLevel level, War war, Faction attackers,
                                      net.minecraft.world.phys.Vec3 commanderPos, net.minecraft.world.phys.Vec3 enemyAnchor) {
        int size = Config.REP_ALLY_REINFORCEMENTS.get();
        if (size <= 0 || war.owner == null || !Reputation.enabled()) return;
        net.minecraft.server.level.ServerPlayer owner =
                level.getServer().getPlayerList().getPlayer(war.owner);
        if (owner == null) return;
        java.util.List<Faction> allies = new java.util.ArrayList<>();
        for (Faction faction : FactionRegistry.all()) {
            if (!FactionEvents.available(faction, FactionEvents.of(war))) continue;
            if (!faction.isHostileTo(attackers)) continue;
            if (Reputation.tier(owner, faction) == Reputation.Tier.ALLIED) allies.add(faction);
        }
        if (allies.isEmpty()) return;
        Faction ally = allies.get(level.getRandom().nextInt(allies.size()));
        // Spawn a few blocks from the commander, towards the enemy.
        net.minecraft.world.phys.Vec3 toward =
                new net.minecraft.world.phys.Vec3(enemyAnchor.x - commanderPos.x, 0.0,
                        enemyAnchor.z - commanderPos.z);
        // The offset is horizontal. Anchors less than 1 block apart have no usable direction, so
        // the commander's spot is used.
        net.minecraft.world.phys.Vec3 anchor = toward.lengthSqr() < 1.0 ? commanderPos
                : commanderPos.add(toward.normalize().scale(8.0));
        if (!level.isLoaded(net.minecraft.core.BlockPos.containing(anchor))) anchor = commanderPos;

        int spawned = WarManager.spawnGroup(level, war, 0, ally, anchor, enemyAnchor,
                size, "", Config.FW_WAR_GUN_CHANCE.get(), null);
        if (spawned <= 0) return;
        // Allies count as initial defenders.
        war.side(0).initial += spawned;
        WarManager.setDirty();
        Notices.radio(level, center(war), war.owner,
                "Our allies, the " + ally.name() + ", sent " + spawned
                        + (spawned == 1 ? " soldier" : " soldiers") + " to help us!");
    }

    /** Anchor and target for extra attackers, or null when no anchor was found. */
    static net.minecraft.world.phys.Vec3[] reinforcementSpot(
            ServerLevel level, War war) {
        net.minecraft.world.phys.Vec3 target = waveTarget(level, war);
        net.minecraft.world.phys.Vec3 anchor = findWaveAnchor(level, war, target);
        return anchor == null ? null : new net.minecraft.world.phys.Vec3[]{anchor, target};
    }

    private static net.minecraft.world.phys.Vec3 waveTarget(ServerLevel level, War war) {
        if (war.settlement != 0) return center(war);
        LivingEntity commander = commanderEntity(level, war);
        return commander != null ? commander.position() : center(war);
    }

    /** The number of mobs for a base size; 0 when the base is not positive, otherwise at least 1. */
    private static int waveSize(War war, double base) {
        // Example: base 0.2 with multipliers of 1 rounds to 0 and is raised to 1.
        if (base <= 0) return 0;
        double size = base * war.sizeMultiplier * Config.FW_SIEGE_STRENGTH.get();
        // A negative power means no adaptive scaling.
        if (war.power >= 0) size *= Adaptive.sizeFactor(war.power);
        return Math.max(1, (int) Math.round(size));
    }

    /**
     * In the final wave, more attackers arrive at a fixed interval for as long as
     * the leader stands and the attackers haven't routed.
     */
    private static void tickReinforcements(ServerLevel level, War war, long now) {
        int size = waveSize(war, Config.FW_SIEGE_REINFORCE_SIZE.get());
        // Reinforcements stop for good once the leader falls or the attackers rout. They also
        // never start if no leader was placed.
        if (size <= 0 || war.leader == null || war.leaderFell || war.routed) return;
        long interval = Config.FW_SIEGE_REINFORCE_SECONDS.get() * 20L;
        // A negative value means not yet scheduled. The first call only schedules the first
        // reinforcement one interval ahead and spawns nothing.
        if (war.nextReinforcementTick < 0) {
            war.nextReinforcementTick = now + interval;
            return;
        }
        if (now < war.nextReinforcementTick) return;
        war.nextReinforcementTick = now + interval;

        War.Side raiders = war.side(1);
        // Caps the group at the configured maximum alive minus current members. Engineers are not
        // among the members.
        int room = Config.FW_WAR_MAX_ALIVE.get() - raiders.members.size();
        Faction faction = FactionRegistry.get(raiders.faction);
        if (room <= 0 || faction == null || faction.totalSpawnWeight() <= 0) return;

        net.minecraft.world.phys.Vec3 target = waveTarget(level, war);
        net.minecraft.world.phys.Vec3 anchor = findWaveAnchor(level, war, target);
        if (anchor == null) return;
        int spawned = WarManager.spawnGroup(level, war, 1, faction, anchor, target,
                Math.min(size, room), "", Config.FW_WAR_GUN_CHANCE.get(), null);
        if (spawned <= 0) return;
        // Growing the wave size keeps the morale ratio relative to everyone who arrived,
        // reinforcements included.
        war.lastWaveSize += spawned;
        raiders.initial += spawned;
        // Each reinforcement adds a quarter of the wave's build budget.
        war.buildBudget += Config.FW_SIEGE_BUILD_BLOCKS.get() / 4;
        WarManager.setDirty();

        if (!war.reinforcementsAnnounced) {
            war.reinforcementsAnnounced = true;
            Notices.radio(level, center(war), war.owner,
                    "More of them keep coming as long as their leader stands! Take him out!");
        } else {
            Notices.radio(level, center(war), war.owner,
                    "Enemy reinforcements from the "
                            + WarManager.direction(target, net.minecraft.core.BlockPos.containing(anchor)) + "!");
        }
    }

    /**
     * Replaces lost engineers once the delay started by {@link #engineerLost}
     * ({@link Config#FW_SIEGE_ENGINEER_RESPAWN} seconds) has passed.
     */
    private static void tickEngineerRefill(ServerLevel level, War war, long now) {
        // Clearing the tick before the config test means a refill is not retried later if
        // engineers are disabled.
        if (war.engineerRefillTick < 0 || now < war.engineerRefillTick || war.routed) return;
        war.engineerRefillTick = -1;
        if (Config.FW_SIEGE_BREAKERS.get() != Config.Breakers.LEADER_AND_ENGINEERS
                && (war.settlement == 0 || Config.FW_SIEGE_BREAKERS.get() == Config.Breakers.OFF)) {
            return; // engineers are not used with the current setting
        }
        Faction faction = FactionRegistry.get(war.side(1).faction);
        net.minecraft.world.phys.Vec3 target = waveTarget(level, war);
        net.minecraft.world.phys.Vec3 anchor = findWaveAnchor(level, war, target);
        if (faction != null && anchor != null) {
            spawnEngineers(level, war, faction, anchor, target);
        }
    }

    /** Starts the engineer refill delay, unless it is already running. */
    static void engineerLost(ServerLevel level, War war) {
        // Several losses during one delay share a single refill, which tops up to the full count.
        if (war.engineerRefillTick < 0) {
            war.engineerRefillTick = level.getGameTime()
                    + Config.FW_SIEGE_ENGINEER_RESPAWN.get() * 20L;
        }
    }

    /**
     * A loaded spot {@link Config#FW_SIEGE_DISTANCE} blocks from the target at a
     * random angle, trying shorter distances when none is loaded.
     */
    private static net.minecraft.world.phys.Vec3 findWaveAnchor(
            ServerLevel level, War war, net.minecraft.world.phys.Vec3 target) {
        if (war.settlement != 0) return SettlementSieges.waveAnchor(level, war);
        double dist = Config.FW_SIEGE_DISTANCE.get();
        // 3 distances × 8 random angles = up to 24 tries. For example, 48 blocks is tried as 48,
        // 36, then 24. Only chunk loading is tested, not the ground height.
        double[] scales = {1.0, 0.75, 0.5};
        for (double scale : scales) {
            for (int i = 0; i < LEADER_PICK_ATTEMPTS; i++) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
                net.minecraft.world.phys.Vec3 anchor = target.add(
                        Math.cos(angle) * dist * scale, 0.0,
                        Math.sin(angle) * dist * scale);
                if (level.isLoaded(net.minecraft.core.BlockPos.containing(anchor))) return anchor;
            }
        }
        return null; // nothing loaded even at half the distance
    }

    /** Makes a mob a fast scout. */
    private static void makeScout(Mob mob) {
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // Removed first so a second call doesn't stack the bonus.
            Modifiers.remove(speed, SCOUT_SPEED_ID);
            Modifiers.addPermanent(speed, SCOUT_SPEED_ID, SCOUT_SPEED_BONUS, Modifiers.Op.MULTIPLY_BASE);
        }
    }

    /**
     * Spawns the leader of the final wave: tougher, wearing the faction's banner,
     * and preferably a mob that can carry a gun.
     */
    private static boolean spawnLeader(ServerLevel level, War war, Faction faction,
                                       net.minecraft.world.phys.Vec3 anchor, net.minecraft.world.phys.Vec3 target) {
        // Entries marked as leaders come first.
        String event = FactionEvents.of(war);
        net.minecraft.world.entity.EntityType<?> type = null;
        Faction.SpawnEntry marked = FactionEvents.weighted(FactionEvents.leaders(faction, event), level.getRandom());
        if (marked != null) type = BuiltInRegistries.ENTITY_TYPE.get(marked.entity());
        // Otherwise try a few random picks for a mob that can carry a gun.
        for (int i = 0; i < LEADER_PICK_ATTEMPTS && type == null; i++) {
            net.minecraft.world.entity.EntityType<?> candidate =
                    BuiltInRegistries.ENTITY_TYPE.get(FactionEvents.pick(faction, event,
                            level.getRandom()).entity());
            // A throwaway probe is created to test gun carrying and is never added to the world. A
            // null probe just fails the test.
            net.minecraft.world.entity.Entity probe = candidate.create(level);
            if (probe instanceof Mob m && WarManager.canCarryGun(m, faction)) type = candidate;
            if (probe != null) probe.discard();
        }
        // Falls back to any random faction mob, gun or not.
        if (type == null) {
            type = BuiltInRegistries.ENTITY_TYPE.get(
                    FactionEvents.pick(faction, event, level.getRandom()).entity());
        }

        net.minecraft.core.BlockPos pos = WarManager.findSpawnPos(level, type, anchor, level.getRandom());
        // Without a spawn spot there is no leader. The leader and leaderFell fields are then left
        // as they were.
        if (pos == null) return false;
        Mob leader = WarManager.spawnMember(level, type, pos,
                WarManager.yawTowards(anchor, target), war, 1, faction, ROLE_LEADER, 1.0, mob -> {
                    WarManager.setTotal(mob, Attributes.MAX_HEALTH, LEADER_HEALTH_ID,
                            SiegeBalance.leaderHealth(war));
                    WarManager.setTotal(mob, Attributes.ARMOR, LEADER_ARMOR_ID,
                            SiegeBalance.leaderArmor(war));
                    mob.setHealth(mob.getMaxHealth());
                    // The faction banner on the head, never dropped.
                    mob.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD,
                            leaderBanner(level, faction));
                    mob.setDropChance(net.minecraft.world.entity.EquipmentSlot.HEAD, 0.0F);
                });
        if (leader == null) return false;
        war.side(1).members.add(leader.getUUID());
        war.leader = leader.getUUID();
        // Resets the flag so this leader's death is announced and counted.
        war.leaderFell = false;
        return true;
    }

    /** The faction's banner item, or a white banner without a faction. */
    private static net.minecraft.world.item.ItemStack leaderBanner(ServerLevel level, Faction faction) {
        if (faction == null)
            return new net.minecraft.world.item.ItemStack(net.minecraft.world.level.block.BannerBlock
                    .byColor(net.minecraft.world.item.DyeColor.WHITE));
        return FactionBanners.item(level.registryAccess(), faction);
    }

    /**
     * Once a wave has lasted {@link Config#FW_SIEGE_STRAGGLER_SECONDS} seconds,
     * the remaining attackers glow and are sent towards their march point.
     * Attackers that stay in place far from the center, or that stay missing, are
     * removed after {@link Config#FW_SIEGE_STRAGGLER_GIVE_UP} seconds.
     */
    private static void tickStragglers(ServerLevel level, War war, long now) {
        War.Side raiders = war.side(1);
        // A wave start tick of 0 or less means no wave has started yet.
        if (war.waveStartTick <= 0 || raiders.members.isEmpty()) return;
        if (now - war.waveStartTick < Config.FW_SIEGE_STRAGGLER_SECONDS.get() * 20L) return;
        if (!war.stragglers) {
            war.stragglers = true;
            WarManager.setDirty();
            Notices.radio(level, center(war), war.owner,
                    "The last of them are holding back. They're marked, hunt them down!");
        }
        // Checks run on the first 20 ticks of each 100-tick window, counted from the wave start
        // rather than from world time.
        if ((now - war.waveStartTick) % STRAGGLER_CHECK_TICKS >= 20) return;
        long giveUp = Config.FW_SIEGE_STRAGGLER_GIVE_UP.get() * 20L;
        Map<UUID, Straggler> known = STRAGGLERS.computeIfAbsent(war.id, key -> new HashMap<>());
        net.minecraft.world.phys.Vec3 commander = center(war);
        // Attackers this close to the center are never removed.
        Settlement settlement = SettlementSieges.settlement(level, war);
        double near = settlement != null ? settlement.outerRadius + 16.0 : 32.0;
        // Iterates a copy because members are removed inside the loop.
        for (UUID id : new java.util.ArrayList<>(raiders.members)) {
            if (war.fleeing.containsKey(id)) continue; // handled by tickFleeing
            Straggler last = known.get(id);
            net.minecraft.world.entity.Entity entity = level.getEntity(id);
            if (!(entity instanceof Mob mob) || !mob.isAlive()) {
                // Not loaded or dead: remember since when it has been missing.
                long missingSince = last != null && last.missingSince() >= 0
                        ? last.missingSince() : now;
                known.put(id, new Straggler(last == null ? null : last.pos(),
                        last == null ? now : last.since(), missingSince));
                // A missing attacker can't be discarded because its entity isn't available; it is
                // only dropped from the members and the tracking map.
                if (now - missingSince >= giveUp) {
                    raiders.members.remove(id);
                    known.remove(id);
                    WarManager.setDirty();
                }
                continue;
            }
            // Glowing marks them through walls.
            mob.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.GLOWING, 160, 0, false, false));
            // Goal-driven mobs without a target are sent to their march point.
            if (mob.getTarget() == null
                    && !FactionTargetGoal.usesBrain(mob)
                    && mob instanceof net.minecraft.world.entity.PathfinderMob walker) {
                net.minecraft.world.phys.Vec3 goal = marchPoint(mob);
                // Only goal-driven mobs are steered here; brain mobs are handled by
                // steerBrainAttackers.
                if (goal != null) walker.getNavigation().moveTo(goal.x, goal.y, goal.z, 1.15);
            }
            net.minecraft.world.phys.Vec3 pos = mob.position();
            // A move of more than 2 blocks (4.0 squared) restarts the stay timer; smaller moves
            // keep the old "since" so slow shuffling still counts as staying.
            if (last == null || last.pos() == null || pos.distanceToSqr(last.pos()) > 4.0) {
                known.put(id, new Straggler(pos, now, -1));
                continue;
            }
            // It has barely moved since the last observation.
            double dx = pos.x - commander.x, dz = pos.z - commander.z;
            // Horizontal distance only. With the default radius of 32 blocks (1024 squared),
            // nearby attackers are never removed however long they stand still.
            if (dx * dx + dz * dz <= near * near) continue;
            if (now - last.since() >= giveUp) {
                mob.discard();
                raiders.members.remove(id);
                known.remove(id);
                WarManager.setDirty();
            }
        }
    }

    /**
     * Morale. Once the leader has fallen and at least {@link Config#FW_SIEGE_MORALE}
     * of the wave is gone, all remaining attackers and engineers flee.
     */
    private static void checkMorale(ServerLevel level, War war, long now) {
        if (war.routed || !war.leaderFell || war.lastWaveSize <= 0) return;
        War.Side raiders = war.side(1);
        // Example: 20 attackers this wave (reinforcements included) and 6 members left gives 0.7
        // lost. Engineers are not in the members, so they don't count.
        double lost = 1.0 - (double) raiders.members.size() / war.lastWaveSize;
        // An empty side is left to the defeat check in tick, which ends the war instead of
        // routing.
        if (lost < Config.FW_SIEGE_MORALE.get() || raiders.members.isEmpty()) return;
        war.routed = true;
        // Engineers flee too, although they are not members.
        for (UUID uuid : raiders.members) war.fleeing.put(uuid, now);
        for (UUID uuid : war.engineers) war.fleeing.put(uuid, now);
        WarManager.setDirty();
        Notices.radio(level, center(war), war.owner,
                "They're breaking! The enemy is retreating!");
    }

    /**
     * Fleeing mobs run away from the center (or from the hunted player) and are
     * discarded after {@link #FLEE_TICKS}.
     */
    static void tickFleeing(ServerLevel level, War war, long now) {
        if (war.fleeing.isEmpty()) return;
        net.minecraft.world.phys.Vec3 commander = center(war);
        if (war.isHunt() && war.owner != null) {
            // Hunters run from the hunted player.
            net.minecraft.server.level.ServerPlayer prey =
                    level.getServer().getPlayerList().getPlayer(war.owner);
            // The hunted player is used only while in this level; otherwise mobs run from the war
            // center.
            if (prey != null && prey.level() == level) commander = prey.position();
        }
        for (Map.Entry<UUID, Long> entry : new java.util.ArrayList<>(war.fleeing.entrySet())) {
            net.minecraft.world.entity.Entity entity = level.getEntity(entry.getKey());
            // FLEE_TICKS is 160 ticks (8 s). After that the mob leaves every list. It is discarded
            // only if loaded; otherwise it is just forgotten.
            if (now - entry.getValue() > FLEE_TICKS) {
                if (entity != null) entity.discard();
                war.fleeing.remove(entry.getKey());
                war.side(1).members.remove(entry.getKey());
                war.engineers.remove(entry.getKey());
                WarManager.setDirty();
                continue;
            }
            if (entity instanceof Mob mob && mob.isAlive()) {
                net.minecraft.world.phys.Vec3 away = mob.position().subtract(commander);
                // A mob standing exactly on the center would give a zero vector to normalize, so
                // it runs along +x instead.
                if (away.lengthSqr() < 1.0E-4) away = new net.minecraft.world.phys.Vec3(1, 0, 0);
                else away = away.normalize();
                // The goal is 24 blocks further along the escape direction and is recomputed every
                // tick, so it keeps moving ahead of the mob.
                net.minecraft.world.phys.Vec3 goal = mob.position().add(away.scale(24.0));
                mob.setTarget(null);
                // Brain mobs get a walk target; engineers and goal mobs use navigation.
                if (FactionTargetGoal.usesBrain(mob) && !isEngineer(mob)) {
                    mob.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
                    mob.getBrain().setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET,
                            new net.minecraft.world.entity.ai.memory.WalkTarget(goal,
                                    1.3F, 2));
                } else {
                    mob.getNavigation().moveTo(goal.x, goal.y, goal.z, 1.3);
                }
            }
        }
    }

    /**
     * Brain-driven attackers without an attack target are walked towards the
     * settlement gate or the commander.
     */
    private static void steerBrainAttackers(ServerLevel level, War war, LivingEntity commander) {
        if (commander == null) return;
        for (UUID id : war.side(1).members) {
            if (war.fleeing.containsKey(id)) continue;
            if (!(level.getEntity(id) instanceof Mob mob)) continue;
            if (!FactionTargetGoal.usesBrain(mob)) continue;
            if (mob.getBrain().hasMemoryValue(
                    net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET)) continue;
            net.minecraft.world.phys.Vec3 gate = war.settlement != 0
                    ? SettlementSieges.gatePoint(level, war, mob) : null;
            if (gate != null) {
                // 36.0 and 64.0 are squared distances: 6 blocks to the gate and 8 to the
                // commander.
                if (mob.distanceToSqr(gate) > 36.0) {
                    mob.getBrain().setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET,
                            new net.minecraft.world.entity.ai.memory.WalkTarget(gate, 1.0F, 4));
                }
                continue;
            }
            if (mob.distanceToSqr(commander) <= 64.0) continue;
            mob.getBrain().setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET,
                    new net.minecraft.world.entity.ai.memory.WalkTarget(commander, 1.0F, 6));
        }
    }

    /**
     * Where an attacker should march: the settlement gate if there is one,
     * otherwise the commander. Null when the mob has no commander to march to.
     */
    public static net.minecraft.world.phys.Vec3 marchPoint(Mob mob) {
        LivingEntity commander = commanderFor(mob);
        if (commander == null || !(mob.level() instanceof ServerLevel level)) return null;
        War war = warOf(mob);
        if (war != null && war.settlement != 0) {
            net.minecraft.world.phys.Vec3 gate = SettlementSieges.gatePoint(level, war, mob);
            if (gate != null) return gate;
        }
        return commander.position();
    }

    /**
     * A war member died. The commander's death loses the siege; the leader's
     * death is announced.
     */
    static void onMemberDeath(ServerLevel level, War war, LivingEntity dying) {
        long now = WarManager.now(level.getServer());
        // The commander's death gives the attackers the win.
        if (dying.getUUID().equals(war.commander)) {
            WarManager.finish(level, war, 1, now);
            return;
        }
        // Only the leader's first death is announced.
        if (dying.getUUID().equals(war.leader) && !war.leaderFell) {
            war.leaderFell = true;
            WarManager.setDirty();
            Notices.radio(level, center(war), war.owner,
                    "Their leader has fallen! Keep pushing!");
        }
    }

    static void onFinish(ServerLevel level, War war) {
        WarChest.onFinish(level, war);
        WarPerks.onFinish(level, war);
        removeBossBar(war);
        STRAGGLERS.remove(war.id);
        // This war's engineers lose their shield when it ends.
        SHIELDED.removeAll(war.engineers);
        if (war.settlement != 0) SettlementSieges.onFinish(level, war);
        // All remaining attackers and engineers flee.
        for (UUID uuid : war.side(1).members) war.fleeing.putIfAbsent(uuid, war.endTick);
        for (UUID uuid : war.engineers) war.fleeing.putIfAbsent(uuid, war.endTick);
        WarManager.setDirty();
        // Settlement sieges get no notice, chest, coins or reputation from this method.
        if (war.settlement != 0) return;
        net.minecraft.world.phys.Vec3 at = center(war);
        if (war.winner == 0) {
            Notices.send(level, at, war.owner, Notices.Kind.SIEGE,
                    net.minecraft.network.chat.Component.literal("VICTORY")
                            .withStyle(net.minecraft.ChatFormatting.GREEN, net.minecraft.ChatFormatting.BOLD),
                    player -> net.minecraft.network.chat.Component.literal("The ")
                            .withStyle(net.minecraft.ChatFormatting.GRAY)
                            .append(WarManager.factionName(war, 1))
                            .append(net.minecraft.network.chat.Component
                                    .literal(" were driven off")
                                    .withStyle(net.minecraft.ChatFormatting.GRAY)),
                    false);
            // A chest is placed only when the reward setting is on; the radio line depends on
            // whether placement succeeded.
            boolean chest = Config.FW_SIEGE_REWARD.get() && placeRewardChest(level, war);
            for (ServerPlayer player : defenders(level, war)) {
                Coins.reward(player, Config.COINS_SIEGE_WON.get(), "siege won");
            }
            // Factions hostile to the attackers think better of the owner.
            ServerPlayer owner = war.owner == null ? null
                    : level.getServer().getPlayerList().getPlayer(war.owner);
            Faction raiders = FactionRegistry.get(war.side(1).faction);
            // Reputation and mercenary rewards need the owner online.
            if (owner != null && raiders != null) {
                for (Faction faction : FactionRegistry.all()) {
                    if (faction.isHostileTo(raiders)) {
                        Reputation.add(owner, faction, Config.REP_SIEGE_WON.get());
                    }
                }
                Mercenaries.maybeReward(owner, Mercenaries.siegeContractFaction(
                        owner, raiders, owner.getRandom()), "Word of your victory spread.");
            }
            Notices.radio(level, at, war.owner,
                    chest ? "We held the line! I left you some supplies right next to me."
                            : "We held the line! Well done.");
        } else if (war.winner == 1 && war.surrendered) {
            Notices.send(level, at, war.owner, Notices.Kind.SIEGE,
                    net.minecraft.network.chat.Component.literal("SURRENDERED")
                            .withStyle(net.minecraft.ChatFormatting.YELLOW, net.minecraft.ChatFormatting.BOLD),
                    player -> net.minecraft.network.chat.Component.literal("The ")
                            .withStyle(net.minecraft.ChatFormatting.GRAY)
                            .append(WarManager.factionName(war, 1))
                            .append(net.minecraft.network.chat.Component
                                    .literal(" plundered the base and withdraw")
                                    .withStyle(net.minecraft.ChatFormatting.GRAY)),
                    false);
            Notices.radio(level, at, war.owner,
                    "We lowered our banner. They took what they wanted, at least we're alive.");
        } else if (war.winner == 1) {
            Notices.send(level, at, war.owner, Notices.Kind.SIEGE,
                    net.minecraft.network.chat.Component.literal("SIEGE LOST")
                            .withStyle(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.BOLD),
                    player -> net.minecraft.network.chat.Component.literal("Your commander has fallen to the ")
                            .withStyle(net.minecraft.ChatFormatting.GRAY)
                            .append(WarManager.factionName(war, 1)),
                    true);
        } else {
            Notices.send(level, at, war.owner, Notices.Kind.SIEGE,
                    net.minecraft.network.chat.Component.literal("Siege over")
                            .withStyle(net.minecraft.ChatFormatting.GRAY),
                    player -> net.minecraft.network.chat.Component.literal("The ")
                            .withStyle(net.minecraft.ChatFormatting.GRAY)
                            .append(WarManager.factionName(war, 1))
                            .append(net.minecraft.network.chat.Component
                                    .literal(" withdrew")
                                    .withStyle(net.minecraft.ChatFormatting.GRAY)),
                    false);
        }
    }

    /**
     * Living, non-spectating players in range who defend: the owner, their team
     * and players hostile to the attackers.
     */
    static List<ServerPlayer> defenders(ServerLevel level, War war) {
        List<ServerPlayer> out = new ArrayList<>();
        net.minecraft.world.phys.Vec3 at = center(war);
        for (ServerPlayer player : level.players()) {
            java.util.UUID id = player.getUUID();
            // A player defends as the owner, as a teammate of the owner, or as a player hostile to
            // the attackers. Being hostile to the defenders overrides all of these.
            boolean onTheirSide = id.equals(war.owner)
                    || dev.lorvilor.teams.Teams.sameTeam(war.owner, id)
                    || war.side(1).hostilePlayers.contains(id);
            if (onTheirSide
                    && !war.side(0).hostilePlayers.contains(id)
                    && player.isSpectator() == false && player.isAlive()
                    && Notices.isInRange(player, at)) {
                out.add(player);
            }
        }
        return out;
    }

    static void onRemoved(War war) {
        removeBossBar(war);
        // A stopped siege never reaches onFinish, so its straggler and shield entries go here.
        STRAGGLERS.remove(war.id);
        SHIELDED.removeAll(war.engineers);
    }

    // --- Reward ------------------------------------------------------------

    /** Places a reward chest next to the commander, or next to the center. */
    static boolean placeRewardChest(ServerLevel level, War war) {
        LivingEntity commander = commanderEntity(level, war);
        return placeRewardChest(level, commander != null
                ? commander.blockPosition() : war.center) != null;
    }

    /**
     * Places a reward chest on a free spot with solid ground beside {@code base},
     * up to two blocks higher. Returns its position, or null when there is no room.
     */
    static net.minecraft.core.BlockPos placeRewardChest(ServerLevel level, net.minecraft.core.BlockPos base) {
        // Tries the lowest height first, then each horizontal side in order; the first fit wins.
        for (int dy = 0; dy <= 2; dy++) {
            for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                net.minecraft.core.BlockPos pos = base.relative(direction).above(dy);
                // The spot must be replaceable and stand on a block whose top face is sturdy.
                if (level.getBlockState(pos).canBeReplaced()
                        && level.getBlockState(pos.below())
                        .isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)) {
                    level.setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState());
                    dev.lorvilor.platform.Loot.setChestLoot(level, pos, REWARD_LOOT);
                    // Let players open it even inside a protected settlement.
                    SettlementProtection.allowContainer(level, pos);
                    return pos;
                }
            }
        }
        return null;
    }

    // --- Queries ----------------------------------------------------------------------

    /** The war's commander if it is loaded and alive, otherwise null. */
    public static LivingEntity commanderEntity(ServerLevel level, War war) {
        if (level == null || war.commander == null) return null;
        return level.getEntity(war.commander) instanceof LivingEntity alive && alive.isAlive()
                ? alive : null;
    }

    /** The commander an attacking mob of a running siege marches on, if any. */
    public static LivingEntity commanderFor(Mob mob) {
        WarMember member = Factions.member(mob);
        if (member == null || member.side() != 1 || !(mob.level() instanceof ServerLevel level)) return null;
        War war = WarManager.get(member.war());
        // Fleeing attackers no longer have a commander to march on.
        if (war == null || !war.isSiege() || !war.isRunning() || war.fleeing.containsKey(mob.getUUID())) return null;
        return commanderEntity(level, war);
    }

    /**
     * Marks progress when the nearest goal-driven attackers can path to the
     * commander, or when the settlement attackers are advancing.
     */
    private static void checkProgress(ServerLevel level, War war, LivingEntity commander, long now) {
        // A zero lastProgressTick means "not started"; the first call only sets it. While the
        // commander is unloaded the timer keeps being reset, so the siege can't become stuck then.
        if (commander == null || war.lastProgressTick == 0) {
            war.lastProgressTick = now;
            return;
        }
        if (war.settlement != 0 && SettlementSieges.attackersAdvancing(level, war)) {
            markProgress(level, war, now);
            return;
        }
        List<net.minecraft.world.entity.PathfinderMob> alive = new ArrayList<>();
        for (UUID uuid : war.side(1).members) {
            if (war.fleeing.containsKey(uuid)) continue;
            if (level.getEntity(uuid) instanceof net.minecraft.world.entity.PathfinderMob mob
                    && mob.isAlive()
                    // Brain-driven mobs are steered separately and not path-checked.
                    && !FactionTargetGoal.usesBrain(mob)) {
                alive.add(mob);
            }
        }
        // With no goal-driven attackers left, the timer is reset. Waves made only of brain-driven
        // mobs therefore never become stuck through this check.
        if (alive.isEmpty()) {
            war.lastProgressTick = now;
            return;
        }
        // Nearest first.
        alive.sort(java.util.Comparator.comparingDouble(mob -> mob.distanceToSqr(commander)));
        for (int i = 0; i < Math.min(PATH_CHECK_MOBS, alive.size()); i++) {
            net.minecraft.world.level.pathfinder.Path path =
                    alive.get(i).getNavigation().createPath(commander, 1);
            if (path != null && path.canReach()) {
                markProgress(level, war, now);
                return;
            }
        }
    }

    private static void markProgress(ServerLevel level, War war, long now) {
        war.lastProgressTick = now;
        if (war.stuck) {
            war.stuck = false;
            WarManager.setDirty();
        }
    }

    /** Damage to the commander counts as progress. */
    public static void onCommanderDamaged(ServerLevel level, War war) {
        markProgress(level, war, WarManager.now(level.getServer()));
    }

    /**
     * Without progress for {@link Config#FW_SIEGE_STUCK_SECONDS}, the attackers
     * either start breaking through (when allowed) or pull back. In the final
     * wave they also give up after the give-up time if they can no longer break,
     * or after three times that in any case.
     */
    private static void handleStuck(ServerLevel level, War war, long now) {
        long limit = Config.FW_SIEGE_STUCK_SECONDS.get() * 20L;
        if (war.lastProgressTick == 0 || now - war.lastProgressTick < limit) return;
        // Cancelling is forced when the config says CANCEL, when mobGriefing is off, or when
        // breakers are OFF. In those cases the siege ends with no winner (-1).
        boolean mayDig = level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_MOBGRIEFING);
        if (Config.FW_SIEGE_UNREACHABLE.get() == Config.UnreachableAction.CANCEL
                || !mayDig || Config.FW_SIEGE_BREAKERS.get() == Config.Breakers.OFF) {
            Notices.radio(level, center(war), war.owner,
                    "They can't find a way to us and are pulling back.");
            WarManager.finish(level, war, War.NO_WINNER, now);
            return;
        }
        if (!war.stuck) {
            war.stuck = true;
            WarManager.setDirty();
            Notices.radio(level, center(war), war.owner,
                    war.settlement != 0
                            ? "They're storming the walls!"
                            : "They're digging their way through to us!");
        }
        // Before the final wave, being stuck only sets the flag and the notice; waves never give
        // up.
        if (war.wave < LAST_WAVE) return;
        // Only the final wave can give up. Example with 60 s stuck time and 120 s give-up: after
        // 180 s without progress it ends if nobody can break, and after 60 + 360 = 420 s it ends
        // regardless.
        if (now - war.lastProgressTick > limit + Config.FW_SIEGE_GIVE_UP_SECONDS.get() * 20L
                && (!canStillBreak(war)
                || now - war.lastProgressTick > limit
                + 3L * Config.FW_SIEGE_GIVE_UP_SECONDS.get() * 20L)) {
            Notices.radio(level, center(war), war.owner, "They gave up and are withdrawing!");
            WarManager.finish(level, war, War.NO_WINNER, now);
        }
    }

    // --- Breaking and building --------------------------------------------------

    /**
     * Whether attackers may break the block at {@code pos}: not air, fluid or
     * {@link #UNBREAKABLE}; inside a settlement only the besieged settlement's
     * gate blocks; elsewhere up to {@link Config#FW_SIEGE_MAX_HARDNESS}.
     */
    public static boolean canBreak(ServerLevel level, War war, net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        // Air, fluids and tagged blocks are never broken.
        if (state.isAir() || !state.getFluidState().isEmpty()
                || state.is(UNBREAKABLE)) return false;
        // Inside any settlement, only gate blocks of the besieged settlement may be broken; with a
        // null war, nothing there is breakable.
        if (SettlementProtection.settlementAt(level, pos) != null) {
            return war != null && war.settlement != 0
                    && SettlementSieges.isGateBlock(level, war, pos);
        }
        float hardness = state.getDestroySpeed(level, pos);
        // Negative hardness marks blocks that can't be mined, such as bedrock.
        return hardness >= 0
                && hardness <= Config.FW_SIEGE_MAX_HARDNESS.get();
    }

    /**
     * The running siege in which this attacker may break and build blocks, or
     * null. Requires breakers enabled and the mobGriefing rule.
     */
    public static War breakBuildWar(Mob mob) {
        if (!Factions.enabled() || Config.FW_SIEGE_BREAKERS.get() == Config.Breakers.OFF
                || !(mob.level() instanceof ServerLevel level)
                || !level.getGameRules().getBoolean(
                net.minecraft.world.level.GameRules.RULE_MOBGRIEFING)) return null;
        WarMember member = Factions.member(mob);
        if (member == null || member.side() != 1) return null;
        War war = WarManager.get(member.war());
        // Fleeing attackers stop breaking and building.
        return war == null || !war.isSiege() || !war.isRunning()
                || war.fleeing.containsKey(mob.getUUID()) ? null : war;
    }

    /** A broken block counts as progress. */
    public static void onAttackerBrokeBlock(ServerLevel level, War war) {
        markProgress(level, war, WarManager.now(level.getServer()));
    }

    /** Whether anyone on the attacking side can still break blocks. */
    private static boolean canStillBreak(War war) {
        return switch (Config.FW_SIEGE_BREAKERS.get()) {
            // Before the final wave this always reports true, so give-up never applies early.
            case ALL_ATTACKERS -> !war.side(1).members.isEmpty() || war.wave < LAST_WAVE;
            case LEADER_AND_ENGINEERS -> war.wave < LAST_WAVE
                    || (war.leader != null && !war.leaderFell);
            case OFF -> false;
        };
    }

    /** The war an entity is a member of, or null. */
    public static War warOf(net.minecraft.world.entity.Entity entity) {
        WarMember member = Factions.member(entity);
        return member == null ? null : WarManager.get(member.war());
    }

    // --- Engineers ------------------------------------------------------------------

    public static boolean isEngineer(net.minecraft.world.entity.Entity entity) {
        WarMember member = Factions.member(entity);
        return member != null && ROLE_ENGINEER.equals(member.role());
    }

    /** A player carrying a gun may only hurt armed engineers. */
    public static boolean canHurtEngineer(net.minecraft.world.entity.player.Player player,
                                          net.minecraft.world.entity.Entity engineer) {
        // Armed engineers can always be hurt; unarmed ones only by players carrying no gun.
        return Breach.isArmed(engineer) || !carriesGun(player);
    }

    /** Whether the player has a gun anywhere in the inventory (only with TACZ). */
    public static boolean carriesGun(net.minecraft.world.entity.player.Player player) {
        if (!Guns.TACZ) return false;
        // Checks every slot the inventory reports, which in vanilla includes armor and offhand.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (Guns.isGun(player.getInventory().getItem(i))) return true;
        }
        return false;
    }

    public static boolean isShielded(net.minecraft.world.entity.Entity engineer) {
        return SHIELDED.contains(engineer.getUUID());
    }

    /**
     * An unarmed engineer is shielded while a non-spectating player carrying a
     * gun is within {@link #SHIELD_RANGE}.
     */
    private static void updateShields(ServerLevel level, War war) {
        // SHIELDED is shared by all wars, but each war only updates its own engineers.
        for (UUID id : war.engineers) {
            net.minecraft.world.entity.Entity engineer = level.getEntity(id);
            boolean shielded = false;
            // An unloaded or armed engineer, or any engineer without TACZ, loses its shield.
            if (engineer != null && Guns.TACZ && !Breach.isArmed(engineer)) {
                for (net.minecraft.server.level.ServerPlayer player : level.players()) {
                    if (player.isSpectator()
                            || player.distanceToSqr(engineer) > SHIELD_RANGE * SHIELD_RANGE) {
                        continue;
                    }
                    if (carriesGun(player)) {
                        shielded = true;
                        break;
                    }
                }
            }
            if (shielded) SHIELDED.add(id);
            else SHIELDED.remove(id);
        }
    }

    /** The running siege this engineer works for, or null. Requires the mobGriefing rule. */
    public static War engineerWar(Mob mob) {
        if (!Factions.enabled() || !isEngineer(mob)
                || !(mob.level() instanceof ServerLevel level)
                || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return null;
        War war = warOf(mob);
        return war == null || !war.isSiege() || !war.isRunning()
                || war.fleeing.containsKey(mob.getUUID()) ? null : war;
    }

    /** The block the attackers build with. Fallback: cobblestone. */
    public static BlockState buildBlock(War war) {
        Faction faction = FactionRegistry.get(war.side(1).faction);
        if (faction != null) {
            Block block = BuiltInRegistries.BLOCK.get(faction.buildBlock());
            // An unknown id resolves to air in the block registry, which falls back to
            // cobblestone.
            if (block != net.minecraft.world.level.block.Blocks.AIR) {
                return block.defaultBlockState();
            }
        }
        return net.minecraft.world.level.block.Blocks.COBBLESTONE.defaultBlockState();
    }

    /** Takes one block from the build budget; false when it is used up. */
    static boolean useBuildBudget(War war) {
        // Once the budget reaches 0 it stays exhausted until the next wave or reinforcement
        // refills it.
        if (war.buildBudget <= 0) return false;
        war.buildBudget--;
        WarManager.setDirty();
        return true;
    }

    /** Tops the engineers up to the configured number. */
    private static void spawnEngineers(ServerLevel level, War war, Faction faction,
                                       net.minecraft.world.phys.Vec3 anchor, net.minecraft.world.phys.Vec3 target) {
        // Unloaded engineers are pruned too, so an engineer that is merely out of loaded chunks is
        // counted as lost and replaced.
        war.engineers.removeIf(id -> {
            net.minecraft.world.entity.Entity entity = level.getEntity(id);
            return !(entity instanceof Mob alive) || !alive.isAlive();
        });
        int wanted = Config.FW_SIEGE_ENGINEERS.get();
        if (war.settlement != 0 && wanted > 0) {
            // Settlements scale with the siege size, at least two, plus extras.
            wanted = Math.max(2, Math.round(wanted * war.sizeMultiplier))
                    + SettlementSieges.extraEngineers(level, war);
        }
        int missing = wanted - war.engineers.size();
        for (int i = 0; i < missing; i++) {
            EntityType<?> type = engineerType(level, faction, FactionEvents.of(war));
            // Returning ends the loop because no type can ever be found; a missing spawn spot only
            // skips one engineer.
            if (type == null) return; // no mob of the faction can be an engineer
            net.minecraft.core.BlockPos pos = WarManager.findSpawnPos(level, type, anchor, level.getRandom());
            if (pos == null) continue;
            BlockState block = buildBlock(war);
            Mob engineer = WarManager.spawnMember(level, type, pos, WarManager.yawTowards(anchor, target),
                    war, 1, faction, ROLE_ENGINEER, 0.0, mob -> {
                        // The engineer holds its build block, which it never drops; the offhand is
                        // emptied.
                        mob.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                                new ItemStack(block.getBlock()));
                        mob.setDropChance(net.minecraft.world.entity.EquipmentSlot.MAINHAND, 0.0F);
                        mob.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                    });
            if (engineer != null) {
                // Engineers are tracked apart from the attacking members.
                war.side(1).members.remove(engineer.getUUID());
                war.engineers.add(engineer.getUUID());
                WarManager.setDirty();
            }
        }
    }

    /**
     * A random faction mob that can carry a gun, preferring goal-driven mobs
     * over brain-driven ones. Null (with a warning) when there is none.
     */
    private static EntityType<?> engineerType(ServerLevel level, Faction faction, String event) {
        java.util.List<EntityType<?>> goalFit = new ArrayList<>();
        java.util.List<EntityType<?>> brainFit = new ArrayList<>();
        java.util.Set<EntityType<?>> seen = new java.util.HashSet<>();
        for (Faction.SpawnEntry entry : FactionEvents.spawns(faction, event)) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(entry.entity());
            // Spawn entries may repeat a type; each type is probed once.
            if (!seen.add(type)) continue;
            net.minecraft.world.entity.Entity probe = type.create(level);
            if (probe == null) continue;
            boolean canArm = probe instanceof PathfinderMob walker
                    && WarManager.canCarryGun(walker, faction);
            boolean brain = probe instanceof Mob m && FactionTargetGoal.usesBrain(m);
            probe.discard();
            if (canArm) (brain ? brainFit : goalFit).add(type);
        }
        // Goal-driven mobs are preferred; brain-driven ones are used only when no goal-driven mob
        // can carry a gun.
        List<EntityType<?>> pool = goalFit.isEmpty() ? brainFit : goalFit;
        if (pool.isEmpty()) {
            LorviLor.LOGGER.warn("[Faction Wars] Faction {} has no mob with hands, " +
                    "so it can't have engineers", faction.id());
            return null;
        }
        return pool.get(level.getRandom().nextInt(pool.size()));
    }

    public static boolean isCommander(net.minecraft.world.entity.Entity entity) {
        WarMember member = Factions.member(entity);
        return member != null && ROLE_COMMANDER.equals(member.role());
    }

    // --- Boss bar ----------------------------------------------

    /**
     * Updates the siege's boss bar with the commander's health and shows it to
     * players in range and to the owner.
     */
    private static void updateBossBar(ServerLevel level, War war, LivingEntity commander) {
        // The title is fixed when the bar is created. A commander not loaded at that moment shows
        // as "Lord", and later name changes are not shown.
        ServerBossEvent bar = BOSS_BARS.computeIfAbsent(war.id, id -> {
            // Settlement sieges show the lord's name.
            net.minecraft.network.chat.Component title =
                    war.settlement != 0
                        ? net.minecraft.network.chat.Component.literal(
                                (commander != null ? commander.getName().getString() : "Lord")
                                        + " - ").withStyle(net.minecraft.ChatFormatting.GOLD)
                                .append(WarManager.factionName(war, 0))
                        : net.minecraft.network.chat.Component.literal("Commander - ")
                                .withStyle(net.minecraft.ChatFormatting.GOLD)
                                .append(WarManager.factionName(war, 0));
            ServerBossEvent created = new ServerBossEvent(title, BossEvent.BossBarColor.RED,
                    BossEvent.BossBarOverlay.NOTCHED_10);
            created.setDarkenScreen(false);
            return created;
        });
        // While the commander is unloaded, the bar keeps its last value.
        if (commander != null) {
            bar.setProgress(net.minecraft.util.Mth.clamp(
                    commander.getHealth() / commander.getMaxHealth(), 0.0F, 1.0F));
        }
        net.minecraft.world.phys.Vec3 center = center(war);
        // Iterates a copy because players are removed; this drops players who left the level or
        // disconnected.
        for (ServerPlayer present : new java.util.ArrayList<>(bar.getPlayers())) {
            if (present.level() != level || present.hasDisconnected()) {
                bar.removePlayer(present);
            }
        }
        for (ServerPlayer player : level.players()) {
            // The owner sees the bar anywhere in this level, even out of range.
            boolean near = Notices.isInRange(player, center)
                    || player.getUUID().equals(war.owner);
            if (near && !bar.getPlayers().contains(player)) bar.addPlayer(player);
            else if (!near && bar.getPlayers().contains(player)) bar.removePlayer(player);
        }
    }

    private static void removeBossBar(War war) {
        ServerBossEvent bar = BOSS_BARS.remove(war.id);
        if (bar != null) bar.removeAllPlayers();
    }
}
