// Stand-in for Minecraft's OwnableEntity (not the real class): only the members the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();

    default LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        return id != null && ((Entity) this).level() instanceof net.minecraft.server.level.ServerLevel level
                && level.getEntity(id) instanceof LivingEntity owner ? owner : null;
    }
}
