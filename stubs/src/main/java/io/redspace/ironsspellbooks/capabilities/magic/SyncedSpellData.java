// Stand-in for Iron's Spells' SyncedSpellData (not the real class): the casting state shown to clients.
package io.redspace.ironsspellbooks.capabilities.magic;

import net.minecraft.world.entity.LivingEntity;

public class SyncedSpellData {
    private final LivingEntity owner;
    private boolean casting;

    public SyncedSpellData(LivingEntity owner) {
        this.owner = owner;
    }

    public LivingEntity getOwner() { return owner; }
    public boolean isCasting() { return casting; }

    public void setIsCasting(boolean casting, String spellId, int level) {
        this.casting = casting;
    }
}
