// Stand-in for Iron's Spells' AttributeRegistry (not the real class): the mana attributes.
package io.redspace.ironsspellbooks.api.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the max mana attribute (default 100) and the mana regen attribute (default 1) through
 * a deferred register.
 */
public final class AttributeRegistry {
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, "irons_spellbooks");
    public static final DeferredHolder<Attribute, Attribute> MAX_MANA = ATTRIBUTES.register("max_mana",
            () -> new RangedAttribute("attribute.irons_spellbooks.max_mana", 100.0, 0.0, 1000000.0));
    public static final DeferredHolder<Attribute, Attribute> MANA_REGEN = ATTRIBUTES.register("mana_regen",
            () -> new RangedAttribute("attribute.irons_spellbooks.mana_regen", 1.0, 0.0, 100.0));

    private AttributeRegistry() {}
}
