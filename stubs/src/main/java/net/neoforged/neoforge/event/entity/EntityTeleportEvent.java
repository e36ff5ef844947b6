// Stand-in for NeoForge's EntityTeleportEvent (not the real class): an entity is about to teleport; cancel = it stays.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Unlike NeoForge, targets lack setters, and getPrev reads the live position instead of one saved
 * at construction.
 */
public class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    private final double targetX;
    private final double targetY;
    private final double targetZ;

    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public double getTargetX() { return targetX; }

    public double getTargetY() { return targetY; }

    public double getTargetZ() { return targetZ; }

    public Vec3 getTarget() { return new Vec3(targetX, targetY, targetZ); }

    public Vec3 getPrev() { return getEntity().position(); }
}
