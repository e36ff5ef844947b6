// Stand-in for NeoForge's FinalizeSpawnEvent (not the real class): before a mob's finalizeSpawn; cancel = skip it, setSpawnCancelled = no spawn.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Unlike NeoForge, there is no setDifficulty or setSpawnData, so listeners cannot change the
 * values EventHooks.finalizeMobSpawn passes to finalizeSpawn.
 */
public class FinalizeSpawnEvent extends MobSpawnEvent implements ICancellableEvent {
    private final MobSpawnType spawnType;
    private DifficultyInstance difficulty;
    private SpawnGroupData spawnData;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z,
                              DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnData) {
        super(mob, level, x, y, z);
        this.difficulty = difficulty;
        this.spawnType = spawnType;
        this.spawnData = spawnData;
    }

    public DifficultyInstance getDifficulty() { return difficulty; }

    public MobSpawnType getSpawnType() { return spawnType; }

    public SpawnGroupData getSpawnData() { return spawnData; }

    /** Cancelling the spawn also skips finalizeSpawn. */
    public void setSpawnCancelled(boolean cancel) {
        spawnCancelled = cancel;
        if (cancel) setCanceled(true);
    }

    public boolean isSpawnCancelled() { return spawnCancelled; }
}
