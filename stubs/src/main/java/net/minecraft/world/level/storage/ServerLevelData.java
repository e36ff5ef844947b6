// Stand-in for Minecraft's ServerLevelData (not the real class): the writable time of a server world.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends WritableLevelData {
    String getLevelName();
    void setGameTime(long time);
    void setDayTime(long time);
}
