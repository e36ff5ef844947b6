/*
 * Lets an ArmedGuard heal itself by eating food from its pouch while it has no target and is below
 * a configured share of its maximum health. canUse picks the first food slot, start sets a 32-tick
 * eating timer and halts navigation, and tick counts that timer down before consuming one item.
 * canContinueToUse ends the goal when the timer reaches zero or a target appears, and stop then
 * starts a cooldown.
 */
package dev.lorvilor.ai;

import dev.lorvilor.Config;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.pouch.GuardPouch;

import java.util.EnumSet;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

/**
 * Health reserve: while out of combat and hurt, the guard eats food from its
 * pouch.
 */
public class EatFromPouchGoal extends Goal {

    /**
     * Effects fire whenever the remaining ticks are a multiple of 4, so a full meal gives 8
     * bursts, the last one at zero.
     */
    private static final int EAT_DURATION_TICKS = 32;
    /**
     * Counted down once per canUse call, not per game tick.
     */
    private static final int COOLDOWN_TICKS = 40;

    private final ArmedGuard guard;
    private int eatTicks;
    private int cooldown;
    /**
     * -1 means no slot is chosen; canUse sets it and stop resets it.
     */
    private int foodSlot = -1;

    public EatFromPouchGoal(ArmedGuard guard) {
        this.guard = guard;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        // Never eat in combat.
        if (guard.getTarget() != null) return false;
        // With 20 max health and a setting of 0.5, the guard eats only below 10 health.
        if (guard.getHealth() >= guard.getMaxHealth() * Config.ARMED_GUARD.eatBelowHealth.get()) return false;
        foodSlot = findFoodSlot(guard.pouch());
        return foodSlot >= 0;
    }

    @Override
    public boolean canContinueToUse() {
        // Combat interrupts eating.
        return eatTicks > 0 && guard.getTarget() == null;
    }

    @Override
    public void start() {
        eatTicks = EAT_DURATION_TICKS;
        guard.getNavigation().stop();
    }

    @Override
    public void stop() {
        eatTicks = 0;
        foodSlot = -1;
        cooldown = COOLDOWN_TICKS;
    }

    @Override
    public void tick() {
        GuardPouch pouch = guard.pouch();
        // The slot is checked again on every tick because the pouch can change after canUse; a
        // zero timer makes canContinueToUse end the goal.
        if (pouch == null || foodSlot < 0 || foodSlot >= pouch.getContainerSize()) {
            eatTicks = 0;
            return;
        }
        ItemStack food = pouch.getItem(foodSlot);
        FoodProperties props = food.getFoodProperties(guard);
        if (food.isEmpty() || props == null) {
            eatTicks = 0;
            return;
        }
        eatTicks--;
        if (eatTicks % 4 == 0 && guard.level() instanceof ServerLevel level) {
            guard.playSound(SoundEvents.GENERIC_EAT, 0.5f, 0.9f + guard.getRandom().nextFloat() * 0.2f);
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, food),
                    guard.getX(), guard.getEyeY() - 0.2, guard.getZ(),
                    4, 0.15, 0.1, 0.15, 0.02);
            guard.swing(InteractionHand.OFF_HAND);
        }
        if (eatTicks <= 0) {
            // Heals one health point per nutrition point of the food.
            guard.heal(props.nutrition());
            food.shrink(1);
            if (food.isEmpty()) {
                pouch.setItem(foodSlot, ItemStack.EMPTY);
            }
            guard.playSound(SoundEvents.PLAYER_BURP, 0.5f, 1.0f);
        }
    }

    private int findFoodSlot(GuardPouch pouch) {
        if (pouch == null) return -1;
        for (int slot = 0; slot < pouch.getContainerSize(); slot++) {
            ItemStack stack = pouch.getItem(slot);
            if (!stack.isEmpty() && stack.getFoodProperties(guard) != null) {
                return slot;
            }
        }
        return -1;
    }
}
