package dev.lorvilor.factions;

import dev.lorvilor.Config;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Damage mobs deal to blocks while breaking through them during a war.
 * Damage builds up over several hits and shows as crack stages; a block
 * left unhit for a while heals fully.
 *
 * A block breaks once its accumulated damage reaches its health, which scales
 * with the block's hardness; damage per hit scales with the mob's tool and size.
 */
public final class BlockDamage {

    /** Damage and last-hit tick of a block a mob was working on. */
    private record Entry(float damage, long lastHit) {}

    /**
     * Kept per dimension; inner keys are BlockPos.asLong() values.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Entry>> DAMAGE = new HashMap<>();

    /** After this long unhit, a part-broken block is fully healed. */
    private static final long HEAL_AFTER_TICKS = 600;

    private BlockDamage() {}

    /**
     * Damage needed to break the block: its hardness times the configured
     * siege block health, at least 1.
     */
    public static float health(ServerLevel level, BlockPos pos, BlockState state) {
        // The minimum of 1 means a block with zero hardness still needs one hit.
        return Math.max(1f, state.getDestroySpeed(level, pos) * Config.FW_SIEGE_BLOCK_HEALTH.get().floatValue());
    }

    /** Damage the mob deals per hit: the better of its hand items' destroy speeds (at least 1),
     * times its size relative to a zombie. */
    public static float damagePerHit(Mob mob, BlockState state) {
        // Bare hands and items slower than hands count as 1.
        float tool = Math.max(1f, Math.max(mob.getMainHandItem().getDestroySpeed(state),
                mob.getOffhandItem().getDestroySpeed(state)));
        // size relative to a zombie's hitbox, clamped to 0.5..4
        double zombieVolume = EntityType.ZOMBIE.getWidth() * EntityType.ZOMBIE.getWidth()
                * EntityType.ZOMBIE.getHeight();
        double volume = mob.getBbWidth() * mob.getBbWidth() * mob.getBbHeight();
        // A mob twice a zombie's width and height has 8 times its volume, giving a factor of about
        // 2.83.
        float size = (float) Math.max(0.5, Math.min(4.0, Math.sqrt(volume / zombieVolume)));
        return tool * size;
    }

    /**
     * One strike on a block: adds `damagePerHit` damage and updates the crack stage.
     * Returns true once the block actually gives way.
     */
    public static boolean hit(ServerLevel level, War war, BlockPos pos, Mob miner) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;

        Map<Long, Entry> map = DAMAGE.computeIfAbsent(level.dimension(), d -> new HashMap<>());
        long now = level.getGameTime();
        long key = pos.asLong();
        Entry entry = map.get(key);
        // Damage older than HEAL_AFTER_TICKS is dropped here even if tick() has not yet removed
        // the entry.
        float damage = (entry != null && now - entry.lastHit() <= HEAL_AFTER_TICKS) ? entry.damage() : 0f;
        damage += damagePerHit(miner, state);

        float health = health(level, pos, state);
        miner.swing(InteractionHand.MAIN_HAND);
        // The crack is shown by the destruction-progress state below.
        level.playSound(null, pos, state.getSoundType().getHitSound(), SoundSource.BLOCKS, 0.6f, 0.8f);

        if (damage >= health) {
            map.remove(key);
            // Progress -1 removes the crack overlay for this id.
            level.destroyBlockProgress(crackId(pos), pos, -1); // clear the cracks
            WorldRestore.breakBlock(level, war, pos, miner);
            return true;
        }
        map.put(key, new Entry(damage, now));
        // The crack stage runs 0..9. Damage 3 against health 10 shows stage 3.
        level.destroyBlockProgress(crackId(pos), pos, Math.min(9, (int) (damage / health * 10f)));
        return false;
    }

    /** Heals blocks that have gone unhit for a while or are gone. */
    public static void tick(ServerLevel level) {
        Map<Long, Entry> map = DAMAGE.get(level.dimension());
        if (map == null || map.isEmpty()) return;
        long now = level.getGameTime();
        var it = map.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            BlockPos pos = BlockPos.of(entry.getKey());
            // Entries are also dropped when the block became air by other means, so stale cracks
            // do not linger.
            if (now - entry.getValue().lastHit() > HEAL_AFTER_TICKS || level.getBlockState(pos).isAir()) {
                level.destroyBlockProgress(crackId(pos), pos, -1);
                it.remove();
            }
        }
    }

    public static void reset() {
        DAMAGE.clear();
    }

    /** Stable per-block id for the shared destruction-progress overlay. */
    static int crackId(BlockPos pos) {
        // The mask keeps the hash within 0..0x3fffffff, so the id always falls between -1000 and
        // -(0x3fffffff + 1000), negative and without overflow.
        return -(Long.hashCode(pos.asLong()) & 0x3fffffff) - 1000;
    }
}
