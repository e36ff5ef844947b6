package dev.lorvilor.compat.guardvillagers;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import tallestegg.guardvillagers.GuardEntityType;
import tallestegg.guardvillagers.common.entities.Guard;
import tallestegg.guardvillagers.configuration.GuardConfig;

/** Direct calls into Guard Villagers' guard entity and config. */
public final class GuardVillagersImpl {

    private GuardVillagersImpl() {}

    public static boolean isGuard(Entity entity) {
        return entity instanceof Guard;
    }

    /**
     * Unchecked casts here and below: callers must first confirm isGuard, or the cast throws
     * ClassCastException.
     */
    public static boolean isFollowing(Mob mob) {
        return ((Guard) mob).isFollowing();
    }

    public static boolean isPatrolling(Mob mob) {
        return ((Guard) mob).isPatrolling();
    }

    public static BlockPos patrolPos(Mob mob) {
        return ((Guard) mob).getPatrolPos();
    }

    public static UUID ownerId(Mob mob) {
        return ((Guard) mob).getOwnerId();
    }

    public static void stopBeingAngry(Mob mob) {
        ((Guard) mob).stopBeingAngry();
    }

    /** Creative players and the guard's owner may always open. Otherwise the player needs
     *  the configured reputation, or Hero of the Village when Guard Villagers grants
     *  HOTV players guard access. */
    public static boolean canOpenInventory(Mob mob, Player player) {
        Guard guard = (Guard) mob;
        if (player.isCreative()) {
            return true;
        }
        // Unowned guards have a null owner id, so it is checked before equals.
        if (guard.getOwnerId() != null && guard.getOwnerId().equals(player.getUUID())) {
            return true;
        }
        if (guard.getPlayerReputation(player) >= GuardConfig.COMMON.reputationRequirement.get()) {
            return true;
        }
        // Hero of the Village only opens the inventory when at least one of the two GV options is
        // enabled.
        return player.hasEffect(MobEffects.HERO_OF_THE_VILLAGE)
                && (GuardConfig.COMMON.giveGuardStuffHOTV.get() || GuardConfig.COMMON.setGuardPatrolHotv.get());
    }

    /** Guard max-per-village cap; {@code -1} = config not loaded. */
    public static int villageGuardCount() {
        // Callers must treat -1 as "unknown", not as a cap.
        return GuardConfig.COMMON_SPEC.isLoaded() ? GuardConfig.COMMON.guardSpawnInVillage.get() : -1;
    }

    /** Writes the cap to Guard Villagers' own config file. */
    public static boolean setVillageGuardCount(int count) {
        // Nothing is written while the config is unloaded; save persists the new value to GV's
        // file.
        if (!GuardConfig.COMMON_SPEC.isLoaded()) return false;
        GuardConfig.COMMON.guardSpawnInVillage.set(count);
        GuardConfig.COMMON_SPEC.save();
        return true;
    }

    /** A fresh, unspawned guard. */
    public static Mob createGuard(ServerLevel level) {
        // The guard is not added to the level; the caller must position and spawn it.
        return GuardEntityType.GUARD.get().create(level);
    }
}
