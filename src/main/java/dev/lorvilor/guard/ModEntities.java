/*
 * Registers the Armed Guard entity type through a deferred register and gives it its attribute
 * set. Calling register with the mod event bus hooks up both the registry entries and the
 * attribute listener.
 */
package dev.lorvilor.guard;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity types registered by this mod.
 */
public final class ModEntities {

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "lorvilor");

    /**
     * The guard hitbox is 0.6 blocks wide and 1.8 tall, in the MISC category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArmedGuard>> GUARD =
            ENTITIES.register("guard", () -> EntityType.Builder.of(ArmedGuard::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("lorvilor:guard"));

    private ModEntities() {
    }

    public static void register(IEventBus modEventBus) {
        ENTITIES.register(modEventBus);
        modEventBus.addListener(ModEntities::onAttributes);
    }

    private static void onAttributes(EntityAttributeCreationEvent event) {
        // GUARD.get() resolves only after registration has run, so attributes are supplied from
        // this event rather than at class load.
        event.put(GUARD.get(), ArmedGuard.createAttributes().build());
    }
}
