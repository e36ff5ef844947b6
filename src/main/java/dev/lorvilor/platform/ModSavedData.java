package dev.lorvilor.platform;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level-attached NBT store under a stable file name: load via the static
 * get, mutate the state, call setDirty() to queue a save.
 */
public abstract class ModSavedData extends SavedData {
    /** Serializes into the tag. */
    public abstract CompoundTag write(CompoundTag tag);

    @Override
    public final CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The registry lookup is dropped; write must serialize without it.
        return write(tag);
    }

    /**
     * Gets the level's instance under {@code fileId}, creating it when absent.
     * {@code load} rebuilds an instance from saved data.
     */
    public static <T extends ModSavedData> T get(ServerLevel level, String fileId,
            Supplier<T> create, Function<CompoundTag, T> load) {
        // One instance per level and fileId. The null data-fix type means saved tags are loaded
        // as-is, never upgraded.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                create, (tag, registries) -> load.apply(tag), null), fileId);
    }
}
