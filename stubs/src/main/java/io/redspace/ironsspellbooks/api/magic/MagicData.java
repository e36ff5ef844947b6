// Stand-in for Iron's Spells' MagicData (not the real class): an entity's mana and casting state, one per entity.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Keeps one MagicData per entity in a weakly keyed map. A cast stores the spell and a tick count,
 * which handleCastDuration counts down to zero.
 */
public class MagicData {
    private static final Map<LivingEntity, MagicData> DATA = new WeakHashMap<>();

    private float mana = 100;
    private AbstractSpell castingSpell;
    private int castDurationRemaining;
    private SyncedSpellData syncedData;

    public static MagicData getPlayerMagicData(LivingEntity entity) {
        synchronized (DATA) {
            return DATA.computeIfAbsent(entity, e -> new MagicData());
        }
    }

    public float getMana() { return mana; }
    public void setMana(float mana) { this.mana = mana; }
    public boolean isCasting() { return castingSpell != null; }
    public int getCastDurationRemaining() { return castDurationRemaining; }
    public void setSyncedData(SyncedSpellData syncedData) { this.syncedData = syncedData; }

    public void initiateCast(AbstractSpell spell, int level, int duration, CastSource source, String equipmentSlot) {
        castingSpell = spell;
        castDurationRemaining = duration;
        if (syncedData != null) syncedData.setIsCasting(true, spell.getSpellId(), level);
    }

    /** One tick of the cast; the caster finishes the cast (resetCastingState) once nothing remains. */
    public void handleCastDuration() {
        if (castDurationRemaining > 0) castDurationRemaining--;
    }

    public void resetCastingState() {
        castingSpell = null;
        castDurationRemaining = 0;
        if (syncedData != null) syncedData.setIsCasting(false, "", 0);
    }
}
