package dev.lorvilor.platform;

import dev.lorvilor.LorviLor;
import dev.lorvilor.migration.LegacyMigration;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Maps the mod's old registry IDs to the current ones.
 *
 * <p>{@link EventPriority#LOWEST} runs the mapping after the registrations. When the old mod is
 * loaded as well, this listener is skipped.
 */
public final class Aliases {
    private Aliases() {}

    public static void register(IEventBus modBus) {
        if (!LegacyMigration.OLD_MOD_LOADED) {
            modBus.addListener(EventPriority.LOWEST, Aliases::onRegister);
        }
    }

    private static void onRegister(RegisterEvent event) {
        Registry<?> registry = event.getRegistry();
        // The loop runs over a copy of the keys, so changes to the registry during the loop cannot
        // disturb it.
        for (ResourceLocation id : List.copyOf(registry.keySet())) {
            if (!"lorvilor".equals(id.getNamespace())) {
                continue;
            }
            // A failed alias is logged and skipped, so the remaining IDs are still mapped.
            try {
                // Only the namespace changes. For example, taczarmedmobs:rifle points to
                // lorvilor:rifle.
                registry.addAlias(Ids.of("taczarmedmobs", id.getPath()), id);
            } catch (RuntimeException e) {
                LorviLor.LOGGER.warn("[Migration] Could not map the old ID {}:{} to {}",
                        "taczarmedmobs", id.getPath(), id, e);
            }
        }
    }
}
