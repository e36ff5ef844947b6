/*
 * Exposes Mob's goalSelector field through a Mixin accessor so other code can reach any mob's goal
 * selector.
 */
package dev.lorvilor.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobAccessor {

    /**
     * Only a getter is generated; there is no setter.
     */
    @Accessor("goalSelector")
    GoalSelector lorvilor$getGoalSelector();
}
