package dev.lorvilor.station;

import dev.lorvilor.Config;
import dev.lorvilor.Messages;
import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.guard.ArmedGuard;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * The Station: a Bell. This class names Stations and announces when one comes
 * online or is lost.
 */
public final class Stations {

    private Stations() {}

    /** Searched around a Station's bell for the guard who makes the announcement. */
    private static final double ANNOUNCER_RADIUS = 64.0;
    /** How far the announcing guard's message reaches. */
    private static final double TALK_RADIUS = 48.0;

    public static StationData data(ServerLevel level) {
        return StationData.getOrCreate(level);
    }

    /** The Station's name, assigned and remembered if it has none yet. */
    public static String nameOf(ServerLevel level, BlockPos bellPos) {
        return data(level).getOrAssign(bellPos);
    }

    public static boolean isBell(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).is(Blocks.BELL);
    }

    /**
     * Forgets a Station and, if it has a name, lets the nearest guard announce
     * "We lost Station X!".
     */
    public static void reportLost(ServerLevel level, BlockPos bellPos, boolean assignIfUnknown) {
        // With assignIfUnknown, a bell that was never named still gets a lost announcement under a
        // newly used name.
        String name = data(level).remove(bellPos, assignIfUnknown);
        if (name != null) {
            announce(level, bellPos, "station_lost", "We lost Station %s!", name);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !isBellState(event.getPlacedBlock()) || !enabled()) return;
        // Placing a bell names it straight away, so the online message and any later lost message
        // use the same name.
        String name = nameOf(level, event.getPos());
        announce(level, event.getPos(), "station_online", "Station %s is online.", name);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !isBellState(event.getState()) || !enabled()) return;
        reportLost(level, event.getPos(), true);
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !enabled()) return;
        // The affected positions can hold any block, so each one is checked for a bell before it
        // is reported.
        for (BlockPos pos : event.getAffectedBlocks()) {
            if (isBell(level, pos)) reportLost(level, pos, true);
        }
    }

    private static boolean enabled() {
        // The spec is checked first so the config values are only read once the config is loaded.
        // All three switches must be on.
        return Config.SPEC.isLoaded() && Config.RESUPPLY_ARMED_GUARDS.get() && Config.ARMED_GUARD.walkToBell.get();
    }

    private static boolean isBellState(BlockState state) {
        return state.is(Blocks.BELL);
    }

    /**
     * A guard announces the message to those nearby.
     * Nearest guard to the bell speaks; no guard, no announcement.
     */
    private static void announce(LevelAccessor accessor, BlockPos pos, String key, String fallback, Object... args) {
        // Called with a LevelAccessor, so any level that is not a server level stays silent.
        if (!(accessor instanceof ServerLevel level)) return;
        // The search box is the bell's block grown by 64 on every side. It is a cube, not a
        // sphere, and reaches 64 blocks past the bell on each axis.
        Optional<Mob> speaker = level.getEntitiesOfClass(
                        Mob.class,
                        new AABB(pos).inflate(ANNOUNCER_RADIUS),
                        m -> GuardVillagers.isGuard(m)
                                || m instanceof ArmedGuard)
                .stream()
                .min(Comparator.comparingDouble(g -> g.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5)));
        speaker.ifPresent(guard -> Messages.guardNearby(
                guard, TALK_RADIUS, key, fallback, args));
    }
}
