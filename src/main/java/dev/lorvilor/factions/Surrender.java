/*
 * Lets a player who holds a truce flag surrender in a war, and applies what that surrender costs
 * them. tick checks, for each player, every running war in the player's dimension. enemySide and
 * kindFor decide whether the player takes part and how. inRange requires the player to be near the
 * enemy, and LAST_HIT (fed by onPlayerHit) holds back a surrender until the player has stopped
 * fighting. surrender then drops the player from both hostile lists and clears mob targets, and
 * either ends the war, robs gun gear via robPlayer, plunders the owner's base via plunderBase and
 * collectSlots, or just lets the player stand aside; lootText reports the loss.
 */
package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.diplomacy.Diplomacy;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.events.Bases;
import dev.lorvilor.platform.Inventories;
import dev.lorvilor.platform.Loot;
import dev.lorvilor.weapons.Guns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class Surrender {

    /**
     * Distance in blocks within which a living mob of the enemy side makes surrender possible;
     * inRange compares it squared.
     */
    private static final double RANGE = 64;
    /**
     * A loaded siege commander counts from twice as far.
     */
    private static final double SIEGE_RANGE = 128;
    /**
     * How many distinct item names lootText spells out before it summarises the rest as a count.
     */
    private static final int MAX_LISTED = 10;
    /**
     * Tick of each player's most recent hit, written by onPlayerHit. A surrender is refused while
     * this tick is within the grace period, and the entry is removed once the player surrenders.
     */
    private static final Map<UUID, Long> LAST_HIT = new HashMap<>();
    /**
     * Tick of the last "stop fighting" hint per player, so the hint is not sent more often than
     * once every 60 ticks.
     */
    private static final Map<UUID, Long> LAST_HINT = new HashMap<>();

    private Surrender() {}

    /**
     * Forgets all hit and hint times, so the next check treats every player as unhit.
     */
    static void reset() {
        LAST_HIT.clear();
        LAST_HINT.clear();
    }

    /**
     * Surrender needs both the general truce switch and the surrender switch turned on.
     */
    private static boolean enabled() {
        return Config.TRUCE_ENABLED.get() && Config.TRUCE_SURRENDER.get();
    }

    static void onPlayerHit(ServerPlayer player, long now) {
        LAST_HIT.put(player.getUUID(), now);
    }

    /**
     * Chosen by kindFor from the war type and from whether the player owns the war; it decides
     * what surrender costs.
     */
    private enum Kind {
        PREY,        // hunt target: weapons taken, war ends
        CAPITULATE,  // siege owner: part of the base is plundered, war ends
        ROB,         // other participants: weapons taken, the player is let go
        STAND_ASIDE  // any other war: both sides leave the player alone
    }

    /**
     * The configured grace is in seconds and is multiplied by 20, so now must be a tick count.
     */
    static void tick(MinecraftServer server, long now) {
        if (!enabled()) return;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer player : players) {
            if (player.isSpectator() || player.isDeadOrDying()) continue;
            if (!Diplomacy.holdsTruceFlag(player)) continue;
            // A copy of the war list is iterated, so nothing surrender does to the wars can
            // disturb this loop; a player can surrender in several wars on one pass.
            for (War war : new ArrayList<>(WarManager.all())) {
                if (!war.isRunning() || war.dimension != player.level().dimension()) continue;
                Kind kind = kindFor(war, player);
                int enemySide = enemySide(war, player);
                // kindFor never returns null, so in practice the player must belong to a side. For
                // anyone but a hunt or siege owner, surrender removes the player from the lists
                // enemySide reads, so the same war does not trigger again.
                if (kind == null || enemySide < 0) continue;
                if (!(player.level() instanceof ServerLevel level) || !inRange(level, war, player, enemySide)) {
                    continue;
                }
                // With a grace of 5 seconds this is 100 ticks: if the player was hit at tick 1000
                // and checked at 1080, they only get the hint, and from tick 1100 on the surrender
                // goes through.
                long grace = 20L * Config.TRUCE_SURRENDER_GRACE.get();
                Long lastHit = LAST_HIT.get(player.getUUID());
                if (lastHit != null && now - lastHit < grace) {
                    Long lastHint = LAST_HINT.get(player.getUUID());
                    // The true flag shows the hint in the action bar. It is repeated only after
                    // more than 60 ticks while the player keeps fighting.
                    if (lastHint == null || now - lastHint > 60L) {
                        LAST_HINT.put(player.getUUID(), now);
                        player.displayClientMessage(Component.literal(
                                "Stop fighting first, then raise the white flag.")
                                .withStyle(ChatFormatting.YELLOW), true);
                    }
                    continue;
                }
                surrender(level, war, player, kind, enemySide, now);
            }
        }
    }

    // The side the player fights against, or -1 when the player isn't involved.
    private static int enemySide(War war, ServerPlayer player) {
        // Hunts and sieges only know side 1 as the enemy: the owner, or a player marked hostile to
        // side 1, faces it, and any other player is not part of the fight.
        UUID id = player.getUUID();
        if (war.isHunt() || war.isSiege()) {
            boolean target = id.equals(war.owner) || war.side(1).hostilePlayers.contains(id);
            return target ? 1 : -1;
        }
        // Escort status or hostility to side 1 means the player fights side 1, and this is checked
        // before the raider tests for side 0.
        if (war.isCaravan()) {
            if (war.escorts.containsKey(id) || war.side(1).hostilePlayers.contains(id)) return 1;
            if (war.raiders.contains(id) || war.side(0).hostilePlayers.contains(id)) return 0;
            return -1;
        }
        // Other wars go by the hostile lists alone, with side 0 checked first.
        if (war.side(0).hostilePlayers.contains(id)) return 0;
        return war.side(1).hostilePlayers.contains(id) ? 1 : -1;
    }

    /**
     * A hunt owner is prey and a siege owner capitulates; every other participant of those wars
     * and of caravans is robbed.
     */
    private static Kind kindFor(War war, ServerPlayer player) {
        boolean owner = player.getUUID().equals(war.owner);
        if (war.isHunt()) return owner ? Kind.PREY : Kind.ROB;
        if (war.isSiege()) return owner ? Kind.CAPITULATE : Kind.ROB;
        if (war.isCaravan()) return Kind.ROB;
        return Kind.STAND_ASIDE;
    }

    // Near a living member of the enemy side, or near the siege commander.
    private static boolean inRange(ServerLevel level, War war, ServerPlayer player, int enemySide) {
        // The commander counts only if it is loaded in this level.
        if (war.isSiege() && war.commander != null && level.getEntity(war.commander) != null
                && level.getEntity(war.commander).distanceToSqr(player)
                <= SIEGE_RANGE * SIEGE_RANGE) {
            return true;
        }
        // Members that are not loaded, are not mobs or are dead are ignored.
        for (UUID id : war.side(enemySide).members) {
            if (level.getEntity(id) instanceof Mob mob && mob.isAlive()
                    && mob.distanceToSqr(player) <= RANGE * RANGE) {
                return true;
            }
        }
        return false;
    }

    private static void surrender(ServerLevel level, War war, ServerPlayer player,
                                  Kind kind, int enemySide, long now) {
        UUID id = player.getUUID();
        MutableComponent enemy = WarManager.factionName(war, enemySide);
        // Read before the caravan lists are changed below.
        boolean wasEscort = war.isCaravan() && war.escorts.containsKey(id);
        // Sparing the player, removing them from both hostile lists and clearing targets happen
        // for every kind, before the kind-specific part.
        war.spared.add(id);
        // With no excluded player, everyone nearby, the surrenderer included, hears the sound.
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 1f, 0.8f);
        for (int s = 0; s < 2; s++) war.side(s).hostilePlayers.remove(id);
        // Mobs of both sides let go of the player right away instead of keeping them as a target.
        clearTargets(level, war, player);
        WarManager.setDirty();

        switch (kind) {
            case PREY -> {
                List<ItemStack> taken = robPlayer(player);
                player.sendSystemMessage(prefix()
                        .append(Component.literal("You surrendered. ").withStyle(ChatFormatting.YELLOW))
                        .append(enemy.copy()).append(lootText(" took ", taken, "your weapons")));
                war.surrendered = true;
                // The war is finished with side 1, the index enemySide gives the owner, right
                // after it is marked surrendered.
                WarManager.finish(level, war, 1, now);
            }
            case CAPITULATE -> {
                List<ItemStack> plundered = plunderBase(level, war, id);
                player.sendSystemMessage(prefix()
                        .append(Component.literal("You capitulated. ").withStyle(ChatFormatting.YELLOW))
                        .append(enemy.copy()).append(lootText(" plundered your base: ", plundered, "nothing")));
                war.surrendered = true;
                WarManager.finish(level, war, 1, now);
            }
            case ROB -> {
                // An escort who gives up loses reputation with the trader's faction.
                if (wasEscort) {
                    Faction trader = FactionRegistry.get(war.side(0).faction);
                    Reputation.add(player, trader, -Config.REP_WHITE_FLAG_ESCORT.get());
                }
                // Caravan: the player leaves both roles and counts as a bystander.
                if (war.isCaravan()) {
                    war.escorts.remove(id);
                    war.raiders.remove(id);
                    // The player is recorded as a failed escort even when they were a raider.
                    war.failedEscorts.add(id);
                    war.bystanders.add(id);
                }
                List<ItemStack> taken = robPlayer(player);
                player.sendSystemMessage(prefix()
                        .append(Component.literal("You surrendered. ").withStyle(ChatFormatting.YELLOW))
                        .append(enemy.copy()).append(lootText(" took ", taken, "nothing"))
                        .append(Component.literal(war.isCaravan()
                                ? " You are out of this fight."
                                : " They let you go.").withStyle(ChatFormatting.GRAY)));
            }
            case STAND_ASIDE -> player.sendSystemMessage(prefix()
                    .append(Component.literal("You raised the white flag. Both sides leave you alone as long as you don't attack them.")
                            .withStyle(ChatFormatting.YELLOW)));
            default -> {}
        }
        // The hit record is dropped once the surrender has gone through.
        LAST_HIT.remove(id);
    }

    private static void clearTargets(ServerLevel level, War war, ServerPlayer player) {
        // Every side is scanned, not just the enemy side, matching the removal from both hostile
        // lists.
        for (War.Side side : war.sides) {
            for (UUID id : side.members) {
                if (!(level.getEntity(id) instanceof Mob mob)) continue;
                if (mob.getTarget() == player) mob.setTarget(null);
                // Brain-driven mobs keep their target in memories, so clearing the goal target
                // alone would not stop them. Attack target and anger are erased only when the
                // remembered target is this player.
                if (FactionTargetGoal.usesBrain(mob)
                        && mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) == player) {
                    mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                    mob.getBrain().eraseMemory(MemoryModuleType.ANGRY_AT);
                }
            }
        }
    }

    /** TaCZ gun gear. */
    public static boolean isTaczItem(ItemStack stack) {
        // Decides both what is taken from the player and which base slots count as gun slots.
        return Guns.isGunGear(stack);
    }

    /**
     * Empties every gun-gear slot of the main inventory and offhand; armour slots are not scanned.
     * The copies serve only the chat message, so the gear is removed, not handed to anyone here.
     */
    private static List<ItemStack> robPlayer(ServerPlayer player) {
        List<ItemStack> taken = new ArrayList<>();
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.items.size(); i++) {
            ItemStack stack = inv.items.get(i);
            if (isTaczItem(stack)) {
                taken.add(stack.copy());
                inv.items.set(i, ItemStack.EMPTY);
            }
        }
        for (int i = 0; i < inv.offhand.size(); i++) {
            ItemStack stack = inv.offhand.get(i);
            if (isTaczItem(stack)) {
                taken.add(stack.copy());
                inv.offhand.set(i, ItemStack.EMPTY);
            }
        }
        // Marks the inventory changed and pushes the emptied slots to the player's open menu.
        inv.setChanged();
        player.containerMenu.broadcastChanges();
        return taken;
    }

    /**
     * A filled container slot whose tacz flag is fixed when the slot is collected, not when it is
     * taken.
     */
    private record Slot(IItemHandler handler, int index, boolean tacz) {}

    /** Take PART of the base — the configured share of its filled slots, capped —
     *  aiming for TRUCE_PLUNDER_TACZ_SHARE of what's taken to be TaCZ gear. */
    private static List<ItemStack> plunderBase(ServerLevel level, War war, UUID owner) {
        List<Slot> slots = collectSlots(level, war, owner);
        int filled = slots.size();
        // Example: 37 filled slots, a share of 0.25 and a cap of 8 give ceil(9.25) = 10, capped to
        // 8; a gun share of 0.5 then wants round(4.0) = 4 gun slots.
        int take = (int) Math.min(Config.TRUCE_PLUNDER_MAX_STACKS.get(),
                Math.ceil(filled * Config.TRUCE_PLUNDER_SHARE.get()));
        List<ItemStack> plundered = new ArrayList<>();
        // No filled slots, a zero share or a cap of 0 plunders nothing.
        if (take <= 0) return plundered;
        List<Slot> guns = new ArrayList<>();
        List<Slot> rest = new ArrayList<>();
        for (Slot slot : slots) (slot.tacz() ? guns : rest).add(slot);
        // Each list is shuffled with a Random seeded from the level's random source.
        Collections.shuffle(guns, new Random(level.getRandom().nextLong()));
        Collections.shuffle(rest, new Random(level.getRandom().nextLong()));
        int gunWanted = (int) Math.round(take * Config.TRUCE_PLUNDER_TACZ_SHARE.get());
        List<Slot> chosen = new ArrayList<>(guns.subList(0, Math.min(gunWanted, guns.size())));
        int need = take - chosen.size();
        chosen.addAll(rest.subList(0, Math.min(need, rest.size())));
        // With 6 gun slots, 4 wanted and only 2 other slots, the first pass picks 6, and the
        // top-up adds 2 guns not yet chosen to reach 8.
        if (chosen.size() < take) { // not enough filler — top up with whatever's left
            for (Slot slot : guns.subList(Math.min(gunWanted, guns.size()), guns.size())) {
                if (chosen.size() >= take) break;
                chosen.add(slot);
            }
        }
        for (Slot slot : chosen) {
            ItemStack inSlot = slot.handler().getStackInSlot(slot.index());
            // Slots are read again because their stacks may have changed since collection.
            // extractItem can return less than asked, and only non-empty results are reported.
            if (inSlot.isEmpty()) continue;
            ItemStack taken = slot.handler().extractItem(slot.index(), inSlot.getCount(), false);
            if (!taken.isEmpty()) plundered.add(taken);
        }
        return plundered;
    }

    /** Every filled slot in the owner's claimed chunks, or else within the base radius. */
    private static List<Slot> collectSlots(ServerLevel level, War war, UUID owner) {
        List<Slot> slots = new ArrayList<>();
        // A loaded commander's position is preferred over the stored war centre.
        BlockPos centre = war.commander != null && level.getEntity(war.commander) != null
                ? level.getEntity(war.commander).blockPosition() : war.center;
        double radius = Config.FW_BASE_RADIUS.get();
        // With a radius of 48 this is 3 + 4 = 7, a 15 by 15 chunk square searched for the owner's
        // claims.
        int rChunks = Math.max(1, (int) Math.ceil(radius / 16.0)) + 4;
        boolean byClaim = false;
        if (Bases.ftbChunksActive()) {
            // The search stops at the first chunk the owner has claimed. Once one is found, every
            // owner-claimed chunk in that square is scanned with no distance limit.
            for (int dx = -rChunks; dx <= rChunks && !byClaim; dx++)
                for (int dz = -rChunks; dz <= rChunks && !byClaim; dz++)
                    byClaim = Bases.isClaimedBy(level, (centre.getX() >> 4) + dx,
                            (centre.getZ() >> 4) + dz, owner);
        }
        BlockPos origin = centre;
        // Without claims, the owner's saved base is used when it is in this dimension, otherwise
        // the centre, and the 4-chunk margin is dropped. A radius of 48 gives a 7 by 7 square, and
        // blocks farther than the radius are skipped.
        if (!byClaim) {
            GlobalPos base = Bases.base(owner);
            if (base != null && base.dimension() == level.dimension()) origin = base.pos();
            rChunks = Math.max(1, (int) Math.ceil(radius / 16.0));
        }
        int cx = origin.getX() >> 4, cz = origin.getZ() >> 4;
        double r2 = radius * radius;
        for (int dx = -rChunks; dx <= rChunks; dx++) {
            for (int dz = -rChunks; dz <= rChunks; dz++) {
                int chunkX = cx + dx;
                int chunkZ = cz + dz;
                if (byClaim && !Bases.isClaimedBy(level, chunkX, chunkZ, owner)) continue;
                // Only chunks that are already loaded are scanned; getChunkNow does not load them.
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) continue;
                // The block entity map is copied before it is iterated.
                for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
                    BlockPos p = be.getBlockPos();
                    if (!byClaim && p.distSqr(origin) > r2) continue;
                    IItemHandler handler = handlerOf(level, be);
                    if (handler == null) continue;
                    for (int i = 0; i < handler.getSlots(); i++) {
                        ItemStack stack = handler.getStackInSlot(i);
                        if (!stack.isEmpty()) {
                            slots.add(new Slot(handler, i, isTaczItem(stack)));
                        }
                    }
                }
            }
        }
        return slots;
    }

    private static IItemHandler handlerOf(ServerLevel level, BlockEntity be) {
        // Block entities that Loot.hasPendingLoot flags are left out entirely.
        if (Loot.hasPendingLoot(be)) return null;
        // Vanilla containers are wrapped directly; everything else goes through the
        // platform inventory adapters.
        if (be instanceof Container container) {
            return new InvWrapper(container);
        }
        // The result may be null, which collectSlots skips.
        return Inventories.of(level, be);
    }

    private static MutableComponent prefix() {
        return Component.literal("[White flag] ").withStyle(ChatFormatting.WHITE);
    }

    private static MutableComponent lootText(String verb, List<ItemStack> loot, String none) {
        MutableComponent text = Component.literal(verb).withStyle(ChatFormatting.GRAY);
        if (loot.isEmpty()) {
            return text.append(Component.literal(none + ".").withStyle(ChatFormatting.GRAY));
        }
        // Group by name, summing the real stack sizes.
        Map<String, Integer> grouped = new LinkedHashMap<>();
        // A LinkedHashMap keeps first-seen order, and same-named stacks are summed: two stacks of
        // 16 show as "32x" with their name.
        for (ItemStack stack : loot) {
            grouped.merge(stack.getHoverName().getString(), stack.getCount(), Integer::sum);
        }
        int i = 0;
        StringBuilder names = new StringBuilder();
        for (var entry : grouped.entrySet()) {
            // With 13 distinct names, 10 are listed and then ", and 3 more" is added.
            if (i == MAX_LISTED) {
                names.append(", and ").append(grouped.size() - MAX_LISTED).append(" more");
                break;
            }
            names.append(i == 0 ? "" : ", ").append(entry.getValue()).append("x ").append(entry.getKey());
            i++;
        }
        return text.append(Component.literal(names + ".").withStyle(ChatFormatting.RED));
    }
}
