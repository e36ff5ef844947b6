// Stand-in for Iron's Spells' AbstractSpellCastingMob (not the real class): its wizards (priest, necromancer, pyromancer, cryomancer) fight in melee here.
package io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob;

import io.redspace.ironsspellbooks.api.entity.IMagicEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class AbstractSpellCastingMob extends Monster implements IMagicEntity {
    protected AbstractSpellCastingMob(EntityType<? extends AbstractSpellCastingMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() { addHostileGoals(1.0); }
}
