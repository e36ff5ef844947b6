package dev.lorvilor.factions;

import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.util.RandomSource;

/**
 * Faction selection weighting. Within a family the main faction takes half
 * the weight and its subs share the other half; a lone faction keeps full
 * weight, so each family draws with the same total. */
public final class FactionPick {

    private FactionPick() {}

    /** This faction's weight within the pool it is drawn from. */
    public static double familyWeight(Faction faction, List<Faction> pool) {
        // The faction is expected to be in the pool itself, so a sub always counts at least
        // itself.
        String family = faction.family();
        boolean mainInPool = false;
        int subsInPool = 0;
        for (Faction other : pool) {
            if (!other.family().equals(family)) continue;
            if (isMain(other)) mainInPool = true;
            else subsInPool++;
        }
        // A main plus two subs gives main 0.5 and each sub 0.25, a family total of 1. A main alone
        // keeps 1.0.
        if (isMain(faction)) return subsInPool > 0 ? 0.5 : 1.0;
        // Subs with no main in the pool split the full 1.0, e.g. three subs get 1/3 each.
        return mainInPool ? 0.5 / subsInPool : 1.0 / subsInPool;
    }

    /** The main faction of its family, or one whose family isn't a
     *  registered faction. */
    public static boolean isMain(Faction faction) {
        // A faction whose family is unregistered counts as main, so it is never weighted as a sub.
        return faction.family().equals(faction.id())
                || FactionRegistry.get(faction.family()) == null;
    }

    /** Weighted pick; null on an empty pool, uniform when every weight is 0. */
    public static <T> T pick(List<T> items, ToDoubleFunction<T> weight, RandomSource random) {
        if (items.isEmpty()) return null;
        double total = 0;
        double[] weights = new double[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // Negative weights are treated as 0.
            weights[i] = Math.max(0, weight.applyAsDouble(items.get(i)));
            total += weights[i];
        }
        // When all weights are 0, the pick is uniform.
        if (total <= 0) return items.get(random.nextInt(items.size()));
        double roll = random.nextDouble() * total;
        for (int i = 0; i < items.size(); i++) {
            // With weights [1, 0.5, 0.5], total 2 and roll 1.2, the first step leaves 0.2 and the
            // second goes negative, so item 1 is picked.
            if ((roll -= weights[i]) < 0) return items.get(i);
        }
        // Reached only when rounding leaves the roll at or just above zero after the last
        // subtraction.
        return items.get(items.size() - 1);
    }

    /** The common case: faction pool, family-balanced. */
    public static Faction pick(List<Faction> pool, RandomSource random) {
        // Each weight rescans the pool, so cost grows with the square of the pool size.
        return pick(pool, f -> familyWeight(f, pool), random);
    }
}
