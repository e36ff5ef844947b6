// Stand-in for Guard Villagers' GuardEntityType (not the real class): the guard entity type guardvillagers:guard.
package tallestegg.guardvillagers;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import tallestegg.guardvillagers.common.entities.Guard;

/**
 * Defers the guardvillagers:guard entity type: MISC category, 0.6 by 1.95 box, tracking range 10.
 */
public final class GuardEntityType {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "guardvillagers");
    public static final DeferredHolder<EntityType<?>, EntityType<Guard>> GUARD = ENTITIES.register("guard",
            () -> EntityType.Builder.of(Guard::new, MobCategory.MISC).sized(0.6F, 1.95F).clientTrackingRange(10)
                    .build("guardvillagers:guard"));

    private GuardEntityType() {}
}
