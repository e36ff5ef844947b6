package dev.lorvilor;

import dev.lorvilor.compat.GuardVillagers;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public final class SpawnHandler {

    /**
     * Set when the spawn is finalized and consumed when the mob joins the level, so arming happens
     * only once.
     */
    static final String PENDING_TAG = "lorvilor:pending";

    private SpawnHandler() {
    }

    /**
     * Removes the pending marker from the mob's persistent data.
     */
    public static void clearPending(Mob mob) {
        mob.getPersistentData().remove(PENDING_TAG);
    }

    /**
     * GuardVillagers guards are skipped here. Extra mob types listed in the
     * config are tagged as pending and armed once they join the level.
     */
    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        Mob mob = event.getEntity();
        if (GuardVillagers.isGuard(mob)) return;
        if (Config.SPEC.isLoaded() && Config.isExtraEntity(mob.getType())) {
            // This only marks the mob. Arming waits for the join event, when the mob is in the
            // level.
            mob.getPersistentData().putBoolean(PENDING_TAG, true);
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        CompoundTag data = mob.getPersistentData();
        if (!data.getBoolean(PENDING_TAG)) return;
        // The marker is removed before arming. Because persistent data is saved with the mob, a
        // reload won't arm it a second time.
        data.remove(PENDING_TAG);

        ExtraMobs.roll(mob);

        // Goals are only added to PathfinderMob. Other mobs are armed but get no extra AI.
        if (mob instanceof PathfinderMob pathMob) {
            ExtraMobs.addGoals(pathMob);
        }
    }
}
