// Stand-in for Minecraft's PoiManager (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;

/** The points of interest of one level, by position; the level adds and removes them as blocks change. */
public class PoiManager {
    private final Map<BlockPos, PoiRecord> records = new LinkedHashMap<>();

    /**
     * The level is ignored here; records live only in this map and are never saved, unlike the
     * game's manager, which stores them per chunk section.
     */
    public PoiManager(ServerLevel level) { }

    public PoiRecord add(BlockPos pos, Holder<PoiType> type) {
        PoiRecord record = new PoiRecord(pos, type);
        records.put(record.getPos(), record);
        return record;
    }

    public void remove(BlockPos pos) { records.remove(pos); }

    public Optional<Holder<PoiType>> getType(BlockPos pos) { return Optional.ofNullable(records.get(pos)).map(PoiRecord::getPoiType); }

    public Stream<PoiRecord> getInRange(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        long max = (long) radius * radius;
        return records.values().stream()
                .filter(r -> r.getPos().distSqr(center) <= max && type.test(r.getPoiType()) && occupancy.test(r));
    }

    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> type, Predicate<BlockPos> pos, BlockPos center, int radius, Occupancy occupancy) {
        return getInRange(type, center, radius, occupancy).map(PoiRecord::getPos).filter(pos);
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> type, BlockPos center, int radius, Occupancy occupancy) {
        return findClosest(type, p -> true, center, radius, occupancy);
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> type, Predicate<BlockPos> pos, BlockPos center, int radius, Occupancy occupancy) {
        return findAll(type, pos, center, radius, occupancy).min(Comparator.comparingDouble(p -> p.distSqr(center)));
    }

    /** Claims a free ticket at the closest matching point. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> type, java.util.function.BiPredicate<Holder<PoiType>, BlockPos> pos, BlockPos center, int radius) {
        return getInRange(type, center, radius, Occupancy.HAS_SPACE).filter(r -> pos.test(r.getPoiType(), r.getPos()))
                .min(Comparator.comparingDouble(r -> r.getPos().distSqr(center)))
                .map(r -> {
                    r.acquireTicket();
                    return r.getPos();
                });
    }

    public enum Occupancy {
        HAS_SPACE(PoiRecord::hasSpace), IS_OCCUPIED(PoiRecord::isOccupied), ANY(r -> true);

        private final Predicate<? super PoiRecord> test;

        Occupancy(Predicate<? super PoiRecord> test) { this.test = test; }

        boolean test(PoiRecord record) { return test.test(record); }
    }
}
