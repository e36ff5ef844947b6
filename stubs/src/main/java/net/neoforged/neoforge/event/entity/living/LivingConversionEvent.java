// Stand-in for NeoForge's LivingConversionEvent (not the real class): an entity turns into another type (Pre cancel = no conversion).
package net.neoforged.neoforge.event.entity.living;

import java.util.function.Consumer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class LivingConversionEvent extends LivingEvent {
    protected LivingConversionEvent(LivingEntity entity) { super(entity); }

    public static class Pre extends LivingConversionEvent implements ICancellableEvent {
        public Pre(LivingEntity entity, EntityType<? extends LivingEntity> outcome, Consumer<Integer> timer) {
            super(entity);
        }
    }
}
