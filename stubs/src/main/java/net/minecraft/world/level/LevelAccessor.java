// Stand-in for Minecraft's LevelAccessor (not the real class): a world that can be read and written.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;

public interface LevelAccessor extends LevelReader, EntityGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft);
    RandomSource getRandom();
    MinecraftServer getServer();
    LevelData getLevelData();
    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);
    void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);
    void levelEvent(Player except, int type, BlockPos pos, int data);
    boolean addFreshEntity(Entity entity);

    /**
     * The recursionLeft argument is dropped in this stub. In Minecraft this four-argument form is
     * the one implementations provide, and the three-argument form passes 512.
     */
    default boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags); }
    default boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }
    default boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) { return destroyBlock(pos, drop, breaker, 512); }
    default void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }
    default Difficulty getDifficulty() { return getLevelData().getDifficulty(); }
}
