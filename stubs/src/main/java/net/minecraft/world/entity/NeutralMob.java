// Stand-in for Minecraft's NeutralMob (not the real class): only the members the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    void setRemainingPersistentAngerTime(int time);
    UUID getPersistentAngerTarget();
    void setPersistentAngerTarget(UUID target);
    void setTarget(LivingEntity target);
    LivingEntity getTarget();

    default boolean isAngryAt(LivingEntity entity) { return entity.getUUID().equals(getPersistentAngerTarget()); }
    default void stopBeingAngry() {
        setTarget(null);
        setPersistentAngerTarget(null);
        setRemainingPersistentAngerTime(0);
    }
}
