package dev.lorvilor.factions;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.platform.Compat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Remembers the real blocks under every spot a war has touched, so the battlefield can be put back the way
 * it was when the war ends.
 *
 * <p>Three rules:
 * <ol>
 *   <li>Record the original the <em>first</em> time a war touches a position, never again.
 *   <li>Only ever write through this class — {@link #breakBlock}, {@link #removeSilently}, {@link #place},
 *       {@link #set} and {@link #expectFire} all of them record first.
 *   <li>On restore, put a position's original back only if it still holds the block the war left there,
 *       or air or fire. If a player or a builder has put something else there since, the war's version must
 *       not overwrite their work. Players standing inside a block that would be solid are skipped on that
 *       pass unless the restore is forced.
 * </ol>
 *
 * <p>Everything is gated by {@code FW_RESTORE_WORLD}; with it off blocks are written directly.
 * <p>The record holds block entity data too, so containers and the like get their contents back.
 */
public final class WorldRestore {

    private WorldRestore() {}

    public static boolean enabled() {
        return Config.FW_RESTORE_WORLD.get();
    }

    /**
     * Records the block currently at {@code pos} the first time the war touches it. Safe to call before the
     * write happens; later calls are no-ops.
     */
    public static void record(ServerLevel level, War war, BlockPos pos) {
        long key = pos.asLong();
        // First touch wins: once a position is keyed, later calls keep the original even if the
        // block has changed since.
        if (war.restore.containsKey(key)) return;
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        CompoundTag data = be == null ? null : Compat.saveBlockEntity(be, level);
        CompoundTag stateTag = NbtUtils.writeBlockState(state);
        // Original and current start as the same tag, so an untouched entry looks like the war
        // left the original. markCurrent swaps in a new tag rather than editing this one.
        war.restore.put(key, new War.RestoreEntry(pos.immutable(), stateTag, data, stateTag));
        WarManager.setDirty();
    }

    /** Remembers what the war left at {@code pos}, so the restore can tell ours apart from a player's. */
    private static void markCurrent(War war, BlockPos pos, BlockState state) {
        War.RestoreEntry entry = war.restore.get(pos.asLong());
        // No entry means nothing was recorded, as when restore is off; then this does nothing.
        if (entry != null) entry.current = NbtUtils.writeBlockState(state);
    }

    /**
     * Break a block as a war. With restore on, the block's contents are cleared and nothing drops, since the
     * original goes back later; with it off the block breaks normally, with drops.
     */
    public static void breakBlock(ServerLevel level, War war, BlockPos pos, Entity breaker) {
        if (!enabled()) {
            level.destroyBlock(pos, true, breaker);
            return;
        }
        record(level, war, pos);
        // The contents were saved by record and come back on restore. Clearing them first keeps
        // the container from spilling a second copy when it is destroyed.
        Clearable.tryClear(level.getBlockEntity(pos));
        level.destroyBlock(pos, false, breaker);
        // Read back rather than assumed to be air, since destroying a block can leave a fluid
        // behind.
        markCurrent(war, pos, level.getBlockState(pos));
    }

    /**
     * Removes a block. With restore on it is replaced by air without a break effect or drops; with it off
     * it is destroyed, dropping items if {@code drop} is set.
     */
    public static void removeSilently(ServerLevel level, War war, BlockPos pos, boolean drop) {
        if (!enabled()) {
            level.destroyBlock(pos, drop);
            return;
        }
        record(level, war, pos);
        Clearable.tryClear(level.getBlockEntity(pos));
        // Flag 3 sends a block update and syncs the change to clients.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        markCurrent(war, pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * Place a block as a war. Records the original first, and remembers the position in {@code war.placed}
     * unless the new block is air or fire.
     */
    public static void place(ServerLevel level, War war, BlockPos pos, BlockState state) {
        if (enabled()) record(level, war, pos);
        level.setBlockAndUpdate(pos, state);
        // Tracked whether or not restore is on; air and fire are never added to placed.
        if (!state.isAir() && !state.is(BlockTags.FIRE)) war.placed.add(pos.asLong());
        // Place sound at a slightly lowered pitch.
        level.playSound(null, pos, state.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 1.0F, 0.9F);
        if (enabled()) markCurrent(war, pos, state);
    }

    /** Records and sets a block with the given update flags. */
    public static void set(ServerLevel level, War war, BlockPos pos, BlockState state, int flags) {
        if (enabled()) record(level, war, pos);
        level.setBlock(pos, state, flags);
        if (enabled()) markCurrent(war, pos, state);
    }

    /**
     * We are about to ignite a block: record the empty space before fire takes it, and expect the fire.
     */
    public static void expectFire(ServerLevel level, War war, BlockPos pos) {
        // Only empty space is recorded here. Igniting a block that is already solid records
        // nothing.
        if (!enabled() || !level.getBlockState(pos).isAir()) return;
        record(level, war, pos);
        // Current is set to fire before any fire exists; restore accepts air or fire as the war's
        // anyway.
        markCurrent(war, pos, Blocks.FIRE.defaultBlockState());
    }

    // --- restore ---

    /**
     * Put recorded blocks back. Climbables go first, from the top down, then the rest in reverse order, so a
     * ladder is dealt with before the block it hangs on.
     *
     * @param force stop waiting for players and put everything back now
     * @return true once nothing is left to restore
     */
    public static boolean restore(ServerLevel level, War war, boolean force) {
        // Nothing recorded, or everything already put back, counts as finished.
        if (war.restore.isEmpty()) return true;
        HolderLookup<Block> blocks = level.holderLookup(Registries.BLOCK);

        List<War.RestoreEntry> climbables = new ArrayList<>();
        List<War.RestoreEntry> rest = new ArrayList<>();
        for (War.RestoreEntry entry : war.restore.values()) {
            // Sorted by what the war left, not by the original, so ladders or vines the war placed
            // come down first.
            BlockState left = NbtUtils.readBlockState(blocks, entry.current);
            (left.is(BlockTags.CLIMBABLE) ? climbables : rest).add(entry);
        }
        // Highest Y first.
        climbables.sort((a, b) -> Integer.compare(b.pos.getY(), a.pos.getY()));
        // The rest are taken in reverse iteration order of war.restore. That is newest first only
        // if that map keeps insertion order.
        Collections.reverse(rest);
        List<War.RestoreEntry> ordered = new ArrayList<>(climbables);
        ordered.addAll(rest);

        int done = 0;
        for (War.RestoreEntry entry : ordered) {
            BlockPos pos = entry.pos;
            // Reading or writing an unloaded position would otherwise miss it; this loads or
            // generates the chunk first.
            level.getChunk(pos); // load the chunk before reading or writing it
            BlockState original = NbtUtils.readBlockState(blocks, entry.original);
            BlockState left = NbtUtils.readBlockState(blocks, entry.current);
            BlockState now = level.getBlockState(pos);
            // Only the block type is compared, so a state change such as an opened door still
            // counts as the war's. BlockStates are shared instances, so now == original compares
            // the full state.
            boolean changedByWar = now.getBlock() == left.getBlock() || now.isAir() || now.is(BlockTags.FIRE);

            // Already the original, or not ours any more — a player or a builder has had this block since
            // the war left it. Leave it alone (rule 3).
            if (now == original || !changedByWar) {
                war.restore.remove(pos.asLong());
                continue;
            }

            // Only when the original has collision. A skipped entry stays in the map, so this pass
            // returns false and a later pass retries it.
            if (!force && !original.getCollisionShape(level, pos).isEmpty() && playerInside(level, pos)) {
                continue; // a player is standing in it — try again on the next pass
            }

            // Flag 3 sends a block update and syncs the change to clients.
            level.setBlock(pos, original, 3);
            if (entry.blockEntity != null) {
                BlockEntity be = level.getBlockEntity(pos);
                if (be != null) {
                    try {
                        Compat.loadBlockEntity(be, entry.blockEntity, level);
                        be.setChanged();
                    } catch (RuntimeException e) {
                        LorviLor.LOGGER.warn("[Faction Wars] Could not restore contents of {} at {}",
                                original, pos, e);
                    }
                }
            }
            war.restore.remove(pos.asLong());
            done++;
        }
        if (done > 0) WarManager.setDirty();
        // Stays false while any entry is held back by a player inside it.
        return war.restore.isEmpty();
    }

    private static boolean playerInside(ServerLevel level, BlockPos pos) {
        // The full unit cube at pos, not the original block's actual shape.
        AABB box = new AABB(pos);
        for (Player player : level.players()) {
            if (player.getBoundingBox().intersects(box)) return true;
        }
        return false;
    }
}
