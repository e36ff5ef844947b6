// Stand-in for Minecraft's LevelData (not the real class): time, weather and spawn of a world.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

public interface LevelData {
    BlockPos getSpawnPos();
    long getGameTime();
    long getDayTime();
    boolean isThundering();
    boolean isRaining();
    boolean isHardcore();
    GameRules getGameRules();
    Difficulty getDifficulty();
}
