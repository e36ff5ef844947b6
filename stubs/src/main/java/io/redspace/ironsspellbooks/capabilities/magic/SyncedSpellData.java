// Stand-in for Iron's Spells' SyncedSpellData (not the real class): the casting state shown to clients.
package io.redspace.ironsspellbooks.capabilities.magic;

import net.minecraft.world.entity.LivingEntity;

public class SyncedSpellData {
    private final LivingEntity owner;
    private boolean casting;
    private String castingSpellId = "";
    private int castingSpellLevel;

    public SyncedSpellData(LivingEntity owner) {
        this.owner = owner;
    }

    public LivingEntity getOwner() { return owner; }
    public boolean isCasting() { return casting; }
    public String getCastingSpellId() { return castingSpellId; }
    public int getCastingSpellLevel() { return castingSpellLevel; }

    public void setIsCasting(boolean casting, String spellId, int level) {
        this.casting = casting;
        this.castingSpellId = casting ? spellId : "";
        this.castingSpellLevel = casting ? level : 0;
    }
}
