// Stand-in for Minecraft's FoodData (not the real class): only the members the mod calls.
package net.minecraft.world.food;

import net.minecraft.world.entity.player.Player;

/** Hunger: exhaustion drains saturation, then food; a full bar heals, an empty one starves. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f, exhaustionLevel;
    private int tickTimer;

    public void eat(int nutrition, float saturation) {
        foodLevel = Math.min(nutrition + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + saturation, foodLevel);
    }
    public void eat(FoodProperties food) { eat(food.nutrition(), food.saturation()); }

    public void tick(Player player) {
        if (exhaustionLevel > 4.0f) {
            exhaustionLevel -= 4.0f;
            if (saturationLevel > 0) saturationLevel = Math.max(saturationLevel - 1.0f, 0);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        // Minecraft's fast healing from saturation and its naturalRegeneration game rule are
        // missing here.
        if (foodLevel >= 18 && player.isHurt()) {
            if (++tickTimer >= 80) {
                player.heal(1.0f);
                addExhaustion(6.0f);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                // Starvation hurts only above 10 health, as on Minecraft's Easy difficulty,
                // whereas Normal stops at 1 and Hard can kill.
                if (player.getHealth() > 10.0f) player.hurt(player.damageSources().starve(), 1.0f);
                tickTimer = 0;
            }
        } else tickTimer = 0;
    }

    public void addExhaustion(float amount) { exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0f); }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = level; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float s) { saturationLevel = s; }
    public boolean needsFood() { return foodLevel < 20; }
}
