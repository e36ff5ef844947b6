// Stand-in for Minecraft's PrimaryLevelData (not the real class): the one data object a server's worlds share.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

/**
 * Spawn stays at 0, 64, 0, rain and thunder stay false and hardcore is always false, whereas
 * Minecraft's level data sets all of these from the save.
 */
public class PrimaryLevelData implements ServerLevelData, WorldData {
    private final String name;
    private final GameRules gameRules = new GameRules();
    private Difficulty difficulty;
    private long gameTime, dayTime;
    private boolean raining, thundering;
    private BlockPos spawn = new BlockPos(0, 64, 0);

    public PrimaryLevelData(String name, Difficulty difficulty) { this.name = name; this.difficulty = difficulty; }

    @Override public BlockPos getSpawnPos() { return spawn; }
    @Override public long getGameTime() { return gameTime; }
    @Override public long getDayTime() { return dayTime; }
    @Override public void setGameTime(long t) { gameTime = t; }
    @Override public void setDayTime(long t) { dayTime = t; }
    @Override public boolean isThundering() { return thundering; }
    @Override public boolean isRaining() { return raining; }
    @Override public boolean isHardcore() { return false; }
    @Override public GameRules getGameRules() { return gameRules; }
    @Override public Difficulty getDifficulty() { return difficulty; }
    @Override public String getLevelName() { return name; }
}
