package dev.lorvilor.mercenary;

import dev.lorvilor.Config;
import dev.lorvilor.platform.Inventories;
import dev.lorvilor.platform.MobData;
import dev.lorvilor.pouch.GuardPouch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * Shared machinery for the work goals: the mercenary's pouch, the area it guards, and the
 * nearest blocks of a given kind. Area searches only look at loaded chunks overlapping the
 * area around the mercenary's post.
 */
public final class MercWork {
    /** Ticks between repeated notices about the same problem (5 minutes). */
    private static final long NOTICE_TICKS = 6000L;
    /** Game time of the last notice, per owner and problem key. */
	private static final Map<UUID, Map<String, Long>> LAST_NOTICE = new HashMap<>();

    private MercWork() {
    }

    /** Whether the mercenary is on duty under its schedule. Unscheduled mercenaries always are. */
    public static boolean onDuty(Mob mob) {
        MercData data = Mercenaries.data(mob);
        if (!data.hasSchedule()) {
            return true;
        }
        // Schedule 1 works by day and schedule 2 by night. Any other value is always on duty.
        boolean day = mob.level().isDay();
        return switch (data.schedule()) {
            case MercData.DAY -> day;
            case MercData.NIGHT -> !day;
            default -> true;
        };
    }

    /** Center of the mercenary's post in its own dimension, or null without a claim. */
    public static Vec3 home(Mob mob) {
        MercData data = Mercenaries.data(mob);
        // A post in another dimension counts as no post; callers get null.
        if (data.home().isEmpty() || data.home().get().dimension() != mob.level().dimension()) {
            return null;
        }
        return Vec3.atBottomCenterOf(data.home().get().pos());
    }

	/** Radius of the mercenary's area by mode; 0 for modes without one. */
    public static double areaRadius(MercData data) {
        return switch (data.mode()) {
			case MercData.WAIT -> 1.5D;
            case MercData.GUARD -> Config.MERC_GUARD_RADIUS.get();
            case MercData.WORK -> Config.MERC_WORK_RADIUS.get();
            default -> 0.0D;
        };
    }

    /** Whether the position lies within radius of home horizontally and within 10 blocks vertically. */
    public static boolean inArea(Vec3 home, double radius, Vec3 position) {
        double dx = position.x - home.x;
        double dz = position.z - home.z;
        // This is a vertical cylinder, compared in squares. With radius 8 and home at (0, 64, 0),
        // (6, 70, 6) gives 36 + 36 = 72 > 64, so it is outside.
        return dx * dx + dz * dz <= radius * radius && Math.abs(position.y - home.y) <= 10.0D;
    }

    /** The effective animal herd target. */
    public static int animalTarget(MercData data) {
        // A value of zero or below falls back to the configured default.
        return data.animalTarget() > 0 ? data.animalTarget() : Config.MERC_ANIMAL_TARGET.get();
    }

    /** The pouch of the mercenary, bound to the mob. */
    public static GuardPouch pouch(Mob mob) {
        GuardPouch pouch = MobData.get(mob, MobData.MERC_POUCH);
        pouch.setOwner(mob);
        return pouch;
    }

    /** Free pouch slots. */
    public static int freeSlots(GuardPouch pouch) {
        int free = 0;
        for (int slot = 0; slot < pouch.getContainerSize(); slot++) {
            if (pouch.getItem(slot).isEmpty()) {
                free++;
            }
        }
        return free;
    }

    /** Whether the pouch holds something matching the filter. */
    public static boolean has(GuardPouch pouch, Predicate<ItemStack> filter) {
        for (int slot = 0; slot < pouch.getContainerSize(); slot++) {
            ItemStack stack = pouch.getItem(slot);
            if (!stack.isEmpty() && filter.test(stack)) {
                return true;
            }
        }
        return false;
    }

    /** Takes one item matching the filter out of the pouch. Empty when nothing matches. */
    public static ItemStack takeOne(GuardPouch pouch, Predicate<ItemStack> filter) {
        for (int slot = 0; slot < pouch.getContainerSize(); slot++) {
            ItemStack stack = pouch.getItem(slot);
            if (!stack.isEmpty() && filter.test(stack)) {
                // split shrinks the stack in the slot in place. A slot emptied this way is then
                // reset through setItem.
                ItemStack one = stack.split(1);
                if (stack.isEmpty()) {
                    pouch.setItem(slot, ItemStack.EMPTY);
                }
                return one;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Stores a stack in the pouch and drops whatever does not fit. */
    public static void store(Mob mob, ItemStack stack) {
        ItemStack rest = pouch(mob).insert(stack);
        if (!rest.isEmpty()) {
            // The remainder is dropped at the mob, so nothing is lost when the pouch is full.
            mob.spawnAtLocation(rest);
        }
    }

    /** The item handler of a block, null when the position is not loaded or not a container. */
    public static IItemHandler handler(ServerLevel level, BlockPos pos) {
        // Unloaded positions return null without calling Inventories.at.
        if (!level.isLoaded(pos)) {
            return null;
        }
        return Inventories.at(level, pos);
    }

    /** The linked storage positions inside the merc's own dimension. */
    public static List<BlockPos> linkedPositions(Mob mob) {
        List<BlockPos> result = new ArrayList<>();
        for (GlobalPos pos : Mercenaries.data(mob).containers()) {
            // Containers in other dimensions are skipped here but stay linked.
            if (pos.dimension() == mob.level().dimension()) {
                result.add(pos.pos());
            }
        }
        return result;
    }

    /** Counts items matching the filter in all linked containers. */
    public static int countLinked(ServerLevel level, Mob mob, Predicate<ItemStack> filter) {
        int count = 0;
        for (BlockPos pos : linkedPositions(mob)) {
            IItemHandler handler = handler(level, pos);
            if (handler == null) {
                continue;
            }
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.isEmpty() && filter.test(stack)) {
                    // This sums stack counts across all loaded linked containers. Unloaded ones
                    // count as zero.
                    count += stack.getCount();
                }
            }
        }
        return count;
    }

    /** Inserts a stack into a handler, returning the remainder. */
    public static ItemStack insert(IItemHandler handler, ItemStack stack) {
        // With simulate false, the insert really happens; insertItemStacked fills matching stacks
        // before empty slots.
        return ItemHandlerHelper.insertItemStacked(handler, stack, false);
    }

    /** Pulls up to max items matching the filter from a handler into the pouch. */
    public static int extract(IItemHandler handler, Predicate<ItemStack> filter, int max, Mob mob) {
        GuardPouch pouch = pouch(mob);
        int moved = 0;
        for (int slot = 0; slot < handler.getSlots() && moved < max; slot++) {
            ItemStack inSlot = handler.getStackInSlot(slot);
            if (inSlot.isEmpty() || !filter.test(inSlot)) {
                continue;
            }
            // Asks for no more than the remaining quota. Example: max 10 with 4 already moved asks
            // for at most 6.
            ItemStack taken = handler.extractItem(slot, Math.min(max - moved, inSlot.getCount()), false);
            if (taken.isEmpty()) {
                continue;
            }
            int count = taken.getCount();
            ItemStack rest = pouch.insert(taken);
            if (!rest.isEmpty()) {
                // Example: 10 taken and the pouch takes 6. The other 4 go back into the same slot
                // and moved grows by 6.
                ItemStack back = handler.insertItem(slot, rest, false);
                if (!back.isEmpty()) {
                    // Neither the pouch nor the container takes it back - dropped at the merc's feet.
                    mob.spawnAtLocation(back);
                }
                // The pouch is full: count only what it took and stop.
                moved += count - rest.getCount();
                break;
            }
            moved += count;
        }
        return moved;
    }

    /** Whether the handler holds items matching the filter. */
    public static boolean contains(IItemHandler handler, Predicate<ItemStack> filter) {
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.isEmpty() && filter.test(stack)) {
                return true;
            }
        }
        return false;
    }

    /** Finds all containers around the post, only scanning loaded chunks intersecting the area. */
    public static List<BlockPos> containersNear(ServerLevel level, Vec3 center, double radius) {
        List<BlockPos> result = new ArrayList<>();
        // Block bounds are converted to chunk coordinates. Center x 10 with radius 20 covers
        // blocks -10 to 30, which is chunks -1 to 1.
        int minCx = SectionPos.blockToSectionCoord(Mth.floor(center.x - radius));
        int maxCx = SectionPos.blockToSectionCoord(Mth.floor(center.x + radius));
        int minCz = SectionPos.blockToSectionCoord(Mth.floor(center.z - radius));
        int maxCz = SectionPos.blockToSectionCoord(Mth.floor(center.z + radius));
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                // hasChunk skips unloaded chunks, so containers in them are not found.
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    BlockPos pos = entity.getBlockPos();
                    // The chunks cover a square; inArea trims the result to the cylinder with its
                    // 10-block height limit.
                    if (inArea(center, radius, Vec3.atCenterOf(pos)) && handler(level, pos) != null) {
                        result.add(pos.immutable());
                    }
                }
            }
        }
        return result;
    }

    /** Finds all block entities matching the filter within the work area. */
    public static List<BlockPos> blockEntitiesNear(ServerLevel level, Vec3 center, double radius, Predicate<BlockEntity> filter) {
        List<BlockPos> result = new ArrayList<>();
        int minCx = SectionPos.blockToSectionCoord(Mth.floor(center.x - radius));
        int maxCx = SectionPos.blockToSectionCoord(Mth.floor(center.x + radius));
        int minCz = SectionPos.blockToSectionCoord(Mth.floor(center.z - radius));
        int maxCz = SectionPos.blockToSectionCoord(Mth.floor(center.z + radius));
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                for (BlockEntity entity : level.getChunk(cx, cz).getBlockEntities().values()) {
                    BlockPos pos = entity.getBlockPos();
                    if (filter.test(entity) && inArea(center, radius, Vec3.atCenterOf(pos))) {
                        result.add(pos.immutable());
                    }
                }
            }
        }
        return result;
    }

    /** Whether the stack is a seed usable for replanting. */
    public static boolean isSeed(ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem item)) {
            return false;
        }
        Block block = item.getBlock();
        // A seed is any block item that places a crop or stem block.
        return block instanceof CropBlock
                || block instanceof StemBlock;
    }

    /** Reports a problem to a nearby owner, at most every {@link #NOTICE_TICKS} per key. */
    public static void notice(Mob mob, String key, String message) {
        ServerPlayer owner = Mercenaries.owner(mob);
		// If the owner is away or out of range, nothing is sent and no time is recorded. The first
		// notice after the owner comes near therefore goes out at once.
		if (owner == null || owner.level() != mob.level() || owner.distanceTo(mob) > 96.0F) {
			return;
		}
		long now = mob.level().getGameTime();
		Map<String, Long> sent = LAST_NOTICE.computeIfAbsent(owner.getUUID(), uuid -> new HashMap<>());
		Long last = sent.get(key);
        // Measured in game time, so 6000 ticks between notices for the same owner and key.
        if (last != null && now - last < NOTICE_TICKS) {
            return;
        }
        sent.put(key, now);
        owner.sendSystemMessage(Component.literal("[Mercenary] ").withStyle(ChatFormatting.GOLD)
                .append(Component.empty().append(mob.getName()))
                .append(Component.literal(": " + message).withStyle(ChatFormatting.YELLOW)));
    }

    public static void reset() {
		LAST_NOTICE.clear();
    }

    /** The chunk position containing a block position. */
    static ChunkPos chunk(BlockPos pos) {
        return new ChunkPos(pos);
    }
}
