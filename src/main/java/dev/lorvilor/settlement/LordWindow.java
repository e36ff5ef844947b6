/*
 * Server-side handling of a settlement leader's window, which sells settlement upgrades and
 * services for marks and exchanges copper ingots for marks. A main-hand interaction with a lord
 * calls open. Open either shows a besieged defender the war chest, shows a refusal message, or
 * sends a LordPayload built by build. The client then calls back into upgrade, exchange or
 * questAction with the lord's entity id. Each of those looks the lord up again, re-checks the
 * settlement, the distance and the refusal gates, performs the action, and finishes by sending a
 * freshly built payload, so the window always shows the current balance, copper count and rows.
 */
package dev.lorvilor.settlement;

import dev.lorvilor.Config;
import dev.lorvilor.coins.Coins;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.SettlementSieges;
import dev.lorvilor.platform.Net;
import dev.lorvilor.quest.LordQuests;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** The lord's "shop" window: buy home upgrades with marks, exchange copper for marks. */
public final class LordWindow {
    /**
     * Largest distance in blocks between player and lord that upgrade, exchange and questAction
     * accept; farther away, the player's container is closed instead.
     */
    private static final double MAX_DISTANCE = 8.0;

    /**
     * Only static members; no instances are made.
     */
    private LordWindow() {}

    /**
     * A lord is a resident whose role is LEADER. Both event handlers use this, and so does every
     * request method, to confirm that a client-sent entity id still names a lord.
     */
    static boolean isLord(Entity entity) {
        return Residents.isResident(entity) && Residents.role(entity) == Residents.Role.LEADER;
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Only the server handles this; the client side and non-lord targets are left to normal
        // processing.
        if (event.getLevel().isClientSide() || !isLord(event.getTarget())) return;
        // Interactions with a lord are cancelled for both hands with a SUCCESS result, so no other
        // interaction with him runs.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The window opens only for the main hand, so one right-click does not open it twice.
        if (event.getHand() == InteractionHand.MAIN_HAND
            && event.getEntity() instanceof ServerPlayer player) {
            open(player, event.getTarget());
        }
    }

    @SubscribeEvent
    public static void onInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // The position-specific interaction is cancelled in the same way, but nothing is opened
        // here; opening is left to onInteract.
        if (!event.getLevel().isClientSide() && isLord(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Null = the player may talk to this lord; otherwise the reason. */
    private static net.minecraft.network.chat.Component refusal(ServerPlayer player, Settlement settlement) {
        // Checks run in order: siege first, then a Hated tier, then a tier below Neutral. The
        // first match decides the message.
        if (SettlementSieges.underSiege(settlement.id)) {
            return net.minecraft.network.chat.Component.literal("The lord has no time for you, the settlement is under siege!")
                .withStyle(ChatFormatting.RED);
        }
        var faction = FactionRegistry.get(settlement.faction);
        // With no registered faction for the settlement, both reputation checks are skipped and
        // the lord always talks.
        if (faction != null && Reputation.enabled()
            && Reputation.tier(player, faction) == Reputation.Tier.HATED) {
            return net.minecraft.network.chat.Component.literal("The lord won't talk to you. The ")
                .withStyle(ChatFormatting.RED).append(faction.displayName())
                .append(net.minecraft.network.chat.Component.literal(" hate you.").withStyle(ChatFormatting.RED));
        }
        // With lord quests enabled the window opens even below Neutral, so the quests stay reachable.
        if (faction != null && Reputation.enabled() && !LordQuests.enabled()
            && Reputation.tier(player, faction).ordinal() < Reputation.Tier.NEUTRAL.ordinal()) {
            return net.minecraft.network.chat.Component.literal("The lord won't talk to you. Your reputation with the ")
                .withStyle(ChatFormatting.RED).append(faction.displayName())
                .append(net.minecraft.network.chat.Component.literal(" is too low.").withStyle(ChatFormatting.RED));
        }
        // Null means the window may open.
        return null;
    }

    /**
     * Reputation gate for TRADING (everything but the quests):
     * Neutral with the owning faction is required, otherwise the reason is returned; null when allowed.
     */
    private static String tradeRefusal(ServerPlayer player, Settlement settlement) {
        // This gate is separate from refusal, so the window can open for quests while buying and
        // exchanging stay locked.
        var faction = FactionRegistry.get(settlement.faction);
        // A tier whose ordinal is below NEUTRAL's locks trading whenever reputation is enabled and
        // the faction is known, whether or not lord quests are on.
        if (faction != null && Reputation.enabled()
            && Reputation.tier(player, faction).ordinal() < Reputation.Tier.NEUTRAL.ordinal()) {
            return "Trade, upgrades and services need Neutral reputation with the "
                + faction.name() + ". Quests win them over.";
        }
        return null;
    }

    /**
     * Null when settlements are disabled. Callers treat a null settlement as "no window" or as a
     * reason to close the container.
     */
    private static Settlement settlementOf(ServerPlayer player, Entity lord) {
        return Settlements.enabled()
            ? Settlements.data(player.server).get(Residents.settlementId(lord)) : null;
    }

    private static void open(ServerPlayer player, Entity lord) {
        // A lord whose settlement cannot be resolved gives no reaction beyond the cancelled
        // interaction.
        Settlement settlement = settlementOf(player, lord);
        if (settlement == null) return;
        // A besieged town: the lord's window is replaced by the war chest of his people -
        // but only for the ones actually FIGHTING.
        var siege = SettlementSieges.siegeOf(settlement.id);
        // Registered defenders of the current siege get the war chest instead. For them the siege
        // refusal below is never reached.
        if (siege != null && dev.lorvilor.factions.WarChest.enabled()
            && dev.lorvilor.factions.WarChest.isDefender(siege, player.getUUID())) {
            dev.lorvilor.factions.WarChest.open(player, siege);
            return;
        }
        // Under siege, or wrong reputation: no talking, no quests.
        net.minecraft.network.chat.Component refusal = refusal(player, settlement);
        if (refusal != null) {
            player.displayClientMessage(refusal, true);
            return;
        }
        // The whole window state travels in one payload; the client holds nothing that is not
        // rebuilt here.
        Net.sendToPlayer(player, build(player, lord, settlement));
    }

    private static dev.lorvilor.network.LordPayload build(
        ServerPlayer player, Entity lord, Settlement settlement) {
        // Rebuilt after every action, so the balance, copper count, upgrade levels and quest rows
        // reflect what just happened.
        var faction = FactionRegistry.get(settlement.faction);
        String kind = settlement.type == SettlementType.CASTLE ? "Castle town" : "Village";
        String locked = tradeRefusal(player, settlement);
        // An unknown faction falls back to the raw faction id as its name and to white (0xFFFFFF)
        // as its colour. An empty locked string tells the client that trading is open.
        return new dev.lorvilor.network.LordPayload(
            lord.getId(), lord.getName().getString(),
            kind + " #" + settlement.id,
            faction == null ? settlement.faction : faction.name(),
            faction == null ? 0xFFFFFF : faction.color().getValue(),
            Coins.balance(player), count(player.getInventory()),
            Config.COINS_COPPER_PER_MARK.get(), SettlementUpgrades.score(settlement),
            upgrades(settlement), services(player, settlement),
            locked == null ? "" : locked, dev.lorvilor.quest.LordQuests.rows(player, settlement),
            dev.lorvilor.quest.LordQuests.hint(player, settlement));
    }

    /** Services money can buy - every option respecting its own config toggle. */
    private static java.util.List<dev.lorvilor.network.LordPayload.Upgrade> services(
        ServerPlayer player, Settlement settlement) {
        var faction = FactionRegistry.get(settlement.faction);
        // With no faction or with coins disabled, no services are offered at all.
        if (faction == null || !Coins.enabled()) return java.util.List.of();
        java.util.List<dev.lorvilor.network.LordPayload.Upgrade> rows = new java.util.ArrayList<>();
        // 1) Mercenary Contract - conditional on the faction hiring out, reputation and cooldown.
        if (dev.lorvilor.mercenary.Mercenaries.enabled()) {
            // A cost of -1 marks a row the client shows but cannot buy, and the refusal text takes
            // the place of the description.
            long cost = Config.TRADE_CONTRACT_COST.get();
            String text = "A soldier of the " + faction.name() + " fights for you. Right-click the ground to hire.";
            String refusal = contractRefusal(player, settlement, faction);
            if (refusal != null) { text = refusal; cost = -1; }
            // Services are single-step rows, level 0 of 1, with no next-level text.
            rows.add(new dev.lorvilor.network.LordPayload.Upgrade(
                "contract", "Mercenary contract", 0, 1, text, "", cost));
        }
        // 2) Faction Banner - a negative configured cost turns this offer off.
        if (Config.TRADE_BANNER_COST.get() >= 0) {
            long cost = Config.TRADE_BANNER_COST.get();
            String text = bannerText(faction);
            String refusal = bannerRefusal(player, faction);
            if (refusal != null) { text = refusal; cost = -1; }
            rows.add(new dev.lorvilor.network.LordPayload.Upgrade(
                "banner", faction.name() + " banner", 0, 1, text, "", cost));
        }
        // Returned as an unmodifiable list.
        return java.util.List.copyOf(rows);
    }

    private static String bannerText(dev.lorvilor.factions.Faction faction) {
        // The disguise description appears only when factions and banner disguises are both
        // enabled. It mentions enemy attacks only when that option is also on.
        if (Factions.enabled()
            && dev.lorvilor.Config.DISGUISE_FACTION_BANNERS.get()) {
            return "Wear or carry it: the " + faction.name() + " and their allies take you for one of their own"
                + (dev.lorvilor.Config.DISGUISE_ENEMIES_ATTACK.get()
                    ? ", their enemies attack you." : ".");
        }
        return "The banner of the " + faction.name() + ", to wear, carry or put up.";
    }

    /** Needs Friendly reputation; null when the banner may be bought. */
    private static String bannerRefusal(ServerPlayer player, dev.lorvilor.factions.Faction faction) {
        // The banner needs Friendly, a step above the Neutral needed for trading in general. It is
        // checked both when listing and when buying.
        if (Reputation.enabled() && Reputation.tier(player, faction).ordinal()
            < Reputation.Tier.FRIENDLY.ordinal()) {
            return "Needs Friendly reputation with the " + faction.name() + ".";
        }
        return null;
    }

    private static void buyBanner(ServerPlayer player, Entity lord, Settlement settlement) {
        var faction = FactionRegistry.get(settlement.faction);
        long cost = Config.TRADE_BANNER_COST.get();
        // Every condition from the listing is checked again, because the request arrives from the
        // client and the config or reputation may have changed since the window was built.
        if (faction == null || cost < 0 || !Coins.enabled()) return;
        String refusal = bannerRefusal(player, faction);
        if (refusal != null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(refusal)
                .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Coins are taken before the banner is made, so a failed payment hands out nothing.
        if (!Coins.take(player, cost)) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "You need " + Coins.format(cost) + ".").withStyle(ChatFormatting.RED), true);
            return;
        }
        var banner = dev.lorvilor.factions.FactionBanners.item(
            player.level().registryAccess(), faction);
        // When the inventory has no room, the banner is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(banner)) player.drop(banner, false);
        player.level().playSound(null, lord.blockPosition(), net.minecraft.sounds.SoundEvents.VILLAGER_CELEBRATE,
            net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 1f);
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal("<" + lord.getName().getString() + "> ")
            .withStyle(ChatFormatting.GOLD).append(net.minecraft.network.chat.Component
                .literal("Carry our colors with pride - and don't shame them.").withStyle(ChatFormatting.WHITE)));
    }

    /** Null = the contract may be bought, otherwise the reason. */
    private static String contractRefusal(ServerPlayer player, Settlement settlement,
                                          dev.lorvilor.factions.Faction faction) {
        // Checks run in order: the faction must take part in "mercenary", then Friendly reputation
        // is needed, then the per-player cooldown must have passed.
        if (!faction.takesPart("mercenary")) {
            return "The " + faction.name() + " don't hire out mercenaries.";
        }
        if (Reputation.enabled() && Reputation.tier(player, faction).ordinal()
            < Reputation.Tier.FRIENDLY.ordinal()) {
            return "Needs Friendly reputation with the " + faction.name() + ".";
        }
        long hours = Config.TRADE_CONTRACT_HOURS.get();
        long last = Settlements.data(player.server).lastContract(player.getUUID());
        // The cooldown is configured in hours and converted to milliseconds: 3,600,000 per hour,
        // kept as long arithmetic.
        long next = last + hours * 3_600_000L;
        long ms = next - System.currentTimeMillis();
        // A cooldown of zero or fewer hours turns the wait off.
        if (hours > 0 && ms > 0) {
            // The remaining time is rounded up to whole minutes. For example, 61,000 ms gives
            // (61,000 + 59,999) / 60,000 = 2 min, and 5,400,000 ms gives 90 min, shown as "1 h 30
            // min".
            long min = (ms + 59_999) / 60_000;
            return "The next contract is ready in "
                + (min >= 60 ? (min / 60) + " h " + (min % 60) + " min" : min + " min") + ".";
        }
        return null;
    }

    private static void buyContract(ServerPlayer player, Entity lord, Settlement settlement) {
        var faction = FactionRegistry.get(settlement.faction);
        // Same conditions as the services listing, enforced again on purchase.
        if (faction == null || !dev.lorvilor.mercenary.Mercenaries.enabled() || !Coins.enabled()) {
            return;
        }
        String refusal = contractRefusal(player, settlement, faction);
        if (refusal != null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(refusal)
                .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The cost is read only after the refusal check, so a refused player is never charged.
        long cost = Config.TRADE_CONTRACT_COST.get();
        if (!Coins.take(player, cost)) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "You need " + Coins.format(cost) + ".").withStyle(ChatFormatting.RED), true);
            return;
        }
        // The mercenary type is picked at purchase and stored in the contract.
        var type = dev.lorvilor.mercenary.Mercenaries.pickType(
            player.serverLevel(), faction, player.getRandom());
        // The contract item carries the faction and the chosen type, so later hiring does not pick
        // again.
        net.minecraft.world.item.ItemStack contract = dev.lorvilor.mercenary.MercContract
            .create(faction, type);
        // A full inventory drops the contract at the player.
        if (!player.getInventory().add(contract)) player.drop(contract, false);
        // The purchase time is stored per player UUID. From then on, contractRefusal measures the
        // cooldown from this moment.
        Settlements.data(player.server).setLastContract(player.getUUID(), System.currentTimeMillis());
        player.level().playSound(null, lord.blockPosition(), net.minecraft.sounds.SoundEvents.VILLAGER_CELEBRATE,
            net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 1f);
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal("<" + lord.getName().getString() + "> ")
            .withStyle(ChatFormatting.GOLD).append(net.minecraft.network.chat.Component
                .literal("One of my best. Treat them well.").withStyle(ChatFormatting.WHITE)));
    }

    /**
     * Armor names indexed by guard level 0 to 3; guardText clamps the level so the index stays in
     * range.
     */
    private static final String[] ARMOR = {"Chainmail", "Iron", "Diamond", "Netherite"};

    public static java.util.List<dev.lorvilor.network.LordPayload.Upgrade> upgrades(Settlement settlement) {
        java.util.List<dev.lorvilor.network.LordPayload.Upgrade> rows = new java.util.ArrayList<>();
        // Gate and guards both top out at level 3, which matches the "/3" texts in buyUpgrade.
        int max = 3;

        // What each NEXT level actually does.
        Settlement next = copyLevels(settlement);
        next.gateLevel = Math.min(max, settlement.gateLevel + 1);
        rows.add(new dev.lorvilor.network.LordPayload.Upgrade("gate", "Gate",
            settlement.gateLevel, max, gateText(settlement),
            settlement.gateLevel >= max ? "" : gateText(next),
            SettlementUpgrades.nextCost(settlement, SettlementUpgrades.Kind.GATE)));

        next = copyLevels(settlement);
        next.guardLevel = Math.min(max, settlement.guardLevel + 1);
        rows.add(new dev.lorvilor.network.LordPayload.Upgrade("guards", "Guards",
            settlement.guardLevel, max, guardText(settlement),
            settlement.guardLevel >= max ? "" : guardText(next),
            SettlementUpgrades.nextCost(settlement, SettlementUpgrades.Kind.GUARDS)));

        // The barracks row is a single built or not built step, read through
        // SettlementUpgrades.has with flag 1.
        boolean barracks = SettlementUpgrades.has(settlement, 1);
        rows.add(new dev.lorvilor.network.LordPayload.Upgrade("barracks", "Barracks",
            barracks ? 1 : 0, 1, barracks
                ? "Fallen guards and knights return after every wave"
                : "Not built: during a siege nobody replaces the fallen",
            barracks ? "" : "After every beaten wave of a siege all fallen guards "
                + "and Heavy Knights come back",
            SettlementUpgrades.nextCost(settlement, SettlementUpgrades.Kind.BARRACKS)));
        // Returned as an unmodifiable list. The row order is gate, guards, barracks.
        return java.util.List.copyOf(rows);
    }

    /** A throwaway copy of the levels - the next-level texts read it, so the real data stays untouched. */
    private static Settlement copyLevels(Settlement settlement) {
        // Copies the constructor fields plus the gate level, guard level and specials, which are
        // what the text methods read.
        Settlement copy = new Settlement(settlement.id, settlement.type, settlement.faction,
            settlement.dimension, settlement.centerX, settlement.centerZ, settlement.radius,
            settlement.seed, settlement.terrain, settlement.created);
        copy.gateLevel = settlement.gateLevel;
        copy.guardLevel = settlement.guardLevel;
        copy.specials = settlement.specials;
        return copy;
    }

    private static String gateText(Settlement settlement) {
        // The charge count comes from SettlementUpgrades; only the singular and plural wording is
        // decided here.
        int charges = SettlementUpgrades.gateCharges(settlement);
        return "Each gate holds " + charges + (charges == 1 ? " charge" : " charges") + " of the sappers";
    }

    private static String guardText(Settlement settlement) {
        // Clamped to 0 to 3, so a stored level of 5 reads as Netherite and a negative level reads
        // as Chainmail.
        int level = Math.max(0, Math.min(3, settlement.guardLevel));
        String text = ARMOR[level] + " armor, " + SettlementUpgrades.knights(settlement) + " Heavy Knights";
        // The guard multiplier shown as a percentage on top of the base strength.
        int more = (int) Math.round((SettlementUpgrades.guardMultiplier(settlement) - 1) * 100);
        if (more > 0) text += ", +" + more + "% guards";
        if (SettlementUpgrades.rangedParry(settlement)) text += ", knights parry arrows and bullets";
        return text;
    }

    /**
     * Buys an upgrade or service from the lord, then sends the refreshed window;
     * closes it when the lord is gone, too far away or refuses to talk.
     */

    public static void upgrade(ServerPlayer player, int entityId, String id) {
        // The entity id comes from the client. Before anything is bought, it is checked again to
        // be a lord with a settlement, within MAX_DISTANCE, and willing to talk; otherwise the
        // container closes.
        Entity lord = player.level().getEntity(entityId);
        Settlement settlement = lord != null && isLord(lord) ? settlementOf(player, lord) : null;
        if (settlement == null || player.distanceTo(lord) > MAX_DISTANCE || refusal(player, settlement) != null) {
            player.closeContainer();
            return;
        }
        // A trade lock resends the window along with the message, so the client sees the lock
        // text.
        String locked = tradeRefusal(player, settlement);
        if (locked != null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(locked)
                .withStyle(ChatFormatting.RED), true);
            Net.sendToPlayer(player, build(player, lord, settlement));
            return;
        }
        // The services branch out by kind and return - each with its OWN prices,
        // so no upgrade price applies to them.
        if ("contract".equals(id)) {
            // Services handle their own price and refusals, then the window is resent whatever the
            // outcome.
            buyContract(player, lord, settlement);
            Net.sendToPlayer(player, build(player, lord, settlement));
            return;
        }
        if ("banner".equals(id)) {
            buyBanner(player, lord, settlement);
            Net.sendToPlayer(player, build(player, lord, settlement));
            return;
        }
        // Null covers an unknown id, a negative cost, coins being disabled, or too few coins. In
        // every case the window is still resent so it stays current.
        String done = buyUpgrade(player, settlement, id, lord.blockPosition());
        if (done != null) {
            // The lord celebrates and thanks the player.
            player.level().playSound(null, lord.blockPosition(), net.minecraft.sounds.SoundEvents.VILLAGER_CELEBRATE,
                net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 1f);
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("<" + lord.getName().getString() + "> ")
                .withStyle(ChatFormatting.GOLD).append(net.minecraft.network.chat.Component
                    .literal("Thank you! " + done).withStyle(ChatFormatting.WHITE)));
        }
        Net.sendToPlayer(player, build(player, lord, settlement));
    }

    private static SettlementUpgrades.Kind kind(String id) {
        // Any id outside these three maps to null, which buyUpgrade treats as not for sale.
        return switch (id) {
            case "gate" -> SettlementUpgrades.Kind.GATE;
            case "guards" -> SettlementUpgrades.Kind.GUARDS;
            case "barracks" -> SettlementUpgrades.Kind.BARRACKS;
            default -> null;
        };
    }

    /**
     * Buys a settlement upgrade. Returns the confirmation text, or null.
     * The anvil sound plays at 'soundAt'.
     */
    public static String buyUpgrade(ServerPlayer player, Settlement settlement, String id,
                                     net.minecraft.core.BlockPos soundAt) {
        SettlementUpgrades.Kind kind = kind(id);
        // A null kind becomes cost -1, which leads to the same early null return as a negative
        // price from nextCost.
        long cost = kind == null ? -1 : SettlementUpgrades.nextCost(settlement, kind);
        if (cost < 0 || !Coins.enabled()) return null;
        // Nothing is applied unless the coins were actually taken.
        if (!Coins.take(player, cost)) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "You need " + Coins.format(cost) + ".").withStyle(ChatFormatting.RED), true);
            return null;
        }
        // The upgrade is applied to the live settlement, and the saved data is marked dirty so the
        // change is written out.
        SettlementUpgrades.apply(settlement, kind);
        Settlements.data(player.server).setDirty();
        player.level().playSound(null, soundAt, net.minecraft.sounds.SoundEvents.ANVIL_USE,
            net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1f);
        // WHAT the player bought and what changed;
        // the siege caveat only while the war actually runs.
        boolean siege = SettlementSieges.underSiege(settlement.id);
        // Kind is non-null here, because a null kind already returned through the cost check.
        String done = switch (kind) {
            case GATE -> "The gates are reinforced (level " + settlement.gateLevel + "/3). "
                + gateText(settlement) + ".";
            case GUARDS -> "The guards are better equipped (level " + settlement.guardLevel + "/3): "
                + guardText(settlement) + "."
                + (siege ? " New guards and knights come after the siege, or from the barracks after each wave." : "");
            case BARRACKS -> "The barracks are built. Now fallen guards are replaced even during a siege"
                + (siege ? ", from the next beaten wave on." : ".");
        };
        // A guard upgrade refreshes the current residents right away.
        if (kind == SettlementUpgrades.Kind.GUARDS
            && player.level() instanceof net.minecraft.server.level.ServerLevel level) {
            // Only guard upgrades refresh residents at once, so existing guards pick up the new
            // equipment.
            Residents.refresh(level, settlement);
        }
        return done;
    }

    /**
     * A negative marks value means "exchange everything possible". Otherwise the request is capped
     * at what the copper covers.
     */
    public static void exchange(ServerPlayer player, int entityId, int marks) {
        Entity lord = player.level().getEntity(entityId);
        Settlement settlement = lord != null && isLord(lord) ? settlementOf(player, lord) : null;
        // The same lord, distance and refusal re-check as in upgrade.
        if (settlement == null || player.distanceTo(lord) > MAX_DISTANCE || refusal(player, settlement) != null) {
            player.closeContainer();
            return;
        }
        String locked = tradeRefusal(player, settlement);
        if (locked != null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(locked)
                .withStyle(ChatFormatting.RED), true);
            Net.sendToPlayer(player, build(player, lord, settlement));
            return;
        }
        // With coins disabled the method returns without resending the window.
        if (!Coins.enabled()) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal("Coins are disabled on this server.")
                .withStyle(ChatFormatting.RED), true);
            return;
        }
        int rate = Config.COINS_COPPER_PER_MARK.get();
        Inventory inventory = player.getInventory();
        // Example: with a rate of 9 and 40 ingots, possible is 4. A request for 10 marks then
        // gives 4 marks, 36 ingots are taken, and 4 stay in the inventory.
        int possible = count(inventory) / rate;
        int amount = marks < 0 ? possible : Math.min(marks, possible);
        // Too little copper, or a request of zero marks, ends with a message and a refreshed
        // window, and nothing is taken.
        if (amount <= 0) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "You need " + rate + (rate == 1 ? " copper ingot" : " copper ingots") + " for one Mark.")
                .withStyle(ChatFormatting.RED), true);
            Net.sendToPlayer(player, build(player, lord, settlement));
            return;
        }
        // amount * rate never exceeds the counted copper, so take can always remove the full
        // amount.
        take(inventory, amount * rate);
        // Sync the taken copper to the client before the balance changes.
        player.containerMenu.broadcastChanges();
        Coins.add(player, amount);
        // One sound plays at the lord and one at the player.
        player.level().playSound(null, lord.blockPosition(), SoundEvents.VILLAGER_YES,
            net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 1f);
        player.level().playSound(null, player.blockPosition(), SoundEvents.CHAIN_PLACE,
            net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.6f);
        player.displayClientMessage(net.minecraft.network.chat.Component.literal("+" + Coins.format(amount))
            .withStyle(ChatFormatting.GOLD)
            .append(net.minecraft.network.chat.Component.literal(" (exchanged)").withStyle(ChatFormatting.GRAY)), true);
        // The rebuilt payload carries the new balance and the reduced copper count.
        Net.sendToPlayer(player, build(player, lord, settlement));
    }

    /** A quest action: 0 accept, 1 turn in, 2 abandon. */
    public static void questAction(ServerPlayer player, int entityId, int action, String key) {
        // Abandoning needs no lord: a negative entity id skips the lord lookup.
        if (action == 2 && entityId < 0) {
            // Abandoning without a lord skips every lord, distance and refusal check.
            dev.lorvilor.quest.LordQuests.abandon(player, key);
            return;
        }
        // The lord is checked again before accept, turn-in or an abandon that names a lord.
        Entity lord = player.level().getEntity(entityId);
        Settlement settlement = lord != null && isLord(lord) ? settlementOf(player, lord) : null;
        // Unlike upgrade and exchange, the trade lock is not applied here, so quests stay
        // reachable below Neutral whenever refusal allows the window.
        if (settlement == null || player.distanceTo(lord) > MAX_DISTANCE) {
            player.closeContainer();
            return;
        }
        // A lord who refuses to talk offers no quests either.
        net.minecraft.network.chat.Component refusal = refusal(player, settlement);
        if (refusal != null) {
            player.displayClientMessage(refusal, true);
            player.closeContainer();
            return;
        }
        // An unknown action changes nothing, but the window is still resent.
        switch (action) {
            case 0 -> dev.lorvilor.quest.LordQuests.accept(player, lord, settlement, key);
            case 1 -> dev.lorvilor.quest.LordQuests.turnIn(player, lord, settlement, key);
            case 2 -> dev.lorvilor.quest.LordQuests.abandon(player, key);
            default -> {}
        }
        Net.sendToPlayer(player, build(player, lord, settlement));
    }

    /**
     * Adds up copper ingots across every slot the inventory reports. The result feeds both the
     * payload display and the exchange limit.
     */
    private static int count(Inventory inventory) {
        int total = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(Items.COPPER_INGOT)) total += stack.getCount();
        }
        return total;
    }

    /**
     * Removes ingots from the lowest slot index upward and stops once the amount is covered. If
     * there are fewer ingots than the amount, it removes what it finds and reports nothing.
     */
    private static void take(Inventory inventory, int amount) {
        int left = amount;
        for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(Items.COPPER_INGOT)) {
                int take = Math.min(left, stack.getCount());
                stack.shrink(take);
                left -= take;
            }
        }
    }
}
