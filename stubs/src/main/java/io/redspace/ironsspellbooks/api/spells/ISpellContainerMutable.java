// Stand-in for Iron's Spells' ISpellContainerMutable (not the real interface).
package io.redspace.ironsspellbooks.api.spells;

public interface ISpellContainerMutable extends ISpellContainer {
    void setMaxSpellCount(int maxSpells);

    boolean addSpell(AbstractSpell spell, int level, boolean locked);

    ISpellContainer toImmutable();
}
