package dev.lorvilor.mixin;

import dev.lorvilor.Config;
import dev.lorvilor.ai.EatFromPouchGoal;
import dev.lorvilor.ai.GunTargetGoal;
import dev.lorvilor.ai.ResupplyRunGoal;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.weapons.Guns;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tallestegg.guardvillagers.common.entities.Guard;

/** Registers the spell goals (via {@code IronSpells.addSpellGoal}) and, when the AI side
 *  is enabled, the shooting goal, the pouch-eating and resupply-run goals and the gun
 *  target goal. */
@Mixin(Guard.class)
public abstract class GuardGoalsMixin extends PathfinderMob {

    protected GuardGoalsMixin(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * TAIL puts these goals after GV's own, so both sets stay registered.
     */
    @Inject(method = "registerGoals", at = @At("TAIL"))
    private void lorvilor$addGunGoals(CallbackInfo ci) {
        // With the config unloaded no goals are added, not even the spell goal.
        if (!Config.SPEC.isLoaded()) return;
        Guard self = (Guard) (Object) this;
        // Added before the AI check so guard mages keep casting with the AI side off.
        IronSpells.addSpellGoal(self, 2);
        if (!Config.AI_ENABLED.get()) return;
        this.goalSelector.addGoal(1, new EatFromPouchGoal(self));
        // Resupplying runs at a higher priority than casting/firing.
        this.goalSelector.addGoal(1, new ResupplyRunGoal(self));
        Goal gunGoal = Guns.attackGoal(self);
        // attackGoal may return null; the guard then gets no shooting goal.
        if (gunGoal != null) {
            this.goalSelector.addGoal(2, gunGoal);
        }
        // Lower numbers win in the selector, so this target goal ranks with GV's highest.
        this.targetSelector.addGoal(1, new GunTargetGoal(self));
    }
}
