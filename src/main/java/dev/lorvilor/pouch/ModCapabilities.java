package dev.lorvilor.pouch;

import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.guard.ModEntities;

import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/** Capability providers for our mobs. */
public final class ModCapabilities {
    private ModCapabilities() {}

    /**
     * Each call of the provider builds a new GuardAmmoHandler over that entity. The context
     * argument is ignored.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        // Expose a Guard's ammo as an entity item handler.
        event.registerEntity(Capabilities.ItemHandler.ENTITY, ModEntities.GUARD.get(),
                (entity, context) -> new GuardAmmoHandler(entity));
        if (GuardVillagers.INSTALLED) GuardVillagersCapabilities.register(event);
    }
}
