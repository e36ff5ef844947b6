/*
 * Summons a wanted player a temporary wandering trader who sells reputation resets for item fines.
 * summon spawns the tagged, AI-less trader and records it in the shared ACTIVE map with its owner
 * and expiry tick. The once-a-second tick handler dismisses entries whose trader or owner is gone,
 * whose time ran out, or whose owner walked away. Right-clicking the trader sends its owner a
 * payload built from their wanted factions and current item counts. pay rechecks owner, distance,
 * fine and inventory before it takes items and sets reputation to the buyout limit, while join,
 * damage and interact handlers keep the trader unkillable, unreloadable and out of vanilla
 * trading.
 */
package dev.lorvilor.diplomacy;

import dev.lorvilor.Config;
import dev.lorvilor.factions.CaravanTrade;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.network.FixerPayload;
import dev.lorvilor.platform.Net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Fixer: a summoned trader who lets a wanted player pay a fine per faction
 * ({@link CaravanTrade#fineFor}) to reset their reputation with it to the
 * buyout limit. He stays for a configured time, then leaves.
 */
public final class Fixer {

    /**
     * Persistent-data key holding the owner's UUID; its presence is what isFixer, onJoin and the
     * interact handlers use to recognise a fixer.
     */
    private static final String TAG = "lorvilor_fixer";

    /**
     * Farthest distance, in blocks, a player may stand from their fixer for pay to accept a
     * payment.
     */
    private static final double MAX_DISTANCE = 8.0;

    /**
     * Owner's UUID and the overworld game tick at which the fixer is dismissed.
     */
    private record Active(UUID owner, long expireTick) { }

    /**
     * Keyed by the fixer entity's UUID, not the owner's, so finding whether a player already has a
     * fixer needs the scan in summon.
     */
    private static final Map<UUID, Active> ACTIVE = new HashMap<>();

    private Fixer() { }

    public static void reset() {
        // Forgetting every entry also means any tagged fixer loaded afterwards is refused by
        // onJoin.
        ACTIVE.clear();
    }

    /** Every faction whose reputation with the player currently carries a fine. */
    private static List<Faction> wanted(ServerPlayer player) {
        List<Faction> out = new ArrayList<>();
        for (Faction f : FactionRegistry.all()) {
            // A faction counts as wanted when the fine multiplier for the player's current
            // reputation with it is above zero; pay applies the same test before charging.
            if (Reputation.fineMultiplier(Reputation.get(player.getUUID(), f.id())) > 0) {
                out.add(f);
            }
        }
        return out;
    }

    /** Spawns a fixer in front of the player, if they are wanted and have none yet. */
    public static boolean summon(ServerPlayer player) {
        if (!Reputation.enabled()) {
            player.displayClientMessage(
                    Component.literal("Faction reputation is turned off.").withStyle(ChatFormatting.GRAY),
                    true);
            return false;
        }
        if (wanted(player).isEmpty()) {
            player.displayClientMessage(
                    Component.literal("Nobody's after you. Keep the poster.").withStyle(ChatFormatting.GRAY),
                    true);
            return false;
        }
        // One fixer per owner: since ACTIVE is keyed by fixer, the owner is found by scanning the
        // values.
        for (Map.Entry<UUID, Active> entry : ACTIVE.entrySet()) {
            if (entry.getValue().owner().equals(player.getUUID())) {
                player.displayClientMessage(
                        Component.literal("Your fixer is already on his way.").withStyle(ChatFormatting.GRAY),
                        true);
                return false;
            }
        }
        ServerLevel level = player.serverLevel();
        WanderingTrader fixer = EntityType.WANDERING_TRADER.create(level);
        if (fixer == null) {
            return false;
        }
        // Two blocks out, facing the player.
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0, look.z);
        // Flattens the look vector; looking almost straight up or down leaves it with nearly zero
        // length, so it falls back to +Z rather than normalizing it.
        horizontal = horizontal.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : horizontal.normalize();
        Vec3 spot = player.position().add(horizontal.scale(2.0));
        // Takes the top solid block of the target column; if that is more than 3 blocks from the
        // player's feet, such as a cliff drop or a roof overhead, the fixer stands at the player's
        // own floored Y instead.
        int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.containing(spot).getX(), BlockPos.containing(spot).getZ());
        if (Math.abs(groundY - player.getY()) > 3.0) {
            groundY = (int) Math.floor(player.getY());
        }
        // Adding 180 degrees to the player's yaw turns the fixer to face back toward them.
        fixer.moveTo(spot.x, groundY, spot.z, player.getYRot() + 180f, 0);
        fixer.setYHeadRot(player.getYRot() + 180f);
        // No AI, invulnerable, persistent and a zero despawn delay keep the trader in place until
        // leave discards it.
        fixer.setNoAi(true);
        fixer.setInvulnerable(true);
        fixer.setPersistenceRequired();
        fixer.setDespawnDelay(0);
        fixer.setCustomName(Component.literal("Fixer").withStyle(ChatFormatting.GOLD));
        fixer.setCustomNameVisible(true);
        fixer.getPersistentData().putUUID(TAG, player.getUUID());

        // Expiry is counted in overworld game ticks, 20 per second; for example 60 configured
        // seconds gives now + 1200.
        long expire = level.getServer().overworld().getGameTime()
                + Config.REP_FIXER_SECONDS.get() * 20L;
        // Registered before addFreshEntity because adding fires EntityJoinLevelEvent, and onJoin
        // would cancel a tagged entity not yet in ACTIVE; the entry is undone if the add fails.
        ACTIVE.put(fixer.getUUID(), new Active(player.getUUID(), expire));

        if (!level.addFreshEntity(fixer)) {
            ACTIVE.remove(fixer.getUUID());
            return false;
        }
        level.sendParticles(ParticleTypes.POOF, fixer.getX(), fixer.getY() + 1.0, fixer.getZ(),
                20, 0.4, 0.6, 0.4, 0.02);
        level.playSound(null, fixer.blockPosition(), SoundEvents.WANDERING_TRADER_REAPPEARED,
                SoundSource.NEUTRAL, 1f, 1f);
        player.sendSystemMessage(Component.literal("<Fixer> ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Heard you've got trouble. Let's talk, I don't have all day.")
                        .withStyle(ChatFormatting.WHITE)));
        return true;
    }

    /** Once a second: dismisses fixers that expired, lost their owner, or are over 32 blocks from them. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Checks run once every 20 server ticks, and are skipped entirely while no fixer is
        // active.
        if (server.getTickCount() % 20 != 0 || ACTIVE.isEmpty()) {
            return;
        }
        long now = server.overworld().getGameTime();
        // Iterates a copy so entries can be removed from ACTIVE inside the loop.
        for (Map.Entry<UUID, Active> entry : new ArrayList<>(ACTIVE.entrySet())) {
            Entity fixer = find(server, entry.getKey());
            ServerPlayer owner = server.getPlayerList().getPlayer(entry.getValue().owner());
            // A missing fixer, an offline owner or a passed expiry tick each end the entry; leave
            // ignores a null fixer.
            if (fixer == null || owner == null || now >= entry.getValue().expireTick()) {
                leave(fixer);
                ACTIVE.remove(entry.getKey());
                continue;
            }
            // Only the walk-away case tells the owner why; the other dismissals are silent.
            if (fixer.distanceTo(owner) > 32.0) {
                leave(fixer);
                ACTIVE.remove(entry.getKey());
                owner.displayClientMessage(
                        Component.literal("The fixer left, you walked away.").withStyle(ChatFormatting.GRAY),
                        true);
            }
        }
    }

    /**
     * Searches every loaded level for the UUID and returns null when no level holds the fixer.
     */
    private static Entity find(MinecraftServer server, UUID uuid) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(uuid);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    private static void leave(Entity fixer) {
        // Shows the poof and the disappear sound, then removes the entity; does nothing for null
        // or an entity not in a server level.
        if (fixer == null || !(fixer.level() instanceof ServerLevel level)) {
            return;
        }
        level.sendParticles(ParticleTypes.POOF, fixer.getX(), fixer.getY() + 1.0, fixer.getZ(),
                20, 0.4, 0.6, 0.4, 0.02);
        level.playSound(null, fixer.blockPosition(), SoundEvents.WANDERING_TRADER_DISAPPEARED,
                SoundSource.NEUTRAL, 1f, 1f);
        fixer.discard();
    }

    /** A summoned fixer must not survive a restart: refuse to reload one. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // After a restart ACTIVE is empty, so a saved fixer carrying the tag is cancelled on load;
        // a fresh summon passes because summon registers it first.
        if (!event.getLevel().isClientSide()
                && entity.getPersistentData().hasUUID(TAG)
                && !ACTIVE.containsKey(entity.getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        // Cancelled in addition to setInvulnerable, so no incoming damage reaches the fixer.
        if (isFixer(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    public static boolean isFixer(Entity entity) {
        return entity != null && entity.getPersistentData().hasUUID(TAG);
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!isFixer(event.getTarget())) {
            return;
        }
        // Cancelling with SUCCESS keeps the vanilla wandering-trader trade screen from opening,
        // whichever hand was used.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The event fires once per hand, so only the main hand opens the screen, giving one
        // payload per click.
        if (event.getHand() == InteractionHand.MAIN_HAND && event.getEntity() instanceof ServerPlayer player) {
            open(player, event.getTarget());
        }
    }

    @SubscribeEvent
    public static void onInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isFixer(event.getTarget())) {
            // The position-specific interaction is cancelled too, so neither interaction path
            // reaches the trader's own handling.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    private static void open(ServerPlayer player, Entity fixer) {
        Active active = ACTIVE.get(fixer.getUUID());
        // A fixer whose entry is gone, or that belongs to someone else, turns the player away.
        if (active == null || !active.owner().equals(player.getUUID())) {
            player.displayClientMessage(
                    Component.literal("I'm not here for you.").withStyle(ChatFormatting.GRAY),
                    true);
            return;
        }
        Net.sendToPlayer(player, build(player, fixer, active));
    }

    private static FixerPayload build(ServerPlayer player, Entity fixer, Active active) {
        long now = player.server.overworld().getGameTime();
        // Remaining time in whole seconds, floored at zero; 250 ticks left gives 12.
        int seconds = (int) Math.max(0, (active.expireTick() - now) / 20);
        List<FixerPayload.Row> rows = new ArrayList<>();
        for (Faction faction : wanted(player)) {
            int value = Reputation.get(player.getUUID(), faction.id());
            List<FixerPayload.Price> price = new ArrayList<>();
            for (CaravanTrade.Fine fine : CaravanTrade.fineFor(faction.id(),
                    Reputation.fineMultiplier(value))) {
                // Each price line carries the item's registry id, the amount due and how many the
                // player holds, so the screen has both numbers.
                price.add(new FixerPayload.Price(
                        BuiltInRegistries.ITEM.getKey(fine.item()).toString(),
                        fine.count(),
                        count(player.getInventory(), fine.item())));
            }
            rows.add(new FixerPayload.Row(faction.id(), faction.name(), faction.color().getValue(),
                    value, List.copyOf(price)));
        }
        // The network entity id, not the UUID, is what comes back as entityId in pay.
        return new FixerPayload(fixer.getId(), seconds, Config.REP_BUYOUT_LIMIT.get(), List.copyOf(rows));
    }

    /** Client pressed pay. The price is re-derived server-side, never trusted. */
    public static void pay(ServerPlayer player, int entityId, String factionId) {
        // The client's entity id is resolved in the player's own level and must map to an active
        // fixer owned by this player within MAX_DISTANCE; otherwise the open menu is closed.
        Entity fixer = player.level().getEntity(entityId);
        Active active = fixer == null ? null : ACTIVE.get(fixer.getUUID());
        if (active == null || !active.owner().equals(player.getUUID())
                || player.distanceTo(fixer) > MAX_DISTANCE) {
            player.closeContainer();
            return;
        }
        Faction faction = FactionRegistry.get(factionId);
        int value = faction == null ? 0 : Reputation.get(player.getUUID(), faction.id());
        int multiplier = Reputation.fineMultiplier(value);
        // An unknown faction, or one with no fine due, charges nothing; the fresh payload only
        // resyncs the client.
        if (faction == null || multiplier <= 0) {
            Net.sendToPlayer(player, build(player, fixer, active));
            return;
        }
        // The price is recomputed from the current reputation rather than taken from the client.
        List<CaravanTrade.Fine> price = CaravanTrade.fineFor(faction.id(), multiplier);
        Inventory inv = player.getInventory();
        // Every fine is checked before any item is taken, so a shortfall in one item leaves the
        // inventory untouched.
        for (CaravanTrade.Fine fine : price) {
            if (count(inv, fine.item()) < fine.count()) {
                player.displayClientMessage(
                        Component.literal("You can't pay that.").withStyle(ChatFormatting.RED),
                        true);
                Net.sendToPlayer(player, build(player, fixer, active));
                return;
            }
        }
        for (CaravanTrade.Fine fine : price) {
            take(inv, fine.item(), fine.count());
        }
        // Pushes the changed slots to the client before reputation is reset to the buyout limit.
        player.containerMenu.broadcastChanges();
        Reputation.set(player, faction.id(), Config.REP_BUYOUT_LIMIT.get());
        player.level().playSound(null, fixer.blockPosition(), SoundEvents.VILLAGER_YES,
                SoundSource.NEUTRAL, 1f, 0.8f);
        player.sendSystemMessage(Component.literal("<Fixer> ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Done. The ").withStyle(ChatFormatting.WHITE))
                .append(faction.displayName())
                .append(Component.literal(" will stop hunting you. Don't make me come back.")
                        .withStyle(ChatFormatting.WHITE)));
        // Rebuilds the payload so the client sees the updated reputations and item counts.
        Net.sendToPlayer(player, build(player, fixer, active));
    }

    private static int count(Inventory inv, Item item) {
        int total = 0;
        // Sums matching stacks across every inventory slot, armor and offhand included.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    private static void take(Inventory inv, Item item, int amount) {
        int left = amount;
        // Drains matching stacks slot by slot in order; for 10 needed with stacks of 6 then 8, the
        // first is emptied and replaced with EMPTY and 4 come off the second. pay checks the total
        // beforehand, so the loop normally ends with left at zero.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(item)) {
                int take = Math.min(left, stack.getCount());
                stack.shrink(take);
                left -= take;
                if (stack.isEmpty()) {
                    inv.setItem(i, ItemStack.EMPTY);
                }
            }
        }
        inv.setChanged();
    }
}
