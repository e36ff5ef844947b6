// Stand-in for NeoForge's RegisterCapabilitiesEvent (not the real class): mods attach capability providers to blocks and entity types.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public <T, C, E extends Entity> void registerEntity(EntityCapability<T, C> capability, EntityType<E> type,
                                                        ICapabilityProvider<? super E, C, T> provider) {
        capability.register(type, provider);
    }
}
