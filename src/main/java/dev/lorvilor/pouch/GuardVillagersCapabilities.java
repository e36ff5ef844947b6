package dev.lorvilor.pouch;

import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import tallestegg.guardvillagers.GuardEntityType;
import tallestegg.guardvillagers.common.entities.Guard;

/** Exposes a {@link GuardAmmoHandler} item-handler capability on every Guard Villagers
 *  guard, registered against GV's own {@code GuardEntityType.GUARD}. */
final class GuardVillagersCapabilities {

    private GuardVillagersCapabilities() {}

    static void register(RegisterCapabilitiesEvent event) {
        // Each lookup builds a new handler; the cast holds because only the guard type is
        // registered.
        event.registerEntity(Capabilities.ItemHandler.ENTITY, GuardEntityType.GUARD.get(),
                (guard, context) -> new GuardAmmoHandler((Guard) guard));
    }
}
