package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.ai.GoalNames;
import dev.lorvilor.coins.Coins;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.events.Bases;
import dev.lorvilor.factions.events.NaturalEvents;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.platform.Loot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Trading caravans: a trader with guards and pack animals walks a waypoint route. Nearby players
 * can escort it, help the raiders or stay out; escorts near the trader on arrival get a reward
 * chest. Route planning, travel, raids and rewards live here; trading lives in CaravanTrade.
 */
public final class CaravanManager {

    private CaravanManager() {}

    /** Resets per-server caches. */
    static void reset() {
        PROGRESS.clear();
        // Players are detached before the map is cleared, so no client keeps showing an orphaned
        // bar.
        for (ServerBossEvent bar : BOSS_BARS.values()) bar.removeAllPlayers();
        BOSS_BARS.clear();
        BAR_PHASES.clear();
        LAST_ATTACK_NOTICE.clear();
        CaravanTrade.reset();
    }

    /** Member roles of a caravan. */
    public static final String ROLE_TRADER = "Trader";
    public static final String ROLE_PACK = "Pack Animal";
    public static final String ROLE_GUARD = "Guard";

    /** Spacing between route waypoints in blocks. */
    private static final int WAYPOINT_SPACING = 16;
    /** Number of planned waypoints kept ahead of the caravan. */
    private static final int LOOKAHEAD = 3;

    /** Distance at which a waypoint counts as reached. */
    private static final double ARRIVE_DISTANCE = 3.0;
    /** Followers further from the trader than this walk after it. */
    private static final double FOLLOW_DISTANCE = 5.0;
    /** If followers lag further behind than this, the whole caravan waits for them. */
    private static final double WAIT_DISTANCE = 12.0;
    /** Followers that get further behind are teleported (only when no player is near). */
    private static final double TELEPORT_DISTANCE = 32.0;
    private static final double MAX_STEP = 8.0;

    private static final double TRADER_SPEED = 0.25;
    private static final double FOLLOW_SPEED = 0.32;

    /** Lateral offsets when searching for a usable route block (in blocks, symmetric). */
    private static final int[] SIDE_OFFSETS = {0, 6, -6, 12, -12, 18, -18};

    /** Defaults of the caravan composition, used when tools pass a negative power. */
    public static final int GUARDS = 2;

    /** Upper bound of the power-scaled guard squad. */
    public static final int MAX_GUARDS = 6;

    /** Power-scaled guard squad, at least one guard. */
    public static int guards(float power) {
        // Negative power returns exactly GUARDS; otherwise the scaled size is held within 1 to
        // MAX_GUARDS.
        return power < 0f ? GUARDS : Mth.clamp(Adaptive.scaleSize(GUARDS, power), 1, MAX_GUARDS);
    }

    /** Power-scaled number of raid waves on the route (at least 1). */
    public static int waves(float power) {
        if (power < 0f) return Config.FW_CARAVAN_WAVES.get();
        // Rounded to the nearest wave and never below 1; the negative-power default is returned as
        // configured.
        return Math.max(1, (int) Math.round(Adaptive.curve(power, Config.FW_CARAVAN_WAVES_ZERO.get(),
                Config.FW_CARAVAN_WAVES.get(), Config.FW_CARAVAN_WAVES_MAX.get())));
    }

    /** Power-scaled route length in blocks, derived from the wave count: one wave per stretch. */
    public static double routeLength(float power) {
        // Example: 3 waves, 40 blocks per wave and 20 extra blocks give a 140-block route.
        return waves(power) * Config.FW_CARAVAN_BLOCKS_PER_WAVE.get() + Config.FW_CARAVAN_EXTRA_BLOCKS.get();
    }

    /** Power-scaled trader health. */
    public static double traderHealth(float power) {
        if (power < 0f) return Config.FW_CARAVAN_TRADER_HEALTH.get();
        return Adaptive.curve(power, Config.FW_CARAVAN_TRADER_HEALTH_ZERO.get(),
                Config.FW_CARAVAN_TRADER_HEALTH.get(), Config.FW_CARAVAN_TRADER_HEALTH_MAX.get());
    }

    /** A dispatchable caravan type. */
    public record Kind(String faction, ResourceLocation trader, ResourceLocation guard, ResourceLocation pack,
                       boolean night) {}

    /** All caravan-capable factions defined in factions.json. */
    public static List<Kind> kinds() {
        List<Kind> all = new ArrayList<>();
        for (Faction f : FactionRegistry.all()) {
            Faction.Caravan c = f.caravan();
            if (c != null) all.add(new Kind(f.id(), c.trader(), c.guard(), c.pack(), c.night()));
        }
        return all;
    }

    /* ------------------------------------------------------------------ */
    /* Starting a caravan                                                  */
    /* ------------------------------------------------------------------ */

    /**
     * Starts a caravan war: spawns trader, guards and pack animals at {@code start} and plans the
     * route past the player.
     *
     * @param power difficulty level (for tools/testing); negative uses neutral defaults
     */
    public static WarManager.StartResult start(ServerLevel level, ServerPlayer owner, Kind kind,
                                               Vec3 start, float power) {
        WarData data = WarManager.data();
        if (data == null) return WarManager.StartResult.fail("World data is not ready yet.");

        Faction caravanFaction = FactionRegistry.get(kind.faction());
        if (caravanFaction == null) {
            return WarManager.StartResult.fail("Caravan faction '" + kind.faction() + "' does not exist in factions.json.");
        }
        EntityType<?> traderType = BuiltInRegistries.ENTITY_TYPE.getOptional(kind.trader()).orElse(null);
        EntityType<?> guardType = BuiltInRegistries.ENTITY_TYPE.getOptional(kind.guard()).orElse(null);
        EntityType<?> packType = BuiltInRegistries.ENTITY_TYPE.getOptional(kind.pack()).orElse(null);
        if (traderType == null || guardType == null || packType == null) {
            return WarManager.StartResult.fail("A mob of the " + kind.faction() + " caravan is not installed (check \"caravan\" in factions.json).");
        }

        // The route heads for a point 24 blocks to one side of the player.
        Vec3 trafficFlow = new Vec3(owner.getX() - start.x, 0, owner.getZ() - start.z);
        // Player standing on the start point: +X is used so normalize gets a direction.
        if (trafficFlow.lengthSqr() < 1.0) trafficFlow = new Vec3(1, 0, 0);
        trafficFlow = trafficFlow.normalize();
        // Perpendicular to the start-to-player line, turned 90 degrees in the horizontal plane.
        Vec3 side = new Vec3(-trafficFlow.z, 0, trafficFlow.x);
        Vec3 facing = side.scale(level.getRandom().nextBoolean() ? 24 : -24);
        Vec3 away = owner.position().add(facing);
        Vec3 direction = new Vec3(away.x - start.x, 0, away.z - start.z).normalize();
        double length = routeLength(power);
        Vec3 wish = start.add(direction.scale(length));

        long now = WarManager.now(level.getServer());
        BlockPos base = WarManager.surface(level, Mth.floor(start.x), Mth.floor(start.z));
        // Null when no faction is available: the route is still planned, but no raids spawn.
        Faction raiderFaction = pickRaiders(level.getRandom(), caravanFaction);
        // "none" marks a caravan without raiders; raidWaves stays 0 then.
        War war = data.create(War.Type.CARAVAN, level.dimension(), base, now,
                caravanFaction.id(), raiderFaction != null ? raiderFaction.id() : "none");
        war.owner = owner.getUUID();
        war.ownerName = owner.getGameProfile().getName();
        war.natural = true;
        war.power = power;
        war.raidWaves = raiderFaction != null ? waves(power) : 0;
        war.raidAt = firstRaidAt(start, wish, owner.position(), war.raidWaves);
        war.routeStart = base;
        war.routeEnd = BlockPos.containing(wish);
        war.caravanPos = base;

        // Plan the first waypoints right away.
        war.waypoints.add(base);
        // Waypoint 0 is the start itself, so the trader first heads for index 1.
        war.waypoint = 1;
        // Each successful call adds at most one waypoint, so four calls are enough for the size
        // check below.
        for (int i = 0; i < 4 && !war.routeComplete; i++) {
            if (!extendRoute(level, war)) break;
        }
        // Needs the start plus LOOKAHEAD = 3 planned waypoints. A route that ended with fewer, or
        // stopped at unloaded chunks, is rejected and its war record removed.
        if (war.waypoints.size() < LOOKAHEAD + 1) {
            data.remove(war.id);
            return WarManager.StartResult.fail("No usable route for a caravan from there (water, cliffs or unloaded chunks).");
        }

        BlockPos traderSpot = WarManager.findSpawnPos(level, traderType, Vec3.atBottomCenterOf(base), level.getRandom());
        float facingYaw = WarManager.yawTowards(start, Vec3.atCenterOf(war.waypoints.get(1)));
        // Guards take the trader's yaw and pack animals this one, so the caravan starts facing its
        // first planned waypoint.
        Mob trader = traderSpot == null ? null : WarManager.spawnMember(level, traderType, traderSpot, facingYaw, war, 0,
                caravanFaction, ROLE_TRADER, 0.0, m -> prepareTrader(m, war));
        // Without a trader the war is rolled back before any guard or pack animal spawns.
        if (trader == null) {
            data.remove(war.id);
            return WarManager.StartResult.fail("The caravan trader could not be placed there.");
        }
        war.trader = trader.getUUID();
        war.side(0).members.add(trader.getUUID());

        // Guard escort: the squad size follows the route power (MAX_GUARDS cap); the first guard
        // carries the faction banner.
        int guardCount = guards(power);
        for (int i = 0; i < guardCount; i++) {
            spawnGuard(level, war, caravanFaction, guardType, trader, i == 0);
        }

        // Pack animals with chests follow the trader.
        for (int i = 0; i < Config.FW_CARAVAN_PACK_ANIMALS.get(); i++) {
            // A pack animal that finds no spot is skipped, so fewer than configured may spawn.
            BlockPos pos = WarManager.findSpawnPos(level, packType, trader.position(), level.getRandom());
            if (pos == null) continue;
            Mob pack = WarManager.spawnMember(level, packType, pos, facingYaw, war, 0, caravanFaction, ROLE_PACK,
                    0.0, CaravanManager::preparePack);
            // Pack animals go to cargo, not to the side's members.
            if (pack != null) war.cargo.add(pack.getUUID());
        }

        // Counts the trader and guards only, since pack animals were kept out of members.
        war.side(0).initial = war.side(0).members.size();

        // Trade setup runs after every member exists.
        CaravanTrade.setup(level, war);

        data.setDirty();
        announce(level, war, caravanFaction);
        return new WarManager.StartResult(war, null);
    }

    /** Picks a faction that may waylay caravans; null when none is available. */
    private static Faction pickRaiders(RandomSource rng, Faction caravan) {
        List<Faction> candidates = new ArrayList<>();
        List<? extends String> configured = Config.FW_CARAVAN_RAIDERS.get();
        for (Faction f : FactionRegistry.all()) {
            if (!FactionEvents.available(f, "caravan")) continue;
            // With an empty list, any available faction that is the caravan's own or hostile to it
            // qualifies; the same faction makes a bandit raid (see isBandit). A non-empty list
            // replaces that rule entirely.
            boolean allowed = configured.isEmpty() ? (f == caravan || f.isHostileTo(caravan))
                    : configured.contains(f.id());
            if (allowed) candidates.add(f);
        }
        return FactionPick.pick(candidates, rng);
    }

    /**
     * Route progress at which the first raid starts: a little before the player's position along
     * the route, at least one waypoint spacing in, and early enough to leave room for the remaining
     * waves.
     */
    private static double firstRaidAt(Vec3 start, Vec3 wish, Vec3 player, int waves) {
        Vec3 trail = new Vec3(wish.x - start.x, 0, wish.z - start.z);
        double trailLength = trail.length();
        // A route shorter than one block starts its raid at progress 0.
        if (trailLength < 1.0) return 0.0;
        Vec3 dir = trail.scale(1.0 / trailLength);
        Vec3 from = new Vec3(player.x - start.x, 0, player.z - start.z);
        double along = from.dot(dir); // player's distance along the drawn route
        // Reserves one BLOCKS_PER_WAVE stretch for each later wave plus one waypoint spacing at
        // the end. Example: trail 140, 3 waves, 40 blocks per wave gives 140 - 80 - 16 = 44. A
        // player 50 blocks along gives 50 - 16 = 34, which lies within [16, 44], so the first raid
        // starts at 34.
        double headroom = trailLength - (Math.max(0, waves - 1) * Config.FW_CARAVAN_BLOCKS_PER_WAVE.get()) - WAYPOINT_SPACING;
        // The upper bound never drops below the lower bound, so even a short route raids 16 blocks
        // in.
        return Mth.clamp(along - WAYPOINT_SPACING, WAYPOINT_SPACING, Math.max(WAYPOINT_SPACING, headroom));
    }

    /** Horizontal progress along the route; independent of the snake-shaped waypoint path. */
    private static double progress(War war, Mob trader) {
        if (war.routeStart == null || war.routeEnd == null) return 0;
        Vec3 trail = Vec3.atBottomCenterOf(war.routeStart);
        Vec3 direction = new Vec3(war.routeEnd.getX() + 0.5 - trail.x, 0,
                war.routeEnd.getZ() + 0.5 - trail.z);
        double length = direction.length();
        if (length < 1.0) return 0;
        // Projects the trader onto the straight start-to-end line. The result is negative behind
        // the start and can exceed the route length past the end; side steps from offsets and
        // detours do not change it.
        return new Vec3(trader.getX() - trail.x, 0, trader.getZ() - trail.z)
                .dot(direction.scale(1.0 / length));
    }

    /** Spawns one guard near the trader. */
    private static void spawnGuard(ServerLevel level, War war, Faction faction, EntityType<?> guardType,
                                   LivingEntity trader, boolean emblem) {
        BlockPos spot = WarManager.findSpawnPos(level, guardType, trader.position(), level.getRandom());
        if (spot == null) return;
        Mob guard = WarManager.spawnMember(level, guardType, spot, trader.getYRot(), war, 0, faction,
                ROLE_GUARD, 1.0, emblem ? m -> FactionBanners.putOnHead(m, faction) : null);
        if (guard != null) war.side(0).members.add(guard.getUUID());
    }

    /** Sets the trader's health, knockback resistance and regeneration, empties its hands and strips wandering goals. */
    private static void prepareTrader(Mob trader, War war) {
        double hp = traderHealth(war.power);
        WarManager.setTotal(trader, Attributes.MAX_HEALTH, TRADER_HEALTH_ID, hp);
        WarManager.addModifier(trader, Attributes.KNOCKBACK_RESISTANCE, TRADER_STEADY_ID, 0.6);
        // Refilled after the max health change, so the trader starts at full health.
        trader.setHealth(trader.getMaxHealth());
        // The trader holds no items.
        trader.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        trader.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        if (Config.FW_CARAVAN_TRADER_REGEN.get() > 0.0) {
            // Added only when regeneration is configured; a duration of -1 keeps the effect
            // without end.
            trader.addEffect(new MobEffectInstance(MobEffects.REGENERATION, -1, 0, true, true));
        }
        // A despawn delay of 0 stops the wandering trader's own despawn countdown.
        if (trader instanceof WanderingTrader wt) wt.setDespawnDelay(0);
        stripWandering(trader);
    }

    /** Pack animals get extra health and a chest, and keep to the caravan. */
    private static void preparePack(Mob pack) {
        AttributeInstance health = pack.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            WarManager.setTotal(pack, Attributes.MAX_HEALTH, PACK_HEALTH_ID,
                    health.getBaseValue() + Config.FW_CARAVAN_PACK_HEALTH.get());
            pack.setHealth(pack.getMaxHealth());
        }
        if (pack instanceof AbstractChestedHorse horse) horse.setChest(true);
        stripWandering(pack);
    }

    private static final ResourceLocation TRADER_HEALTH_ID = Ids.of("lorvilor", "caravan_trader_health");
    private static final ResourceLocation TRADER_STEADY_ID = Ids.of("lorvilor", "caravan_trader_steady");
    private static final ResourceLocation PACK_HEALTH_ID = Ids.of("lorvilor", "caravan_pack_health");

    /** Caravan mobs keep their own pace: no strolling, panicking, herding or wandering off. */
    private static void stripWandering(Mob mob) {
        // Goals are matched by substring of their name, so any goal whose name contains one of
        // these words is removed.
        mob.goalSelector.removeAllGoals(g -> {
            String name = GoalNames.of(g);
            return name.contains("Stroll") || name.contains("Wander") || name.contains("Panic")
                    || name.contains("Avoid") || name.contains("Caravan") || name.contains("RunAround")
                    || name.contains("RandomStand") || name.contains("Breed") || name.contains("Tempt")
                    || name.contains("FollowParent") || name.contains("Restriction")
                    || name.contains("MoveThroughVillage") || name.contains("UseItem");
        });
    }

    /** Strips the wandering goals again after loading (goals are not saved). */
    static void onLoaded(Mob mob, WarMember member) {
        // Only traders and pack animals are stripped; guards keep all their goals.
        if (ROLE_TRADER.equals(member.role()) || ROLE_PACK.equals(member.role())) stripWandering(mob);
    }

    private static void announce(ServerLevel level, War war, Faction faction) {
        Vec3 center = Vec3.atCenterOf(war.caravanPos);
        String direction = WarManager.direction(Vec3.atCenterOf(war.routeStart), war.routeEnd);
        Notices.send(level, center, war.owner, Notices.Kind.CARAVAN,
                Component.literal("Caravan").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD),
                viewer -> faction.displayName()
                        .append(Component.literal(" caravan " + WarManager.distanceText(viewer.position(), war.caravanPos)
                                + ", heading " + direction).withStyle(ChatFormatting.GRAY)),
                false);

        MutableComponent escort = Component.literal("[Escort]").withStyle(style -> style.withColor(ChatFormatting.GREEN).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/caravan escort " + war.id))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(
                        "Stay within " + Config.FW_CARAVAN_ESCORT_RADIUS.get() + " blocks of the trader until it arrives for a reward."))));
        // Only players in notice range and the owner get the escort offer.
        for (ServerPlayer player : level.players()) {
            // The owner gets the offer even when out of notice range.
            if (!Notices.isInRange(player, center) && !player.getUUID().equals(war.owner)) continue;
            player.sendSystemMessage(Component.empty()
                    .append(faction.displayName())
                    .append(Component.literal(" caravan nearby (right-click the trader to trade). ").withStyle(ChatFormatting.GRAY))
                    .append(escort));
        }
    }

    /* ------------------------------------------------------------------ */
    /* Traveling                                                           */
    /* ------------------------------------------------------------------ */

    static void tick(ServerLevel level, War war, long now) {
        Mob trader = traderEntity(level, war);
        // The bar updates before the null check, so its phase text stays current while the trader
        // is unloaded.
        updateBossBar(level, war, trader);

        // Checked before the trader lookup, so an unloaded or lost caravan still ends; -1 is
        // passed as the winner.
        if (now - war.startTick > Config.FW_CARAVAN_MAX_SECONDS.get() * 20L) {
            WarManager.finish(level, war, War.NO_WINNER, now); // caravan got lost
            return;
        }
        if (trader == null) return; // unloaded or gone; finish is triggered by the death hook

        war.caravanPos = trader.blockPosition();
        regenerate(trader);
        if (tickEscorts(level, war, trader, now)) return; // last escort failed, caravan stopped
        tickGuardRespawns(level, war, trader, now);
        // Keeps LOOKAHEAD waypoints planned beyond the current target.
        while (!war.routeComplete && war.waypoints.size() - war.waypoint < LOOKAHEAD) {
            if (!extendRoute(level, war)) break; // chunks not loaded yet; retry next tick
        }

        // Runs every tick even when the caravan waits for followers, so raid timers keep counting.
        boolean holdUp = tickRaid(level, war, trader, now);
        CaravanTrade.tick(war, trader);
        // Followers keep their distance; if any lags far behind, everyone waits (also during raids).
        boolean caravanWaits = steerFollowers(level, war, trader);
        // A trader that is in a trade waits for its customer and moves on afterwards.
        if (holdUp || trader.isUsingItem() || isTrading(trader) || CaravanTrade.isTrading(war)) caravanWaits = true;
        if (caravanWaits) {
            trader.getNavigation().stop();
            return;
        }
        moveTrader(level, war, trader, now);
    }

    /** Whether the trader is in an active trade with a customer. */
    private static boolean isTrading(Mob trader) {
        return trader instanceof AbstractVillager villager && villager.isTrading();
    }

    /** Slow regeneration of a hurt trader (configured as a percentage of its max health). */
    private static void regenerate(Mob trader) {
        double percent = Config.FW_CARAVAN_TRADER_REGEN.get();
        if (percent > 0.0 && trader.getHealth() < trader.getMaxHealth()) {
            // Heals a fixed fraction per call: 0.5 percent of 40 max health is 0.2 per call.
            trader.heal((float) (trader.getMaxHealth() * percent / 100.0));
        }
    }

    /**
     * Keeps guards and pack animals near the trader. A follower far behind is teleported along,
     * but only while no player is near. Returns true if the caravan must wait.
     */
    private static boolean steerFollowers(ServerLevel level, War war, Mob trader) {
        boolean wait = false;
        // A copy, so cargo can be appended without changing the side's member list.
        List<UUID> followers = new ArrayList<>(war.side(0).members);
        followers.addAll(war.cargo);
        for (UUID uuid : followers) {
            if (uuid.equals(war.trader)) continue;
            if (!(level.getEntity(uuid) instanceof Mob follower) || !follower.isAlive()) continue;
            boolean engaged = hasTarget(follower);
            double distance = follower.distanceTo(trader);
            // Fighting followers neither walk back nor make the caravan wait.
            if (engaged) continue; // never interrupt a fight
            // Teleporting needs no player within 24 blocks of either the follower or the trader. A
            // teleported follower skips the wait check.
            if (distance > TELEPORT_DISTANCE && !playerNear(level, follower.position(), 24)
                    && !playerNear(level, trader.position(), 24)) {
                BlockPos spot = WarManager.findSpawnPos(level, follower.getType(), trader.position(), level.getRandom());
                if (spot != null) {
                    follower.getNavigation().stop();
                    follower.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
                    continue;
                }
            }
            if (distance > FOLLOW_DISTANCE) follower.getNavigation().moveTo(trader, speed(follower, FOLLOW_SPEED));
            // Since WAIT_DISTANCE exceeds FOLLOW_DISTANCE, a follower this far behind has also
            // been sent walking.
            if (distance > WAIT_DISTANCE) wait = true;
        }
        return wait;
    }

    private static boolean hasTarget(Mob mob) {
        // Brain-driven mobs keep their target in memory rather than in getTarget().
        if (FactionTargetGoal.usesBrain(mob)) {
            return mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET);
        }
        return mob.getTarget() != null;
    }

    /** Walks the trader to the current waypoint and advances the route. */
    private static void moveTrader(ServerLevel level, War war, Mob trader, long now) {
        // Past the last planned waypoint: arrive if the route is complete, else wait for
        // extendRoute.
        if (war.waypoint >= war.waypoints.size()) {
            if (war.routeComplete) arrive(level, war, now);
            return; // otherwise waiting for the next waypoint
        }
        BlockPos target = war.waypoints.get(war.waypoint);
        double remaining = horizontalDistance(trader.position(), target);

        Progress progress = PROGRESS.computeIfAbsent(war.id, k -> new Progress());
        // New target waypoint: the watchdog restarts from the current distance.
        if (progress.target != war.waypoint) {
            progress.target = war.waypoint;
            progress.best = remaining;
            progress.stuck = 0;
        }

        if (remaining <= ARRIVE_DISTANCE) {
            war.waypoint++;
            WarManager.setDirty();
            if (war.waypoint >= war.waypoints.size() && war.routeComplete) {
                arrive(level, war, now);
            }
            return;
        } else {
            // Only an improvement of more than half a block counts as progress; every other call
            // adds one to stuck.
            if (remaining < progress.best - 0.5) {
                progress.best = remaining;
                progress.stuck = 0;
            } else {
                progress.stuck++;
            }

            // Route through a village or blocked area: try a parallel path around the next waypoint.
            if (progress.stuck == 10) {
                // The equality check means one detour attempt per waypoint, on the tenth call
                // without progress.
                BlockPos detour = detour(level, war, war.waypoint);
                if (detour != null) {
                    war.waypoints.set(war.waypoint, detour);
                    target = detour;
                    // best restarts from the detour distance so the watchdog measures the new
                    // target.
                    progress.best = horizontalDistance(trader.position(), detour);
                }
            } else if (progress.stuck >= 20 && !playerNear(level, trader.position(), 48)) {
                // Stuck and unseen: the caravan is moved on.
                teleportCaravan(level, war, trader, target);
                // best restarts from the distance after the teleport, so later walking toward the
                // waypoint counts as progress.
                progress.stuck = 0;
                progress.best = horizontalDistance(trader.position(), target);
                return;
            } else if (progress.stuck >= 60) {
                // Hopeless waypoint: skip it instead of blocking forever.
                war.waypoint++;
                // -1 forces the watchdog reset on the next call. This branch is reached only while
                // a player stays within 48 blocks, since otherwise the teleport above resets stuck
                // at 20.
                progress.target = -1;
                WarManager.setDirty();
                return;
            }
        }

        PathNavigationHelper.moveTo(trader, target, speed(trader, TRADER_SPEED));
    }

    /** (Re-)issues the path only when the target changed, to limit path searches. */
    private static final class PathNavigationHelper {
        static void moveTo(Mob mob, BlockPos target, double speed) {
            BlockPos current = mob.getNavigation().getTargetPos();
            // Re-paths when navigation is done, has no target, or its target is more than one
            // block (Manhattan) from the wanted one.
            if (mob.getNavigation().isDone() || current == null || current.distManhattan(target) > 1) {
                mob.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, speed);
            }
        }
    }

    /** Teleports the caravan to a spot near the waypoint (unstuck fallback). */
    private static void teleportCaravan(ServerLevel level, War war, Mob trader, BlockPos waypoint) {
        BlockPos spot = WarManager.findSpawnPos(level, trader.getType(), Vec3.atBottomCenterOf(waypoint), level.getRandom());
        // Falls back to the waypoint block itself when no spawn spot is found.
        if (spot == null) spot = waypoint;
        trader.getNavigation().stop();
        trader.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
        List<UUID> followers = new ArrayList<>(war.side(0).members);
        followers.addAll(war.cargo);
        for (UUID uuid : followers) {
            if (uuid.equals(war.trader)) continue;
            // Fighting followers are left where they are.
            if (!(level.getEntity(uuid) instanceof Mob follower) || !follower.isAlive() || hasTarget(follower)) continue;
            BlockPos near = WarManager.findSpawnPos(level, follower.getType(), Vec3.atBottomCenterOf(spot), level.getRandom());
            if (near != null) {
                follower.getNavigation().stop();
                follower.teleportTo(near.getX() + 0.5, near.getY(), near.getZ() + 0.5);
            }
        }
    }

    /** Scales the configured travel speed by the mob's movement speed (horses get a boost). */
    private static double speed(Mob mob, double baseSpeed) {
        double mobSpeed = mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // Turns a wanted pace into a navigation multiplier. Example: base 0.25 for a mob with
        // movement speed 0.5 gives 0.5; base 0.32 for a horse with 0.2 gives 1.6, times 1.4 =
        // 2.24. The result is held within 0.5 to 3.0; the 0.05 floor avoids dividing by zero.
        double factor = baseSpeed / Math.max(0.05, mobSpeed);
        if (mob instanceof AbstractHorse) factor *= 1.4;
        return Mth.clamp(factor, 0.5, 3.0);
    }

    /** Plans the next waypoint toward the route end (or finalizes the route at the end). */
    static boolean extendRoute(ServerLevel level, War war) {
        if (war.routeStart == null || war.routeEnd == null) {
            war.routeComplete = true;
            return true;
        }
        Vec3 start = Vec3.atBottomCenterOf(war.routeStart);
        Vec3 wish = new Vec3(war.routeEnd.getX() + 0.5 - start.x, 0, war.routeEnd.getZ() + 0.5 - start.z);
        double totalDistance = wish.length();
        // One waypoint per 16 blocks, rounded up; waypoint 0 is the route start. Example: 100
        // blocks gives ceil(6.25) = 7, so indices 1 to 7 are planned and index 7 lands on the end.
        int totalWaypoints = Math.max(1, (int) Math.ceil(totalDistance / WAYPOINT_SPACING));
        int index = war.waypoints.size();
        // Nothing left to plan, either past the last index or on a route too short to have a
        // direction. Returning true with routeComplete set ends the callers' loops.
        if (index > totalWaypoints || totalDistance < 1.0) {
            war.routeComplete = true;
            return true;
        }

        Vec3 trail = wish.normalize();
        Vec3 side = new Vec3(-trail.z, 0, trail.x);
        // The last waypoint is clamped to the route end: with 100 blocks, index 7 sits at 100, not
        // 112.
        double travelDistance = Math.min(index * WAYPOINT_SPACING, totalDistance);
        BlockPos previous = war.waypoints.get(index - 1);

        // Straight ahead first, then alternating sides at 6, 12 and 18 blocks.
        for (int offset : SIDE_OFFSETS) {
            double x = start.x + trail.x * travelDistance + side.x * offset;
            double z = start.z + trail.z * travelDistance + side.z * offset;
            // The previous waypoint's height only fills the Y of the probe; surface() picks the
            // real column height.
            BlockPos block = BlockPos.containing(x, previous.getY(), z);
            if (!level.isLoaded(block)) {
                // Only the straight line waits for chunk loading; an unloaded side offset is
                // skipped.
                if (offset == 0) return false; // ask again once the chunks are loaded
                continue;
            }
            BlockPos surface = WarManager.surface(level, block.getX(), block.getZ());
            if (usable(level, surface, previous)) {
                war.waypoints.add(surface);
                // Setting completion together with the final add lets moveTrader call arrive as
                // soon as this waypoint is reached.
                if (index == totalWaypoints) war.routeComplete = true;
                WarManager.setDirty();
                return true;
            }
        }

        // No usable waypoint nearby (unloaded, water or blocked): the route ends at the last
        // useful point.
        war.routeComplete = true;
        WarManager.setDirty();
        return true;
    }

    /** Some alternative route block around a waypoint that is stuck (village, buildings). */
    private static BlockPos detour(ServerLevel level, War war, int index) {
        BlockPos waypoint = war.waypoints.get(index);
        // For index 0, previous equals the waypoint, the trail is zero and no detour is returned.
        BlockPos previous = index > 0 ? war.waypoints.get(index - 1) : waypoint;
        Vec3 trail = new Vec3(waypoint.getX() - previous.getX(), 0, waypoint.getZ() - previous.getZ());
        if (trail.lengthSqr() < 1.0) return null;
        trail = trail.normalize();
        Vec3 side = new Vec3(-trail.z, 0, trail.x);
        // A random side is tried first at 8 blocks, then the other side, then both at 14.
        int direction = level.getRandom().nextBoolean() ? 1 : -1;
        for (int offset : new int[]{8 * direction, -8 * direction, 14 * direction, -14 * direction}) {
            int x = Mth.floor(waypoint.getX() + side.x * offset);
            int z = Mth.floor(waypoint.getZ() + side.z * offset);
            BlockPos column = new BlockPos(x, waypoint.getY(), z);
            if (!level.isLoaded(column)) continue;
            BlockPos surface = WarManager.surface(level, x, z);
            // Heights are compared with the previous waypoint, not with the one being replaced.
            if (usable(level, surface, previous)) return surface;
        }
        return null;
    }

    /** A caravan block must be on solid land, near the height of the previous waypoint and outside bases and settlements. */
    private static boolean usable(ServerLevel level, BlockPos pos, BlockPos previous) {
        // A step of more than 8 blocks up or down from the previous waypoint is rejected.
        if (Math.abs(pos.getY() - previous.getY()) > 8) return false;
        // Fluid at the feet or in the block below rules out water and lava routes.
        if (!level.getFluidState(pos).isEmpty() || !level.getBlockState(pos.below()).getFluidState().isEmpty()) return false;
        if (level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty()) return false; // ledge / hole
        // No caravan routes through protected bases or settlements.
        return !Bases.isProtected(level, pos) && !NaturalEvents.nearSettlement(level, pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    private static double horizontalDistance(Vec3 vec, BlockPos pos) {
        double dx = pos.getX() + 0.5 - vec.x;
        double dz = pos.getZ() + 0.5 - vec.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean playerNear(ServerLevel level, Vec3 pos, double radius) {
        return level.getNearestPlayer(pos.x, pos.y, pos.z, radius, false) != null;
    }

    /** Progress watchdog per caravan. */
    private static final class Progress {
        double best = Double.MAX_VALUE;
        int target = -1;
        int stuck;
    }

    private static final Map<Integer, Progress> PROGRESS = new HashMap<>();

    /* ------------------------------------------------------------------ */
    /* Players escorting                                                   */
    /* ------------------------------------------------------------------ */

    /** Joins a caravan as escort. Returns a feedback message. */
    public static Component escort(ServerPlayer player, int id) {
        War war = WarManager.get(id);
        if (war == null || !war.isCaravan() || !war.isRunning()) {
            return Component.literal("That caravan is gone.").withStyle(ChatFormatting.RED);
        }
        // Failed escorts and caravan attackers are refused before the already-escorting check.
        if (war.failedEscorts.contains(player.getUUID())) {
            return Component.literal("You already let this caravan down.").withStyle(ChatFormatting.RED);
        }
        if (war.side(0).hostilePlayers.contains(player.getUUID())) {
            return Component.literal("They don't trust you after your attack.").withStyle(ChatFormatting.RED);
        }
        if (war.escorts.containsKey(player.getUUID())) {
            return Component.literal("You are already escorting this caravan.").withStyle(ChatFormatting.GRAY);
        }
        Component conflict = alreadyChose(war, player);
        if (conflict != null) return conflict;
        Faction traderFaction = FactionRegistry.get(war.side(0).faction);
        if (Reputation.isHostile(player, traderFaction)) {
            return Component.literal("They don't trust you. Improve your reputation with them first.").withStyle(ChatFormatting.RED);
        }
        if (!inReach(player, war)) {
            return Component.literal("You are too far away from that caravan.").withStyle(ChatFormatting.RED);
        }
        boolean near = player.distanceToSqr(Vec3.atCenterOf(position(war)))
                <= (double) Config.FW_CARAVAN_ESCORT_RADIUS.get() * Config.FW_CARAVAN_ESCORT_RADIUS.get();
        // Already within the radius: -1 (at the caravan); otherwise an approach timestamp, see
        // approaching().
        war.escorts.put(player.getUUID(), near ? -1L : approaching(WarManager.now(player.server)));
        WarManager.setDirty();
        return Component.literal("You are escorting the ").withStyle(ChatFormatting.GREEN)
                .append(WarManager.factionName(war, 0))
                .append(Component.literal(" caravan. Stay within " + Config.FW_CARAVAN_ESCORT_RADIUS.get()
                        + " blocks of the trader until it arrives.").withStyle(ChatFormatting.GREEN));
    }

    /**
     * Escort timer of a player still approaching the caravan: a value of {@code <= -2} means
     * "approaching since tick -(value+2)"; -1 means at the caravan, other values the tick the
     * player left the radius.
     */
    private static long approaching(long now) {
        // Encodes the tick an approach started as a value of -2 or below, so it never collides
        // with -1 (at the caravan) or with a leave tick, which is zero or more. Example: now 100
        // gives -102, and tickEscorts decodes -(-102) - 2 = 100. A negative now is clamped to 0
        // first, so the result is at most -2.
        return -(Math.max(0L, now) + 2L);
    }

    /**
     * Reach for the choices below: the notice radius (or the escort radius, whichever is larger)
     * around the caravan position, in the same dimension.
     */
    private static boolean inReach(ServerPlayer player, War war) {
        BlockPos pos = position(war);
        // Taking the larger radius means escort is never refused to a player within the escort
        // radius.
        double radius = Math.max(Config.FW_CARAVAN_ESCORT_RADIUS.get(), Config.FW_NOTICE_RADIUS.get());
        return player.level().dimension() == war.dimension
                && player.position().distanceToSqr(Vec3.atCenterOf(pos)) <= radius * radius;
    }

    /** A chosen side; switching later is not allowed. */
    private static Component alreadyChose(War war, ServerPlayer player) {
        UUID uuid = player.getUUID();
        if (war.raiders.contains(uuid)) {
            return Component.literal("You ride with the raiders. No changing sides.").withStyle(ChatFormatting.RED);
        }
        if (war.bystanders.contains(uuid)) {
            return Component.literal("You chose to stay out of it. No changing sides.").withStyle(ChatFormatting.GRAY);
        }
        return null;
    }

    /** A player's choice when a raid starts: defend the caravan, help the raiders, or stay out. */
    public enum Choice { DEFEND, RAID, STAY_OUT }

    /**
     * Records a choice ({@link Choice}). Defend signs on as escort, raiders become a hostile side,
     * bystanders are left alone.
     */
    public static Component choose(ServerPlayer player, int id, Choice choice) {
        // Defending goes through escort(), so every escort rule applies.
        if (choice == Choice.DEFEND) return escort(player, id);
        War war = WarManager.get(id);
        if (war == null || !war.isCaravan() || !war.isRunning()) {
            return Component.literal("That caravan is gone.").withStyle(ChatFormatting.RED);
        }
        UUID uuid = player.getUUID();
        // Failed escorts count as signed on too, so they cannot switch to raiding.
        if (war.escorts.containsKey(uuid) || war.failedEscorts.contains(uuid)) {
            return Component.literal("You signed on to escort this caravan. No changing sides.").withStyle(ChatFormatting.YELLOW);
        }
        Component conflict = alreadyChose(war, player);
        if (conflict != null) return conflict;
        if (!inReach(player, war)) {
            return Component.literal("You are too far away from that caravan.").withStyle(ChatFormatting.RED);
        }
        if (choice == Choice.RAID) {
            // raidWaves is 0 when no raider faction was found.
            if (war.raidWaves <= 0) {
                return Component.literal("Nobody is raiding this caravan.").withStyle(ChatFormatting.GRAY);
            }
            war.raiders.add(uuid);
            WarManager.setDirty();
            return Component.literal("You ride with the ").withStyle(ChatFormatting.RED)
                    .append(WarManager.factionName(war, 1))
                    .append(Component.literal(". The caravan guards will fight you. Kill the trader and the pack animals drop their cargo.").withStyle(ChatFormatting.RED));
        }
        war.bystanders.add(uuid);
        WarManager.setDirty();
        return Component.literal("You stay out of it. Both sides leave you alone as long as you don't attack them.")
                .withStyle(ChatFormatting.GRAY);
    }

    /**
     * True once every non-spectator player in notice range of the trader has decided (escort,
     * failed escort, raider, bystander or attacker of the caravan), so the decision can end early.
     */
    private static boolean everyoneChose(ServerLevel level, War war, Mob trader) {
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !Notices.isInRange(player, trader.position())) continue;
            UUID uuid = player.getUUID();
            boolean decided = war.escorts.containsKey(uuid) || war.failedEscorts.contains(uuid)
                    || war.raiders.contains(uuid) || war.bystanders.contains(uuid) || war.side(0).hostilePlayers.contains(uuid);
            if (!decided) return false;
        }
        // With no player in range this is true, ending the decision phase at once.
        return true;
    }

    /* ------------------------------------------------------------------ */
    /* Player choice + raids                                               */
    /* ------------------------------------------------------------------ */

    /** Whether a player is an enemy of the given side: raiders for the caravan, escorts for the raiders. */
    static boolean isHostile(War war, int side, UUID player) {
        return side == 0 ? war.raiders.contains(player) : war.escorts.containsKey(player);
    }

    /* ------------------------------------------------------------------ */
    /* Raids along the route                                               */
    /* ------------------------------------------------------------------ */

    /**
     * Drives the raid phases (0 travel, 1 decision, 2 countdown, 3 fight) and reports whether the
     * caravan must hold position. Between waves the caravan travels; the next raid starts once the
     * route progress reaches {@link War#raidAt} and the pause is over.
     */
    private static boolean tickRaid(ServerLevel level, War war, Mob trader, long now) {
        if (war.raidWaves <= 0) return false;
        switch (war.raidPhase) {
            case 1 -> {
                if (now >= war.phaseUntil || everyoneChose(level, war, trader)) startCountdown(level, war, trader, now);
                return true;
            }
            case 2 -> {
                if (now >= war.phaseUntil) {
                    spawnWave(level, war, trader, now);
                } else {
                    // Rounds up to whole seconds: 21 remaining ticks show 2 s, 20 show 1 s.
                    long seconds = (war.phaseUntil - now + 19) / 20;
                    Component msg = Component.literal("Raid wave " + (war.raidWave + 1) + "/" + war.raidWaves + " in " + seconds + "...")
                            .withStyle(ChatFormatting.RED);
                    for (ServerPlayer p : involved(level, war, trader)) p.displayClientMessage(msg, true);
                }
                return true;
            }
            case 3 -> {
                tickFight(level, war, trader, now);
                // tickFight may call waveBeaten, which sets phase 0; the caravan then moves this
                // same tick.
                return war.raidPhase == 3;
            }
            default -> {
                // Travel phase: the next raid starts once the trail has been walked far enough.
                if (war.raidWave >= war.raidWaves || now < war.pauseUntil || progress(war, trader) < war.raidAt) return false;
                // Reached only with waves left, the pause over and progress past raidAt.
                beginRaid(level, war, trader, now);
                return true;
            }
        }
    }

    /** Starts the raid: asks every player who is nearby, unless the setting disables the prompt. */
    private static void beginRaid(ServerLevel level, War war, Mob trader, long now) {
        // Trading stops during the raid.
        CaravanTrade.closeAll(war.id);
        int seconds = Config.FW_CARAVAN_CHOICE_SECONDS.get();
        // Only the first wave gets the decision phase; later waves go straight to the countdown,
        // so players decide once per caravan.
        if (war.raidWave == 0 && seconds > 0) {
            war.raidPhase = 1;
            war.phaseUntil = now + seconds * 20L;
            WarManager.setDirty();
            announceRaid(level, war, trader, seconds);
        } else {
            // With the prompt disabled the first wave is still announced, with no time limit
            // shown.
            if (war.raidWave == 0) announceRaid(level, war, trader, 0);
            startCountdown(level, war, trader, now);
        }
    }

    /** Info messages with clickable Defend / Help the raiders / Stay out buttons for everyone around. */
    private static void announceRaid(ServerLevel level, War war, Mob trader, int seconds) {
        Notices.send(level, trader.position(), war.owner, Notices.Kind.CARAVAN,
                Component.literal("Caravan raid!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                viewer -> WarManager.factionName(war, 1)
                        .append(Component.literal(" ambush the ").withStyle(ChatFormatting.GRAY))
                        .append(WarManager.factionName(war, 0))
                        .append(Component.literal(" caravan " + WarManager.distanceText(viewer.position(), trader.blockPosition()))
                                .withStyle(ChatFormatting.GRAY)),
                true);

        MutableComponent defend = button("[Defend]", ChatFormatting.GREEN, "/caravan defend " + war.id,
                "Fight for the caravan and escort it to the end for a reward. Stay within "
                        + Config.FW_CARAVAN_ESCORT_RADIUS.get() + " blocks of the trader.");
        MutableComponent help = button("[Help the raiders]", ChatFormatting.RED, "/caravan raid " + war.id,
                "The guards fight you. Kill the trader and the pack animals drop their cargo.");
        MutableComponent stay = button("[Stay out]", ChatFormatting.GRAY, "/caravan stayout " + war.id,
                "Nobody attacks you, as long as you don't attack anyone.");
        MutableComponent buttons = Component.empty().append(defend).append(Component.literal(" ")).append(help)
                .append(Component.literal(" ")).append(stay);

        for (ServerPlayer player : level.players()) {
            if (!Notices.isInRange(player, trader.position()) && !player.getUUID().equals(war.owner)) continue;
            UUID uuid = player.getUUID();
            // Escorts get a warning only; failed escorts, raiders and bystanders get neither
            // warning nor buttons.
            if (war.escorts.containsKey(uuid)) {
                player.sendSystemMessage(prefix().append(Component.literal("Raiders! Defend the caravan, " + war.raidWaves
                        + (war.raidWaves == 1 ? " wave" : " waves") + " are coming.").withStyle(ChatFormatting.GOLD)));
            } else if (!war.failedEscorts.contains(uuid) && !war.raiders.contains(uuid) && !war.bystanders.contains(uuid)) {
                MutableComponent prompt = prefix().append(Component.literal(war.raidWaves
                        + (war.raidWaves == 1 ? " wave" : " waves") + " of raiders. Pick a side"
                        + (seconds > 0 ? " (" + seconds + " s): " : ": ")).withStyle(ChatFormatting.GRAY));
                player.sendSystemMessage(prompt.append(buttons));
            }
        }
    }

    private static MutableComponent button(String label, ChatFormatting color, String command, String tip) {
        return Component.literal(label).withStyle(style -> style.withColor(color).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(tip))));
    }

    private static void startCountdown(ServerLevel level, War war, Mob trader, long now) {
        war.raidPhase = 2;
        war.phaseUntil = now + Config.FW_CARAVAN_COUNTDOWN_SECONDS.get() * 20L;
        WarManager.setDirty();
        tell(level, war, trader, Component.literal("Wave " + (war.raidWave + 1) + "/" + war.raidWaves + " in "
                + Config.FW_CARAVAN_COUNTDOWN_SECONDS.get() + " seconds!").withStyle(ChatFormatting.RED));
    }

    /** Spawns one raid wave around the trader and starts the fight. */
    private static void spawnWave(ServerLevel level, War war, Mob trader, long now) {
        // Incremented before spawning, so raidWave is 1-based during phase 3; phase 2 messages
        // show raidWave + 1.
        war.raidWave++;
        war.raidWaveStart = now;
        war.raidTrimmed = false;
        war.raidPhase = 3;
        WarManager.setDirty();

        Faction raiders = FactionRegistry.get(war.side(1).faction);
        int size = Mth.clamp(Adaptive.scaleSize(Config.FW_CARAVAN_WAVE_SIZE.get(), war.power),
                1, Config.FW_CARAVAN_WAVE_SIZE_MAX.get());

        int spawned = 0;
        if (raiders != null && raiders.totalSpawnWeight() > 0) {
            // A few squads approach from different sides instead of one clump.
            int squads = size <= 4 ? 1 : (size <= 8 ? 2 : 3);
            double ring = Config.FW_CARAVAN_WAVE_DISTANCE.get();
            double base = level.getRandom().nextDouble() * Math.PI * 2;
            int left = size;
            for (int i = 0; i < squads; i++) {
                // Splits the remainder evenly, later squads taking the leftovers: 10 over 3 squads
                // gives 3, 3 and 4, summing exactly to size.
                int part = left / (squads - i);
                left -= part;
                for (int tries = 0; tries < 4; tries++) {
                    // Squads are spread evenly around the circle; each retry turns 0.7 radians
                    // further.
                    double angle = base + i * Math.PI * 2 / squads + tries * 0.7;
                    Vec3 near = trader.position().add(Math.cos(angle) * ring, 0, Math.sin(angle) * ring);
                    // Spots in unloaded chunks are skipped; a squad that fails all 4 tries is
                    // dropped.
                    if (!level.isLoaded(BlockPos.containing(near))) continue;
                    int made = WarManager.spawnGroup(level, war, 1, raiders, near, trader.position(), part, "",
                            Config.FW_WAR_GUN_CHANCE.get(), null);
                    if (made > 0) {
                        spawned += made;
                        break;
                    }
                }
            }
        }

        War.Side raiderSide = war.side(1);
        // initial accumulates across waves.
        raiderSide.initial += spawned;
        // An empty wave counts as beaten, so the caravan is not held up.
        if (spawned == 0) {
            tell(level, war, trader, Component.literal("The raiders found no way to the caravan. It moves on.")
                    .withStyle(ChatFormatting.GRAY));
            waveBeaten(level, war, trader, now);
            return;
        }

        tell(level, war, trader, Component.literal("Wave " + war.raidWave + "/" + war.raidWaves + ": " + spawned + " ")
                .withStyle(ChatFormatting.RED).append(WarManager.factionName(war, 1))
                .append(Component.literal(" attack!").withStyle(ChatFormatting.RED)));
        if (Config.FW_NOTICE_SOUND.get()) {
            for (ServerPlayer p : involved(level, war, trader)) {
                p.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 2f, 1.2f);
            }
        }
    }

    /**
     * Watches the active fight: idle raiders are steered to the trader, and overdue waves are
     * culled (distant raiders first, then all) so the caravan is never held up forever.
     */
    private static void tickFight(ServerLevel level, War war, Mob trader, long now) {
        War.Side raiders = war.side(1);
        long fightTicks = now - war.raidWaveStart;
        long maxTicks = Config.FW_CARAVAN_WAVE_MAX_SECONDS.get() * 20L;
        // Past twice the limit, every raider is removed on each tick; past the limit once, only
        // those beyond the escort radius go.
        if (fightTicks > maxTicks * 2) {
            discardRaiders(level, war, trader, 0); // everyone, nothing may block the caravan
        } else if (fightTicks > maxTicks && !war.raidTrimmed) {
            war.raidTrimmed = true; // distant remnants retreat; close fights continue
            discardRaiders(level, war, trader, Config.FW_CARAVAN_ESCORT_RADIUS.get());
        }

        // Checked after culling, so a wave emptied by the cull ends this tick.
        if (raiders.members.isEmpty()) {
            waveBeaten(level, war, trader, now);
            return;
        }

        for (UUID uuid : raiders.members) {
            if (!(level.getEntity(uuid) instanceof Mob raider) || !raider.isAlive() || hasTarget(raider)) continue;
            // Raiders within 10 blocks keep their own pathing.
            if (raider.distanceToSqr(trader) < 10 * 10) continue; // already close to the trader
            if (FactionTargetGoal.usesBrain(raider)) {
                // Brain mobs get a walk target toward the trader.
                raider.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(trader, 1.0f, 6));
            } else if (raider.getNavigation().isDone()) {
                // Goal-driven mobs get a new path only once the old one is done, to avoid a path
                // search every tick.
                raider.getNavigation().moveTo(trader, 1.0);
            }
        }
    }

    /** Removes raiders (those outside the given radius, or all when it is 0). */
    private static void discardRaiders(ServerLevel level, War war, Mob trader, double keepWithin) {
        War.Side raiders = war.side(1);
        // Iterates a copy because members are removed in the loop.
        for (UUID uuid : new ArrayList<>(raiders.members)) {
            Entity mob = level.getEntity(uuid);
            // Unloaded raiders (no entity) are always dropped from members, whatever the radius.
            if (mob == null || keepWithin <= 0 || mob.distanceToSqr(trader) > keepWithin * keepWithin) {
                if (mob != null) {
                    level.sendParticles(ParticleTypes.POOF, mob.getX(), mob.getY() + 1, mob.getZ(), 10, 0.4, 0.5, 0.4, 0.02);
                    mob.discard();
                }
                raiders.members.remove(uuid);
            }
        }
        WarManager.setDirty();
    }

    /**
     * A wave is beaten: escorts near the trader get their reward, the trader restocks, and the next
     * raid comes after a pause and another stretch of route.
     */
    private static void waveBeaten(ServerLevel level, War war, Mob trader, long now) {
        war.raidPhase = 0;
        // Only escorts near the trader get the wave reward.
        double reach = Config.FW_CARAVAN_ESCORT_RADIUS.get() * 2.0;
        // Wave rewards reach twice the escort radius, wider than the arrival reward range.
        for (UUID uuid : war.escorts.keySet()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
            if (player == null || player.level() != level || !player.isAlive()) continue;
            if (player.distanceToSqr(trader) <= reach * reach) Coins.reward(player, Config.COINS_WAVE.get(), "raid beaten");
        }

        int pause = Config.FW_CARAVAN_WAVE_PAUSE.get();
        war.pauseUntil = now + pause * 20L;
        // The next raid point counts from where this wave ended, not from the first raid point.
        war.raidAt = progress(war, trader) + Config.FW_CARAVAN_BLOCKS_PER_WAVE.get();
        CaravanTrade.restock(war);
        WarManager.setDirty();

        tell(level, war, trader, Component.literal("The trader restocked ammo and goods.").withStyle(ChatFormatting.GOLD));
        if (war.raidWave >= war.raidWaves) {
            tell(level, war, trader, Component.literal("All raids beaten! The caravan moves on to its destination.")
                    .withStyle(ChatFormatting.GREEN));
        } else {
            tell(level, war, trader, Component.literal("Wave " + war.raidWave + "/" + war.raidWaves
                    + " beaten. The caravan moves on, the next raid comes in about "
                    + Config.FW_CARAVAN_BLOCKS_PER_WAVE.get() + " blocks (at least " + pause + " s).")
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    /** Chat prefix of caravan messages. */
    private static MutableComponent prefix() {
        return Component.literal("[Caravan] ").withStyle(ChatFormatting.YELLOW);
    }

    /** Players taking part: everyone near the caravan plus all escorts and raiders. */
    private static List<ServerPlayer> involved(ServerLevel level, War war, Entity trader) {
        List<ServerPlayer> players = new ArrayList<>();
        double radius = Config.FW_CARAVAN_ESCORT_RADIUS.get() * 2.0;
        for (ServerPlayer player : level.players()) {
            UUID uuid = player.getUUID();
            if (player.distanceToSqr(trader) <= radius * radius
                    || war.escorts.containsKey(uuid) || war.raiders.contains(uuid)) {
                players.add(player);
            }
        }
        return players;
    }

    private static void tell(ServerLevel level, War war, Entity trader, Component msg) {
        Component line = prefix().append(msg);
        for (ServerPlayer p : involved(level, war, trader)) p.sendSystemMessage(line);
    }

    /**
     * Escort bookkeeping: escorts who are away from the trader (outside the escort radius,
     * disconnected or dead) get a grace of {@link Config#FW_CARAVAN_ESCORT_GRACE} seconds before
     * failing; escorts still approaching get a longer one. Returns true when the caravan was
     * stopped because its last escort failed.
     */
    private static boolean tickEscorts(ServerLevel level, War war, Mob trader, long now) {
        // With no escort there is nothing to fail, so a caravan nobody signed on to is never
        // stopped by this method.
        if (war.escorts.isEmpty()) return false;
        double radius = Config.FW_CARAVAN_ESCORT_RADIUS.get();
        long grace = Config.FW_CARAVAN_ESCORT_GRACE.get() * 20L;
        // Iterates over a copy because failEscort removes entries while the loop runs.
        for (Map.Entry<UUID, Long> entry : new ArrayList<>(war.escorts.entrySet())) {
            UUID uuid = entry.getKey();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
            // This check comes before the distance check, so an escort who attacked fails at once,
            // even while standing next to the trader.
            if (war.side(0).hostilePlayers.contains(uuid)) {
                // Attacking the caravan side voids the escort contract.
                if (failEscort(level, war, uuid, player, "You attacked the caravan you were escorting.")) return true;
                continue;
            }
            // Being offline, in another level or dying counts the same as being out of range.
            boolean near = player != null && player.level() == level && !player.isDeadOrDying()
                    && player.distanceToSqr(trader) <= radius * radius;
            if (near) {
                // Any value other than -1 is reset here: an approach timestamp (arrived) or a
                // leave tick (came back within the grace).
                if (entry.getValue() != -1L) {
                    if (entry.getValue() <= -2 && player != null) {
                        player.displayClientMessage(Component.literal("You reached the caravan. Stay within "
                                + (int) radius + " blocks of the trader.").withStyle(ChatFormatting.GREEN), true);
                    }
                    war.escorts.put(uuid, -1L); // close again (or arrived): grace over
                    WarManager.setDirty();
                }
            } else if (entry.getValue() <= -2) {
                // Still approaching: allow a generous travel grace.
                long arriving = -entry.getValue() - 2;
                // The approach window is four times the normal grace but never under 2400 ticks
                // (120 s). Example: a grace of 20 s is 400 ticks; four times that is 1600, so the
                // 2400-tick floor applies.
                if (now - arriving > Math.max(grace * 4, 20 * 120L)
                        && failEscort(level, war, uuid, player, "You never reached the caravan.")) return true;
                continue;
            } else if (entry.getValue() == -1L) {
                war.escorts.put(uuid, now); // just left the radius: start the grace
                WarManager.setDirty();
                if (player != null) {
                    player.displayClientMessage(Component.literal("Stay close to the caravan! You have "
                            + Config.FW_CARAVAN_ESCORT_GRACE.get() + " seconds.").withStyle(ChatFormatting.YELLOW), true);
                }
                continue;
            } else if (now - entry.getValue() > grace
                    && failEscort(level, war, uuid, player, "You left the caravan behind.")) {
                return true;
            }
        }
        return false;
    }

    /** Marks an escort as failed; stops the caravan when nobody escorts anymore. */
    private static boolean failEscort(ServerLevel level, War war, UUID uuid, ServerPlayer player, String why) {
        war.escorts.remove(uuid);
        war.failedEscorts.add(uuid);
        WarManager.setDirty();
        if (player != null) {
            player.sendSystemMessage(Component.literal("Escort failed: " + why
                    + " The caravan moved on without you.").withStyle(ChatFormatting.RED));
        }
        // The caravan stops only when the last escort fails; while others remain it keeps going.
        if (war.escorts.isEmpty()) {
            Mob trader = traderEntity(level, war);
            if (trader != null) {
                level.sendParticles(ParticleTypes.POOF, trader.getX(), trader.getY() + 1, trader.getZ(), 20, 1.0, 0.5, 1.0, 0.02);
            }
            // Returning true tells tickEscorts, and through it tick, to stop working on this war
            // this tick.
            WarManager.stop(level.getServer(), war.id);
            return true;
        }
        return false;
    }

    /** Spawns replacement guards whose respawn time has come. */
    private static void tickGuardRespawns(ServerLevel level, War war, Mob trader, long now) {
        if (war.guardRespawns.isEmpty()) return;
        Kind kind = kindFor(war.side(0).faction);
        Faction faction = FactionRegistry.get(war.side(0).faction);
        EntityType<?> guardType = kind == null ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(kind.guard()).orElse(null);
        boolean spawned = false;
        // Runs backwards so removing by index does not shift entries not yet visited.
        for (int i = war.guardRespawns.size() - 1; i >= 0; i--) {
            if (now < war.guardRespawns.get(i)) continue;
            // Entries are consumed even when no guard can be spawned, so a failed respawn is not
            // retried.
            war.guardRespawns.remove(i);
            spawned = true;
            if (faction != null && guardType != null) spawnGuard(level, war, faction, guardType, trader, false);
        }
        if (spawned) WarManager.setDirty();
    }

    /** The caravan kind definition of a faction, or null. */
    public static Kind kindFor(String faction) {
        // Rebuilds the kind list from the registry on every call.
        for (Kind kind : kinds()) if (kind.faction().equals(faction)) return kind;
        return null;
    }

    /* ------------------------------------------------------------------ */
    /* Death events (called within the shared death hook)                  */
    /* ------------------------------------------------------------------ */

    /** A member of a caravan war died. */
    static void onMemberDeath(ServerLevel level, War war, LivingEntity entity) {
        long now = WarManager.now(level.getServer());
        UUID uuid = entity.getUUID();
        if (uuid.equals(war.trader)) {
            if (war.isRunning()) WarManager.finish(level, war, 1, now); // trader dead: raiders win
            return;
        }
        // cargo.remove is true only for a pack animal still listed, so each animal drops one
        // chest.
        if (war.cargo.remove(uuid)) {
            WarManager.setDirty();
            dropCargo(level, war, entity.blockPosition());
            return;
        }
        WarMember member = Factions.member(entity);
        // Trader and pack animals returned above, so this branch handles the remaining
        // caravan-side members.
        if (member != null && member.side() == 0) {
            // A guard went down: a replacement follows later, but only while the caravan still
            // runs and its trader lives.
            Mob trader = traderEntity(level, war);
            if (war.isRunning() && trader != null) {
                war.guardRespawns.add(now + Config.FW_CARAVAN_GUARD_RESPAWN.get() * 20L);
                WarManager.setDirty();
            }
        }
    }

    /** The caravan reached its destination. */
    private static void arrive(ServerLevel level, War war, long now) {
        WarManager.finish(level, war, 0, now);
    }

    /** Outcome effects of a finished caravan war (called by WarManager). */
    static void onFinish(ServerLevel level, War war) {
        removeBossBar(war);
        CaravanTrade.closeAll(war.id);
        PROGRESS.remove(war.id);
        Mob trader = traderEntity(level, war);
        // Trader position first, then the last known caravan position, then the war center.
        BlockPos place = trader != null ? trader.blockPosition()
                : (war.caravanPos != null ? war.caravanPos : war.center);
        double reach = Config.FW_CARAVAN_ESCORT_RADIUS.get();

        if (war.winner == 0) {
            // Arrived: every escort near the trader gets the reward now (reward chest right there).
            for (UUID uuid : war.escorts.keySet()) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
                if (player == null || player.level() != level) continue;
                if (player.position().distanceToSqr(Vec3.atCenterOf(place)) > reach * reach) continue;
                // Each escort in range gets a separate chest; placeChest takes the next free spot
                // around the same place.
                boolean placed = placeChest(level, place, lootTable(level, "caravan_reward_", war.side(0).faction));
                Reputation.add(player, FactionRegistry.get(war.side(0).faction), Config.REP_CARAVAN_ARRIVED.get());
                Coins.reward(player, Config.COINS_CARAVAN.get(), "caravan escorted");
                int seconds = Config.FW_CARAVAN_CHEST_SECONDS.get();
                String reward = !placed ? "There was no room for your reward chest."
                        : (seconds > 0 ? "Your reward chest is next to the trader. Grab it, it's gone in "
                                + seconds + " seconds!"
                                : "Your reward chest is next to the trader.");
                player.sendSystemMessage(Component.literal("The caravan arrived. ").withStyle(ChatFormatting.GREEN)
                        .append(Component.literal(reward).withStyle(placed ? ChatFormatting.GOLD : ChatFormatting.RED)));
                Mercenaries.maybeReward(player, FactionRegistry.get(war.side(0).faction), "The trader is grateful.");
            }
            Notices.send(level, Vec3.atCenterOf(place), war.owner, Notices.Kind.CARAVAN,
                    Component.literal("Caravan arrived").withStyle(ChatFormatting.GREEN),
                    viewer -> WarManager.factionName(war, 0)
                            .append(Component.literal(" made it").withStyle(ChatFormatting.GRAY)),
                    false);
            // Raiders get nothing.
            for (UUID uuid : war.raiders) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
                if (player != null) {
                    player.sendSystemMessage(prefix().append(Component.literal(
                            "The caravan got away. No cargo for you this time.").withStyle(ChatFormatting.RED)));
                }
            }
            // Remaining raiders flee.
            for (UUID uuid : war.side(1).members) war.fleeing.putIfAbsent(uuid, war.endTick);
        } else if (war.winner == 1) {
            for (UUID uuid : war.raiders) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
                if (player == null) continue;
                player.sendSystemMessage(prefix().append(Component.literal(
                        "The trader is dead! Kill the pack animals for their cargo.").withStyle(ChatFormatting.GOLD)));
                Reputation.add(player, FactionRegistry.get(war.side(0).faction), -Config.REP_CARAVAN_TRADER_KILLED.get());
                // In a bandit raid both sides share a faction, so no bonus is given on top of the
                // loss above.
                if (!isBandit(war)) {
                    Reputation.add(player, FactionRegistry.get(war.side(1).faction), Config.REP_CARAVAN_RAID_BONUS.get());
                }
            }
            Notices.send(level, Vec3.atCenterOf(place), war.owner, Notices.Kind.CARAVAN,
                    Component.literal("Caravan lost").withStyle(ChatFormatting.DARK_RED),
                    viewer -> WarManager.factionName(war, 0)
                            .append(Component.literal(": the trader is dead, the cargo is up for grabs")
                                    .withStyle(ChatFormatting.GRAY)),
                    false);
            for (UUID uuid : war.escorts.keySet()) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
                if (player != null) {
                    player.sendSystemMessage(Component.literal("Escort failed: the trader was killed.")
                            .withStyle(ChatFormatting.RED));
                }
            }
            // The guards flee.
            for (UUID uuid : war.side(0).members) war.fleeing.putIfAbsent(uuid, war.endTick);
        }
        WarManager.setDirty();
    }

    /** The loot table for a given caravan chest kind, falling back to the family, else default. */
    private static ResourceLocation lootTable(ServerLevel level, String prefix, String faction) {
        ResourceLocation own = Ids.of("lorvilor", "chests/" + prefix + faction);
        if (Loot.exists(level.getServer(), own)) return own;
        Faction f = FactionRegistry.get(faction);
        // The family lookup runs only when the family differs from the faction id.
        if (f != null && !f.family().equals(faction)) {
            ResourceLocation family = Ids.of("lorvilor", "chests/" + prefix + f.family());
            if (Loot.exists(level.getServer(), family)) return family;
        }
        return SiegeManager.REWARD_LOOT;
    }

    /** A pack animal died: its cargo chest is placed where it fell. */
    private static void dropCargo(ServerLevel level, War war, BlockPos near) {
        placeChest(level, near, lootTable(level, "caravan_cargo_", war.side(0).faction));
        level.playSound(null, near, SoundEvents.CHEST_OPEN, SoundSource.NEUTRAL, 1f, 0.8f);
    }

    /**
     * Places a loot chest on a free spot near the given position: tries the position itself and an
     * expanding square around it.
     */
    private static boolean placeChest(ServerLevel level, BlockPos near, ResourceLocation loot) {
        // Search order: ring radius 0 to 3, then heights -1 to +2, then the ring columns. Radius 0
        // is the center column, radius 1 the 8 around it, up to 24 at radius 3: 49 columns times 4
        // heights, 196 spots at most.
        for (int radius = 0; radius <= 3; radius++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue; // ring only
                        BlockPos spot = near.offset(dx, dy, dz);
                        if (!level.getBlockState(spot).canBeReplaced()) continue;
                        if (!level.getFluidState(spot).isEmpty()) continue;
                        // The block below needs a sturdy top face, so a chest never floats.
                        if (!level.getBlockState(spot.below()).isFaceSturdy(level, spot.below(), Direction.UP)) continue;
                        level.setBlockAndUpdate(spot, Blocks.CHEST.defaultBlockState());
                        Loot.setChestLoot(level, spot, loot);
                        // Caravan chests do not stick around forever.
                        int seconds = Config.FW_CARAVAN_CHEST_SECONDS.get();
                        WarData data = WarManager.data();
                        // Zero or fewer seconds leaves the chest in place for good.
                        if (seconds > 0 && data != null) {
                            data.addTempChest(new WarData.TempChest(level.dimension(), spot.immutable(),
                                    WarManager.now(level.getServer()) + seconds * 20L));
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Despawns expired caravan chests (called on the server tick): loaded chests vanish with a
     * poof; chests in still-unloaded chunks are retried later. Stale entries for removed levels
     * are dropped.
     */
    static void tickTempChests(MinecraftServer server, WarData data, long now) {
        boolean dirty = false;
        Iterator<WarData.TempChest> iterator = data.tempChests().iterator();
        while (iterator.hasNext()) {
            WarData.TempChest chest = iterator.next();
            if (now < chest.expireTick()) continue;
            ServerLevel level = server.getLevel(chest.dimension());
            // The level no longer exists; the entry is dropped.
            if (level == null) {
                iterator.remove();
                dirty = true;
                continue;
            }
            // The entry is kept; removal waits until the chunk is loaded.
            if (!level.isLoaded(chest.pos())) continue; // timer is overdue; clean up once loaded
            if (level.getBlockState(chest.pos()).is(Blocks.CHEST)) {
                BlockEntity entity = level.getBlockEntity(chest.pos());
                Loot.clearPendingLoot(entity); // never generate loot into a vanishing chest
                if (entity instanceof Container container) container.clearContent(); // its contents go too
                level.setBlockAndUpdate(chest.pos(), Blocks.AIR.defaultBlockState());
                level.sendParticles(ParticleTypes.POOF, chest.pos().getX() + 0.5, chest.pos().getY() + 0.5,
                        chest.pos().getZ() + 0.5, 12, 0.3, 0.3, 0.3, 0.02);
            }
            // Chest already destroyed or changed by a player: the timer is simply over.
            iterator.remove();
            dirty = true;
        }
        if (dirty) data.setDirty();
    }

    /* ------------------------------------------------------------------ */
    /* Scoreboard rules (called by Factions)                               */
    /* ------------------------------------------------------------------ */

    /** Whether an entity is a passive part of a caravan (trader or pack animal). */
    public static boolean isPassive(Entity entity) {
        WarMember member = Factions.member(entity);
        return member != null && (ROLE_TRADER.equals(member.role()) || ROLE_PACK.equals(member.role()));
    }

    /** Interacting with a living caravan trader opens its trade. */
    public static void onInteract(ServerPlayer player, Entity target) {
        WarMember member = Factions.member(target);
        if (member == null || !ROLE_TRADER.equals(member.role()) || !(target instanceof Mob trader) || !trader.isAlive()) return;
        War war = WarManager.get(member.war());
        if (war != null && war.isCaravan()) {
            CaravanTrade.open(player, trader, war);
        }
    }

    /** Whether an entity is on the caravan side of a caravan war. */
    public static boolean isCaravanMember(Entity entity) {
        WarMember member = Factions.member(entity);
        if (member == null || member.side() != 0) return false;
        War war = WarManager.get(member.war());
        return war != null && war.isCaravan();
    }

    /** Whether an entity is a pack animal of a caravan. */
    public static boolean isPack(Entity entity) {
        WarMember member = Factions.member(entity);
        return member != null && ROLE_PACK.equals(member.role());
    }

    /**
     * Whether a caravan-side member must not take damage now: everyone while players choose sides or
     * a wave counts down, pack animals while the trader lives, the trader while its shield is up,
     * and trader and pack animals after the caravan finished (pack animals only if it was not lost).
     */
    public static boolean blocksDamage(LivingEntity victim) {
        WarMember member = Factions.member(victim);
        if (member == null || member.side() != 0 || !(victim.level() instanceof ServerLevel level)) return false;
        War war = WarManager.get(member.war());
        if (war == null || !war.isCaravan()) return false;
        boolean traderRole = ROLE_TRADER.equals(member.role());
        boolean packRole = ROLE_PACK.equals(member.role());
        if (!war.isRunning()) {
            // After the end the trader is always protected; pack animals only if the caravan was
            // not lost.
            return (traderRole || packRole) && !(packRole && war.winner == 1); // pack animals of a lost caravan may be killed
        }
        if (war.raidPhase == 1 || war.raidPhase == 2) {
            return true; // no damage during the decision and the countdown
        }
        // Pack animals can be hurt only once the trader is gone.
        if (packRole) return traderEntity(level, war) != null; // safe while the trader lives
        // Guards get no protection outside phases 1 and 2.
        return traderRole && WarManager.now(level.getServer()) < war.shieldUntil; // only the shielded window
    }

    /** A caravan raided by its own faction is a bandit raid. */
    public static boolean isBandit(War war) {
        return war.isCaravan() && war.side(1).faction.equals(war.side(0).faction);
    }

    /** Whether an entity is a raider of a bandit raid. */
    public static boolean isBandit(Entity entity) {
        WarMember member = Factions.member(entity);
        if (member == null || member.side() != 1) return false;
        War war = WarManager.get(member.war());
        return war != null && isBandit(war);
    }

    /**
     * Allegiance protection: a player signed on to this caravan's escort (before or after failing
     * it) cannot hurt the caravan side. Also tells the player why the hit does nothing.
     */
    public static boolean blocksAttack(LivingEntity victim, Entity attacker) {
        if (!(attacker instanceof ServerPlayer player)) return false;
        WarMember member = Factions.member(victim);
        if (member == null) return false;
        War war = WarManager.get(member.war());
        if (war == null || !war.isCaravan() || member.side() != 0) return false;
        if (war.escorts.containsKey(player.getUUID()) || war.failedEscorts.contains(player.getUUID())) {
            player.displayClientMessage(Component.literal("You signed on to escort this caravan. No turning back.")
                    .withStyle(ChatFormatting.YELLOW), true);
            return true;
        }
        return false;
    }

    /** Last caravan-warning per war, so repeated hits into a swarm stay one message. */
    private static final Map<Integer, Long> LAST_ATTACK_NOTICE = new HashMap<>();

    /**
     * A mob hits a member of a running caravan: the involved players get a warning naming the
     * attacker and where it comes from. Throttled to one message per war per 10 seconds.
     */
    public static void onAttacked(LivingEntity victim, Entity attacker) {
        // Player hits are left to blocksAttack and the side choice.
        if (!(attacker instanceof LivingEntity mob) || attacker instanceof Player) return;
        if (!(victim.level() instanceof ServerLevel level)) return;
        WarMember member = Factions.member(victim);
        if (member == null || member.side() != 0) return;
        War war = WarManager.get(member.war());
        if (war == null || !war.isCaravan() || !war.isRunning()) return;
        WarMember attackerMember = Factions.member(attacker);
        // Hits from the caravan's own side give no warning.
        if (attackerMember != null && attackerMember.war() == war.id && attackerMember.side() == 0) return;

        long now = WarManager.now(level.getServer());
        Long last = LAST_ATTACK_NOTICE.get(war.id);
        // 200 ticks is 10 s at 20 ticks per second.
        if (last != null && now - last < 200) return; // one warning per war per 10 s
        LAST_ATTACK_NOTICE.put(war.id, now);

        String who;
        if (attackerMember != null && attackerMember.war() == war.id) {
            who = " (raider, wave " + war.raidWave + "/" + war.raidWaves + ")";
        } else if (attackerMember != null) {
            who = " (from event #" + attackerMember.war() + ")";
        } else {
            who = " (wild mob)";
        }
        // An empty role is shown as guard.
        String role = member.role().isEmpty() ? "guard" : member.role().toLowerCase(Locale.ROOT);
        Component notice = WarManager.factionName(war, 0)
                .append(Component.literal(" caravan attacked: ").withStyle(ChatFormatting.GRAY))
                .append(mob.getDisplayName().copy().withStyle(ChatFormatting.RED))
                .append(Component.literal(" hits the " + role + who).withStyle(ChatFormatting.GRAY));
        tell(level, war, victim, notice);
    }

    /** The caravan departs: a poof at each living member and a note to the involved players. */
    static void onDeparted(ServerLevel level, War war) {
        // A caravan whose trader died is not shown leaving.
        if (war.winner == 1) return; // trader dead: nothing departs
        List<UUID> all = new ArrayList<>(war.side(0).members);
        all.addAll(war.cargo);
        boolean anyone = false;
        for (UUID uuid : all) {
            Entity entity = level.getEntity(uuid);
            if (entity == null || !entity.isAlive()) continue;
            anyone = true;
            level.sendParticles(ParticleTypes.POOF, entity.getX(), entity.getY() + 1, entity.getZ(), 12, 0.4, 0.5, 0.4, 0.02);
        }
        Mob trader = traderEntity(level, war);
        if (anyone && trader != null) {
            tell(level, war, trader, Component.literal("The caravan moves on.").withStyle(ChatFormatting.GRAY));
        }
    }

    /* ------------------------------------------------------------------ */
    /* Trader shield (event hooks)                                         */
    /* ------------------------------------------------------------------ */

    /** Whether any damage to this entity must be cancelled right now. */
    public static boolean isShielded(Entity entity) {
        // Only traders and pack animals; guards are never shielded here, even in phases 1 and 2.
        return entity instanceof LivingEntity living && isPassive(entity) && blocksDamage(living);
    }

    /**
     * Hook after each received damage: when the trader falls to the configured health fraction, it
     * turns invisible for a few seconds (with a cooldown), nearby mobs drop it as target, and it
     * takes no hits (blocksDamage) until then.
     */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Post fires after the damage is applied, so this is the health after the hit.
        float health = victim.getHealth(); // Post event: health after the hit
        if (!(victim.level() instanceof ServerLevel level) || !Factions.enabled()) return;
        WarMember member = Factions.member(victim);
        if (member == null || !ROLE_TRADER.equals(member.role()) || !victim.isAlive() || health <= 0) return;
        War war = WarManager.get(member.war());
        double threshold = Config.FW_CARAVAN_SHIELD_THRESHOLD.get();
        // Example: threshold 0.3 and max health 40 trigger at 12 health or less.
        if (war == null || !war.isRunning() || threshold <= 0 || health > victim.getMaxHealth() * threshold) return;
        long now = WarManager.now(level.getServer());
        if (now < war.shieldReady) return; // still on cooldown this war
        int seconds = Config.FW_CARAVAN_SHIELD_SECONDS.get();
        war.shieldUntil = now + seconds * 20L;
        // The cooldown counts from the trigger, so it includes the shield time: a 5 s shield with
        // a 30 s cooldown allows the next shield 30 s after this one.
        war.shieldReady = now + Config.FW_CARAVAN_SHIELD_COOLDOWN.get() * 20L;
        WarManager.setDirty();
        // Invisibility, sound and particles; mobs nearby forget the trader as target.
        victim.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, seconds * 20, 0, false, false));
        level.playSound(null, victim.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 1f, 1f);
        level.sendParticles(ParticleTypes.CLOUD, victim.getX(), victim.getY() + 1, victim.getZ(), 30, 0.5, 0.8, 0.5, 0.02);
        // Mobs within 48 blocks of the trader's box drop it, whether targeted by goal or by brain
        // memory.
        for (net.minecraft.world.entity.Mob mob : level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class, victim.getBoundingBox().inflate(48))) {
            if (mob.getTarget() == victim) mob.setTarget(null);
            if (FactionTargetGoal.usesBrain(mob)
                    && mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) == victim) {
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /* Helpers                                                             */
    /* ------------------------------------------------------------------ */

    /** The trader entity of a caravan, or null when unloaded/dead. */
    public static Mob traderEntity(ServerLevel level, War war) {
        if (level == null || war.trader == null) return null;
        // A dead trader that is still loaded counts as missing.
        return level.getEntity(war.trader) instanceof Mob mob && mob.isAlive() ? mob : null;
    }

    /** Current position of the caravan (falls back to the origin before the first tick). */
    public static BlockPos position(War war) {
        return war.caravanPos != null ? war.caravanPos : war.center;
    }

    /* ------------------------------------------------------------------ */
    /* Boss bar                                                            */
    /* ------------------------------------------------------------------ */

    private static final Map<Integer, ServerBossEvent> BOSS_BARS = new HashMap<>();

    /** Shows the trader's health and the raid progress to escorts and players near the caravan. */
    private static void updateBossBar(ServerLevel level, War war, Mob trader) {
        // One bar per war, kept across ticks until removeBossBar.
        ServerBossEvent bar = BOSS_BARS.computeIfAbsent(war.id, id -> {
            ServerBossEvent created = new ServerBossEvent(Component.literal("Caravan trader - ")
                    .withStyle(ChatFormatting.YELLOW).append(WarManager.factionName(war, 0)),
                    BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10);
            created.setDarkenScreen(false);
            return created;
        });
        // With the trader unloaded the bar keeps its last health.
        if (trader != null) bar.setProgress(Mth.clamp(trader.getHealth() / trader.getMaxHealth(), 0f, 1f));

        // The raid progress is part of the bar name; rebuilt only when it changes.
        String phase = barPhase(war, WarManager.now(level.getServer()));
        // Comparing the text avoids rebuilding the name each tick; the colour changes only with
        // the text, which always includes the phase.
        if (!phase.equals(BAR_PHASES.get(war.id))) {
            BAR_PHASES.put(war.id, phase);
            MutableComponent name = Component.literal("Caravan trader - ")
                    .withStyle(ChatFormatting.YELLOW).append(WarManager.factionName(war, 0));
            if (!phase.isEmpty()) {
                name.append(Component.literal(" | " + phase)
                        .withStyle(war.raidPhase == 0 ? ChatFormatting.GRAY : ChatFormatting.RED));
            }
            bar.setName(name);
            // Red only during an active raid fight.
            bar.setColor(war.raidPhase == 3
                    ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.YELLOW);
        }

        Vec3 center = Vec3.atCenterOf(position(war));
        double radius = Config.FW_CARAVAN_ESCORT_RADIUS.get();
        // Iterates a copy because players are removed during iteration.
        for (ServerPlayer player : new ArrayList<>(bar.getPlayers())) {
            if (player.level() != level || player.hasDisconnected()) bar.removePlayer(player);
        }
        for (ServerPlayer player : level.players()) {
            // Escorts see the bar anywhere in the level, others only within the escort radius.
            boolean shows = war.escorts.containsKey(player.getUUID())
                    || player.position().distanceToSqr(center) <= radius * radius;
            if (shows && !bar.getPlayers().contains(player)) {
                bar.addPlayer(player);
            } else if (!shows && bar.getPlayers().contains(player)) {
                bar.removePlayer(player);
            }
        }
    }

    /** Last rendered bar suffix per war, only rebuilt on change. */
    private static final Map<Integer, String> BAR_PHASES = new HashMap<>();

    /**
     * Raid progress suffix of the bar name (empty without raids, or while traveling before the
     * first raid).
     */
    private static String barPhase(War war, long now) {
        if (war.raidWaves <= 0 || !war.isRunning()) return "";
        // Rounded up like the countdown and never negative once the deadline has passed.
        long seconds = Math.max(0, (war.phaseUntil - now + 19) / 20);
        return switch (war.raidPhase) {
            case 1 -> "Raid! Pick a side (" + seconds + " s)";
            case 2 -> "Wave " + (war.raidWave + 1) + "/" + war.raidWaves + " in " + seconds + " s";
            case 3 -> "Wave " + war.raidWave + "/" + war.raidWaves + ": "
                    + war.side(1).members.size() + " raiders left";
            default -> war.raidWave == 0 ? "" : "Raids beaten: " + war.raidWave + "/" + war.raidWaves;
        };
    }

    /**
     * Clears every per-war cache, not just the bar; onFinish calls it.
     */
    static void removeBossBar(War war) {
        CaravanTrade.closeAll(war.id);
        BAR_PHASES.remove(war.id);
        LAST_ATTACK_NOTICE.remove(war.id);
        ServerBossEvent bar = BOSS_BARS.remove(war.id);
        if (bar != null) bar.removeAllPlayers();
        PROGRESS.remove(war.id);
    }
}
