// Stand-in for Minecraft's Util (not the real class): the few helpers used (platform, fixed-size arrays).
package net.minecraft;

import com.mojang.serialization.DataResult;
import java.util.stream.IntStream;

public final class Util {
    private Util() {}

    public static OS getPlatform() { return OS.UNKNOWN; }

    public static DataResult<int[]> fixedSize(IntStream stream, int size) {
        int[] values = stream.toArray();
        return values.length == size ? DataResult.success(values)
                : DataResult.error(() -> "Input is not a list of " + size + " ints");
    }

    public enum OS {
        UNKNOWN;

        /** No browser here: the link the browser would open is printed. */
        public void openUri(String uri) { System.out.println("[host] browser opens " + uri); }
    }
}
