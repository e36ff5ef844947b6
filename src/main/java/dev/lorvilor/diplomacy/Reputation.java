package dev.lorvilor.diplomacy;

import dev.lorvilor.Config;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.Relation;
import dev.lorvilor.platform.ModSavedData;
import dev.lorvilor.quest.LordQuests;
import dev.lorvilor.settlement.Residents;
import dev.lorvilor.teams.TeamInfo;
import dev.lorvilor.teams.Teams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Persistent per-(player or team, faction) reputation, plus the short-lived memory of
 * recent attacks that decides whether a faction's mobs turn on a player.
 *
 * Most gates check {@link #enabled()}; with reputation off only settlement residents keep
 * their provocation and aggressor rules.
 */
public final class Reputation {

    /**
     * Score bounds: set clamps every write into this range, and the command's value argument uses
     * the same limits.
     */
    public static final int MIN = -1000;
    public static final int MAX = 1000;

    private static final long PROVOKED_TICKS = 600L; // 30 s
    /**
     * A floor only: provoked widens it to the guard alert radius plus 2 blocks when that is
     * larger.
     */
    private static final double PROVOKED_RANGE = 32.0;

    public enum Tier {
        HATED("Hated", ChatFormatting.DARK_RED),
        HOSTILE("Hostile", ChatFormatting.RED),
        NEUTRAL("Neutral", ChatFormatting.GRAY),
        FRIENDLY("Friendly", ChatFormatting.GREEN),
        ALLIED("Allied", ChatFormatting.AQUA);

        public final String label;
        public final ChatFormatting color;

        Tier(String label, ChatFormatting color) {
            this.label = label;
            this.color = color;
        }
    }

    /** Minimum tier at which non-resident faction mobs leave a player alone; OFF means never. */
    public enum NaturalPeace { OFF, ALLIED, FRIENDLY }

    public enum Hostility {
        /** Not a target of the reputation model at all (creative/spectator player, or a mob with no faction and no settlement). */
        NONE,
        /** Hostile because of the player's reputation with the mob's faction. */
        REPUTATION,
        /** Hostile by nature: the player's tier is below what the natural peace setting asks for, or it is OFF. */
        NATURAL,
        /** The player hit this mob within the last 30 s. */
        HIT,
        /** Attacked within range of this faction or settlement recently — it fires on sight. */
        PROVOKED,
        /** The player is a recorded aggressor against the villagers. */
        AGGRESSOR
    }

    /** True if the mob should ignore the player, taking both reputation and recent attacks into account. */
    public static boolean isAtPeace(Mob mob, Player player) {
        // Only a null result counts as peace; NONE is a separate answer and yields false here.
        return hostility(mob, player) == null;
    }

    /**
     * Does the mod rule that this mob should treat the player as hostile — and why?
     * Creative/spectator players, and mobs the model has nothing to say about, get NONE.
     */
    public static Hostility hostility(Mob mob, Player player) {
        if (player.isCreative() || player.isSpectator()) return Hostility.NONE;
        boolean resident = Residents.isResident(mob);
        Faction faction = Factions.factionOf(mob);
        if (!resident && faction == null) return Hostility.NONE;
        if (!enabled()) {
            // Tracking off: only residents keep their provocation and aggressor rules.
            // Other soldiers have nothing to say here.
            if (!resident) return Hostility.NONE;
        } else if (resident) {
            // A resident with no faction counts as NEUTRAL, which clears the HOSTILE gate and goes
            // on to the provocation checks.
            Tier tier = faction != null ? tier(player, faction) : Tier.NEUTRAL;
            // With lord quests on, a merely HOSTILE player may still approach the leader, or
            // the whole settlement while holding a truce.
            boolean envoy = tier == Tier.HOSTILE && LordQuests.enabled()
                    && (Residents.role(mob) == Residents.Role.LEADER || Diplomacy.hasTruce(player));
            // Ordinal comparisons rely on Tier being declared from HATED up to ALLIED; reordering
            // the enum changes every gate. A HATED player never counts as an envoy.
            if (tier.ordinal() <= Tier.HOSTILE.ordinal() && !envoy) return Hostility.REPUTATION;
        } else {
            NaturalPeace peace = Config.REP_NATURAL_PEACE.get();
            // OFF leaves needed null, so with reputation on every non-resident faction mob is
            // NATURAL-hostile.
            Tier needed = peace == NaturalPeace.FRIENDLY ? Tier.FRIENDLY
                    : peace == NaturalPeace.ALLIED ? Tier.ALLIED : null;
            // The faction is non-null here, because a non-resident without one already returned
            // NONE.
            if (needed == null || tier(player, faction).ordinal() < needed.ordinal()) {
                return Hostility.NATURAL;
            }
        }
        // Reached only when no reputation rule fired, so even an ALLIED player can still be
        // provoked.
        return provoked(mob, player, faction, resident);
    }

    /** Seconds of aggro left on a target the model made hostile, for the indicator. 0 = not provoked. */
    public static int provokedSeconds(Mob mob, Player player) {
        Attack a = attack(mob, player);
        // Game time of the hit against current game time: a hit at 1000 seen at 1450 leaves 150
        // ticks, and (150 + 19) / 20 gives 8 s. Expired grudges go negative and clamp to 0.
        long left = a == null ? 0 : PROVOKED_TICKS - (mob.level().getGameTime() - a.time());
        return (int) Math.max(0, (left + 19) / 20); // ceil to whole seconds
    }

    private static Hostility provoked(Mob mob, Player player, Faction faction, boolean resident) {
        // The mob was hurt by this very player recently.
        if (mob.getLastHurtByMob() == player && mob.tickCount - mob.getLastHurtByMobTimestamp() < PROVOKED_TICKS) {
            return Hostility.HIT;
        }
        // The villager keeps its own recorded-aggressor rule.
        if (faction != null && VILLAGER_FAMILY.equals(faction.family()) && Diplomacy.isAggressor(player)) {
            return Hostility.AGGRESSOR;
        }
        // Everyone else: the model remembers your last hit, and the grudge covers its faction.
        Attack a = attack(mob, player);
        // A radius of 40 gives 42 blocks, while a radius of 20 stays at 32. The squared comparison
        // avoids a square root.
        double range = Math.max(PROVOKED_RANGE, Config.FW_SETTLE_GUARD_ALERT_RADIUS.get() + 2.0);
        // Distance is measured from where the struck mob stood, not from the player, so the grudge
        // covers mobs near the fight.
        boolean seen = a != null && mob.level().getGameTime() - a.time() < PROVOKED_TICKS
                && a.pos().distanceToSqr(mob.position()) < range * range;
        return seen ? Hostility.PROVOKED : null;
    }

    /** The grudge a mob holds for a player, if any: keyed like the provocation (its settlement, else its faction). */
    private static Attack attack(Mob mob, Player player) {
        // Grudges live only in memory: Data never writes them, and reset clears them.
        Map<String, Attack> byFaction = ATTACKS.get(player.getUUID());
        String key = attackKey(mob);
        return byFaction == null || key == null ? null : byFaction.get(key);
    }

    /** A village is its own grudge: the same faction elsewhere starts fresh. */
    private static String attackKey(Mob mob) {
        int settlement = Residents.settlementId(mob);
        // A settlement id of 0 means none. The prefix keeps settlement keys apart from plain
        // faction ids in the same map.
        if (settlement != 0) return "settlement:" + settlement;
        Faction faction = Factions.factionOf(mob);
        return faction == null ? null : faction.id();
    }

    /** Player landed a hit on a mob: remember where and when, keyed by its settlement or faction. */
    public static void onPlayerHit(Player player, Mob target) {
        if (player.isCreative() || player.isSpectator()) return;
        String key = attackKey(target);
        if (key == null) return;
        Map<String, Attack> byFaction = ATTACKS.computeIfAbsent(player.getUUID(), k -> new HashMap<>());
        long now = target.level().getGameTime();
        // Hitting back at a non-resident that was going for the player only refreshes a
        // grudge that is still running; it never starts a new one.
        if (!Residents.isResident(target) && defending(player, target)) {
            Attack held = byFaction.get(key);
            // The >= here mirrors the < in provoked, so an expired grudge is never revived.
            if (held == null || now - held.time() >= PROVOKED_TICKS) return;
        }
        byFaction.put(key, new Attack(now, target.position()));
    }

    private static final int DEFENSE_TICKS = 100; // 5 s

    /** The mob was going for this very player: it targets them or hurt them in the last few seconds. */
    private static boolean defending(Player player, Mob target) {
        if (target.getTarget() == player) return true;
        // Uses the player's own tick counter, which is the clock the hurt timestamp is kept in.
        return player.getLastHurtByMob() == target
                && player.tickCount - player.getLastHurtByMobTimestamp() < DEFENSE_TICKS;
    }

    private record Attack(long time, Vec3 pos) {}

    /**
     * player → attack key → when the player last struck mobs under that key, and where. The
     * memory of your own attacks, independent of which targets the engine keeps agro'd.
     */
    private static final Map<UUID, Map<String, Attack>> ATTACKS = new HashMap<>();

    /** Players whose reputation changed since the last drain. */
    private static final Set<UUID> CHANGED = new LinkedHashSet<>();

    /**
     * Null until a server with an overworld exists, and cleared by reset. A null data() makes
     * reads return 0 and writes do nothing.
     */
    private static Data cached;

    private static final String VILLAGER_FAMILY = "villagers";

    private Reputation() {}

    public static boolean enabled() {
        return Factions.enabled() && Config.REP_ENABLED.get();
    }

    /**
     * Bounds: -500 and below is HATED, -499..-100 HOSTILE, -99..99 NEUTRAL, 100..499 FRIENDLY, 500
     * and up ALLIED.
     */
    public static Tier tier(int score) {
        if (score <= -500) return Tier.HATED;
        if (score <= -100) return Tier.HOSTILE;
        if (score < 100) return Tier.NEUTRAL;
        if (score < 500) return Tier.FRIENDLY;
        return Tier.ALLIED;
    }

    public static int get(UUID player, String factionId) {
        Data d = data();
        if (d == null) return 0;
        // Even a read goes through holder, so the first lookup for a team member seeds and dirties
        // the team ledger.
        Map<String, Integer> row = d.values.get(holder(d, player));
        return row == null ? 0 : row.getOrDefault(factionId, 0);
    }

    /**
     * Whose ledger this player counts on: the team's (seeded from the leader's own ledger on
     * first touch) or their own. Leaving the team falls back to your own, unharmed score.
     */
    private static UUID holder(Data d, UUID player) {
        TeamInfo team = Teams.of(player);
        if (team == null) return player;
        // Seeded once from a copy, so team changes never touch the leader's personal row, and
        // later leader changes are not copied in.
        if (!d.values.containsKey(team.id())) {
            Map<String, Integer> inherit = d.values.get(team.leader());
            d.values.put(team.id(), inherit == null ? new HashMap<>() : new HashMap<>(inherit));
            d.setDirty();
        }
        return team.id();
    }

    /** Drop a disbanded team's ledger. */
    public static void forget(UUID team) {
        Data d = data();
        // Marked dirty only when a ledger was actually removed.
        if (d != null && d.values.remove(team) != null) d.setDirty();
    }

    public static Tier tier(Player player, Faction faction) {
        if (faction == null) return Tier.NEUTRAL;
        return tier(get(player.getUUID(), faction.id()));
    }

    /** Should a guard of this faction attack the player on sight? False while reputation is off. */
    public static boolean isHostile(Player player, Faction faction) {
        return enabled() && faction != null && tier(player, faction).ordinal() <= Tier.HOSTILE.ordinal();
    }

    public static void set(ServerPlayer player, String factionId, int value) {
        Data d = data();
        if (d == null) return;
        int old = get(player.getUUID(), factionId);
        // Comparing after the clamp means pushing past a cap neither dirties the file nor sends a
        // message.
        int next = Mth.clamp(value, MIN, MAX);
        if (old == next) return;
        // The score lands in the holder's ledger, so a team member's change applies to the whole
        // team.
        d.values.computeIfAbsent(holder(d, player.getUUID()), k -> new HashMap<>()).put(factionId, next);
        d.setDirty();
        // Only the acting player is queued for a re-check, even when the ledger is shared.
        CHANGED.add(player.getUUID());

        Tier before = tier(old);
        Tier after = tier(next);
        // Chat goes out only when a tier boundary is crossed, to every online member of the
        // player's side.
        if (before != after) {
            Faction faction = FactionRegistry.get(factionId);
            Component name = faction != null ? faction.displayName() : Component.literal(factionId);
            boolean better = after.ordinal() > before.ordinal();
            boolean party = Teams.of(player.getUUID()) != null;
            Component line = Component.literal("[Reputation] ").withStyle(ChatFormatting.GOLD)
                    .append(Component.empty().append(name))
                    .append(Component.literal(better
                            ? (party ? " now see your team as " : " now see you as ")
                            : (party ? " now consider your team " : " now consider you ")).withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(after.label).withStyle(after.color))
                    .append(Component.literal(".").withStyle(ChatFormatting.GRAY));
            for (ServerPlayer member : Teams.onlineSide(player.server, player.getUUID())) {
                member.sendSystemMessage(line);
            }
        }
    }

    public static void add(ServerPlayer player, Faction faction, int delta) {
        // Unlike set, add respects enabled, so gameplay never moves scores while tracking is off.
        if (!enabled() || faction == null || delta == 0) return;
        set(player, faction.id(), get(player.getUUID(), faction.id()) + delta);
    }

    /**
     * @param victim the faction whose member was killed; null for neutrals
     * @param killer the player credited with the kill
     */
    public static void onKill(ServerPlayer killer, Faction victim) {
        if (!enabled() || victim == null) return;
        add(killer, victim, -Config.REP_KILL.get());
        List<Faction> enemies = new ArrayList<>();
        for (Faction f : FactionRegistry.all()) {
            if (f == victim) continue;
            Relation r = f.relationTo(victim);
            if (r == Relation.ENEMY) {
                enemies.add(f);
            } else if (r == Relation.ALLY) {
                // Each ally of the victim costs the full penalty on its own.
                add(killer, f, -Config.REP_KILL_ALLY_PENALTY.get());
            }
        }
        if (enemies.isEmpty() || Config.REP_KILL_ENEMY_BONUS.get() <= 0) return;
        // The bonus is split evenly, with at least 1.0 each. A bonus of 10 over 3 enemies gives
        // 3.33 each, and 2 over 5 gives 1 each, so the total can exceed the bonus.
        double share = Math.max(1.0, Config.REP_KILL_ENEMY_BONUS.get() / (double) enemies.size());
        for (Faction f : enemies) {
            double weight = f.isArchEnemyOf(victim) ? share * Config.REP_ARCH_MULTIPLIER.get() : share;
            // With an arch multiplier of 2, 3.33 becomes 6.67 and rounds to 7. The floor of 1
            // holds even for a multiplier below 1.
            add(killer, f, Math.max(1, (int) Math.round(weight)));
        }
    }

    /**
     * Trade discount: 0 while reputation is off, so prices are untouched.
     */
    public static double discount(Player player, Faction faction) {
        if (!enabled() || faction == null) return 0;
        return switch (tier(player, faction)) {
            case ALLIED -> Config.REP_DISCOUNT_ALLIED.get();
            case FRIENDLY -> Config.REP_DISCOUNT_FRIENDLY.get();
            default -> 0;
        };
    }

    /**
     * Fine multiplier from the buyout threshold: 0 at or above the buyout limit, otherwise
     * one step per 100 points below it, rounded up.
     */
    public static int fineMultiplier(int score) {
        int limit = Config.REP_BUYOUT_LIMIT.get();
        if (score >= limit) return 0;
        // With a limit of 0, a score of -250 gives 2.5, which rounds up to 3, and -100 gives
        // exactly 1.
        return (int) Math.ceil((limit - score) / 100.0);
    }

    /** Players whose reputation changed since the last call; clears the set. */
    public static Set<UUID> drainChanged() {
        // A copy is returned before clearing, so callers keep a stable set while new marks
        // accumulate.
        Set<UUID> out = new LinkedHashSet<>(CHANGED);
        CHANGED.clear();
        return out;
    }

    /** Mark a player as needing a hostility re-check. */
    public static void markChanged(UUID player) {
        CHANGED.add(player);
    }

    public static void reset() {
        // The next data() call reloads from whichever server is current.
        cached = null;
        CHANGED.clear();
        ATTACKS.clear();
    }

    private static Data data() {
        if (cached == null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerLevel level = server == null ? null : server.overworld();
            if (level == null) return null;
            cached = Data.getOrCreate(level);
        }
        return cached;
    }

    /** holder uuid (player or team) → faction id → score. */
    static final class Data extends ModSavedData {
        static final String FILE_ID = "lorvilor_reputation";

        final Map<UUID, Map<String, Integer>> values = new HashMap<>();

        static Data getOrCreate(ServerLevel level) {
            // Stored on the overworld under FILE_ID; renaming it orphans existing scores.
            return get(level, FILE_ID, Data::new, Data::load);
        }

        private static Data load(CompoundTag tag) {
            Data d = new Data();
            // The key must match write. Despite the name, it holds team ledgers as well as
            // players.
            CompoundTag players = tag.getCompound("Players");
            for (String uuidText : players.getAllKeys()) {
                try {
                    UUID player = UUID.fromString(uuidText);
                    CompoundTag row = players.getCompound(uuidText);
                    Map<String, Integer> scores = new HashMap<>();
                    for (String faction : row.getAllKeys()) scores.put(faction, row.getInt(faction));
                    d.values.put(player, scores);
                } catch (IllegalArgumentException ignored) {
                    // Corrupt key; skip the entry rather than wipe the whole file.
                }
            }
            return d;
        }

        @Override
        public CompoundTag write(CompoundTag tag) {
            CompoundTag players = new CompoundTag();
            for (var e : values.entrySet()) {
                CompoundTag row = new CompoundTag();
                for (var s : e.getValue().entrySet()) row.putInt(s.getKey(), s.getValue());
                players.put(e.getKey().toString(), row);
            }
            tag.put("Players", players);
            return tag;
        }
    }
}
