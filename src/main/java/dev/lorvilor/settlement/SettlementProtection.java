package dev.lorvilor.settlement;

import dev.lorvilor.Config;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.factions.SettlementSieges;
import dev.lorvilor.platform.Loot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Keeps a generated settlement the way it was built.
 *
 * <p>Breaking, placing, bucketing and lighting are refused inside the settlement's footprint, down to a fixed
 * depth below its ground. Ops in creative pass. Containers can be protected too, unless they were marked open
 * or still hold pending loot.</p>
 */
public final class SettlementProtection {

    /** How far below the settlement's ground protection reaches. */
    private static final int DEPTH = 32;

    /**
     * 40 ticks is 2 seconds at 20 ticks per second.
     */
    private static final long MESSAGE_TICKS = 40L;
    /**
     * Entries are static, shared across levels, and cleared only by reset.
     */
    private static final Map<UUID, Long> LAST_MESSAGE = new HashMap<>();
    /** Containers marked open to everyone, keyed by dimension and position. */
    private static final Set<String> OPEN_CONTAINERS = new HashSet<>();

    private SettlementProtection() {}

    private static boolean active() {
        // isLoaded is checked first, so the config values after it are only read once the config
        // is loaded.
        return Config.SPEC.isLoaded() && Settlements.enabled()
                && Config.FW_SETTLE_PROTECTION.get();
    }

    /** The settlement protecting this position, or {@code null} when protection is off or none is there. */
    public static Settlement protectedAt(LevelAccessor level, BlockPos pos) {
        return active() ? settlementAt(level, pos) : null;
    }

    /** The settlement at this position, whether protection is on or not. */
    public static Settlement settlementAt(LevelAccessor level, BlockPos pos) {
        // Client levels never count. Neither do settlements when the config is not loaded.
        if (!(level instanceof ServerLevel server) || !Config.SPEC.isLoaded() || !Settlements.enabled()) return null;
        Settlement hit = Settlements.at(server, pos);
        if (hit == null) return null;
        // Protection stops DEPTH below ground. With groundY 64, y 32 is protected and y 31 is not.
        if (pos.getY() < hit.groundY - DEPTH) return null;
        return hit;
    }

    private static boolean exempt(Player player) {
        // An op needs creative mode as well. An op in survival is refused like anyone else.
        return player.isCreative() && player.hasPermissions(2);
    }

    /** Refuses the action and tells the player why, throttled so repeated actions do not spam the chat. */
    private static boolean denied(Player player, LevelAccessor level, BlockPos pos) {
        // A null player is never refused.
        if (player == null || exempt(player)) return false;
        Settlement at = protectedAt(level, pos);
        if (at == null) return false;
        long now = player.level().getGameTime();
        Long last = LAST_MESSAGE.get(player.getUUID());
        // Only the message is throttled. The refusal below happens on every attempt.
        if (last == null || now - last >= MESSAGE_TICKS) {
            LAST_MESSAGE.put(player.getUUID(), now);
            Faction faction = FactionRegistry.get(at.faction);
            // A faction id missing from the registry is shown as its raw id.
            Component holder = faction == null
                    ? Component.literal(at.faction)
                    : faction.displayName();
            // true shows the message in the action bar instead of in chat.
            player.displayClientMessage(Component.literal(
                    "You can't change anything in this settlement of the ")
                    .withStyle(ChatFormatting.RED)
                    .append(holder)
                    .append(Component.literal(".")
                    .withStyle(ChatFormatting.RED)), true);
        }
        return true;
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Siege blocks may always be broken.
        if (event.getLevel() instanceof ServerLevel serverLevel
                && SettlementSieges.isSiegeBlock(serverLevel, event.getPos())) {
            return;
        }
        if (denied(event.getPlayer(), event.getLevel(), event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Only placements by players are checked, so other entities place freely.
        if (event.getEntity() instanceof Player player && denied(player, event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        // Trampling is refused for everyone, ops included, and without a message.
        if (protectedAt(event.getLevel(), event.getPos()) != null) event.setCanceled(true);
    }

    /** Refuses buckets, fire starters and, if configured, opening protected containers. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        // The decision is made on the server side only.
        if (level.isClientSide() || exempt(player)) return;
        Item item = event.getItemStack().getItem();
        // The instanceof checks also catch any subclasses of these items.
        boolean tool = item instanceof BucketItem
                || item instanceof FlintAndSteelItem
                || item instanceof FireChargeItem;
        // A sneaking right-click is not treated as opening the container. It can still be refused
        // by the tool check.
        boolean container = Config.FW_SETTLE_PROTECT_CONTAINERS.get()
                && level.getBlockEntity(event.getPos()) instanceof Container
                && !player.isShiftKeyDown()
                // Containers marked open or holding pending loot may be opened.
                && !openContainer(level, event.getPos());
        if ((tool || container) && denied(player, level, event.getPos())) event.setCanceled(true);
    }

    /** Bucket use is checked at the targeted block and at the player's own position. */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        if (player.level().isClientSide() || !(event.getItemStack().getItem() instanceof BucketItem)
                || exempt(player)) return;
        // The ray reaches 6 blocks and stops at fluids as well as blocks.
        HitResult hit = player.pick(6.0, 0f, true);
        // When nothing is hit, the player's own position stands in for the target.
        BlockPos spot = hit instanceof BlockHitResult b
                && hit.getType() == HitResult.Type.BLOCK
                ? b.getBlockPos() : player.blockPosition();
        // Both positions are checked, so aiming into a settlement from outside, or out of it from
        // inside, is refused.
        if (denied(player, player.level(), spot) || denied(player, player.level(), player.blockPosition())) {
            event.setCanceled(true);
        }
    }

    /** Protected blocks are removed from the explosion. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (level.isClientSide() || !active()) return;
        // Only blocks are filtered, and the affected entities are left untouched.
        event.getAffectedBlocks().removeIf(pos -> protectedAt(level, pos) != null);
    }

    /** Marks a container as open to everyone, in the dimension it is in. */
    public static void allowContainer(Level level, BlockPos pos) {
        // The key format must match the one openContainer builds. A mark stays until reset, even
        // if the container is removed.
        OPEN_CONTAINERS.add(level.dimension().location() + "@" + pos.asLong());
    }

    /** Whether this container was marked open or still holds pending loot. */
    private static boolean openContainer(Level level, BlockPos pos) {
        if (OPEN_CONTAINERS.contains(level.dimension().location() + "@" + pos.asLong())) return true;
        return Loot.hasPendingLoot(level.getBlockEntity(pos));
    }

    static void reset() {
        // This clears both the message throttle and every open-container mark.
        LAST_MESSAGE.clear();
        OPEN_CONTAINERS.clear();
    }
}
