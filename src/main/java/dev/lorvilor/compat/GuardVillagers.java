package dev.lorvilor.compat;

import dev.lorvilor.LorviLor;
import dev.lorvilor.compat.guardvillagers.GuardVillagersImpl;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

/** Guard Villagers integration: the guard check, the village guard count in the Guard
 *  Villagers config, and stopping a guard from being angry. */
@SuppressWarnings("JavadocBlankLines")
public final class GuardVillagers {
    public static final String MOD_ID = "guardvillagers";
    public static final String GUARD_ID = MOD_ID + ":guard";
    /**
     * ModList.get() can be null when this class loads before mod loading has set it up; INSTALLED
     * is then false for the rest of the run.
     */
    public static final boolean INSTALLED = ModList.get() != null && ModList.get().isLoaded(MOD_ID);

    private GuardVillagers() {}

    /**
     * A cached lookup result. Two threads may both resolve it, but they store the same registry
     * entry, so the race only repeats the lookup.
     */
    private static volatile EntityType<?> guardType;

    /** Whether {@code entity} is a Guard Villagers guard. */
    public static boolean isGuard(Entity entity) {
        if (!INSTALLED || entity == null) return false;
        EntityType<?> type = guardType;
        if (type == null) {
            ResourceLocation id = ResourceLocation.tryParse(GUARD_ID);
            type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            // A missing type is not cached, so the registry is looked up again on the next call.
            if (type == null) return false;
            guardType = type;
        }
        return entity.getType() == type;
    }

    /** Clears a Guard Villagers guard's anger. */
    public static void stopBeingAngry(Entity entity) {
        if (isGuard(entity) && entity instanceof NeutralMob neutral) neutral.stopBeingAngry();
    }

    /** Guard Villagers' own inventory gate; GuardVillagersImpl is only loaded for a guard. */
    public static boolean canOpenInventory(Mob mob, Player player) {
        return isGuard(mob) && GuardVillagersImpl.canOpenInventory(mob, player);
    }

    // The Guard Villagers config is reached through reflection; -1 means not loaded or unreadable.
    private static final String CONFIG_CLASS = "tallestegg.guardvillagers.configuration.GuardConfig";

    /** The configured village guard count, or -1 when the config is not loaded or cannot
     *  be read. */
    public static int villageGuardCount() {
        if (!INSTALLED) return -1;
        try {
            Object spec = configField("COMMON_SPEC");
            // The value is read only once the spec is loaded; before that the count reports -1.
            if (!Boolean.TRUE.equals(spec.getClass().getMethod("isLoaded").invoke(spec))) return -1;
            Object value = guardSpawnInVillage();
            // If the value is not a Supplier, the cast throws, and the catch below turns that into
            // -1.
            Object count = ((Supplier<?>) value).get();
            return count instanceof Number n ? n.intValue() : -1;
        } catch (Throwable e) {
            return -1;
        }
    }

    /** Sets the village guard count and saves the Guard Villagers config.
     *  Returns false when it is not loaded or the config could not be changed. */
    public static boolean setVillageGuardCount(int count) {
        if (!INSTALLED) return false;
        try {
            Object spec = configField("COMMON_SPEC");
            if (!Boolean.TRUE.equals(spec.getClass().getMethod("isLoaded").invoke(spec))) return false;
            Object value = guardSpawnInVillage();
            // The method is looked up as set(Object), so the int count is passed boxed as an
            // Integer.
            value.getClass().getMethod("set", Object.class).invoke(value, count);
            // Saving comes after set, so the new count is what gets written.
            spec.getClass().getMethod("save").invoke(spec);
            return true;
        } catch (Throwable e) {
            LorviLor.LOGGER.warn("Could not change the Guard Villagers config", e);
            return false;
        }
    }

    private static Object configField(String name) throws ReflectiveOperationException {
        // The config fields are static, hence the null receiver.
        return Class.forName(CONFIG_CLASS).getField(name).get(null);
    }

    private static Object guardSpawnInVillage() throws ReflectiveOperationException {
        Object common = configField("COMMON");
        return common.getClass().getField("guardSpawnInVillage").get(common);
    }
}
