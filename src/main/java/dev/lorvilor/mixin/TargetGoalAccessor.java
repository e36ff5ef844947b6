/*
 * Exposes TargetGoal's mob field through a Mixin accessor, letting outside code find which mob
 * owns a target goal.
 */
package dev.lorvilor.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TargetGoal.class)
public interface TargetGoalAccessor {

    @Accessor("mob")
    Mob lorvilor$getMob();
}
