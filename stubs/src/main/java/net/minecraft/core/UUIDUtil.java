// Stand-in for Minecraft's UUIDUtil (not the real class): UUIDs as four ints, and their codecs.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.UUID;
import java.util.stream.IntStream;
import net.minecraft.Util;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(
            s -> Util.fixedSize(s, 4).map(UUIDUtil::uuidFromIntArray), u -> IntStream.of(uuidToIntArray(u)));

    private UUIDUtil() {}

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }
}
