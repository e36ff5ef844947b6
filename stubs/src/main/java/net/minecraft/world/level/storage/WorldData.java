// Stand-in for Minecraft's WorldData (not the real class): the save-wide settings of a world.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

public interface WorldData {
    Difficulty getDifficulty();
    boolean isHardcore();
    GameRules getGameRules();
    String getLevelName();
}
