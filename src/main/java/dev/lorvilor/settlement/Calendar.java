package dev.lorvilor.settlement;

import dev.lorvilor.platform.ModSavedData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * A persistent day counter based on the overworld day time. When the day time
 * is reset, the counter does not jump backwards.
 */
public final class Calendar extends ModSavedData {

    public static final String FILE_ID = "lorvilor_calendar";

    /** Added to the raw day so the counter stays continuous after a reset. */
    private long offset;
    /** Last value handed out; the counter never falls below it. */
    private long last = -1L;

    private static Calendar get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return ModSavedData.get(overworld, FILE_ID, Calendar::new, Calendar::load);
    }

    /**
     * Whole days of overworld day time plus the stored offset. The result never
     * steps backwards, even when the day time is reset.
     */
    public static long day(ServerLevel level) {
        // A day is 24000 ticks, so a day time of 50000 gives day 2. A negative day time counts as
        // day 0.
        long dayTime = Math.max(0L, level.getDayTime() / 24000L);
        Calendar calendar = get(level.getServer());
        long now = dayTime + calendar.offset;
        if (now < calendar.last) {
            // The day time fell behind the last value: re-anchor the offset so
            // the counter continues from there.
            calendar.offset = calendar.last - dayTime;
            now = calendar.last;
            calendar.setDirty();
        }
        // Marking dirty only on a change avoids a save request on every call.
        if (now != calendar.last) {
            calendar.last = now;
            calendar.setDirty();
        }
        return now;
    }

    private static Calendar load(CompoundTag tag) {
        Calendar calendar = new Calendar();
        // A negative stored offset is read as zero.
        calendar.offset = Math.max(0L, tag.getLong("Offset"));
        // Without a stored "Last", start as if nothing was handed out yet.
        calendar.last = tag.contains("Last") ? tag.getLong("Last") : -1L;
        return calendar;
    }

    @Override
    public CompoundTag write(CompoundTag tag) {
        tag.putLong("Offset", offset);
        tag.putLong("Last", last);
        return tag;
    }
}
