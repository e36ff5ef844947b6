// Stand-in for Iron's Spells' SpellSlot (not the real class): one spell of a container, with its level.
package io.redspace.ironsspellbooks.api.spells;

public record SpellSlot(AbstractSpell getSpell, int index, int getLevel, boolean locked) {
}
