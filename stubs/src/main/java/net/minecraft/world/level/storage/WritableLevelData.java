// Stand-in for Minecraft's WritableLevelData (not the real class).
package net.minecraft.world.level.storage;

public interface WritableLevelData extends LevelData {
}
