// Stand-in for Iron's Spells' entity registrations (not the real class): the wizard mobs named in faction data.
package io.redspace.ironsspellbooks.registries;

import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EntityRegistry {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "irons_spellbooks");
    private static final java.util.List<DeferredHolder<EntityType<?>, EntityType<AbstractSpellCastingMob>>> WIZARDS =
            java.util.stream.Stream.of("priest", "necromancer", "pyromancer", "cryomancer").map(EntityRegistry::wizard).toList();

    private EntityRegistry() {}

    private static DeferredHolder<EntityType<?>, EntityType<AbstractSpellCastingMob>> wizard(String name) {
        // Every wizard is the same bare anonymous caster-mob here, unlike Iron's Spells, which
        // gives each wizard its own entity class.
        return ENTITIES.register(name, () -> EntityType.Builder.<AbstractSpellCastingMob>of((type, level) -> new AbstractSpellCastingMob(type, level) { },
                MobCategory.MONSTER).sized(0.6f, 1.8f).build("irons_spellbooks:" + name));
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener((EntityAttributeCreationEvent event) -> WIZARDS.forEach(w -> event.put(w.get(),
                Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 60.0).add(Attributes.MOVEMENT_SPEED, 0.25)
                        .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.FOLLOW_RANGE, 24.0).build())));
    }
}
