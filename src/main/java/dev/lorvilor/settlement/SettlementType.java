package dev.lorvilor.settlement;

import java.util.Locale;

/**
 * The shapes a settlement can take, each generating its own plan.
 *
 * <p>Everything else reads a {@link SettlementPlan}, so a castle is only a different plan. A type also
 * decides which terrain it can stand on.</p>
 */
public enum SettlementType {

    /**
     * Villages generate at radius 18 to 40.
     */
    VILLAGE("village", 18, 40) {
        // The outer radius is radius + 9, so radius 18 gives 27.
        @Override public int outerRadius(int radius) { return radius + 2 + 7; }
        @Override public int extent(int radius) { return SettlementGenerator.extent(radius); }
        @Override public String checkTerrain(TerrainSample terrain, int centerX, int centerZ, int radius, int maxDiff) {
            return SettlementGenerator.checkTerrain(terrain, centerX, centerZ, radius, maxDiff);
        }
        @Override public SettlementPlan generate(TerrainSample terrain, int centerX, int centerZ, int radius,
                                                 long seed, SettlementPalette palette) {
            return SettlementGenerator.generate(terrain, centerX, centerZ, radius, seed, palette);
        }
        @Override public int version() { return SettlementGenerator.VERSION; }
    },

    /**
     * Castles generate at radius 36 to 64.
     */
    CASTLE("castle", CastleGenerator.MIN_RADIUS, CastleGenerator.MAX_RADIUS) {
        @Override public int outerRadius(int radius) { return CastleGenerator.outerRadius(radius); }
        @Override public int extent(int radius) { return CastleGenerator.extent(radius); }
        @Override public String checkTerrain(TerrainSample terrain, int centerX, int centerZ, int radius, int maxDiff) {
            return CastleGenerator.checkTerrain(terrain, centerX, centerZ, radius, maxDiff);
        }
        @Override public SettlementPlan generate(TerrainSample terrain, int centerX, int centerZ, int radius,
                                                 long seed, SettlementPalette palette) {
            return CastleGenerator.generate(terrain, centerX, centerZ, radius, seed, palette);
        }
        @Override public int version() { return CastleGenerator.VERSION; }
    };

    /** The id saved with the structure. */
    public final String id;

    /** The smallest radius this shape is generated at. */
    public final int minRadius;

    /** The largest radius this shape is generated at. */
    public final int maxRadius;

    SettlementType(String id, int minRadius, int maxRadius) {
        this.id = id;
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
    }

    /** The radius of the outer wall. */
    public abstract int outerRadius(int radius);

    /**
     * The distance from the centre that the terrain grid is measured and sampled to.
     */
    public abstract int extent(int radius);

    /**
     * Returns null when the terrain fits. Any other value rejects the spot.
     */
    public abstract String checkTerrain(TerrainSample terrain, int centerX, int centerZ,
                                        int radius, int maxHeightDifference);

    public abstract SettlementPlan generate(TerrainSample terrain, int centerX, int centerZ,
                                            int radius, long seed, SettlementPalette palette);

    /** The layout version of this type. */
    public abstract int version();

    /** The type with this id, or null for an unknown id. */
    public static SettlementType byId(String id) {
        for (SettlementType type : values()) {
            // The given id is lowercased with the root locale, so "CASTLE" matches and the match
            // does not depend on the system locale.
            if (type.id.equals(id.toLowerCase(Locale.ROOT))) return type;
        }
        return null;
    }
}
