package dev.lorvilor.compat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.world.entity.Entity;

/**
 * Client-side casting state per entity id. Each entry holds the game tick at
 * which the cast ends; expired entries are pruned once the map grows past 64.
 */
public final class CastingState {

    private static final Map<Integer, Long> CASTING = new HashMap<>();

    private CastingState() {}

    public static void start(int entityId, long now, int ticks) {
        CASTING.put(entityId, now + ticks);
        // Pruning runs only once the map holds more than 64 ids. It drops only entries whose end
        // tick is before now, because an entry ending exactly at now still counts as casting.
        if (CASTING.size() > 64) {
            Iterator<Map.Entry<Integer, Long>> it = CASTING.entrySet().iterator();
            while (it.hasNext()) {
                if (it.next().getValue() < now) it.remove();
            }
        }
    }

    public static boolean isCasting(Entity e) {
        // Only the client side consults the map, so a server-side entity always reads as not
        // casting.
        if (e == null || CASTING.isEmpty() || !e.level().isClientSide()) return false;
        Long until = CASTING.get(e.getId());
        return until != null && until >= e.level().getGameTime();
    }

    public static void clear() {
        CASTING.clear();
    }
}
