// Stand-in for Minecraft's DifficultyInstance (not the real class): local difficulty from base, time and moon.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base, long dayTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
    }

    public Difficulty getDifficulty() { return base; }
}
