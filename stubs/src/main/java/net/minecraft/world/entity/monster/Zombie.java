// Stand-in for Minecraft's Zombie (not the real class): only the members the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    private boolean baby;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public Zombie(Level level) { this(net.minecraft.world.entity.EntityType.ZOMBIE, level); }

    @Override
    protected void registerGoals() {
        addHostileGoals(1.0);
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }

    /**
     * Nothing sets baby, so these zombies are never babies; Minecraft's can spawn as babies.
     */
    @Override public boolean isBaby() { return baby; }
}
