// Stand-in for Minecraft's DifficultyInstance (not the real class): local difficulty from base, time and moon.
package net.minecraft.world;

import net.minecraft.util.Mth;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, long dayTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effective = calculate(base, dayTime, chunkInhabitedTime, moonBrightness);
    }

    public Difficulty getDifficulty() { return base; }
    public float getEffectiveDifficulty() { return effective; }
    public boolean isHard() { return effective >= Difficulty.HARD.ordinal(); }
    public boolean isHarderThan(float v) { return effective > v; }
    public float getSpecialMultiplier() { return effective < 2 ? 0 : effective > 4 ? 1 : (effective - 2) / 2; }

    private static float calculate(Difficulty d, long dayTime, long inhabited, float moon) {
        if (d == Difficulty.PEACEFUL) return 0;
        boolean hard = d == Difficulty.HARD;
        float f = 0.75F + Mth.clamp((dayTime - 72000.0F) / 1440000.0F, 0, 1) * 0.25F;
        float g = Mth.clamp(inhabited / 3600000.0F, 0, 1) * (hard ? 1 : 0.75F) + Mth.clamp(moon * 0.25F, 0, f);
        if (d == Difficulty.EASY) g *= 0.5F;
        return d.getId() * (f + g);
    }
}
