/*
 * Runs coin trading with villagers, wandering traders and settlement merchants in place of vanilla
 * item trading. A right-click passes through handles, then open locks the villager or checks the
 * merchant's refusal, records the player's window in OPEN and calls send, which builds a
 * TradePayload from villagerWindow or merchantWindow. UI clicks come back through action, which
 * re-checks distance and the open window, runs villagerTrade or merchantTrade and resends the
 * window. Both trade paths turn an offer into a Deal and call pay, which checks affordable before
 * taking anything. OPEN is shared by open, action, refresh, close and onServerTick, and the last
 * two also release the villager's trading slot.
 */
package dev.lorvilor.coins;

import dev.lorvilor.Config;
import dev.lorvilor.diplomacy.Fixer;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.SettlementSieges;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.network.TradePayload;
import dev.lorvilor.platform.Net;
import dev.lorvilor.platform.Stacks;
import dev.lorvilor.settlement.Merchants;
import dev.lorvilor.settlement.Residents;
import dev.lorvilor.settlement.Settlement;
import dev.lorvilor.settlement.Settlements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Coin trading with villagers, wandering traders and settlement merchants
 * (tuning: {@link Config#TRADE_MARKS_PER_EMERALD}, {@link Config#TRADE_ROUND_SOVEREIGNS},
 * {@link Config#TRADE_VILLAGERS}).
 *
 * <p>Every emerald-denominated trade settles at {@code emeralds ×
 * rate} marks, rounded up to 10-mark sovereigns when enabled.
 * Non-emerald trades (wood, rotten flesh, …) cost their listed
 * items plus the rounded-up coin equivalent of any emeralds in the trade.
 * Reputation discounts ({@link Reputation#discount}) apply to merchant
 * emerald prices.
 *
 * <p>Both NPC types open a coin window via {@link TradePayload}: villagers
 * and wandering traders get up to 64 rows mirroring their vanilla offers,
 * with vanilla discounts (per-player reputation, Hero of the Village),
 * while merchants get their settlement stock plus an optional reputation
 * order. Villagers count as trading with the player while the window is
 * open. In BOTH mode, sneak-right-click opens vanilla trading.
 */
public final class Trading {
    private Trading() {}

    /**
     * action rejects requests beyond this many blocks, while onServerTick only drops a window
     * beyond this plus 2, so a player drifting slightly out of range between clicks keeps the
     * window open.
     */
    private static final double MAX_DISTANCE = 8.0;
    /** Player to the entity id of their open trade window. */
    private static final Map<UUID, Integer> OPEN = new HashMap<>();

    /** Coin prices are rounded to this step: 10 with round-sovereigns on, else 1. */
    private static long unit() {
        return Config.TRADE_ROUND_SOVEREIGNS.get() ? Coins.SOVEREIGN : 1;
    }

    /**
     * Full-list price for buying emeralds of a given value: marks at the
     * configured rate, discounted, rounded up to whole sovereigns.
     */
    public static long buyPrice(int emeralds, double discount) {
        if (emeralds <= 0) return 0;
        // The discount is clamped to 0..0.9. For example, with a rate of 25 marks and a discount
        // of 0.1, 3 emeralds give 67.5 marks, which round up to 70 with sovereign rounding.
        double marks = (double) emeralds * Config.TRADE_MARKS_PER_EMERALD.get()
                * (1.0 - Math.max(0.0, Math.min(0.9, discount)));
        long u = unit();
        // Rounds up to the step, and never below one step, so a heavy discount on a small trade
        // still costs at least one step.
        return Math.max(u, (long) Math.ceil(marks / u) * u);
    }

    /**
     * Full-list price to <em>sell</em> emeralds: full marks at the configured
     * rate, floored to whole sovereigns (at least one).
     */
    public static long sellPrice(int emeralds) {
        if (emeralds <= 0) return 0;
        long u = unit();
        // Integer division floors the total to the step. With a rate of 25, 3 emeralds give 75
        // marks, which floor to 70. The multiplication is done in long, and at least one step is
        // paid even when the marks fall below it.
        return Math.max(u, (long) emeralds * Config.TRADE_MARKS_PER_EMERALD.get() / u * u);
    }

    // ---- open ----

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // handles decides whether coins take over. When it declines, the event is left alone and
        // vanilla behavior runs.
        if (event.getLevel().isClientSide() || !handles(event.getEntity(), event.getTarget())) return;
        // Claim the interaction so vanilla trading doesn't open.
        event.setCanceled(true);
        // Both hands are cancelled so that neither hand's event falls through to vanilla trading.
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The interact event can fire once per hand, so only the main-hand pass opens the window,
        // which keeps it from being sent twice.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && event.getEntity() instanceof ServerPlayer player) {
            open(player, event.getTarget());
        }
    }

    /**
     * Merchants are cancelled here too, so no other right-click behavior runs on them. Villagers
     * are not touched by this handler.
     */
    @SubscribeEvent
    public static void onInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // Swallow the specific interaction for merchants as well.
        if (event.getLevel().isClientSide()) return;
        if (Merchants.isMerchant(event.getTarget()) && Merchants.enabled()) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Merchants are claimed whenever the merchant feature is on, without checking the coin mode,
     * so a refusal message can explain a closed trade. Villager targets must pass every exclusion
     * below.
     */
    private static boolean handles(Player player, Entity target) {
        if (Merchants.isMerchant(target)) return Merchants.enabled();
        if (!(target instanceof AbstractVillager villager)) return false;
        if (Residents.role(target) == Residents.Role.LEADER) return false;
        // Faction members, mercenaries and the Fixer are not coin traders.
        if (Factions.member(target) != null || Mercenaries.isMercenary(target) || Fixer.isFixer(target)) return false;
        // Holding a name tag, lead or villager spawn egg returns false, so those items still work
        // on villagers as in vanilla.
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (held.is(Items.NAME_TAG) || held.is(Items.LEAD)
                || held.is(Items.VILLAGER_SPAWN_EGG)) return false;
        return villagerCoins(player) && canTrade(villager);
    }

    private static boolean villagerCoins(Player player) {
        // Reads no config values until the spec is loaded and coins are on. In VANILLA mode this
        // returns false.
        if (!Config.SPEC.isLoaded() || !Coins.enabled()) return false;
        Config.VillagerTrading mode = Config.TRADE_VILLAGERS.get();
        if (mode == Config.VillagerTrading.COINS) return true;
        // BOTH: coins by default, vanilla trading on sneak-right-click.
        return mode == Config.VillagerTrading.BOTH && !player.isShiftKeyDown();
    }

    /** Babies, professionless, nitwit and sleeping villagers don't trade; wandering traders do. */
    private static boolean canTrade(AbstractVillager villager) {
        // Dead villagers and babies are rejected before the profession check. This also covers
        // wandering traders.
        if (villager.isBaby() || !villager.isAlive()) return false;
        if (villager instanceof Villager v) {
            VillagerProfession profession = v.getVillagerData().getProfession();
            return profession != VillagerProfession.NONE
                    && profession != VillagerProfession.NITWIT
                    && !v.isSleeping();
        }
        return true; // wandering traders
    }

    /**
     * Merchants are checked first because a merchant may also be an AbstractVillager. A merchant
     * with no refusal falls through to record and send its window.
     */
    private static void open(ServerPlayer player, Entity target) {
        if (!(target instanceof AbstractVillager villager) || Merchants.isMerchant(target)) {
            // Merchants answer even when their window can't open: the
            // refusal explains why trade is closed.
            Component refusal = merchantRefusal(player, target);
            if (refusal != null) {
                player.displayClientMessage(refusal, true);
                return;
            }
        } else {
            // A villager has a single trading player, so a window held by another player blocks
            // this one. Reopening by the same player is allowed.
            Player trading = villager.getTradingPlayer();
            if (trading != null && trading != player) {
                player.displayClientMessage(Component.literal("They are trading with someone else.")
                        .withStyle(ChatFormatting.YELLOW), true);
                return;
            }
            // A villager with no offers gets no window and is not locked.
            if (villager.getOffers().isEmpty()) return;
            // Holds the villager for this player until close or onServerTick clears the slot.
            villager.setTradingPlayer(player);
        }
        OPEN.put(player.getUUID(), target.getId());
        send(player, target);
    }

    /** @return the merchant's home settlement, if the minigame is on. */
    private static Settlement settlementOf(ServerPlayer player, Entity merchant) {
        // Callers treat a null result as "no settlement" and refuse or skip the window.
        if (!Settlements.enabled()) return null;
        return Settlements.data(player.server).get(Residents.settlementId(merchant));
    }

    /**
     * The in-character reason a merchant won't deal with this player, or
     * null when trade is allowed. During a siege everyone is turned away.
     */
    private static Component merchantRefusal(ServerPlayer player, Entity merchant) {
        // The checks run in a fixed order, so the first failing reason is the one shown: coins
        // off, then no settlement, then siege, then low reputation.
        if (!Coins.enabled()) {
            return Component.literal("Coins are disabled on this server.").withStyle(ChatFormatting.RED);
        }
        Settlement settlement = settlementOf(player, merchant);
        if (settlement == null) {
            return Component.literal("This merchant has no settlement.").withStyle(ChatFormatting.RED);
        }
        if (SettlementSieges.underSiege(settlement.id)) {
            return Component.literal("No trading now, the settlement is under siege!")
                    .withStyle(ChatFormatting.RED);
        }
        // The reputation check compares enum ordinals, so any tier declared before NEUTRAL counts
        // as too low. A missing faction, or reputation being disabled, skips the check.
        Faction faction = FactionRegistry.get(settlement.faction);
        if (faction != null && Reputation.enabled()
                && Reputation.tier(player, faction).ordinal() < Reputation.Tier.NEUTRAL.ordinal()) {
            return Component.literal(merchant.getName().getString() + " won't trade with you. Your reputation with the ")
                    .withStyle(ChatFormatting.RED)
                    .append(faction.displayName())
                    .append(Component.literal(" is too low.").withStyle(ChatFormatting.RED));
        }
        return null;
    }

    /** Builds and sends the player's current coin window with that merchant. */
    private static void send(ServerPlayer player, Entity target) {
        // The merchant test comes before the villager test, matching open, so a merchant that is
        // also a villager gets its settlement window.
        TradePayload payload;
        if (target instanceof Mob mob && Merchants.isMerchant(mob)) {
            payload = merchantWindow(player, mob);
        } else if (target instanceof AbstractVillager villager) {
            payload = villagerWindow(player, villager);
        } else {
            return;
        }
        // A null payload, when the merchant's settlement or server level is missing, sends nothing
        // and leaves the client's current window as it is.
        if (payload != null) Net.sendToPlayer(player, payload);
    }

    private static TradePayload.Row row(ServerPlayer player, int index, int kind, Deal deal,
                                        int stock, String note) {
        // A row with zero stock is always marked unaffordable, so sold-out offers show as blocked
        // even when the player holds the price.
        return new TradePayload.Row(index, kind, deal.coins(), deal.firstNeed(), deal.secondNeed(),
                deal.result(), deal.gain(), stock,
                stock != 0 && affordable(player, deal), note);
    }

    // ---- villagers & wandering traders: vanilla price factors ----

    private static int villagerDiscount(AbstractVillager villager, Player player, MerchantOffer offer) {
        // Only Villager applies these factors, so wandering traders always get 0.
        if (!(villager instanceof Villager v)) return 0;
        int discount = 0;
        int reputation = v.getPlayerReputation(player);
        if (reputation != 0) {
            // Reputation is scaled by the offer's multiplier and floored. With reputation 40 and a
            // multiplier of 0.05 the discount is 2. A negative reputation gives a negative
            // discount, which raises the item count.
            discount += Mth.floor(reputation * offer.getPriceMultiplier());
        }
        MobEffectInstance heroEffect = player.getEffect(MobEffects.HERO_OF_THE_VILLAGE);
        if (heroEffect != null) {
            // Hero of the Village gives 30% of the base cost plus 6.25% per amplifier level. At
            // amplifier 0 and a base cost of 10, that is floor(3.0) = 3, with a minimum of 1.
            double base = 0.3 + 0.0625 * heroEffect.getAmplifier();
            discount += Math.max((int) Math.floor(base * offer.getBaseCostA().getCount()), 1);
        }
        return discount;
    }

    /**
     * Vanilla discounts shrink the first cost's item count first, and only then is it split into
     * coins or item needs. The second cost is never discounted. A result with an emerald value is
     * paid out as coins through sellPrice instead of as an item.
     */
    private static Deal villagerDeal(AbstractVillager villager, Player player, MerchantOffer offer) {
        ItemStack costA = offer.getCostA();
        // The count is clamped to between 1 and a full stack. A cost of 5 with a discount of 8
        // still costs 1.
        int count = Mth.clamp(costA.getCount() - villagerDiscount(villager, player, offer),
                1, costA.getMaxStackSize());
        int emeralds = 0;
        List<Need> needs = new ArrayList<>();
        ItemStack a = withCount(costA, count);
        int aEm = CoinOffer.emeraldValue(a);
        if (aEm > 0) emeralds += aEm;
        else if (!a.isEmpty()) needs.add(new Need(s -> Stacks.matchesCost(offer, false, s), count, a));
        ItemStack b = offer.getCostB();
        int bEm = CoinOffer.emeraldValue(b);
        if (bEm > 0) emeralds += bEm;
        else if (!b.isEmpty()) needs.add(new Need(s -> Stacks.matchesCost(offer, true, s), b.getCount(), b.copy()));
        ItemStack result = offer.getResult();
        int gain = CoinOffer.emeraldValue(result);
        // buyPrice gets no discount here because the vanilla discount is already in the emerald
        // count.
        return new Deal(buyPrice(emeralds, 0.0), needs, gain > 0 ? ItemStack.EMPTY : result.copy(),
                sellPrice(gain));
    }

    private static ItemStack withCount(ItemStack stack, int count) {
        // Works on a copy, so the offer's own cost stack is never resized.
        ItemStack copy = stack.copy();
        copy.setCount(count);
        return copy;
    }

    private static TradePayload villagerWindow(ServerPlayer player, AbstractVillager villager) {
        MerchantOffers offers = villager.getOffers();
        List<TradePayload.Row> rows = new ArrayList<>();
        // The loop index is the vanilla offer index that villagerTrade later uses. The list stops
        // at 64 rows.
        for (int i = 0; i < offers.size() && rows.size() < 64; i++) {
            MerchantOffer offer = offers.get(i);
            rows.add(row(player, i, 0, villagerDeal(villager, player, offer),
                    offer.isOutOfStock() ? 0 : offer.getMaxUses() - offer.getUses(), ""));
        }
        String subtitle;
        if (villager instanceof Villager v) {
            int level = v.getVillagerData().getLevel();
            // The level is shown through the game's per-level translation key.
            subtitle = Component.translatable("merchant.level." + level).getString();
        } else {
            subtitle = "Wandering trader";
        }
        // The footer prices a single emerald with no discount, using the same rounding as every
        // row.
        return new TradePayload(villager.getId(), villager.getName().getString(), subtitle,
                0xFFAA00, Coins.balance(player),
                "Prices in coins (" + Coins.format(buyPrice(1, 0.0)) + " per emerald)", List.copyOf(rows));
    }

    // ---- merchants & traveling traders: settlement stock, flat prices ----

    private static Faction factionOf(ServerPlayer player, Entity merchant) {
        Settlement settlement = settlementOf(player, merchant);
        return settlement == null ? null : FactionRegistry.get(settlement.faction);
    }

    /**
     * Merchant costs match on item type alone, unlike villager costs. The display stacks are
     * copies, so the stored offer is not changed by the window.
     */
    private static Deal merchantDeal(CoinOffer offer, double discount) {
        List<Need> needs = new ArrayList<>();
        if (!offer.costA.isEmpty()) {
            Item item = offer.costA.getItem();
            needs.add(new Need(s -> s.is(item), offer.costA.getCount(), offer.costA.copy()));
        }
        if (!offer.costB.isEmpty()) {
            Item item = offer.costB.getItem();
            needs.add(new Need(s -> s.is(item), offer.costB.getCount(), offer.costB.copy()));
        }
        return new Deal(buyPrice(offer.emeralds, discount), needs,
                offer.result.copy(), sellPrice(offer.emeraldsGain));
    }

    /** The reputation order as a trade row: hand over the items, get paid. */
    private static Deal orderDeal(Merchants.Stock stock) {
        // Produces a deal with no coin price and no item result: the player hands over the ordered
        // items and is paid sellPrice of the order's emerald value.
        Item item = BuiltInRegistries.ITEM.get(stock.orderItem);
        ItemStack display = new ItemStack(item);
        display.setCount(stock.orderCount);
        List<Need> needs = List.of(new Need(s -> s.is(item), stock.orderCount, display));
        return new Deal(0, needs, ItemStack.EMPTY, sellPrice(stock.orderEmeralds));
    }

    /**
     * Returns null, so nothing is sent, when the merchant is not on a server level or has no
     * settlement.
     */
    private static TradePayload merchantWindow(ServerPlayer player, Mob merchant) {
        Settlement settlement = settlementOf(player, merchant);
        if (!(merchant.level() instanceof ServerLevel level) || settlement == null) return null;
        Merchants.Stock stock = Merchants.stock(level, merchant, settlement);
        Faction faction = FactionRegistry.get(settlement.faction);
        double discount = Reputation.discount(player, faction);
        List<TradePayload.Row> rows = new ArrayList<>();
        // The order row appears only when the stock has an order whose item id exists in the
        // registry. It uses kind 1 with index 0 and a stock of 1, so kind, not index, tells it
        // apart from the first offer.
        if (stock.hasOrder() && stock.orderItem != null
                && BuiltInRegistries.ITEM.containsKey(stock.orderItem)) {
            int reward = Config.TRADE_ORDER_REPUTATION.get();
            rows.add(row(player, 0, 1, orderDeal(stock), 1,
                    "Order: " + stock.orderCount + "x"
                            + (reward > 0 ? ", +" + reward + " reputation" : "")));
        }
        for (int i = 0; i < stock.offers.size(); i++) {
            CoinOffer offer = stock.offers.get(i);
            // The reputation discount applies only to offers priced in emeralds. Stock is the
            // remaining uses, floored at 0.
            rows.add(row(player, i, 0, merchantDeal(offer, offer.emeralds > 0 ? discount : 0.0),
                    Math.max(0, offer.maxUses - offer.uses), ""));
        }
        // Falls back to the raw faction id when the registry has no entry. A result looks like
        // "name, castle town #3".
        String subtitle = (faction == null ? settlement.faction : faction.name())
                + ", " + (settlement.type.id.equals("castle") ? "castle town" : "village")
                + " #" + settlement.id;
        // A discount of 0.15 reads "15% discount (your reputation)". The rotation notice is joined
        // after it with " | ", or stands alone when there is no discount.
        String daily = discount > 0 ? Math.round(discount * 100) + "% discount (your reputation)" : "";
        int rotates = Merchants.daysUntilRotation(level);
        if (rotates > 0) {
            String market = rotates == 1 ? "New merchant tomorrow" : "New merchant in " + rotates + " days";
            daily = daily.isEmpty() ? market : daily + " | " + market;
        }
        return new TradePayload(merchant.getId(), merchant.getName().getString(), subtitle,
                faction == null ? 0xFFAA00 : faction.color().getValue(),
                Coins.balance(player), daily, List.copyOf(rows));
    }

    // ---- actions from the UI ----

    /**
     * A payment requirement: items the player must have in their inventory
     * to lose, matched by predicate. {@code display} is for the coin window only.
     */
    private record Need(Predicate<ItemStack> match, int count, ItemStack display) {}

    /** One executable trade: a listed offer or the reputation order. */
    private record Deal(long coins, List<Need> needs, ItemStack result, long gain) {
        /**
         * The window has two cost slots. The first and second needs fill them, and a missing need
         * shows as an empty stack.
         */
        ItemStack firstNeed() {
            return needs.isEmpty() ? ItemStack.EMPTY : needs.get(0).display();
        }

        ItemStack secondNeed() {
            return needs.size() < 2 ? ItemStack.EMPTY : needs.get(1).display();
        }
    }

    /**
     * Every request is re-checked because the window can outlive its conditions. A missing or dead
     * target, too much distance, or no recorded window closes it on both sides.
     */
    public static void action(ServerPlayer player, int entityId, int index, int kind, boolean all) {
        Entity target = player.level().getEntity(entityId);
        if (target == null || !target.isAlive() || player.distanceTo(target) > MAX_DISTANCE
                || !OPEN.containsKey(player.getUUID())) {
            close(player, entityId);
            player.closeContainer();
            return;
        }
        // Merchant refusals are re-checked on every click, so a siege or a reputation drop that
        // starts mid-window stops trading.
        if (target instanceof Mob m && Merchants.isMerchant(m)) {
            Component refusal = merchantRefusal(player, m);
            if (refusal != null) {
                player.displayClientMessage(refusal, true);
                return;
            }
            merchantTrade(player, m, index, kind, all);
        } else if (target instanceof AbstractVillager villager && villagerCoinsMode()
                && villager.getTradingPlayer() == player) {
            villagerTrade(player, villager, index, all);
        }
        // The window is resent after every handled click, including refused or failed ones, so the
        // client always shows the current stock and balance.
        send(player, target); // resync stock and coin balance
    }

    private static boolean villagerCoinsMode() {
        // Unlike villagerCoins, sneaking is ignored here, so a window already open in BOTH mode
        // keeps working.
        return Coins.enabled() && Config.TRADE_VILLAGERS.get() != Config.VillagerTrading.VANILLA;
    }

    private static void villagerTrade(ServerPlayer player, AbstractVillager villager,
                                      int index, boolean shift) {
        MerchantOffers offers = villager.getOffers();
        if (index < 0 || index >= offers.size()) return;
        MerchantOffer offer = offers.get(index);
        int made = 0;
        // Shift repeats the trade up to 64 times, stopping when the offer runs out or payment
        // fails. The deal is rebuilt each pass from the offer's current state.
        for (int i = 0; i < (shift ? 64 : 1) && !offer.isOutOfStock(); i++) {
            Deal deal = villagerDeal(villager, player, offer);
            if (!pay(player, deal)) break;
            // Counts the use like a vanilla trade.
            villager.notifyTrade(offer);
            if (villager instanceof Villager) {
                player.awardStat(Stats.TRADED_WITH_VILLAGER);
            }
            made++;
        }
        // Plays one sound for the whole batch. The refusal sound plays only when not a single
        // trade went through.
        if (made > 0) {
            villager.playSound(villager instanceof Villager
                    ? SoundEvents.VILLAGER_YES : SoundEvents.WANDERING_TRADER_YES, 1.0f, 1.0f);
        } else {
            tooExpensive(player, villager);
        }
    }

    private static void merchantTrade(ServerPlayer player, Mob merchant, int index, int action, boolean shift) {
        Settlement settlement = settlementOf(player, merchant);
        if (!(merchant.level() instanceof ServerLevel level) || settlement == null) return;
        // If the stock rotated since the window opened, nothing is traded and the click only
        // reports the change. action's resend then shows the new stall.
        if (Merchants.rotateIfDue(level, merchant, settlement)) {
            // Stock day flipped mid-window: the shop underneath you is new.
            player.displayClientMessage(Component.literal("Market day: a new merchant has taken over this stall.")
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        Merchants.Stock stock = Merchants.stock(level, merchant, settlement);
        Faction faction = FactionRegistry.get(settlement.faction);
        if (action == 1) {
            if (stock.hasOrder() && pay(player, orderDeal(stock))) {
                // Marks the order done on the current day by dividing the day time by the 24000
                // ticks in a day, then persists it with save.
                stock.orderDoneDay = level.getDayTime() / 24_000L;
                Merchants.save(level, merchant, stock);
                int reward = Config.TRADE_ORDER_REPUTATION.get();
                // The reputation reward needs a faction, a positive configured reward and
                // reputation being enabled. The order still pays coins without it.
                if (faction != null && reward > 0 && Reputation.enabled()) {
                    Reputation.add(player, faction, reward);
                }
                coinSound(player, merchant);
                player.sendSystemMessage(Component.literal("<" + merchant.getName().getString() + "> ")
                        .withStyle(ChatFormatting.GOLD)
                        .append(Component.literal("Just what I needed. Here, take this. Come back"
                                + " tomorrow, I'll have more work.").withStyle(ChatFormatting.WHITE)));
            } else {
                tooExpensive(player, merchant);
            }
            return;
        }
        if (index < 0 || index >= stock.offers.size()) return;
        CoinOffer offer = stock.offers.get(index);
        // The discount is looked up once and reused for every repeat in the batch.
        double discount = offer.emeralds > 0 ? Reputation.discount(player, faction) : 0.0;
        int made = 0;
        for (int i = 0; i < (shift ? 64 : 1) && !offer.outOfStock(); i++) {
            if (!pay(player, merchantDeal(offer, discount))) break;
            // Uses are only counted in memory inside the loop. They are saved once after it, when
            // at least one trade went through.
            offer.uses++;
            made++;
        }
        if (made > 0) {
            Merchants.save(level, merchant, stock);
            coinSound(player, merchant);
        } else {
            tooExpensive(player, merchant);
        }
    }

    private static void coinSound(ServerPlayer player, Entity merchant) {
        // A null player argument makes the sound play for everyone nearby, the trading player
        // included.
        player.level().playSound(null, merchant.blockPosition(),
                SoundEvents.CHAIN_PLACE, SoundSource.NEUTRAL, 0.8f, 1.6f);
    }

    private static void tooExpensive(ServerPlayer player, Entity trader) {
        player.displayClientMessage(Component.literal("You don't have everything for that.")
                .withStyle(ChatFormatting.RED), true);
        // Only villagers and wandering traders have a refusal sound. Merchants get just the
        // message.
        if (trader instanceof AbstractVillager villager) {
            villager.playSound(villager instanceof Villager
                    ? SoundEvents.VILLAGER_NO : SoundEvents.WANDERING_TRADER_NO, 1.0f, 1.0f);
        }
    }

    // ---- inventory math ----

    private static int count(Inventory inventory, Predicate<ItemStack> match) {
        // Sums matching counts across every inventory slot, so a cost can be paid from several
        // partial stacks.
        int total = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && match.test(stack)) total += stack.getCount();
        }
        return total;
    }

    private static void remove(Inventory inventory, Predicate<ItemStack> match, int amount) {
        int left = amount;
        // Takes from the lowest slot indexes first. It does not report a shortfall, so callers
        // must confirm the count before calling it.
        for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty() || !match.test(stack)) continue;
            int take = Math.min(left, stack.getCount());
            stack.shrink(take);
            left -= take;
        }
    }

    private static boolean affordable(ServerPlayer player, Deal deal) {
        // A deal with no coin price skips the balance check, which is the case for orders and
        // item-only trades.
        if (deal.coins() > 0 && Coins.balance(player) < deal.coins()) return false;
        for (Need need : deal.needs()) {
            if (count(player.getInventory(), need.match()) < need.count()) return false;
        }
        return true;
    }

    /** Takes the price and hands over the goods; false when anything is short. */
    private static boolean pay(ServerPlayer player, Deal deal) {
        // Checking everything before taking anything means a short payment leaves the inventory
        // and balance untouched.
        if (!affordable(player, deal)) return false;
        // If taking coins fails, the method returns before any items are removed.
        if (deal.coins() > 0 && !Coins.take(player, deal.coins())) return false;
        Inventory inventory = player.getInventory();
        for (Need need : deal.needs()) remove(inventory, need.match(), need.count());
        if (!deal.result().isEmpty()) {
            ItemStack give = deal.result().copy();
            // Goods that do not fit in the inventory are dropped at the player, so the trade still
            // completes.
            if (!inventory.add(give)) player.drop(give, false);
        }
        if (deal.gain() > 0) Coins.add(player, deal.gain());
        // Syncs the inventory changes to the client right away.
        player.containerMenu.broadcastChanges();
        return true;
    }

    // ---- session housekeeping ----

    /** Pushes fresh windows to every player who has {@code merchant}'s window open. */
    public static void refresh(Entity merchant) {
        // Every recorded window pointing at this entity id is rebuilt. Players who are no longer
        // online are skipped.
        if (!(merchant.level() instanceof ServerLevel)) return;
        for (Map.Entry<UUID, Integer> entry : OPEN.entrySet()) {
            if (entry.getValue() != merchant.getId()) continue;
            ServerPlayer player = ((ServerLevel) merchant.level()).getServer()
                    .getPlayerList().getPlayer(entry.getKey());
            if (player != null) send(player, merchant);
        }
    }

    /** Forgets the player's open window and frees the villager's trading slot. */
    public static void close(ServerPlayer player, int entityId) {
        // The recorded window's entity takes priority over the given id, so a stale client id
        // cannot leave the real villager locked.
        Integer open = OPEN.remove(player.getUUID());
        Entity target = player.level().getEntity(open != null ? open : entityId);
        // Only clears the slot if this player holds it, so another player's session is left alone.
        if (target instanceof AbstractVillager villager && villager.getTradingPlayer() == player) {
            villager.setTradingPlayer(null);
        }
    }

    /**
     * Generous range check between server ticks (windows may stay open
     * while walking), and release the trader if they despawn or die.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs every 20 ticks, once a second at the normal tick rate, and only while some window
        // is open.
        if (OPEN.isEmpty() || event.getServer().getTickCount() % 20 != 0) return;
        Iterator<Map.Entry<UUID, Integer>> it = OPEN.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> entry = it.next();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            Entity target = player == null ? null : player.level().getEntity(entry.getValue());
            // An offline player, a missing or dead target, or a distance beyond MAX_DISTANCE + 2
            // ends the session.
            if (player == null || target == null || !target.isAlive()
                    || player.distanceTo(target) > MAX_DISTANCE + 2) {
                Entity held = target;
                if (held == null) {
                    // When the player is offline or the entity is not in the player's level, every
                    // level is searched so a villager left elsewhere can still be released.
                    for (ServerLevel level : event.getServer().getAllLevels()) {
                        held = level.getEntity(entry.getValue());
                        if (held != null) break;
                    }
                }
                // The slot is cleared only if it still belongs to this entry's player, compared by
                // UUID because the player object may be gone.
                if (held instanceof AbstractVillager villager && villager.getTradingPlayer() != null
                        && villager.getTradingPlayer().getUUID().equals(entry.getKey())) {
                    villager.setTradingPlayer(null);
                }
                // Removing through the iterator keeps the sweep over OPEN valid while entries are
                // dropped.
                it.remove();
            }
        }
    }
}
