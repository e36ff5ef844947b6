package dev.lorvilor.factions.events;

import dev.lorvilor.Config;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.Adaptive;
import dev.lorvilor.factions.CaravanManager;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionEvents;
import dev.lorvilor.factions.FactionPick;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.HuntManager;
import dev.lorvilor.factions.SiegeManager;
import dev.lorvilor.factions.War;
import dev.lorvilor.factions.WarManager;
import dev.lorvilor.settlement.Settlement;
import dev.lorvilor.settlement.Settlements;
import dev.lorvilor.teams.Teams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Natural, random wars around players: battles, hunts, ambushes, sieges and
 * caravans.
 *
 * A check runs every <code>[faction_wars.rules.events] interval</code> seconds for each eligible
 * player, provided the server has room for one more natural war, the player has not
 * had one recently and is not already in a war. The kinds are tried in random order, each with
 * its own chance.
 *
 * Natural events only take place away from players and their bases, loaded and
 * outside settlement radii.
 */
public final class NaturalEvents {

    /** Kind of a natural event. */
    public enum Kind { BATTLE, HUNT, AMBUSH, SIEGE, CARAVAN }

    /** Random spot tries for one event before giving up until the next check. */
    private static final int SPOT_ATTEMPTS = 24;
    /** How long a natural war survives completely alone before it is abandoned (60 s). */
    private static final long ABANDON_TICKS = 1_200L;

    /** Per player: when they are checked next. */
    private static final Map<UUID, Long> NEXT_CHECK = new HashMap<>();
    /** Per player: when they started an event last (cooldown, minutes x 1200). */
    private static final Map<UUID, Long> LAST_EVENT = new HashMap<>();
    /** Per war id: when the last player was last close enough for it. */
    private static final Map<Integer, Long> LAST_PLAYER_NEAR = new HashMap<>();
    /** How close to a running war a player counts as busy. */
    private static final double BUSY_RANGE = 128.0D;

    private NaturalEvents() {}

    /** Forget all timers (server start/stop). */
    public static void reset() {
        NEXT_CHECK.clear();
        LAST_EVENT.clear();
        LAST_PLAYER_NEAR.clear();
    }

    /** The config for one kind. */
    static Config.EventSettings settings(Kind kind) {
        return switch (kind) {
            case BATTLE -> Config.FW_EVENT_BATTLE;
            case HUNT -> Config.FW_EVENT_HUNT;
            case AMBUSH -> Config.FW_EVENT_AMBUSH;
            case SIEGE -> Config.FW_EVENT_SIEGE;
            case CARAVAN -> Config.FW_EVENT_CARAVAN;
        };
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once per second (every 20 server ticks). Abandoned natural wars are still cleaned
        // up below even when natural events are switched off.
        if (server.getTickCount() % 20 != 0 || !Factions.enabled()) {
            return;
        }
        // One clock, overworld game time, is used for every dimension, so all stored times share
        // the same base.
        long now = server.overworld().getGameTime();
        tickAbandoned(server, now);
        if (!Config.FW_EVENTS_ENABLED.get()) {
            return;
        }
        // The interval is in seconds; for example, 300 s becomes 6000 ticks.
        long interval = Config.FW_EVENTS_INTERVAL.get() * 20L;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Long next = NEXT_CHECK.get(player.getUUID());
            if (next == null) {
                // First sighting: the first check comes one interval later.
                NEXT_CHECK.put(player.getUUID(), now + interval);
                continue;
            }
            if (now < next) {
                continue;
            }
            // The next check is scheduled before any eligibility test, so a player who fails a
            // test waits a full interval, not one second.
            NEXT_CHECK.put(player.getUUID(), now + interval);
            if (!eligible(player) || activeNatural() >= Config.FW_EVENTS_MAX_ACTIVE.get() || busy(player)
                    || nearSettlement(player.serverLevel(), player.getX(), player.getZ())) {
                continue;
            }
            Long last = LAST_EVENT.get(player.getUUID());
            // The cooldown is in minutes: 10 minutes is 12000 ticks, measured from the last event
            // that actually started.
            if (last != null && now - last < Config.FW_EVENTS_COOLDOWN.get() * 1_200L) {
                continue;
            }
            List<Kind> kinds = new ArrayList<>(List.of(Kind.values()));
            // The shuffle is seeded from the player's random source, so the order of kinds differs
            // on every check.
            Collections.shuffle(kinds, new Random(player.getRandom().nextLong()));
            // A negative power value skips the minimum-gear test below for every kind.
            float power = Adaptive.powerFor(player);
            for (Kind kind : kinds) {
                Config.EventSettings s = settings(kind);
                // Each kind rolls its own chance against nextDouble in [0, 1). A chance of 1 or
                // more always passes, and 0 or less never does.
                if (!s.enabled.get() || player.getRandom().nextDouble() >= s.chance.get()) {
                    continue;
                }
                // A player with less gear than the event minimum skips it: there would never be a
                // reasonable fight.
                if (power >= 0.0F && power < s.minGearScore.get()) {
                    continue;
                }
                // Only a war that actually started sets the cooldown and ends the loop. A failed
                // start falls through to the next kind in the shuffled order.
                if (start(kind, player, false).war() != null) {
                    LAST_EVENT.put(player.getUUID(), now);
                    break;
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only the check timer is dropped. The cooldown in LAST_EVENT survives relogging, and
            // a returning player waits one full interval before the first check.
            NEXT_CHECK.remove(player.getUUID());
        }
    }

    /** Does the player qualify for natural events at all? */
    private static boolean eligible(ServerPlayer player) {
        if (player.isSpectator()
                || (Config.FW_EVENTS_SKIP_CREATIVE.get() && player.isCreative())
                || player.isDeadOrDying()) {
            return false;
        }
        String dimension = player.level().dimension().location().toString();
        // The dimension id, such as "minecraft:overworld", must match a configured entry exactly.
        return Config.FW_EVENTS_DIMENSIONS.get().stream().anyMatch(dimension::equals);
    }

    /**
     * Is the player currently part of a running war: as owner, as a hostile player of one
     * of its sides, or within {@link #BUSY_RANGE} of its focus in the same dimension?
     */
    public static boolean busy(ServerPlayer player) {
        for (War war : WarManager.all()) {
            if (!war.isRunning()) {
                continue;
            }
            // Owner and hostile-player membership count in any dimension. The distance test below
            // applies only in the war's own dimension.
            if (player.getUUID().equals(war.owner)) {
                return true;
            }
            for (War.Side side : war.sides) {
                if (side.hostilePlayers.contains(player.getUUID())) {
                    return true;
                }
            }
            if (war.dimension != player.level().dimension()) {
                continue;
            }
            BlockPos focus = war.isCaravan() ? CaravanManager.position(war) : war.center;
            if (focus != null
                    && player.distanceToSqr(focus.getX() + 0.5D, player.getY(), focus.getZ() + 0.5D) < BUSY_RANGE * BUSY_RANGE) {
                return true;
            }
        }
        return false;
    }

    /** Is the position within a settlement radius plus the required distance (see config)? */
    public static boolean nearSettlement(ServerLevel level, double x, double z) {
        if (!Settlements.enabled()) {
            return false;
        }
        double margin = Config.FW_EVENTS_MIN_FROM_SETTLEMENTS.get();
        // A margin of zero or less turns the test off entirely, even for a position inside a
        // settlement.
        if (margin <= 0.0D) {
            return false;
        }
        for (Settlement settlement : Settlements.data(level.getServer()).all()) {
            // For example, an outer radius of 48 plus a margin of 32 gives 80, compared squared as
            // 6400.
            double range = settlement.outerRadius + margin;
            if (settlement.dimension.equals(level.dimension()) && settlement.distanceSqr(x, z) < range * range) {
                return true;
            }
        }
        return false;
    }

    /** How many natural wars are currently running. */
    private static int activeNatural() {
        int count = 0;
        for (War war : WarManager.all()) {
            if (war.natural && war.isRunning()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Cleanup: a natural war abandoned by all players for more than
     * {@link #ABANDON_TICKS} is stopped quietly, a war with players is marked seen.
     * Hunts are not handled here.
     */
    private static void tickAbandoned(MinecraftServer server, long now) {
        double distance = Config.FW_EVENTS_DESPAWN_DISTANCE.get();
        // Iterates over a copy, because WarManager.stop may change the collection during the loop.
        for (War war : new ArrayList<>(WarManager.all())) {
            if (!war.natural || !war.isRunning() || war.isHunt()) {
                // Entries for wars that are not natural, no longer running, or hunts are removed,
                // so the map only holds wars tracked here.
                LAST_PLAYER_NEAR.remove(war.id);
                continue;
            }
            ServerLevel level = server.getLevel(war.dimension);
            BlockPos focus = war.isCaravan() ? CaravanManager.position(war) : war.center;
            boolean near = level != null
                    && level.getNearestPlayer(focus.getX() + 0.5D, focus.getY(), focus.getZ() + 0.5D, distance, false) != null;
            if (near) {
                LAST_PLAYER_NEAR.put(war.id, now);
            } else if (now - LAST_PLAYER_NEAR.computeIfAbsent(war.id, id -> now) > ABANDON_TICKS) {
                LAST_PLAYER_NEAR.remove(war.id);
                WarManager.stop(server, war.id);
            }
        }
    }

    /**
     * Starts an event of the given kind near the player, forced (caravans ignore the
     * time of day).
     */
    public static WarManager.StartResult start(Kind kind, ServerPlayer player) {
        return start(kind, player, true);
    }

    /** {@link #start(Kind, ServerPlayer)}; unforced caravans respect the time of day. */
    public static WarManager.StartResult start(Kind kind, ServerPlayer player, boolean forced) {
        ServerLevel level = player.serverLevel();
        float power = Adaptive.powerFor(player);
        // Inside a base only sieges and battles may start.
        if (kind != Kind.SIEGE && Bases.isProtected(level, player.blockPosition()) && kind != Kind.BATTLE) {
            return WarManager.StartResult.fail("You are inside a base: " + Bases.describe(level, player.blockPosition()) + ".");
        }
        if (nearSettlement(level, player.getX(), player.getZ())) {
            return WarManager.StartResult.fail("Too close to a settlement: events keep "
                    + Config.FW_EVENTS_MIN_FROM_SETTLEMENTS.get() + " blocks from its edge ([faction_wars.rules.events] min_distance_from_settlements).");
        }
        return switch (kind) {
            case BATTLE -> startBattle(level, player, power);
            case HUNT -> startHunt(level, player, War.Type.HUNT, Config.FW_EVENT_HUNT, power);
            case AMBUSH -> startHunt(level, player, War.Type.AMBUSH, Config.FW_EVENT_AMBUSH, power);
            case SIEGE -> startSiege(level, player, power);
            case CARAVAN -> startCaravan(level, player, power, forced);
        };
    }

    /** Natural battle: two hostile factions fight each other near the player. */
    private static WarManager.StartResult startBattle(ServerLevel level, ServerPlayer player, float power) {
        Config.EventSettings settings = Config.FW_EVENT_BATTLE;
        Faction[] pair = pickHostilePair("battle", player.getRandom());
        if (pair == null) {
            return WarManager.StartResult.fail("No two hostile factions take part in battles (\"events\" in factions.json) and have mobs for it.");
        }
        // Each side stands half the configured gap from the center. For example, a gap of 40 puts
        // the sides 20 blocks to the left and right.
        double half = Config.FW_WAR_SIDE_GAP.get() / 2.0D;
        for (int attempt = 0; attempt < SPOT_ATTEMPTS; attempt++) {
            Vec3 center = findSpot(level, player, settings.minDistance.get(), settings.maxDistance.get(),
                    false, Config.FW_EVENTS_MIN_FROM_PLAYERS.get());
            if (center == null) {
                break;
            }
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
            Vec3 forward = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            // Sideways is forward turned 90 degrees in the XZ plane, so the two sides face each
            // other across the forward axis.
            Vec3 sideways = new Vec3(-forward.z, 0.0D, forward.x);
            Vec3 a = center.add(sideways.scale(half));
            Vec3 b = center.subtract(sideways.scale(half));
            // Both side points must be usable, not just the center. With no exception passed, the
            // triggering player also counts for the distance to players.
            if (usable(level, a, null, Config.FW_EVENTS_MIN_FROM_PLAYERS.get())
                    && usable(level, b, null, Config.FW_EVENTS_MIN_FROM_PLAYERS.get())) {
                return WarManager.startAt(level, center, forward, pair[0], pair[1], settings.size.get(), false, player.getUUID(), true, power);
            }
        }
        return WarManager.StartResult.fail("No free spot for a battle (loaded, outside bases, away from players).");
    }

    /** Natural hunt or ambush (the latter starts behind the player). */
    private static WarManager.StartResult startHunt(ServerLevel level, ServerPlayer player, War.Type type,
                                                    Config.EventSettings settings, float power) {
        String event = type == War.Type.AMBUSH ? "ambush" : "hunt";
        Faction faction = pickHunters(event, player);
        if (faction == null) {
            return WarManager.StartResult.fail("No faction takes part in " + (type == War.Type.AMBUSH ? "ambushes" : "hunts")
                    + " (\"events\" in factions.json) and has mobs for it.");
        }
        boolean ambush = type == War.Type.AMBUSH;
        // For ambushes, findSpot exempts the targeted player from the distance-to-players test, so
        // only other players keep the spot away.
        Vec3 anchor = findSpot(level, player, settings.minDistance.get(), settings.maxDistance.get(),
                ambush, Config.FW_EVENTS_MIN_FROM_PLAYERS.get());
        if (anchor == null) {
            return WarManager.StartResult.fail("No free spot for the " + (ambush ? "ambush" : "hunt")
                    + " (loaded, outside bases, away from other players).");
        }
        return HuntManager.start(player, faction, type, anchor, settings.size.get(), power);
    }

    /** Natural siege: a faction besieges the player's base. */
    private static WarManager.StartResult startSiege(ServerLevel level, ServerPlayer player, float power) {
        GlobalPos home = Bases.home(player);
        if (home == null || home.dimension() != level.dimension()) {
            return WarManager.StartResult.fail("You have no base here: use /base set, or stand in your team's FTB Chunks claim.");
        }
        // Only while the player is at their base.
        double radius = Config.FW_BASE_RADIUS.get();
        // Compared squared: a radius of 64 means a squared distance of at most 4096.
        if (player.blockPosition().distSqr(home.pos()) > radius * radius) {
            return WarManager.StartResult.fail("Natural sieges only start while you are at your base.");
        }
        // No siege on a side that already has one.
        for (War war : WarManager.all()) {
            // A running siege owned by anyone on the player's side blocks a new one, not just the
            // player's own siege.
            if (war.isSiege() && war.isRunning() && Teams.sameSide(player.getUUID(), war.owner)) {
                return WarManager.StartResult.fail("You are already under siege (war #" + war.id + ").");
            }
        }
        Faction faction = pickFaction("siege", player.getRandom());
        if (faction == null) {
            return WarManager.StartResult.fail("No faction takes part in sieges (\"events\" in factions.json) and has mobs for it.");
        }
        // Falls back to the base position itself when no standing room is found.
        BlockPos pos = commanderSpot(level, home.pos());
        return SiegeManager.declareAt(level, player, faction, pos, player.getRandom().nextFloat() * 360.0F, true, power);
    }

    /**
     * Natural caravan: a caravan kind whose faction takes part in caravans (night-only kinds
     * at night unless forced), picked by family weight, starts at a free spot near the player.
     */
    private static WarManager.StartResult startCaravan(ServerLevel level, ServerPlayer player, float power, boolean forced) {
        Config.EventSettings settings = Config.FW_EVENT_CARAVAN;
        List<CaravanManager.Kind> kinds = new ArrayList<>();
        for (CaravanManager.Kind k : CaravanManager.kinds()) {
            if (FactionRegistry.get(k.faction()).takesPart("caravan")
                    && (forced || !k.night() || level.isNight())) {
                kinds.add(k);
            }
        }
        if (kinds.isEmpty()) {
            return WarManager.StartResult.fail("No caravan can travel now (needs a faction with \"caravan\" in factions.json that takes part in caravans; smugglers only travel at night).");
        }
        // Distinct factions are collected so that family weights count each faction once, however
        // many caravan kinds it has.
        List<Faction> caravanFactions = new ArrayList<>();
        for (CaravanManager.Kind k : kinds) {
            Faction f = FactionRegistry.get(k.faction());
            if (!caravanFactions.contains(f)) {
                caravanFactions.add(f);
            }
        }
        CaravanManager.Kind choice = FactionPick.pick(kinds, k -> FactionPick.familyWeight(
                FactionRegistry.get(k.faction()), caravanFactions), player.getRandom());
        WarManager.StartResult last = WarManager.StartResult.fail(
                "No free spot for a caravan (loaded land, outside bases, away from players).");
        // Up to 6 spots are tried. The last failure is returned, and if no spot was found at all,
        // the spot message from above is kept.
        for (int attempt = 0; attempt < 6; attempt++) {
            Vec3 start = findSpot(level, player, settings.minDistance.get(), settings.maxDistance.get(), false,
                    Config.FW_EVENTS_MIN_FROM_PLAYERS.get());
            if (start == null) {
                break;
            }
            last = CaravanManager.start(level, player, choice, start, power);
            if (last.war() != null) {
                return last;
            }
        }
        return last;
    }

    /** Free standing place for the commander near the base: within two blocks, up to three above. */
    private static BlockPos commanderSpot(ServerLevel level, BlockPos base) {
        for (int dy = 0; dy <= 3; dy++) {
            // Each layer dy is searched horizontally only, within Manhattan distance 2. It needs
            // two non-colliding blocks with a colliding block below: standing room for a mob.
            for (BlockPos pos : BlockPos.withinManhattan(base.above(dy), 2, 0, 2)) {
                if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                        && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                        && !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty()) {
                    return pos.immutable();
                }
            }
        }
        return base;
    }

    /**
     * Random spot for a natural war: loaded, outside protected base areas and settlements,
     * no liquid, with a minimum distance from all players.
     *
     * @param behind picks the spot outside the field of view (for ambushes),
     *               otherwise a free direction
     * @param minFromPlayers minimum distance to all players
     */
    public static Vec3 findSpot(ServerLevel level, ServerPlayer player, double min, double max,
                                boolean behind, double minFromPlayers) {
        RandomSource random = player.getRandom();
        // Swaps the bounds if min and max are configured in the wrong order.
        double low = Math.min(min, max);
        double high = Math.max(min, max);
        float yaw = player.getYRot();
        for (int attempt = 0; attempt < SPOT_ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            if (behind) {
                // A cone of 70-290 degrees behind the player, outside of the field of view.
                double look = Math.atan2(Mth.cos(yaw * (float) (Math.PI / 180.0D)),
                        -Mth.sin(yaw * (float) (Math.PI / 180.0D)));
                // The offset runs from 70 to 290 degrees, so a 140-degree cone centered on the
                // look direction is never chosen.
                double offset = Math.toRadians(70.0D + random.nextDouble() * 220.0D);
                angle = look + offset;
            }
            // Distance is uniform between low and high, which places spots more densely near the
            // inner edge than uniform area would.
            double distance = low + random.nextDouble() * (high - low);
            Vec3 spot = player.position().add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
            if (!usable(level, spot, behind ? player : null, minFromPlayers)) {
                continue;
            }
            BlockPos ground = surface(level, spot);
            // Block center, at the heightmap Y, the first position above the highest
            // motion-blocking block.
            return new Vec3(ground.getX() + 0.5D, ground.getY(), ground.getZ() + 0.5D);
        }
        return null;
    }

    /** Is the spot loaded, no liquid, no base area or settlement and not next to players? */
    private static boolean usable(ServerLevel level, Vec3 spot, ServerPlayer except, double minFromPlayers) {
        BlockPos column = BlockPos.containing(spot);
        // Checked first, so the height and block lookups below only touch loaded chunks.
        if (!level.isLoaded(column)) {
            return false;
        }
        BlockPos ground = surface(level, spot);
        // Liquid at or directly under the surface rejects water and lava surfaces, which the
        // heightmap treats as ground.
        if (!level.getBlockState(ground.below()).getFluidState().isEmpty()
                || !level.getBlockState(ground).getFluidState().isEmpty()) {
            return false;
        }
        if (Bases.isProtected(level, ground) || nearSettlement(level, ground.getX() + 0.5D, ground.getZ() + 0.5D)) {
            return false;
        }
        double minSqr = minFromPlayers * minFromPlayers;
        for (ServerPlayer other : level.players()) {
            // Spectators and the excepted player never block a spot.
            if (other != except && !other.isSpectator()
                    && other.distanceToSqr(Vec3.atCenterOf(ground)) < minSqr) {
                return false;
            }
        }
        return true;
    }

    /** Ground point at the map height. */
    private static BlockPos surface(ServerLevel level, Vec3 spot) {
        int x = Mth.floor(spot.x);
        int z = Mth.floor(spot.z);
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    /** Factions for which the event kind is available. */
    private static List<Faction> candidates(String event) {
        List<Faction> result = new ArrayList<>();
        for (Faction faction : FactionRegistry.all()) {
            if (FactionEvents.available(faction, event)) {
                result.add(faction);
            }
        }
        return result;
    }

    /** Random faction for an event kind. */
    private static Faction pickFaction(String event, RandomSource random) {
        return FactionPick.pick(candidates(event), random);
    }

    /**
     * Random faction for a hunt/ambush, weighted per family, twice as likely when the
     * player is hostile and four times when hated (with the reputation system enabled).
     */
    private static Faction pickHunters(String event, ServerPlayer player) {
        List<Faction> list = candidates(event);
        return FactionPick.pick(list, faction -> {
            Reputation.Tier tier = Reputation.enabled() ? Reputation.tier(player, faction) : Reputation.Tier.NEUTRAL;
            // Hated multiplies the family weight by 4, hostile by 2, and any other tier or a
            // disabled reputation system by 1.
            int factor = tier == Reputation.Tier.HATED ? 4 : tier == Reputation.Tier.HOSTILE ? 2 : 1;
            return FactionPick.familyWeight(faction, list) * factor;
        }, player.getRandom());
    }

    /** Two different, hostile to each other event factions, or <code>null</code>. */
    private static Faction[] pickHostilePair(String event, RandomSource random) {
        List<Faction> list = candidates(event);
        List<Faction[]> pairs = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // j starts after i, so each unordered pair is listed once. Hostility in either
            // direction is enough.
            for (int j = i + 1; j < list.size(); j++) {
                Faction a = list.get(i);
                Faction b = list.get(j);
                if (a.isHostileTo(b) || b.isHostileTo(a)) {
                    pairs.add(new Faction[]{a, b}); // a hostile to b OR b hostile to a
                }
            }
        }
        // A pair's weight is the product of both family weights, so pairs from rare families are
        // picked less often.
        return FactionPick.pick(pairs, pair -> FactionPick.familyWeight(pair[0], list)
                * FactionPick.familyWeight(pair[1], list), random);
    }

    /** Status line for <code>/faction_wars status</code>. */
    public static String status(ServerPlayer player, long now) {
        Long next = NEXT_CHECK.get(player.getUUID());
        Long last = LAST_EVENT.get(player.getUUID());
        long cooldown = Config.FW_EVENTS_COOLDOWN.get() * 1_200L;
        // Seconds are truncated and clamped at 0. A player not yet seen by the tick handler shows
        // "soon".
        String nextText = next == null ? "soon" : Math.max(0L, (next - now) / 20L) + " s";
        // For example, a cooldown of 12000 ticks with 3000 elapsed shows "450 s left".
        String cooldownText = last == null || now - last >= cooldown
                ? "ready" : (cooldown - (now - last)) / 20L + " s left";
        // Gear score of the player when adaptivity is on.
        String adaptive = Adaptive.enabled()
                ? String.format(Locale.ROOT, ", gear score %.0f", Adaptive.powerFor(player)) : "";
        return "next check in " + nextText + ", cooldown " + cooldownText
                + ", natural events running: " + activeNatural() + "/" + Config.FW_EVENTS_MAX_ACTIVE.get() + adaptive;
    }
}
