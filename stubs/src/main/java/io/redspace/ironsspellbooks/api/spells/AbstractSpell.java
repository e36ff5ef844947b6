// Stand-in for Iron's Spells' AbstractSpell (not the real class): a spell's id, school, levels, mana, cooldown, cast and effect.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Holds a spell's fixed stats and default cast hooks. onCast takes mana only when the source
 * consumes it, and completing a cast clears the caster's casting state.
 */
public abstract class AbstractSpell {
    private final ResourceLocation id;
    private final SchoolType school;
    private final int maxLevel;
    private final int baseManaCost;
    private final int manaCostPerLevel;
    private final int cooldown;
    private final int castTime;
    private final CastType castType;
    private boolean enabled = true;

    protected AbstractSpell(ResourceLocation id, SchoolType school, int maxLevel, int baseManaCost, int manaCostPerLevel,
                            int cooldown, int castTime, CastType castType) {
        this.id = id;
        this.school = school;
        this.maxLevel = maxLevel;
        this.baseManaCost = baseManaCost;
        this.manaCostPerLevel = manaCostPerLevel;
        this.cooldown = cooldown;
        this.castTime = castTime;
        this.castType = castType;
    }

    public String getSpellId() { return id.toString(); }
    public ResourceLocation getSpellResource() { return id; }
    public SchoolType getSchoolType() { return school; }
    public boolean isEnabled() { return enabled; }
    public int getMinLevel() { return 1; }
    public int getMaxLevel() { return maxLevel; }
    /**
     * With a base of 20 and 5 per level, level 3 costs 20 + 5 × 2 = 30.
     */
    public int getManaCost(int level) { return baseManaCost + manaCostPerLevel * (level - 1); }
    /** Cooldown in ticks. */
    public int getSpellCooldown() { return cooldown; }
    public int getEffectiveCastTime(int level, LivingEntity caster) { return castType == CastType.INSTANT ? 0 : castTime; }
    public CastType getCastType() { return castType; }

    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity caster, MagicData magicData) {
        return caster.isAlive();
    }

    public void onServerPreCast(Level level, int spellLevel, LivingEntity caster, MagicData magicData) {
    }

    /** Runs the spell's effect; a spellbook or sword cast pays its mana here, a mob's caster pays on its own. */
    public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource castSource, MagicData magicData) {
        if (castSource.consumesMana()) magicData.setMana(Math.max(0, magicData.getMana() - getManaCost(spellLevel)));
        if (!level.isClientSide()) applyEffect(level, spellLevel, caster);
    }

    protected abstract void applyEffect(Level level, int spellLevel, LivingEntity caster);

    public void onServerCastTick(Level level, int spellLevel, LivingEntity caster, MagicData magicData) {
    }

    public void onServerCastComplete(Level level, int spellLevel, LivingEntity caster, MagicData magicData, boolean cancelled) {
        magicData.resetCastingState();
    }
}
