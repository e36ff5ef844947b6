/*
 * Sets up every custom network message and keeps each online player's client-side reputation,
 * coins, quests and gear-score view current. Each registration pairs an id with a payload class, a
 * reader and a handler. Client-bound handlers pass data to client screens or client caches.
 * Server-bound handlers route a player's action to game logic, together with the ids it carries.
 * On each server tick, reputation, coins and quests are rebuilt every 20 ticks and gear score
 * every 40 ticks. A payload is sent only if it differs from the copy last sent, which is kept in
 * per-player maps. Logout clears those maps.
 */
package dev.lorvilor.network;

import dev.lorvilor.Config;
import dev.lorvilor.client.BannerPaintings;
import dev.lorvilor.client.FixerClient;
import dev.lorvilor.client.LordClient;
import dev.lorvilor.client.PerkClient;
import dev.lorvilor.client.SpellCastClient;
import dev.lorvilor.client.TradeClient;
import dev.lorvilor.client.WarChestClient;
import dev.lorvilor.client.web.WebBridge;
import dev.lorvilor.coins.Coins;
import dev.lorvilor.coins.Trading;
import dev.lorvilor.compat.EpicFightPassives;
import dev.lorvilor.diplomacy.Fixer;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.Adaptive;
import dev.lorvilor.factions.AdaptiveStyles;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.GearTiers;
import dev.lorvilor.factions.WarChest;
import dev.lorvilor.factions.WarPerks;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.guard.GuardAccess;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.platform.Net;
import dev.lorvilor.quest.LordQuests;
import dev.lorvilor.settlement.LordWindow;
import dev.lorvilor.teams.TeamInfo;
import dev.lorvilor.teams.Teams;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.web.WebAdmin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Регистрация пакетов и периодическая синхронизация состояния с клиентами;
 *  пакет игроку шлётся только при изменении. */
public final class ModNetwork {
    private static final int SYNC_TICKS = 40;       // 2 с
    /**
     * Each map holds the payload last sent to a player, keyed by UUID. A missing entry never
     * equals a fresh payload, so the next pass always sends. Entries are written only when sending
     * and are removed on logout.
     */
    private static final Map<UUID, GearScorePayload> LAST_GEAR_SCORE = new HashMap<>();
    private static final Map<UUID, ReputationPayload> LAST_REP = new HashMap<>();
    private static final Map<UUID, CoinsPayload> LAST_COINS = new HashMap<>();
    private static final Map<UUID, QuestsPayload> LAST_QUESTS = new HashMap<>();

    private ModNetwork() {}

    /**
     * Client-bound handlers take only the payload; server-bound handlers also get the sending
     * player. Ids, indices and names from the client are passed straight to the game logic. The
     * one exception is merc_rename, which checks distance and access itself.
     */
    public static void init() {
        // S2C — состояние, отправляется только реально изменившееся.
        Net.toClient("gear_score", GearScorePayload.class,
                GearScorePayload::read, GearScoreClientData::set);
        Net.toClient(ReputationPayload.ID, ReputationPayload.class,
                ReputationPayload::read, ReputationClientData::set);
        Net.toClient("fixer", FixerPayload.class,
                FixerPayload::read, p -> FixerClient.open(p));
        Net.toServer("fixer_pay", FixerPayPayload.class,
                FixerPayPayload::read,
                (p, player) -> Fixer.pay(player, p.entityId(), p.faction()));
        Net.toClient(SpellCastPayload.ID, SpellCastPayload.class,
                SpellCastPayload::read, p -> SpellCastClient.handle(p));
        Net.toClient("ef_passive", EfPassivePayload.class,
                EfPassivePayload::read, EpicFightPassives::receive);
        Net.toServer("merc_rename", MercRenamePayload.class,
                MercRenamePayload::read, (p, player) -> {
                // Наёмник — тоже Mob: для него отдельная ветка с проверкой владельца.
                var ent = player.level().getEntity(p.entityId());
                // Branch choice: a non-mercenary ArmedGuard needs GuardAccess.canOpen; any other
                // Mob, mercenary guards included, needs Mercenaries.isOwner. Both need the player
                // within 10 blocks. An id that matches no entity in the player's level fits
                // neither branch, and nothing is renamed.
                if (ent instanceof ArmedGuard g && !Mercenaries.isMercenary(g)) {
                    if (player.distanceTo(g) < 10 && GuardAccess.canOpen(g, player)) g.rename(p.name());
                } else if (ent instanceof Mob merc
                        && Mercenaries.isOwner(player, merc)
                        && player.distanceTo(merc) < 10) {
                    Mercenaries.rename(merc, p.name());
                }
            });
        Net.toClient("coins", CoinsPayload.class,
                CoinsPayload::read, CoinsClientData::set);
        Net.toClient("lord", LordPayload.class,
                LordPayload::read,
                p -> LordClient.open(p));
        Net.toServer("lord_exchange", LordExchangePayload.class,
                LordExchangePayload::read,
                (p, player) -> LordWindow.exchange(player, p.entityId(), p.marks()));
        Net.toServer("lord_upgrade", LordUpgradePayload.class,
                LordUpgradePayload::read,
                (p, player) -> LordWindow.upgrade(player, p.entityId(), p.upgrade()));
        Net.toClient("war_chest", WarChestPayload.class,
                WarChestPayload::read, p -> WarChestClient.open(p));
        Net.toServer("war_chest_buy", WarChestBuyPayload.class,
                WarChestBuyPayload::read,
                (p, player) -> WarChest.buy(player, p.warId(), p.offer()));
        Net.toClient(PerkOfferPayload.ID, PerkOfferPayload.class,
                PerkOfferPayload::read, p -> PerkClient.open(p));
        Net.toServer(PerkChoosePayload.ID, PerkChoosePayload.class,
                PerkChoosePayload::read,
                (p, player) -> WarPerks.choose(player, p.warId(), p.index()));
        Net.toClient("trade", TradePayload.class,
                TradePayload::read, p -> TradeClient.open(p));
        Net.toServer(TradeActionPayload.ID, TradeActionPayload.class,
                TradeActionPayload::read,
                (p, player) -> Trading.action(player, p.entityId(),
                        p.index(), p.kind(), p.all()));
        Net.toServer(TradeClosePayload.ID, TradeClosePayload.class,
                TradeClosePayload::read,
                (p, player) -> Trading.close(player, p.entityId()));
        // Квесты лорда: список активных поручений, синхронизируется раз в секунду
        // вместе с монетами и репутацией.
        Net.toClient(QuestsPayload.ID, QuestsPayload.class,
                QuestsPayload::read, QuestsClientData::set);
        Net.toServer(QuestActionPayload.ID, QuestActionPayload.class,
                QuestActionPayload::read,
                (p, player) -> LordWindow.questAction(player,
                        p.entityId(), p.action(), p.key()));
        Net.toClient("banner_painting", BannerPaintingPayload.class,
                BannerPaintingPayload::read, p -> BannerPaintings.receive(p));
        // web_open and web_response go to WebBridge on the client; web_request carries the
        // client's side of that exchange to WebAdmin.receive along with the sender.
        Net.toClient("web_open", WebOpenPayload.class, WebOpenPayload::read,
                p -> WebBridge.open(p));
        Net.toServer("web_request", WebRequestPayload.class, WebRequestPayload::read,
                WebAdmin::receive);
        Net.toClient("web_response", WebResponsePayload.class, WebResponsePayload::read,
                p -> WebBridge.receive(p));
    }

    /** Раз в секунду — репутация, монеты и квесты; раз в 2 с — гир-скоринг. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // With t = 40, all four syncs run. With t = 60, only reputation, coins and quests run,
        // since 60 % 40 is 20. With t = 80, all four run again.
        var server = event.getServer();
        int t = server.getTickCount();
        if (t % 20 == 0) {
            syncReputation(server);
            syncCoins(server);
            syncQuests(server);
        }
        // Gear score is rebuilt at half the rate of the other three, on ticks where t is a
        // multiple of SYNC_TICKS.
        if (t % SYNC_TICKS != 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Players whose connection cannot take this payload are skipped and get no LAST_GEAR_SCORE
            // entry.
            if (!Net.canSend(player, GearScorePayload.class)) continue;
            GearScorePayload fresh = build(player);
            // The first pass after login finds no stored payload, so the comparison with null
            // fails and the payload is sent. After that, only changes are sent.
            if (!fresh.equals(LAST_GEAR_SCORE.get(player.getUUID()))) {
                LAST_GEAR_SCORE.put(player.getUUID(), fresh);
                Net.sendToPlayer(player, fresh);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing these entries means a player who logs back in compares against nothing, so they
        // receive every payload again on the next passes.
        LAST_GEAR_SCORE.remove(event.getEntity().getUUID());
        LAST_REP.remove(event.getEntity().getUUID());
        LAST_COINS.remove(event.getEntity().getUUID());
        LAST_QUESTS.remove(event.getEntity().getUUID());
        Guns.forget(event.getEntity().getUUID());
    }

    /** Репутация — шлём только при смене значений. */
    private static void syncReputation(MinecraftServer server) {
        Reputation.drainChanged();  // очередь перечитывать не нужно — сверяем все
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!Net.canSend(player, ReputationPayload.class)) continue;
            ReputationPayload fresh = buildReputation(player);
            // ReputationPayload is a record holding a List.copyOf list of record entries, so
            // equals compares every name, color, value and sub flag. One changed value resends the
            // whole list.
            if (!fresh.equals(LAST_REP.get(player.getUUID()))) {
                LAST_REP.put(player.getUUID(), fresh);
                Net.sendToPlayer(player, fresh);
            }
        }
    }

    private static void syncCoins(MinecraftServer server) {
        boolean enabled = Coins.enabled();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!Net.canSend(player, CoinsPayload.class)) continue;
            // While coins are disabled, every player gets the same DISABLED constant. So it is
            // sent once and not repeated until coins are enabled again or the balance changes.
            CoinsPayload fresh = enabled
                    ? new CoinsPayload(true, Coins.balance(player))
                    : CoinsPayload.DISABLED;
            if (!fresh.equals(LAST_COINS.get(player.getUUID()))) {
                LAST_COINS.put(player.getUUID(), fresh);
                Net.sendToPlayer(player, fresh);
            }
        }
    }

    /** Квесты лорда — с тем же дедупом по всему собранному payload. */
    private static void syncQuests(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!Net.canSend(player, QuestsPayload.class)) continue;
            QuestsPayload fresh = LordQuests.payload(player);
            // QuestsPayload is a record whose entries are records, so any field change in any
            // quest causes a full resend.
            if (!fresh.equals(LAST_QUESTS.get(player.getUUID()))) {
                LAST_QUESTS.put(player.getUUID(), fresh);
                Net.sendToPlayer(player, fresh);
            }
        }
    }

    /**
     * Returns the shared EMPTY constant when reputation is disabled. Otherwise it builds a flat
     * list in which each main faction is followed by its subfactions, marked sub = true.
     */
    private static ReputationPayload buildReputation(ServerPlayer player) {
        if (!Reputation.enabled()) return ReputationPayload.EMPTY;
        List<ReputationPayload.Entry> entries = new ArrayList<>();
        Collection<Faction> all = FactionRegistry.all();
        // A faction counts as main if its family equals its own id or names no registered faction.
        // Example: A (family A), B (family A), C (family Z, not registered) gives A, B as sub, C
        // as main. Each main rescans the whole collection to find its subs.
        for (Faction main : all) {
            // сабфракции выводятся сразу под своей главной фракцией
            if (!main.family().equals(main.id()) && FactionRegistry.get(main.family()) != null) continue;
            entries.add(entry(player, main, false));
            for (Faction sub : all)
                if (sub != main && sub.family().equals(main.id())) entries.add(entry(player, sub, true));
        }
        // With no team, the team name is sent as "" and the color as 0.
        TeamInfo team = Teams.of(player.getUUID());
        return new ReputationPayload(List.copyOf(entries),
                team == null ? "" : team.name(), team == null ? 0 : team.color());
    }

    private static ReputationPayload.Entry entry(ServerPlayer player, Faction f, boolean sub) {
        return new ReputationPayload.Entry(f.name(),
                f.color().getValue(), Reputation.get(player.getUUID(), f.id()), sub);
    }

    private static GearScorePayload build(ServerPlayer player) {
        // Returns INACTIVE unless both factions and the adaptive system are enabled. The power p
        // is computed once and feeds every derived value. The gun chance is -1 when the guns style
        // is off, and a null from GearTiers.describeAll becomes "".
        if (!Factions.enabled() || !Adaptive.enabled()) return GearScorePayload.INACTIVE;
        Adaptive.Score s = Adaptive.score(player);
        float p = Adaptive.powerFor(player);
        boolean ev = Config.FW_EVENTS_ENABLED.get();
        return new GearScorePayload(true,
                round(s.total()), round(s.armor()), round(s.melee()),
                round(s.ranged()), round(p),
                round2(Adaptive.sizeFactor(p)),
                round(Adaptive.bonusHealth(p, false)), round(Adaptive.bonusHealth(p, true)),
                round2(Adaptive.bonusArmor(p)), round2(Adaptive.bonusToughness(p)),
                (AdaptiveStyles.guns() ? round2(Adaptive.gunChance(p)) : -1f),
                round2(Adaptive.playerDamage(p)),
                min(ev, Config.FW_EVENT_BATTLE), min(ev, Config.FW_EVENT_HUNT),
                min(ev, Config.FW_EVENT_AMBUSH), min(ev, Config.FW_EVENT_SIEGE),
                s.bestWeapon(), s.bestLoaded(),
                round(s.magic()), Objects.requireNonNullElse(GearTiers.describeAll(p), ""),
                AdaptiveStyles.describe());
    }

    /** -1 = «не участвует» (события выключены глобально или в конфиге события). */
    private static int min(boolean events, Config.EventSettings e) {
        // Example: with events enabled globally and the siege event enabled with a minimum of 150,
        // the result is 150. If either switch is off, the result is -1.
        return events && e.enabled.get() ? e.minGearScore.get() : -1;
    }

    /**
     * Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2. The result comes back as a
     * float.
     */
    private static float round(double v) { return Math.round(v); }
    /**
     * Keeps two decimals: 0.456 becomes 45.6, then 46, then 0.46.
     */
    private static float round2(double v) { return Math.round(v * 100) / 100f; }
}
