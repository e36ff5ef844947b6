package dev.lorvilor.settlement;

/**
 * A ground height map of a square area, with a per-column water flag.
 */
public final class TerrainSample {

    public final int minX, minZ, size;

    /** The ground Y of each column. */
    public final int[] ground;

    /** 1 where the column has water or ice above its ground. */
    public final byte[] water;

    public TerrainSample(int minX, int minZ, int size, int[] ground, byte[] water) {
        this.minX = minX;
        this.minZ = minZ;
        this.size = size;
        this.ground = ground;
        this.water = water;
    }

    /** An empty map of {@code 2*extent+1} blocks square around the center. */
    public static TerrainSample create(int centerX, int centerZ, int extent) {
        // For example, extent 2 gives size 5, columns centerX-2 to centerX+2, and 25-entry arrays
        // indexed row by row along z.
        int size = extent * 2 + 1;
        return new TerrainSample(centerX - extent, centerZ - extent, size,
                new int[size * size], new byte[size * size]);
    }

    public boolean contains(int x, int z) {
        int ix = x - minX, iz = z - minZ;
        return ix >= 0 && iz >= 0 && ix < size && iz < size;
    }

    private int index(int x, int z) {
        // Out-of-range coordinates clamp to the nearest edge column, so reads and set() outside
        // the area hit the border column instead of throwing. Use contains() to tell them apart.
        int ix = Math.max(0, Math.min(size - 1, x - minX));
        int iz = Math.max(0, Math.min(size - 1, z - minZ));
        return iz * size + ix;
    }

    public int ground(int x, int z) {
        return ground[index(x, z)];
    }

    public boolean water(int x, int z) {
        return water[index(x, z)] != 0;
    }

    public void set(int x, int z, int groundY, boolean isWater) {
        int i = index(x, z);
        ground[i] = groundY;
        water[i] = (byte) (isWater ? 1 : 0);
    }
}
