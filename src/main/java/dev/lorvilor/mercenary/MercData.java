/*
 * Holds the mercenary state of one mob as an immutable record: owner, faction, order mode, home,
 * and work settings coded as small ints. Each with method returns a copy that differs in one
 * field, so callers must store the returned value. CODEC persists the record with a default for
 * every field except owner. It also reads an older single-container field into the list, but never
 * writes it back.
 */
package dev.lorvilor.mercenary;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;

/**
 * A mercenary's owner, faction, current orders and work settings.
 */
public record MercData(
        UUID owner, String ownerName, String faction, int mode,
        Optional<GlobalPos> home,
        // work settings: task, schedule, containers and animal target (-1 = none)
        int task, int schedule, List<GlobalPos> containers, int animalTarget,
        // the bed it has claimed, if any
        Optional<BlockPos> bed) {

    /** Follows its owner. */
    public static final int FOLLOW = 0;
    /** Stays in place. */
    public static final int WAIT = 1;
    /** Guards its home. */
    public static final int GUARD = 2;
    /** Works its task. */
    public static final int WORK = 3;

    /** What a working mercenary is set to do. */
    public static final int TASK_FARM = 0;
    /**
     * TASKS and SCHEDULES are each equal to the number of values in their group, 3, so valid
     * values run from 0 to 2.
     */
    public static final int TASK_ANIMALS = 1;
    public static final int TASK_CRAFT = 2;
    public static final int TASKS = 3;

    /** When a mercenary works. */
    public static final int ALWAYS = 0;
    public static final int DAY = 1;
    public static final int NIGHT = 2;
    public static final int SCHEDULES = 3;

    /** Slots in a merc's material pouch. */
    public static final int POUCH_SIZE = 18;

    /** The owner id that marks a mob as no mercenary. */
    public static final UUID NO_OWNER = new UUID(0L, 0L);

    /**
     * Uses NO_OWNER, so isMercenary is false for it.
     */
    public static final MercData NONE = new MercData(
            NO_OWNER, "", "", FOLLOW, Optional.empty(), TASK_FARM, ALWAYS, List.of(), -1, Optional.empty());

    /**
     * Only owner is required. A tag holding nothing else decodes to FOLLOW, farming, always, no
     * home, no containers, an animal target of -1 and no bed.
     */
    public static final Codec<MercData> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("owner").forGetter(MercData::owner),
            Codec.STRING.optionalFieldOf("owner_name", "").forGetter(MercData::ownerName),
            Codec.STRING.optionalFieldOf("faction", "").forGetter(MercData::faction),
            Codec.INT.optionalFieldOf("mode", FOLLOW).forGetter(MercData::mode),
            GlobalPos.CODEC.optionalFieldOf("home").forGetter(MercData::home),
            Codec.INT.optionalFieldOf("task", TASK_FARM).forGetter(MercData::task),
            Codec.INT.optionalFieldOf("schedule", ALWAYS).forGetter(MercData::schedule),
            // read only: a legacy single container is merged into the list
            GlobalPos.CODEC.optionalFieldOf("container").forGetter(m -> Optional.empty()),
            GlobalPos.CODEC.listOf().optionalFieldOf("containers", List.of()).forGetter(MercData::containers),
            Codec.INT.optionalFieldOf("animal_target", -1).forGetter(MercData::animalTarget),
            BlockPos.CODEC.optionalFieldOf("bed").forGetter(MercData::bed)
    ).apply(i, (owner, ownerName, faction, mode, home, task, sched, legacy, containers, animalTarget, bed) -> {
        // The legacy container goes to the front of the list unless it is already there. Legacy A
        // with containers [B] gives [A, B]; legacy A with [A, B] stays [A, B].
        List<GlobalPos> all = new ArrayList<>(containers);
        legacy.ifPresent(g -> {
            if (!all.contains(g)) {
                all.add(0, g);
            }
        });
        return new MercData(owner, ownerName, faction, mode, home, task, sched, all, animalTarget, bed);
    }));

    public MercData {
        // The list is always stored as an unmodifiable copy; List.copyOf throws on a null list or
        // a null element.
        containers = List.copyOf(containers);
    }

    public static MercData create(UUID owner, String ownerName, String faction) {
        // A new hire starts by following, set to farming at all times, with no home, containers,
        // animal target or bed.
        return new MercData(owner, ownerName, faction, FOLLOW, Optional.empty(), TASK_FARM, ALWAYS, List.of(), -1, Optional.empty());
    }

    public boolean isMercenary() {
        // Only the all-zero NO_OWNER id marks a mob as no mercenary.
        return !NO_OWNER.equals(owner);
    }

    /** Whether the current mode follows the work schedule. */
    public boolean hasSchedule() {
        // Only GUARD and WORK follow the schedule; FOLLOW and WAIT ignore it.
        return mode == GUARD || mode == WORK;
    }

    public MercData withMode(int newMode, Optional<GlobalPos> newHome) {
        // Any mode change drops the claimed bed, even when the new mode equals the old one.
        return new MercData(owner, ownerName, faction, newMode, newHome, task, schedule, containers, animalTarget, Optional.empty());
    }

    public MercData withTask(int newTask) {
        return new MercData(owner, ownerName, faction, mode, home, newTask, schedule, containers, animalTarget, bed);
    }

    public MercData withSchedule(int newSchedule) {
        return new MercData(owner, ownerName, faction, mode, home, task, newSchedule, containers, animalTarget, bed);
    }

    public MercData withContainers(List<GlobalPos> newContainers) {
        return new MercData(owner, ownerName, faction, mode, home, task, schedule, newContainers, animalTarget, bed);
    }

    public MercData withAnimalTarget(int target) {
        return new MercData(owner, ownerName, faction, mode, home, task, schedule, containers, target, bed);
    }

    public MercData withBed(Optional<BlockPos> newBed) {
        return new MercData(owner, ownerName, faction, mode, home, task, schedule, containers, animalTarget, newBed);
    }

    public static String taskName(int task) {
        // Values outside the known ones fall back to "Farming"; for example, taskName(7) returns
        // "Farming".
        return switch (task) {
            case TASK_ANIMALS -> "Animals";
            case TASK_CRAFT -> "Crafting";
            default -> "Farming";
        };
    }

    public static String scheduleName(int schedule) {
        // Unknown values, like ALWAYS, show as "Always".
        return switch (schedule) {
            case DAY -> "Day only";
            case NIGHT -> "Night only";
            default -> "Always";
        };
    }
}
