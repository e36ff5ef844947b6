package dev.lorvilor.settlement;

import dev.lorvilor.Config;

import java.util.List;

/**
 * Settlement upgrades: gate levels (tower charges), guard levels (guard strength, extra
 * knights, ranged parry at the top level) and the barracks special.
 */
public final class SettlementUpgrades {

    /**
     * Levels run from 0 to MAX_LEVEL, so each per-level table below holds MAX_LEVEL + 1 entries.
     */
    public static final int MAX_LEVEL = 3;

    /** The barracks special bit. */
    public static final int BARRACKS = 1;

    private SettlementUpgrades() {
    }

    /** One button per upgrade track. */
    public enum Kind {GATE, GUARDS, BARRACKS}

    /**
     * Stored levels outside 0..MAX_LEVEL are read as the nearest end, so the tables are never
     * indexed out of range: 5 reads as 3, -1 as 0.
     */
    private static int clamp(int level) {
        return Math.max(0, Math.min(MAX_LEVEL, level));
    }

    /** The settlement's tower charges: base amount plus one per gate level. */
    public static int gateCharges(Settlement settlement) {
        return Config.FW_SETTLE_GATE_CHARGES.get() + clamp(settlement.gateLevel);
    }

    private static final double[] GUARD_MULTIPLIER = {1.0, 1.1, 1.2, 1.3};

    /** Guard multiplier, one step per guard level. */
    public static double guardMultiplier(Settlement settlement) {
        return GUARD_MULTIPLIER[clamp(settlement.guardLevel)];
    }

    /**
     * Added to the configured base: a base of 3 at guard level 3 gives 7 knights.
     */
    private static final int[] EXTRA_KNIGHTS = {0, 1, 2, 4};

    /** How many knights the settlement has, scaled by guard level; none when the base is not positive. */
    public static int knights(Settlement settlement) {
        int base = Config.FW_SETTLE_KNIGHTS.get();
        if (base <= 0) {
            return 0;
        }
        return base + EXTRA_KNIGHTS[clamp(settlement.guardLevel)];
    }

    /** Ranged parry unlocks at the top guard level. */
    public static boolean rangedParry(Settlement settlement) {
        // Not clamped, so any stored level at or above MAX_LEVEL unlocks it.
        return settlement.guardLevel >= MAX_LEVEL;
    }

    public static boolean has(Settlement settlement, int special) {
        return (settlement.specials & special) != 0;
    }

    /** Reset every upgrade. */
    public static void reset(Settlement settlement) {
        settlement.gateLevel = 0;
        settlement.guardLevel = 0;
        settlement.specials = 0;
    }

    /**
     * The next level's cost.
     *
     * @return {@code -1} when maxed out or no costs are configured
     */
    public static long nextCost(Settlement settlement, Kind kind) {
        return switch (kind) {
            case GATE -> levelCost(Config.FW_SETTLE_GATE_COSTS.get(), settlement.gateLevel);
            case GUARDS -> levelCost(Config.FW_SETTLE_GUARD_COSTS.get(), settlement.guardLevel);
            case BARRACKS -> has(settlement, BARRACKS) ? -1
                    : Config.FW_SETTLE_BARRACKS_COST.get();
        };
    }

    private static long levelCost(String costs, int level) {
        if (level >= MAX_LEVEL) {
            return -1L;
        }
        List<Long> parsed = SettlementCosts.parse(costs);
        // A list shorter than the levels reuses its last entry: with a single parsed cost, every
        // level below MAX_LEVEL costs that amount.
        return parsed.isEmpty() ? -1L : parsed.get(Math.min(level, parsed.size() - 1));
    }

    /** Levels a settlement up one step. */
    public static boolean apply(Settlement settlement, Kind kind) {
        // Returns false and changes nothing when the track is already at MAX_LEVEL or the barracks
        // is owned, so this never raises a level past MAX_LEVEL.
        switch (kind) {
            case GATE:
                if (settlement.gateLevel >= MAX_LEVEL) {
                    return false;
                }
                settlement.gateLevel++;
                return true;
            case GUARDS:
                if (settlement.guardLevel >= MAX_LEVEL) {
                    return false;
                }
                settlement.guardLevel++;
                return true;
            case BARRACKS:
                if (has(settlement, BARRACKS)) {
                    return false;
                }
                settlement.specials |= BARRACKS;
                return true;
        }
        return false;
    }

    /** Score for the physical size: between the configured floor and cap by radius. */
    public static int sizeScore(Settlement settlement) {
        boolean castle = settlement.type == SettlementType.CASTLE;
        List<Long> range = SettlementCosts.parse(
                (String) (castle ? Config.FW_SETTLE_SCORE_CASTLE : Config.FW_SETTLE_SCORE_VILLAGE).get());
        if (range.isEmpty()) {
            return 0;
        }
        // Only the first and last parsed entries matter. A single entry gives that score for every
        // radius.
        long floor = range.get(0);
        long cap = range.get(range.size() - 1);
        int min = settlement.type.minRadius;
        int max = settlement.type.maxRadius;
        // t is the radius's position between the type's minimum and maximum radius, kept within
        // 0..1. A type with no radius span scores the cap. Example: floor 10, cap 50, radii
        // 20..40, radius 30 gives t 0.5 and score 30.
        double t = max <= min ? 1.0 : Math.max(0.0, Math.min(1.0, (settlement.radius - min) / (double) (max - min)));
        return (int) Math.round(floor + (cap - floor) * t);
    }

    /** Score for the upgrades: gate levels, guard levels and specials. */
    public static int upgradeScore(Settlement settlement) {
        // Each set special bit counts as one level. Gate 2, guards 1 and the barracks make 4
        // levels times the per-upgrade score.
        int levels = settlement.gateLevel + settlement.guardLevel + Integer.bitCount(settlement.specials);
        return levels * Config.FW_SETTLE_SCORE_PER_UPGRADE.get();
    }

    /** sizeScore + upgradeScore. */
    public static int score(Settlement settlement) {
        return sizeScore(settlement) + upgradeScore(settlement);
    }
}
