package dev.lorvilor.factions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * The war situations (events) a faction can take part in. Plain
 * {@code siege} is a siege without a settlement, {@code settlement_siege}
 * one on a settlement.
 */
public final class FactionEvents {
    public static final String BATTLE = "battle";
    public static final String HUNT = "hunt";
    public static final String AMBUSH = "ambush";
    public static final String SIEGE = "siege";
    public static final String SETTLEMENT_SIEGE = "settlement_siege";
    public static final String CARAVAN = "caravan";
    public static final String WANTED = "wanted";
    public static final String SETTLEMENT = "settlement";
    public static final String MERCENARY = "mercenary";

    /**
     * isValid accepts exactly these keys.
     */
    public static final List<String> ALL = List.of(
            BATTLE, HUNT, AMBUSH, SIEGE, SETTLEMENT_SIEGE, CARAVAN,
            WANTED, SETTLEMENT, MERCENARY);

    private FactionEvents() {}

    /** Whether the key names a known event. */
    public static boolean isValid(String event) {
        return ALL.contains(event);
    }

    /** The event a war appears as. */
    public static String of(War war) {
        if (war == null) return null;
        // With no default branch, a new war type does not compile until it is mapped here.
        return switch (war.type) {
            case BATTLE -> BATTLE;
            case HUNT -> HUNT;
            case AMBUSH -> AMBUSH;
            case CARAVAN -> CARAVAN;
            // A non-zero settlement marks a siege on a settlement.
            case SIEGE -> war.settlement != 0 ? SETTLEMENT_SIEGE : SIEGE;
        };
    }

    /** Whether the faction takes part in the event and has a spawn weight
     * above zero for it. */
    public static boolean available(Faction faction, String event) {
        // Taking part is not enough; a total weight of zero also makes the event unavailable.
        return faction != null && faction.takesPart(event) && faction.totalSpawnWeight(event) > 0;
    }

    /** The mobs the faction may send out in this event, with the full list
     * as the fallback. */
    public static List<Faction.SpawnEntry> spawns(Faction faction, String event) {
        List<Faction.SpawnEntry> result = new ArrayList<>();
        for (Faction.SpawnEntry entry : faction.spawns())
            if (entry.weight() > 0 && entry.in(event)) result.add(entry);
        return result.isEmpty() ? faction.spawns() : result;
    }

    /** Pick one mob of the faction for the event. */
    public static Faction.SpawnEntry pick(Faction faction, String event, RandomSource random) {
        return weighted(spawns(faction, event), random);
    }

    /** The leaders of the faction for the event, with all leaders as the fallback. */
    public static List<Faction.SpawnEntry> leaders(Faction faction, String event) {
        List<Faction.SpawnEntry> result = new ArrayList<>();
        // Leaders are filtered only by event, not by weight.
        for (Faction.SpawnEntry entry : faction.leaders()) if (entry.in(event)) result.add(entry);
        return result.isEmpty() ? faction.leaders() : result;
    }

    /** Weighted pick from mob entries, each counting with a weight of at
     * least one; null for an empty list. */
    public static Faction.SpawnEntry weighted(List<Faction.SpawnEntry> entries, RandomSource random) {
        int total = 0;
        // A weight of zero or less counts as one, so fallback lists still yield a pick. Weights 3,
        // 0, 1 give a total of 5: rolls 0-2 pick the first, 3 the second and 4 the third.
        for (Faction.SpawnEntry entry : entries) total += Math.max(1, entry.weight());
        // The total is zero only for an empty list.
        if (total <= 0) return null;
        int roll = random.nextInt(total);
        for (Faction.SpawnEntry entry : entries) {
            roll -= Math.max(1, entry.weight());
            if (roll < 0) return entry;
        }
        return entries.get(entries.size() - 1);
    }
}
