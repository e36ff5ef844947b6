// Stand-in for Iron's Spells' SpellRegistry (not the real class): the known spells by id.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.spells.BuiltinSpells;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Looks spells up in BuiltinSpells.ALL, and an unknown or unparsable id gives the none spell.
 */
public final class SpellRegistry {
    private SpellRegistry() {}

    public static AbstractSpell none() {
        return BuiltinSpells.NONE;
    }

    public static List<AbstractSpell> getEnabledSpells() {
        return BuiltinSpells.ALL.stream().filter(AbstractSpell::isEnabled).toList();
    }

    public static AbstractSpell getSpell(ResourceLocation id) {
        return BuiltinSpells.ALL.stream().filter(s -> s.getSpellResource().equals(id)).findFirst().orElse(none());
    }

    public static AbstractSpell getSpell(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        return location == null ? none() : getSpell(location);
    }
}
