/*
 * Lets the defenders of a running siege spend their own coins between waves on help for the
 * defense, and then carries out what they bought. Each defender gets a chat button between waves;
 * clicking it leads to openCommand, which sends a shop payload. build fills that payload from
 * OFFERS, and applies, refusal and price decide which rows are shown and what they cost. buy
 * checks everything again, takes the coins, and calls apply, refunding the coins when apply
 * returns null. Every purchase is written into the war's warChest tag. The per-tick effects in
 * tick and the wave and combat hooks (onHit, onProjectile, waveFactor, onWaveStart, onWaveBeaten,
 * onFinish) read that same tag. Only CALTROPPED lives outside it, as in-memory state per war.
 */
package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.coins.Coins;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.guard.ModEntities;
import dev.lorvilor.mercenary.MercData;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.network.LordPayload;
import dev.lorvilor.network.WarChestPayload;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.platform.MobData;
import dev.lorvilor.platform.Net;
import dev.lorvilor.settlement.HeavyKnights;
import dev.lorvilor.settlement.LordWindow;
import dev.lorvilor.settlement.Residents;
import dev.lorvilor.settlement.Settlement;
import dev.lorvilor.settlement.SettlementDefense;
import dev.lorvilor.settlement.SettlementPlan;
import dev.lorvilor.settlement.SettlementType;
import dev.lorvilor.settlement.SettlementUpgrades;
import dev.lorvilor.teams.Teams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The war chest: defenders of a siege spend their own coins between waves on
 * help for the defense. Prices can scale with the wave power.
 */
public final class WarChest {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private WarChest() {}

    /**
     * Forgets every attacker that caltrops have already slowed, in all wars. This set is kept in
     * memory only and is not part of warChest, so after a reset each attacker can be slowed once
     * more.
     */
    static void reset() {
        CALTROPPED.clear();
    }

    /**
     * The id is both the config key for the price and the warChest key under which the bought
     * level is stored. max caps that level, and Integer.MAX_VALUE means there is no cap. text is
     * the fallback description when describe has no config-driven wording.
     */
    private record Offer(String id, String name, int max, String text) {}

    /**
     * build walks this list in order, so the order here is the order of the rows in the shop.
     * Offers with max 2 look up the price of their second level under a separate "_2" key.
     */
    private static final List<Offer> OFFERS = List.of(
            new Offer("watchfires", "Watchfires", 1,
                    "Fires along the walls: every attacker glows, even through walls, until the siege ends."),
            new Offer("caltrops", "Caltrops", 1,
                    "Spikes on the approach: attackers reaching the walls get Slowness II and Weakness I for 10 s."),
            new Offer("boiling_oil", "Boiling Oil", 1,
                    "When attackers crowd before the gate, oil pours down from the wall: damage, fire, slowness. Every 20 s."),
            new Offer("repair_gate", "Repair Gate", Integer.MAX_VALUE,
                    "Carpenters patch the gate: it holds one charge more. A fallen gate is rebuilt with one charge."),
            new Offer("bribed_sergeant", "Bribed Sergeant", 1,
                    "A bribed sergeant keeps part of the next wave in camp: fewer attackers. Next wave only."),
            new Offer("iron_will", "Iron Will", 2,
                    "All defenders, players and NPCs, get Resistance I (level 2: Resistance II) until the siege ends."),
            new Offer("barber_surgeon", "Barber-Surgeon", 2,
                    "All defenders get Regeneration I (level 2: Regeneration II) until the siege ends."),
            new Offer("blood_frenzy", "Blood Frenzy", 1,
                    "NPC defenders deal double damage and regenerate (Regeneration II), but take 50% more damage."),
            new Offer("hellfire_strike", "Hellfire Strike", 1,
                    "NPC defenders set attackers on fire: their arrows burn like Flame, their blades like Fire Aspect."),
            new Offer("militia", "Militia", 1,
                    "Villagers take up arms and fight until the siege ends."),
            new Offer("call_the_banners", "Call the Banners", 1,
                    "An allied faction sends soldiers who fight in the next wave, then ride home."),
            new Offer("sellswords", "Sellswords", 1,
                    "Mercenaries fight for the defenders until the siege ends."),
            new Offer("court_mage", "Court Mage", 1,
                    "A battle mage joins the defenders until the siege ends."),
            new Offer("sally_forth", "Sally Forth", 1,
                    "When the next wave arrives, the Heavy Knights ride out and attack for a while, then return."));

    // Persistent War fields (living only in War.warChest / Save)
    private static final String KEY_BRIBE_WAVE = "BribeWave";       // wave number the bribe is bought for
    /**
     * Holds wave + 1 at the time of purchase. onWaveBeaten dismisses the soldiers once that wave
     * is beaten.
     */
    private static final String KEY_BANNERS_WAVE = "BannersWave";
    private static final String KEY_BANNERS = "Banners";            // ListTag of UUIDs
    /**
     * Holds the ally's display name for the radio message when the soldiers ride home.
     */
    private static final String KEY_BANNERS_FACTION = "BannersFaction";
    /**
     * Compared with the running wave number to decide whether the sally fires in this wave.
     */
    private static final String KEY_SALLY_WAVE = "SallyWave";
    private static final String KEY_SALLY_UNTIL = "SallyUntil";     // end tick of an active sally
    private static final String KEY_OIL_READY = "OilReady";         // next tick boiling oil may pour
    private static final String KEY_OIL_WAVE = "OilWave";           // last wave the oil warning was radioed for

    /**
     * priceFactor divides the power by this and clamps the result to [PRICE_MIN, PRICE_MAX]. For
     * example, power 300 gives 1.5, and power 50 gives 0.25, which is clamped to 0.5.
     */
    private static final double PRICE_BASE = 200.0;
    private static final double PRICE_MIN = 0.5;
    private static final double PRICE_MAX = 2.0;
    private static final int BLESSING_TICKS = 600;                  // 30 s, renewed by the tick
    private static final int BLESSING_RENEW = 200;                  // renew when under 10 s remain
    /**
     * Radius around the war center for finding owned mercenaries when there is no settlement. Also
     * the reach within which a knight starting a sally picks its first target.
     */
    private static final double MERC_RANGE = 96.0;
    /**
     * Added to the settlement's outer radius, so caltrops hit slightly outside the walls as well.
     */
    private static final double CALTROPS_MARGIN = 10.0;
    private static final double CALTROPS_BASE_RANGE = 24.0;         // without a settlement
    /**
     * 200 ticks, so the Slowness and Weakness from caltrops last 10 s.
     */
    private static final int CALTROPS_TICKS = 200;
    /**
     * Oil hits attackers within 5 blocks of the gate front horizontally and within 5 blocks
     * vertically. It pours only when at least OIL_CROWD are there. Each pour starts a cooldown of
     * 400 ticks (20 s) and deals 6 damage.
     */
    private static final double OIL_RADIUS = 5.0;
    private static final int OIL_CROWD = 2;
    private static final long OIL_COOLDOWN = 400L;
    private static final float OIL_DAMAGE = 6.0F;
    /**
     * A sally starts once any attacker is within the outer radius plus 24 blocks, or in any case
     * 400 ticks (20 s) after the wave started.
     */
    private static final double SALLY_TRIGGER = 24.0;
    private static final long SALLY_DELAY = 400L;
    private static final double HELPER_RANGE = 24.0;
    /**
     * Names the max-health modifier that spawnCourtMage uses to set the mage's total health to
     * MAGE_HEALTH.
     */
    private static final ResourceLocation MAGE_HEALTH_ID = Ids.of("lorvilor", "court_mage_health");
    private static final double MAGE_HEALTH = 60.0;

    /**
     * Maps a war id to the UUIDs of the attackers already caltropped in the current wave, so each
     * attacker is slowed once per wave. onWaveBeaten, onFinish and reset clear it.
     */
    private static final Map<Integer, Set<UUID>> CALTROPPED = new HashMap<>();

    /**
     * Shop ids with this prefix are settlement upgrades and not offers. For example, "upgrade:x"
     * is sent to buyUpgrade with id "x".
     */
    public static final String UPGRADE_PREFIX = "upgrade:";

    /**
     * Checks isLoaded first, so no config value is read before the spec is loaded. The war chest
     * also turns off whenever coins are disabled.
     */
    public static boolean enabled() {
        return Config.SPEC.isLoaded() && Config.FW_WAR_CHEST.get() && Coins.enabled();
    }

    /**
     * A linear search by id. It returns null for an unknown id, and buy treats that as an invalid
     * request.
     */
    private static Offer offer(String id) {
        for (Offer offer : OFFERS) {
            if (offer.id().equals(id)) {
                return offer;
            }
        }
        return null;
    }

    /**
     * CompoundTag.getInt returns 0 for a missing key, so an offer that was never bought has level
     * 0.
     */
    static int level(War war, String id) {
        return war.warChest.getInt(id);
    }

    /** Defenders of a war: players on the defending side, or the owner and team of a base siege. */
    public static boolean isDefender(War war, UUID uuid) {
        boolean defend = war.side(1).hostilePlayers.contains(uuid)
                || (war.settlement == 0 && war.owner != null
                && (uuid.equals(war.owner) || Teams.sameTeam(war.owner, uuid)));
        return defend && !war.side(0).hostilePlayers.contains(uuid);
    }

    /**
     * Open only between waves: the siege is running, fewer than 5 waves have come, the next wave
     * is scheduled (nextWaveTick >= 0), and its tick has not yet arrived. For example, with wave
     * 2, nextWaveTick 1000 and now 900, the chest is open. At now 1000 it is closed.
     */
    static boolean isOpen(War war, long now) {
        return war.isSiege() && war.isRunning()
                && war.wave < 5 && war.nextWaveTick >= 0 && now < war.nextWaveTick;
    }

    /** 1.0 at 200 Power, up to 0.5x cheaper and 2x more expensive. */
    static double priceFactor(War war) {
        // With scaling off, or while the power is unknown (negative), every price stays at its
        // base.
        if (!Config.FW_WAR_CHEST_SCALING.get() || war.power < 0) {
            return 1.0;
        }
        return Mth.clamp(war.power / PRICE_BASE, PRICE_MIN, PRICE_MAX);
    }

    /**
     * Returns -1 when the config has no entry for the key. price and applies both treat that as a
     * disabled offer.
     */
    private static int basePrice(String key) {
        ModConfigSpec.IntValue value = Config.FW_WAR_CHEST_PRICES.get(key);
        return value == null ? -1 : value.get();
    }

    /** Scaled price of the next level; -1 = disabled, 0 = free. */
    private static long price(War war, Offer offer, int level) {
        // Only the second level of a two-level offer uses its own key. For example, iron_will
        // bought once is priced from "iron_will_2". Offers with max 1 or no cap always use the
        // plain id.
        int base = basePrice(level >= 1 && offer.max() == 2 ? offer.id() + "_2" : offer.id());
        if (base < 0) {
            return -1;
        }
        if (base == 0) {
            return 0;
        }
        // The base price is scaled by the power and rounded. For example, base 150 at power 300
        // costs round(150 × 1.5) = 225, and at power 800 it costs round(150 × 2.0) = 300.
        return Math.max(1, Math.round(base * priceFactor(war)));
    }

    /**
     * Decides whether an offer can ever fit this siege, so that it is listed at all. Conditions
     * that change over time are left to refusal. An offer whose plain price key is disabled is
     * hidden entirely.
     */
    private static boolean applies(ServerLevel level, War war, Offer offer) {
        if (basePrice(offer.id()) < 0) {
            return false;
        }
        // For a base siege there is no settlement and so no plan. That hides the gate offers,
        // sally_forth and militia there.
        Settlement settlement = SettlementSieges.settlement(level, war);
        SettlementPlan plan = settlement == null ? null : SettlementSieges.plan(level, war);
        return switch (offer.id()) {
            case "repair_gate", "boiling_oil" -> plan != null && !plan.gates.isEmpty();
            case "sally_forth" -> plan != null && !plan.gates.isEmpty()
                    && SettlementUpgrades.knights(settlement) > 0;
            case "militia" -> {
                // only villages ask their villagers for war
                Faction faction = settlement == null ? null : FactionRegistry.get(settlement.faction);
                yield faction != null && "villagers".equals(faction.family());
            }
            case "court_mage" -> IronSpells.active();
            default -> true;
        };
    }

    /** Reason the offer is not sellable right now, e.g. already used up. */
    private static String refusal(ServerLevel level, War war, Offer offer, ServerPlayer buyer) {
        // Returns the text shown in place of the price, or null when the offer can be bought now.
        // The per-wave offers compare their stored wave with next, so each can be bought again
        // once per wave. repair_gate has no level cap and is limited only by whether some gate can
        // be repaired.
        int have = level(war, offer.id());
        int next = war.wave + 1;
        return switch (offer.id()) {
            case "bribed_sergeant" -> war.warChest.getInt(KEY_BRIBE_WAVE) == next
                    ? "The sergeant is already paid for wave " + next + "." : null;
            case "call_the_banners" -> war.warChest.getInt(KEY_BANNERS_WAVE) == next
                    ? "The banners already march for wave " + next + "."
                    : (bannerFactions(war, buyer).isEmpty() ? "No allied faction can answer the call." : null);
            case "sally_forth" -> war.warChest.getInt(KEY_SALLY_WAVE) == next
                    ? "The knights already ride out in wave " + next + "."
                    : (knights(level, war).isEmpty() ? "No Heavy Knights left." : null);
            case "repair_gate" -> SettlementSieges.canRepairGate(level, war) ? null : "The gates are whole.";
            case "boiling_oil" -> have >= offer.max()
                    ? "Bought."
                    : (SettlementSieges.currentGate(level, war) == null ? "All gates have fallen." : null);
            default -> have >= offer.max() ? (offer.max() > 1 ? "Highest level." : "Bought.") : null;
        };
    }

    // ---------- opening the shop ----------

    /** Opens the war chest of a siege; returns an error message, or null when it was opened. */
    public static Component openCommand(ServerPlayer player, int warId) {
        // The war is looked up before the enabled check, but the messages are checked in order:
        // disabled, then over, then not a defender, then too far. A null return means the shop
        // payload was sent.
        War war = WarManager.get(warId);
        if (!enabled()) {
            return Component.literal("The war chest is disabled on this server.").withStyle(ChatFormatting.RED);
        }
        if (war == null || !war.isSiege() || !war.isRunning()) {
            return Component.literal("That siege is over.").withStyle(ChatFormatting.RED);
        }
        if (!isDefender(war, player.getUUID())) {
            return Component.literal("Only the defenders can use their war chest.").withStyle(ChatFormatting.RED);
        }
        // The player must be in the war's dimension and within notice range of the war center. buy
        // and buyUpgrade repeat the same check.
        if (player.level().dimension() != war.dimension
                || !Notices.isInRange(player, Vec3.atCenterOf(war.center))) {
            return Component.literal("You are too far away from that siege.").withStyle(ChatFormatting.RED);
        }
        open(player, war);
        return null;
    }

    public static void open(ServerPlayer player, War war) {
        Net.sendToPlayer(player, build(player, war));
    }

    /**
     * Builds the whole shop state for one player: the place and enemy names, the player's balance,
     * the price factor, the power, the wave status, the rows, and the settlement upgrades.
     */
    private static WarChestPayload build(ServerPlayer player, War war) {
        ServerLevel level = player.serverLevel();
        long now = WarManager.now(level.getServer());
        boolean open = isOpen(war, now);
        Settlement settlement = SettlementSieges.settlement(level, war);
        String place;
        if (settlement != null) {
            Faction faction = FactionRegistry.get(settlement.faction);
            String kind = settlement.type == SettlementType.CASTLE ? "Castle town" : "Village";
            place = kind + " #" + settlement.id + " of the "
                    + (faction == null ? settlement.faction : faction.name());
        } else {
            place = war.ownerName.isEmpty() ? "Your base" : "Base of " + war.ownerName;
        }
        Faction attackers = FactionRegistry.get(war.side(1).faction);
        String against = "against the " + (attackers == null ? war.side(1).faction : attackers.name());
        int seconds = -1;
        String status;
        if (open) {
            // Ticks are turned into seconds, rounded up. For example, 41 ticks left gives (41 +
            // 19) / 20 = 3 s.
            seconds = (int) Math.max(0, (war.nextWaveTick - now + 19) / 20);
            status = "Wave " + (war.wave + 1) + " arrives in";
        } else if (war.wave >= 5) {
            status = "The last wave is here. Nothing more can be bought.";
        } else {
            // The chest is not open and fewer than 5 waves have come, so a wave is attacking.
            status = "Wave " + war.wave + " is attacking. The chest opens again when it is beaten.";
        }
        List<WarChestPayload.Row> rows = new ArrayList<>();
        for (Offer offer : OFFERS) {
            if (!applies(level, war, offer)) {
                continue;
            }
            int have = level(war, offer.id());
            String note = refusal(level, war, offer, player);
            long cost = price(war, offer, have);
            // These three offers have no level key of their own. They show level 1 only if they
            // were bought for the coming wave, and they drop back to 0 once that wave has started.
            boolean perWave = offer.id().equals("bribed_sergeant")
                    || offer.id().equals("call_the_banners") || offer.id().equals("sally_forth");
            int shownLevel = perWave ? (perWaveDone(war, offer.id()) ? 1 : 0) : have;
            // An offer with no cap is sent with max 0.
            int max = offer.max() == Integer.MAX_VALUE ? 0 : offer.max();
            // When a refusal exists, its text becomes the note and the cost is sent as -1.
            // Otherwise the note is empty and the scaled cost is shown.
            rows.add(new WarChestPayload.Row(offer.id(), offer.name(), shownLevel, max,
                    describe(war, offer), note == null ? "" : note, note == null ? cost : -1));
        }
        List<LordPayload.Upgrade> upgrades = settlement != null ? LordWindow.upgrades(settlement) : List.of();
        // The price factor is sent as a percentage, so 1.5 becomes 150. An unknown power is sent
        // as -1.
        return new WarChestPayload(war.id, place, against, Coins.balance(player),
                (int) Math.round(priceFactor(war) * 100),
                war.power < 0 ? -1 : Math.round(war.power),
                status, seconds, open, rows, upgrades);
    }

    /**
     * True when this per-wave offer has already been bought for wave + 1, using the same key
     * comparison as refusal.
     */
    private static boolean perWaveDone(War war, String id) {
        int next = war.wave + 1;
        return switch (id) {
            case "bribed_sergeant" -> war.warChest.getInt(KEY_BRIBE_WAVE) == next;
            case "call_the_banners" -> war.warChest.getInt(KEY_BANNERS_WAVE) == next;
            case "sally_forth" -> war.warChest.getInt(KEY_SALLY_WAVE) == next;
            default -> false;
        };
    }

    /**
     * Five offers put their current config numbers into the description. The rest use their fixed
     * text.
     */
    private static String describe(War war, Offer offer) {
        return switch (offer.id()) {
            case "bribed_sergeant" -> "A bribed sergeant keeps " + Config.FW_WAR_CHEST_BRIBE.get()
                    + "% of the next wave in camp. Buy it again for every wave.";
            case "militia" -> Config.FW_WAR_CHEST_MILITIA.get()
                    + " villagers take up arms and fight until the siege ends.";
            case "call_the_banners" -> "An allied faction sends " + Config.FW_WAR_CHEST_BANNERS.get()
                    + " soldiers. They fight in the next wave, then ride home.";
            case "sellswords" -> Config.FW_WAR_CHEST_SELLSWORDS.get()
                    + " mercenaries fight for the defenders until the siege ends.";
            case "sally_forth" -> "When the next wave arrives, the Heavy Knights ride out and attack for "
                    + Config.FW_WAR_CHEST_SALLY.get() + " s, then return behind the walls.";
            default -> offer.text();
        };
    }

    // ---------- buying ----------

    public static void buy(ServerPlayer player, int warId, String id) {
        // Upgrade ids are routed off before the offer lookup. A null war for them is handled
        // inside buyUpgrade.
        War war = WarManager.get(warId);
        if (id.startsWith(UPGRADE_PREFIX)) {
            buyUpgrade(player, war, id.substring(UPGRADE_PREFIX.length()));
            return;
        }
        Offer offer = offer(id);
        // An invalid or stale request closes the player's container without a message.
        if (war == null || offer == null || !enabled() || !war.isSiege() || !war.isRunning()
                || !isDefender(war, player.getUUID())
                || player.level().dimension() != war.dimension
                || !Notices.isInRange(player, Vec3.atCenterOf(war.center))) {
            player.closeContainer();
            return;
        }
        ServerLevel level = player.serverLevel();
        long now = WarManager.now(level.getServer());
        // Clicks that arrive after a wave has begun are refused. The shop is reopened so that the
        // client shows the closed state.
        if (!isOpen(war, now)) {
            player.displayClientMessage(Component.literal("The war chest is closed while a wave attacks.")
                    .withStyle(ChatFormatting.RED), true);
            open(player, war);
            return;
        }
        if (!applies(level, war, offer)) {
            open(player, war); // stale click; show the fresh shop instead
            return;
        }
        String reason = refusal(level, war, offer, player);
        if (reason != null) {
            player.displayClientMessage(Component.literal(reason).withStyle(ChatFormatting.RED), true);
            open(player, war);
            return;
        }
        // The price is computed only after refusal has passed. If the offer was disabled between
        // listing and click, the cost is -1 and only the shop is refreshed.
        int have = level(war, offer.id());
        long cost = price(war, offer, have);
        if (cost < 0) {
            open(player, war);
            return;
        }
        // The coins are taken before apply runs, so a failed take never grants the offer. A failed
        // apply gives the same amount back below.
        if (!Coins.take(player, cost)) {
            player.displayClientMessage(Component.literal("You need " + Coins.format(cost) + ".")
                    .withStyle(ChatFormatting.RED), true);
            open(player, war);
            return;
        }
        String done = apply(level, war, offer, player);
        if (done == null) {
            // nothing happened; refund coins and show the shop again
            Coins.add(player, cost);
            player.displayClientMessage(Component.literal("That didn't work out right now. Your coins are back.")
                    .withStyle(ChatFormatting.RED), true);
            open(player, war);
            return;
        }
        // Marks the war data for saving, because apply has changed warChest.
        WarManager.setDirty();
        level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.8f, 1.4f);
        level.playSound(null, player.blockPosition(), SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 0.8f, 1.0f);
        MutableComponent message = Component.literal("[War Chest] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(player.getGameProfile().getName()).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" bought ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(offer.name() + levelSuffix(war, offer)).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" (" + Coins.format(cost) + "): " + done).withStyle(ChatFormatting.GRAY));
        // The buyer is added to the defenders, and the LinkedHashSet makes sure each recipient
        // gets the announcement only once.
        Set<ServerPlayer> told = new LinkedHashSet<>(SiegeManager.defenders(level, war));
        told.add(player);
        for (ServerPlayer defender : told) {
            defender.sendSystemMessage(message);
        }
        open(player, war); // refresh the shop
    }

    /** Settlement upgrades are bought through the lord window. */
    private static void buyUpgrade(ServerPlayer player, War war, String id) {
        // The same validity checks as buy. A base siege then returns quietly, because only
        // settlements have upgrades.
        if (war == null || !enabled() || !war.isSiege() || !war.isRunning()
                || !isDefender(war, player.getUUID())
                || player.level().dimension() != war.dimension
                || !Notices.isInRange(player, Vec3.atCenterOf(war.center))) {
            player.closeContainer();
            return;
        }
        ServerLevel level = player.serverLevel();
        Settlement settlement = SettlementSieges.settlement(level, war);
        if (settlement == null) {
            return;
        }
        if (!isOpen(war, WarManager.now(level.getServer()))) {
            player.displayClientMessage(Component.literal("The war chest is closed while a wave attacks.")
                    .withStyle(ChatFormatting.RED), true);
            open(player, war);
            return;
        }
        // LordWindow.buyUpgrade returns a description on success, or null. In either case the shop
        // is reopened, because the balance may have changed.
        String done = LordWindow.buyUpgrade(player, settlement, id, player.blockPosition());
        if (done != null) {
            WarManager.setDirty();
            MutableComponent message = Component.literal("[War Chest] ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(player.getGameProfile().getName()).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" upgraded the settlement: ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(done).withStyle(ChatFormatting.YELLOW));
            Set<ServerPlayer> told = new LinkedHashSet<>(SiegeManager.defenders(level, war));
            told.add(player);
            for (ServerPlayer defender : told) {
                defender.sendSystemMessage(message);
            }
        }
        open(player, war); // coins changed: refresh the shop
    }

    /**
     * Adds " II" only to a two-level offer at level 2. buy calls it after apply, so it reflects
     * the level just bought.
     */
    private static String levelSuffix(War war, Offer offer) {
        return offer.max() == 2 && level(war, offer.id()) == 2 ? " II" : "";
    }

    /** Applies one purchase; returns a human-readable result or null when it failed. */
    private static String apply(ServerLevel level, War war, Offer offer, ServerPlayer buyer) {
        // The four special offers keep their own keys and never raise their level entry. The
        // spawning offers set level 1 only after something actually spawned, so a failed spawn
        // leaves the offer buyable and the coins are refunded. All other offers go up by one
        // level.
        CompoundTag chest = war.warChest;
        int next = war.wave + 1;
        switch (offer.id()) {
            case "repair_gate" -> {
                return SettlementSieges.repairGate(level, war);
            }
            case "bribed_sergeant" -> {
                // Stores the wave the bribe applies to, not a flag. waveFactor and onWaveStart
                // compare against that wave number.
                chest.putInt(KEY_BRIBE_WAVE, next);
                return "wave " + next + " comes with " + Config.FW_WAR_CHEST_BRIBE.get() + "% fewer attackers.";
            }
            case "call_the_banners" -> {
                return callBanners(level, war, buyer);
            }
            case "sally_forth" -> {
                chest.putInt(KEY_SALLY_WAVE, next);
                // Clears any sally end tick that might still be left over, so tickSally starts
                // from the idle state.
                chest.remove(KEY_SALLY_UNTIL);
                return "the Heavy Knights ride out when wave " + next + " arrives.";
            }
            case "militia" -> {
                int spawned = spawnMilitia(level, war);
                if (spawned <= 0) {
                    return null;
                }
                chest.putInt(offer.id(), 1);
                return spawned + " villagers take up arms.";
            }
            case "sellswords" -> {
                int spawned = spawnSellswords(level, war, buyer);
                if (spawned <= 0) {
                    return null;
                }
                chest.putInt(offer.id(), 1);
                return spawned + " mercenaries join the defenders.";
            }
            case "court_mage" -> {
                if (!spawnCourtMage(level, war)) {
                    return null;
                }
                chest.putInt(offer.id(), 1);
                return "a battle mage joins the defenders.";
            }
            default -> {
                int have = level(war, offer.id());
                chest.putInt(offer.id(), have + 1);
                return switch (offer.id()) {
                    case "watchfires" -> "every attacker glows.";
                    case "caltrops" -> "the approach is full of spikes.";
                    case "boiling_oil" -> "cauldrons of oil wait on the gate.";
                    case "iron_will" -> "Resistance " + (have + 1 == 2 ? "II" : "I") + " for all defenders.";
                    case "barber_surgeon" -> "Regeneration " + (have + 1 == 2 ? "II" : "I") + " for all defenders.";
                    case "blood_frenzy" -> "the NPC defenders fight in a blood frenzy.";
                    case "hellfire_strike" -> "the NPC defenders strike with fire.";
                    default -> offer.text();
                };
            }
        }
    }

    // ---------- offering between waves ----------

    /** Every defender gets the war chest button in chat. */
    static void offer(ServerLevel level, War war) {
        // Nothing is offered once the fifth wave has come, because isOpen stays false from then
        // on.
        if (!enabled() || war.wave >= 5) {
            return;
        }
        for (ServerPlayer player : SiegeManager.defenders(level, war)) {
            offerTo(player, war);
        }
    }

    /** Offers the war chest again to one defender. */
    public static void offerAfterChoice(ServerPlayer player, int warId) {
        // Checks only that the war is running, not that it is a siege. The shop itself enforces
        // the siege check when it is opened.
        War war = WarManager.get(warId);
        if (war != null && enabled() && war.isRunning()
                && isDefender(war, player.getUUID()) && war.wave < 5) {
            offerTo(player, war);
        }
    }

    /**
     * The gold button runs "/siege warchest <id>" when clicked. The hover text explains what it
     * does.
     */
    private static void offerTo(ServerPlayer player, War war) {
        MutableComponent button = Component.literal("[War Chest]")
                .withStyle(style -> style.withColor(ChatFormatting.GOLD).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/siege warchest " + war.id))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Buy help for the defenders with your coins. Open before each wave."))));
        player.sendSystemMessage(Component.literal("[Siege] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Spend coins on the defense until the next wave arrives: ")
                        .withStyle(ChatFormatting.GRAY))
                .append(button));
    }

    // ---------- effects ----------

    /** Full per-tick effect handling for one active siege with a war chest. */
    static void tick(ServerLevel level, War war, long now) {
        // An empty warChest means nothing has been bought, so the whole tick is skipped. Effects
        // that need a gate or knights run only for settlement sieges.
        CompoundTag chest = war.warChest;
        if (chest.isEmpty() || !war.isRunning()) {
            return;
        }
        Settlement settlement = SettlementSieges.settlement(level, war);
        tickBlessings(level, war, settlement);
        if (level(war, "watchfires") > 0) {
            for (Mob mob : attackers(level, war)) {
                // Glowing lasts 60 ticks and is renewed on every tick while watchfires are owned,
                // so it never runs out during the siege.
                mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false));
            }
        }
        if (level(war, "caltrops") > 0) {
            tickCaltrops(level, war, settlement);
        }
        if (level(war, "boiling_oil") > 0 && settlement != null) {
            tickOil(level, war, now);
        }
        if (settlement != null) {
            tickSally(level, war, settlement, now);
        }
        // Runs on 20 ticks out of every 40, which halves the cost of retargeting helpers.
        if (now % 40 < 20) { // helpers rethink at half rate
            assistHelpers(level, war);
        }
    }

    /** Iron Will, Barber-Surgeon and Blood Frenzy effects for defending players and NPCs. */
    private static void tickBlessings(ServerLevel level, War war, Settlement settlement) {
        // A level becomes an effect amplifier as level - 1, so level 2 gives amplifier 1, which is
        // effect II. Players get only Iron Will and Barber-Surgeon. The NPCs from defenderNpcs can
        // also get Regeneration from frenzy.
        int will = level(war, "iron_will");
        int barber = level(war, "barber_surgeon");
        boolean frenzy = level(war, "blood_frenzy") > 0;
        if (will <= 0 && barber <= 0 && !frenzy) {
            return;
        }
        if (will > 0 || barber > 0) {
            for (ServerPlayer player : SiegeManager.defenders(level, war)) {
                if (will > 0) {
                    keep(player, MobEffects.DAMAGE_RESISTANCE, will - 1);
                }
                if (barber > 0) {
                    keep(player, MobEffects.REGENERATION, barber - 1);
                }
            }
        }
        for (Mob mob : defenderNpcs(level, war, settlement)) {
            if (will > 0) {
                keep(mob, MobEffects.DAMAGE_RESISTANCE, will - 1);
            }
            // frenzy grants Regeneration II, except to the commander
            int regen = Math.min(1, Math.max(barber - 1, frenzy && !mob.getUUID().equals(war.commander) ? 1 : -1));
            if (regen >= 0) {
                keep(mob, MobEffects.REGENERATION, regen);
            }
        }
    }

    /** Renews an effect only when it runs low; stronger or infinite effects stay untouched. */
    private static void keep(LivingEntity entity, Holder<MobEffect> effect, int amplifier) {
        MobEffectInstance current = entity.getEffect(effect);
        if (current == null
                || (current.getAmplifier() <= amplifier && current.getDuration() >= 0
                    && (current.getAmplifier() != amplifier || current.getDuration() < BLESSING_RENEW))) {
            entity.addEffect(new MobEffectInstance(effect, BLESSING_TICKS, amplifier, true, false, true));
        }
    }

    private static void tickCaltrops(ServerLevel level, War war, Settlement settlement) {
        // Each attacker is caught once per wave, the first time it stands on the ground inside the
        // ring. An attacker in the air is skipped and can be caught on a later tick.
        Set<UUID> hit = CALTROPPED.computeIfAbsent(war.id, k -> new HashSet<>());
        double range = settlement != null ? settlement.outerRadius + CALTROPS_MARGIN : CALTROPS_BASE_RANGE;
        Vec3 center = Vec3.atCenterOf(war.center);
        for (Mob mob : attackers(level, war)) {
            if (hit.contains(mob.getUUID())) {
                continue;
            }
            double dx = mob.getX() - center.x;
            double dz = mob.getZ() - center.z;
            // Only horizontal distance is compared, squared against the squared range, so height
            // does not matter.
            if (dx * dx + dz * dz > range * range || !mob.onGround()) {
                continue;
            }
            hit.add(mob.getUUID());
            mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, CALTROPS_TICKS, 1));
            mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, CALTROPS_TICKS, 0));
            level.sendParticles(ParticleTypes.CRIT, mob.getX(), mob.getY() + 0.2, mob.getZ(),
                    10, 0.3, 0.1, 0.3, 0.1);
            level.playSound(null, mob.blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.HOSTILE, 0.6f, 1.5f);
        }
    }

    private static void tickOil(ServerLevel level, War war, long now) {
        // Oil pours only while a wave is attacking (nextWaveTick < 0) and its cooldown has passed.
        // A missing OilReady reads as 0, so the first pour is ready at once.
        if (war.nextWaveTick >= 0 || now < war.warChest.getLong(KEY_OIL_READY)) {
            return;
        }
        SettlementPlan.Gate gate = SettlementSieges.currentGate(level, war);
        if (gate == null) {
            return;
        }
        Vec3 zone = SettlementSieges.front(gate);
        List<Mob> below = new ArrayList<>();
        for (Mob mob : attackers(level, war)) {
            double dx = mob.getX() - zone.x;
            double dz = mob.getZ() - zone.z;
            if (dx * dx + dz * dz <= OIL_RADIUS * OIL_RADIUS
                    && Math.abs(mob.getY() - zone.y) <= OIL_RADIUS) {
                below.add(mob);
            }
        }
        // A single attacker at the gate is not enough. At least two must crowd the zone.
        if (below.size() < OIL_CROWD) {
            return;
        }
        // The cooldown is stored and saved before the effects run, so the next pour comes at the
        // earliest 400 ticks later.
        war.warChest.putLong(KEY_OIL_READY, now + OIL_COOLDOWN);
        WarManager.setDirty();
        pourEffect(level, gate, zone);
        for (Mob mob : below) {
            mob.hurt(level.damageSources().inFire(), OIL_DAMAGE);
            ignite(mob, 6);
            mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 2));
        }
        // OilWave stores the wave that was last announced, so later pours in the same wave stay
        // silent.
        if (war.warChest.getInt(KEY_OIL_WAVE) != war.wave) { // one warning per wave, not one per pour
            war.warChest.putInt(KEY_OIL_WAVE, war.wave);
            Notices.radio(level, Vec3.atCenterOf(war.center), war.owner,
                    "Boiling oil on the gate! Let them have it!");
        }
    }

    /** Column of lava drops from the top of the gate onto the oiled zone. */
    private static void pourEffect(ServerLevel level, SettlementPlan.Gate gate, Vec3 zone) {
        // Averages the centers of the breachable gate blocks and takes the highest of them plus 2
        // as the top of the pour. The lip then moves 1.2 blocks from that center toward the zone.
        // With no breachable block there is no effect. With the zone almost straight below, the
        // direction is zero and the lip stays at the center.
        int top = Integer.MIN_VALUE;
        double sx = 0;
        double sz = 0;
        int count = 0;
        for (int i = 0; i < gate.blocks.size(); i++) {
            if (!gate.breachable(i)) {
                continue;
            }
            long[] pos = gate.blocks.get(i);
            top = Math.max(top, (int) pos[1]);
            sx += pos[0] + 0.5;
            sz += pos[2] + 0.5;
            count++;
        }
        if (count == 0) {
            return;
        }
        Vec3 gateCenter = new Vec3(sx / count, top + 2.0, sz / count);
        Vec3 out = new Vec3(zone.x - gateCenter.x, 0, zone.z - gateCenter.z);
        Vec3 dir = out.lengthSqr() < 1.0e-4 ? Vec3.ZERO : out.normalize();
        Vec3 lip = gateCenter.add(dir.scale(1.2));
        // Lava drops are emitted every 0.5 blocks from the lip down to the zone height. For a lip
        // 6 blocks above the zone, that is 12 bursts.
        for (double y = lip.y; y > zone.y; y -= 0.5) { // thick steady fall
            level.sendParticles(ParticleTypes.FALLING_LAVA, lip.x, y, lip.z, 4, 0.8, 0.1, 0.8, 0.0);
        }
        level.sendParticles(ParticleTypes.LAVA, zone.x, zone.y + 0.3, zone.z, 25, 2.5, 0.2, 2.5, 0.0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, zone.x, zone.y + 0.5, zone.z, 30, 2.5, 0.5, 2.5, 0.02);
        level.sendParticles(ParticleTypes.FLAME, zone.x, zone.y + 0.2, zone.z, 30, 2.5, 0.1, 2.5, 0.01);
        BlockPos at = BlockPos.containing(zone);
        level.playSound(null, BlockPos.containing(lip), SoundEvents.BUCKET_EMPTY_LAVA, SoundSource.BLOCKS, 2.0f, 0.7f);
        level.playSound(null, at, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 1.5f, 0.8f);
        level.playSound(null, at, SoundEvents.FIRE_AMBIENT, SoundSource.BLOCKS, 2.0f, 1.0f);
    }

    /** True while the knights of a besieged settlement are out on a sally. */
    public static boolean sallying(int settlementId) {
        // SallyUntil is above 0 only between startSally and endSally, which removes it.
        War war = SettlementSieges.siegeOf(settlementId);
        return war != null && war.warChest.getLong(KEY_SALLY_UNTIL) > 0;
    }

    /**
     * The residents of the besieged settlement whose role is KNIGHT. The list is empty for a base
     * siege.
     */
    private static List<Mob> knights(ServerLevel level, War war) {
        Settlement settlement = SettlementSieges.settlement(level, war);
        List<Mob> knights = new ArrayList<>();
        if (settlement == null) {
            return knights;
        }
        for (Mob mob : Residents.residents(level, settlement)) {
            if (Residents.role(mob) == Residents.Role.KNIGHT) {
                knights.add(mob);
            }
        }
        return knights;
    }

    /**
     * While a sally runs, it ends when its time is up or when the wave is over (the next wave is
     * scheduled). Until then, any knight without a living target is pointed at the nearest
     * attacker within 64 blocks.
     */
    private static void tickSally(ServerLevel level, War war, Settlement settlement, long now) {
        CompoundTag chest = war.warChest;
        long until = chest.getLong(KEY_SALLY_UNTIL);
        if (until > 0) {
            if (now >= until || war.nextWaveTick >= 0) {
                endSally(level, war);
                return;
            }
            // keep the knights on the attackers
            List<Mob> attackers = attackers(level, war);
            for (Mob knight : knights(level, war)) {
                LivingEntity target = knight.getTarget();
                if (target != null && target.isAlive()) {
                    continue;
                }
                Mob nearest = nearest(knight, attackers, 64.0);
                if (nearest != null) {
                    knight.setTarget(nearest);
                }
            }
            return;
        }
        // A sally starts only in the wave it was bought for. buy stored wave + 1, which equals
        // war.wave once that wave is running. It also needs a wave in progress and no earlier
        // sally in this wave.
        if (chest.getInt(KEY_SALLY_WAVE) != war.wave || war.wave <= 0 || war.nextWaveTick >= 0
                || chest.getBoolean("SallyDone" + war.wave)) {
            return;
        }
        // trigger: the attackers have reached the walls, or 20 s after the wave started
        boolean close = now - war.waveStartTick >= SALLY_DELAY;
        if (!close) {
            double range = settlement.outerRadius + SALLY_TRIGGER;
            Vec3 center = Vec3.atCenterOf(war.center);
            for (Mob mob : attackers(level, war)) {
                double dx = mob.getX() - center.x;
                double dz = mob.getZ() - center.z;
                if (dx * dx + dz * dz <= range * range) {
                    close = true;
                    break;
                }
            }
        }
        if (close) {
            startSally(level, war, now);
        }
    }

    private static void startSally(ServerLevel level, War war, long now) {
        CompoundTag chest = war.warChest;
        // The sally is marked done before the knights are checked, so an empty barracks radios its
        // message only once per wave.
        chest.putBoolean("SallyDone" + war.wave, true); // once per wave
        List<Mob> knights = knights(level, war);
        if (knights.isEmpty()) {
            Notices.radio(level, Vec3.atCenterOf(war.center), war.owner, "No knights left to ride out...");
            WarManager.setDirty();
            return;
        }
        int seconds = Config.FW_WAR_CHEST_SALLY.get();
        // The end tick comes from the configured seconds. For example, 30 s at tick 5000 ends at
        // tick 5600.
        chest.putLong(KEY_SALLY_UNTIL, now + seconds * 20L);
        WarManager.setDirty();
        // knights appear before the gate, sped up and strengthened for the sally
        SettlementPlan.Gate gate = SettlementSieges.currentGate(level, war);
        Vec3 out = gate == null ? null : SettlementSieges.front(gate);
        List<Mob> attackers = attackers(level, war);
        Settlement settlement = SettlementSieges.settlement(level, war);
        List<BlockPos> taken = new ArrayList<>();
        for (Mob knight : knights) {
            if (out != null) {
                // taken keeps the knights from being placed on the same spot. A knight without a
                // free spot fights from where it already stands.
                BlockPos spot = WarManager.findSpawnPos(level, knight.getType(), out, knight.getRandom(), taken);
                if (spot != null) {
                    taken.add(spot);
                    level.sendParticles(ParticleTypes.POOF, knight.getX(), knight.getY() + 1.0, knight.getZ(),
                            10, 0.3, 0.5, 0.3, 0.02);
                    knight.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
                }
            }
            knight.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, seconds * 20, 1, false, true));
            knight.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, seconds * 20, 0, false, true));
            if (settlement != null) {
                SettlementDefense.extendRange(knight, settlement);
            }
            Mob nearest = nearest(knight, attackers, MERC_RANGE);
            if (nearest != null) {
                knight.setTarget(nearest);
            }
        }
        BlockPos sound = out != null ? BlockPos.containing(out) : war.center;
        level.playSound(null, sound, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 3.0f, 0.8f);
        level.playSound(null, sound, SoundEvents.HORSE_GALLOP, SoundSource.NEUTRAL, 3.0f, 1.0f);
        Notices.radio(level, Vec3.atCenterOf(war.center), war.owner,
                "Sally forth! The knights ride out for " + seconds + " seconds!");
    }

    private static void endSally(ServerLevel level, War war) {
        // Removing the end tick first means sallying() reports false from here on, even while the
        // knights are still being moved.
        war.warChest.remove(KEY_SALLY_UNTIL);
        WarManager.setDirty();
        for (Mob knight : knights(level, war)) {
            knight.setTarget(null);
            BlockPos home = Residents.home(knight);
            if (home == null) {
                continue;
            }
            BlockPos stand = HeavyKnights.standSpot(level, home);
            BlockPos to = stand != null ? stand : home;
            // pull them home when far away or while a gate still stands
            if (knight.distanceToSqr(Vec3.atBottomCenterOf(to)) > 16 * 16
                    || SettlementSieges.currentGate(level, war) != null) {
                level.sendParticles(ParticleTypes.POOF, knight.getX(), knight.getY() + 1.0, knight.getZ(),
                        10, 0.3, 0.5, 0.3, 0.02);
                knight.teleportTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5);
            }
            // Speed and Strength are removed whatever their source, including effects the knight
            // had before the sally.
            knight.removeEffect(MobEffects.MOVEMENT_SPEED);
            knight.removeEffect(MobEffects.DAMAGE_BOOST);
        }
        // onFinish also calls endSally, and the message is suppressed once the war is no longer
        // running.
        if (war.isRunning()) {
            Notices.radio(level, Vec3.atCenterOf(war.center), war.owner,
                    "The knights are back behind the walls.");
        }
    }

    /** Defender helpers without a brain attack the nearest attacker in range; the commander is left alone. */
    private static void assistHelpers(ServerLevel level, War war) {
        // The attacker list is built only when the first idle helper is found, and the loop stops
        // once it is known to be empty. Helpers that already have a living target are left alone.
        List<Mob> attackers = null;
        for (UUID uuid : war.side(0).members) {
            if (uuid.equals(war.commander) || !(level.getEntity(uuid) instanceof Mob helper)
                    || !helper.isAlive() || FactionTargetGoal.usesBrain(helper)) {
                continue; // brain guards hunt on their own
            }
            LivingEntity target = helper.getTarget();
            if (target != null && target.isAlive()) {
                continue;
            }
            if (attackers == null) {
                attackers = attackers(level, war);
                if (attackers.isEmpty()) {
                    return;
                }
            }
            Mob nearest = nearest(helper, attackers, HELPER_RANGE);
            if (nearest != null) {
                helper.setTarget(nearest);
            }
        }
    }

    /**
     * Starts with range² as the best distance, so nothing beyond the range is ever chosen. Ties
     * keep the earlier candidate. Returns null when no candidate is in range.
     */
    private static Mob nearest(Mob from, List<Mob> candidates, double range) {
        Mob best = null;
        double bestDistance = range * range;
        for (Mob mob : candidates) {
            double distance = from.distanceToSqr(mob);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = mob;
            }
        }
        return best;
    }

    /** Attackers that are actually fighting, not fleeing and not engineers. */
    static List<Mob> attackers(ServerLevel level, War war) {
        // Only loaded, living mobs are kept, so players and unloaded members of side 1 are left
        // out, along with fleeing attackers and engineers.
        List<Mob> result = new ArrayList<>();
        for (UUID uuid : war.side(1).members) {
            if (war.fleeing.containsKey(uuid) || war.engineers.contains(uuid)) {
                continue;
            }
            if (level.getEntity(uuid) instanceof Mob mob && mob.isAlive()) {
                result.add(mob);
            }
        }
        return result;
    }

    /** NPC defenders of a war: armed residents, defending helpers, mercenaries of defenders. */
    static List<Mob> defenderNpcs(ServerLevel level, War war, Settlement settlement) {
        // Collects three groups, and the seen set removes duplicates between them: armed residents
        // (guards, knights, the leader), living mob members of side 0, and living mercenaries
        // around the war center whose owner is a defender.
        List<Mob> result = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        if (settlement != null) {
            for (Mob mob : Residents.residents(level, settlement)) {
                Residents.Role role = Residents.role(mob);
                if ((role == Residents.Role.GUARD || role == Residents.Role.KNIGHT
                        || role == Residents.Role.LEADER) && seen.add(mob.getUUID())) {
                    result.add(mob);
                }
            }
        }
        for (UUID uuid : war.side(0).members) { // helpers on the defending side
            if (level.getEntity(uuid) instanceof Mob mob && mob.isAlive() && seen.add(uuid)) {
                result.add(mob);
            }
        }
        // mercenaries owned by a defender
        double range = settlement != null ? settlement.outerRadius + 32 : MERC_RANGE;
        AABB box = new AABB(war.center).inflate(range);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && Mercenaries.isMercenary(m))) {
            UUID client = Mercenaries.data(mob).owner();
            if (!MercData.NO_OWNER.equals(client) && isDefender(war, client) && seen.add(mob.getUUID())) {
                result.add(mob);
            }
        }
        return result;
    }

    /** The siege a defending NPC fights in, if any. */
    private static War defendedBy(Entity entity) {
        // Finds the siege an NPC fights for. A resident settles this through its settlement and
        // counts only as a guard or knight. A war member counts on side 0 of a running siege,
        // unless it is the commander. An owned mercenary counts in the first running siege with
        // purchases in which its owner defends within 96 blocks.
        if (!(entity instanceof Mob mob) || !mob.isAlive()) {
            return null;
        }
        int settlementId = Residents.settlementId(mob);
        if (settlementId != 0) {
            Residents.Role role = Residents.role(mob);
            War war = SettlementSieges.siegeOf(settlementId);
            // A resident with any other role returns null here, without trying the member or
            // mercenary checks.
            return war != null && (role == Residents.Role.GUARD || role == Residents.Role.KNIGHT) ? war : null;
        }
        WarMember member = Factions.member(mob);
        if (member != null) {
            War war = WarManager.get(member.war());
            return war != null && war.isSiege() && war.isRunning()
                    && member.side() == 0 && !mob.getUUID().equals(war.commander) ? war : null;
        }
        if (Mercenaries.isMercenary(mob)) { // a mercenary owned by a defender
            UUID client = Mercenaries.data(mob).owner();
            if (MercData.NO_OWNER.equals(client)) {
                return null;
            }
            for (War war : WarManager.all()) {
                if (war.isSiege() && war.isRunning() && !war.warChest.isEmpty()
                        && isDefender(war, client)
                        && war.dimension == mob.level().dimension()
                        && mob.distanceToSqr(Vec3.atCenterOf(war.center)) < 96.0 * 96.0) {
                    return war;
                }
            }
        }
        return null;
    }

    /**
     * A player counts as an attacker when hostile to side 0, the defenders, and not also hostile
     * to side 1. A mob counts when its war membership is side 1 of this war.
     */
    static boolean isAttacker(War war, Entity entity) {
        if (entity instanceof Player player) {
            return war.side(0).hostilePlayers.contains(player.getUUID())
                    && !war.side(1).hostilePlayers.contains(player.getUUID());
        }
        WarMember member = Factions.member(entity);
        return member != null && member.war() == war.id && member.side() == 1;
    }

    // ---------- event helpers ----------

    /** Damage multiplier for a hit: blood frenzy doubles defender damage and raises the damage they take. */
    public static float onHit(LivingEntity victim, Entity attacker, DamageSource source) {
        // Returns a damage multiplier for the caller to apply. For example, with frenzy, a
        // defending NPC's 8-damage hit becomes 16, and a frenzied defender hit for 8 by an
        // attacker takes 12. When the attacker is a defending NPC, the victim check is skipped.
        if (attacker == null || attacker == victim || !Config.SPEC.isLoaded()) {
            return 1f;
        }
        float factor = 1f;
        War war = defendedBy(attacker);
        if (war != null && !war.warChest.isEmpty() && isAttacker(war, victim)) {
            if (level(war, "blood_frenzy") > 0) {
                factor = 2f;
            }
            // Arrows are left out here because onProjectile already sets them on fire when they
            // are shot.
            if (level(war, "hellfire_strike") > 0 && !(source.getDirectEntity() instanceof AbstractArrow)) {
                ignite(victim, 4); // blades burn on every hit
            }
            return factor;
        }
        war = defendedBy(victim);
        if (war != null && level(war, "blood_frenzy") > 0 && isAttacker(war, attacker)) {
            return 1.5f; // frenzied defenders also take more
        }
        return factor;
    }

    /** NPC defenders' arrows burn. */
    public static void onProjectile(Projectile projectile) {
        // A burning arrow sets what it hits on fire, as with Flame. Lighting the arrow for 100 s
        // keeps it burning for its whole flight.
        if (!(projectile instanceof AbstractArrow arrow) || !Config.SPEC.isLoaded()) {
            return;
        }
        War war = defendedBy(arrow.getOwner());
        if (war != null && level(war, "hellfire_strike") > 0) {
            ignite(arrow, 100);
        }
    }

    /**
     * A single entry point for all the fire set by Hellfire Strike and boiling oil.
     */
    private static void ignite(Entity entity, int seconds) {
        entity.igniteForSeconds(seconds);
    }

    /** Multiplies a wave's head count: the bribe keeps part of it in camp. */
    static double waveFactor(War war, int wave) {
        // Only the bribed wave is reduced. For example, a 25 % bribe gives 0.75, so 40 attackers
        // become 30 for that wave.
        return war.warChest.getInt(KEY_BRIBE_WAVE) == wave
                ? 1.0 - Config.FW_WAR_CHEST_BRIBE.get() / 100.0 : 1.0;
    }

    /** Radios the bribe when the bribed wave starts. */
    static void onWaveStart(ServerLevel level, War war, int wave) {
        if (war.warChest.getInt(KEY_BRIBE_WAVE) == wave) {
            Notices.radio(level, Vec3.atCenterOf(war.center), war.owner,
                    "Our bribed sergeant kept part of their army in camp!");
        }
    }

    /**
     * Ends an active sally and dismisses the banner soldiers of the wave just beaten. It then
     * clears the caltrop memory, so the next wave can be slowed again, and offers the chest for
     * the next wave.
     */
    static void onWaveBeaten(ServerLevel level, War war) {
        CompoundTag chest = war.warChest;
        if (chest.getLong(KEY_SALLY_UNTIL) > 0) {
            endSally(level, war); // the knights return behind the walls
        }
        if (chest.getInt(KEY_BANNERS_WAVE) == war.wave && chest.contains(KEY_BANNERS)) {
            // Counts only the soldiers still alive and loaded. If all have fallen, the farewell
            // message is skipped.
            int left = dismissBanners(level, war);
            if (left > 0) {
                Notices.radio(level, Vec3.atCenterOf(war.center), war.owner,
                        "The " + chest.getString(KEY_BANNERS_FACTION) + " ride home. Thank you, friends!");
            }
        }
        CALTROPPED.remove(war.id);
        offer(level, war); // offer the chest for the next wave
    }

    static void onFinish(ServerLevel level, War war) {
        // At the end of the war, knights still out are brought back and the caltrop memory is
        // dropped. The chest is not offered again.
        if (war.warChest.getLong(KEY_SALLY_UNTIL) > 0) {
            endSally(level, war);
        }
        CALTROPPED.remove(war.id);
    }

    private static int dismissBanners(ServerLevel level, War war) {
        // Type 11 is the int-array NBT tag, in which NbtUtils.createUUID stores a UUID. Every
        // listed soldier leaves side 0, even if dead or unloaded, but only loaded living ones are
        // removed from the world.
        ListTag list = war.warChest.getList(KEY_BANNERS, 11);
        int left = 0;
        for (Tag tag : list) {
            UUID uuid = NbtUtils.loadUUID(tag);
            war.side(0).members.remove(uuid);
            if (level.getEntity(uuid) instanceof Mob mob && mob.isAlive()) {
                level.sendParticles(ParticleTypes.POOF, mob.getX(), mob.getY() + 1.0, mob.getZ(),
                        12, 0.3, 0.6, 0.3, 0.02);
                mob.discard();
                left++;
            }
        }
        war.warChest.remove(KEY_BANNERS);
        WarManager.setDirty();
        return left;
    }

    // ---------- spawning the bought help ----------

    /** Where bought help gathers: through the current gate, else at the commander or the war center. */
    private static Vec3 musterPoint(ServerLevel level, War war) {
        // In a settlement siege with a standing gate, help gathers at the gate's through point.
        // Otherwise it gathers at the commander or, without one, at the bottom center of the war.
        SettlementPlan.Gate gate = war.settlement != 0
                ? SettlementSieges.currentGate(level, war) : null;
        if (gate != null) {
            return SettlementSieges.through(gate);
        }
        LivingEntity commander = SiegeManager.commanderEntity(level, war);
        return commander != null ? commander.position() : Vec3.atBottomCenterOf(war.center);
    }

    private static List<Faction> bannerFactions(War war, ServerPlayer buyer) {
        // Leaves out the attackers themselves, factions not hostile to them, factions with no
        // spawn weight, and factions not available for this war (the defenders' own faction is
        // exempt from that last check). An unknown attacking faction gives an empty list.
        Faction attackers = FactionRegistry.get(war.side(1).faction);
        List<Faction> result = new ArrayList<>();
        if (attackers == null) {
            return result;
        }
        Faction own = war.settlement != 0 ? FactionRegistry.get(war.side(0).faction) : null;
        for (Faction faction : FactionRegistry.all()) {
            if (faction == attackers || !faction.isHostileTo(attackers)
                    || (faction != own && !FactionEvents.available(faction, FactionEvents.of(war)))
                    || faction.totalSpawnWeight() <= 0) {
                continue;
            }
            if (own != null) {
                // settlement defenders: real allies answer, not everybody who hates the raiders
                if (faction != own && faction.isAlliedWith(own)) {
                    result.add(faction);
                }
                continue;
            }
            // player base: with reputation on, only factions at least friendly to the buyer
            if (Reputation.enabled() && buyer != null
                    && Reputation.tier(buyer, faction).ordinal() < Reputation.Tier.FRIENDLY.ordinal()) {
                continue;
            }
            result.add(faction);
        }
        // The own faction is the fallback only for settlement sieges, because own is null for a
        // base siege.
        if (result.isEmpty() && own != null && own.totalSpawnWeight() > 0 && own.isHostileTo(attackers)) {
            result.add(own); // no ally answers: the own faction steps up
        }
        return result;
    }

    /** Allied faction soldiers, fighting in the next wave and marked as war helpers. */
    private static String callBanners(ServerLevel level, War war, ServerPlayer buyer) {
        // Picks a random ally. The soldiers form up before the gate, or at the muster point
        // without one, and face a spot 16 blocks farther out from the war center. If the anchor is
        // within 1 block of the center, they face 8 blocks east instead.
        List<Faction> factions = bannerFactions(war, buyer);
        if (factions.isEmpty()) {
            return null;
        }
        Faction ally = factions.get(level.getRandom().nextInt(factions.size()));
        SettlementPlan.Gate gate = war.settlement != 0
                ? SettlementSieges.currentGate(level, war) : null;
        Vec3 anchor = gate != null ? SettlementSieges.front(gate) : musterPoint(level, war);
        // outside the walls, standing toward the attackers
        Vec3 center = Vec3.atCenterOf(war.center);
        Vec3 away = new Vec3(anchor.x - center.x, 0, anchor.z - center.z);
        Vec3 lookAt = away.lengthSqr() < 1.0 ? anchor.add(8, 0, 0) : anchor.add(away.normalize().scale(16.0));
        // Takes a snapshot of side 0 before spawning. The difference afterwards is exactly the new
        // soldiers, and only they are dismissed later.
        Set<UUID> before = new HashSet<>(war.side(0).members);
        int spawned = WarManager.spawnGroup(level, war, 0, ally, anchor, lookAt,
                Config.FW_WAR_CHEST_BANNERS.get(), "", Config.FW_WAR_GUN_CHANCE.get(), null);
        if (spawned <= 0) {
            return null;
        }
        // dismiss after the next wave only: remember exactly who answered
        ListTag list = war.warChest.getList(KEY_BANNERS, 11);
        for (UUID uuid : war.side(0).members) {
            if (!before.contains(uuid)) {
                list.add(NbtUtils.createUUID(uuid));
            }
        }
        war.warChest.put(KEY_BANNERS, list);
        war.warChest.putInt(KEY_BANNERS_WAVE, war.wave + 1);
        war.warChest.putString(KEY_BANNERS_FACTION, ally.name());
        // Raises the starting count of side 0, so the strength bar counts the reinforcements.
        war.side(0).initial += spawned; // the bar shows the reinforcements
        level.playSound(null, BlockPos.containing(anchor), SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 2.0f, 1.2f);
        return "the " + ally.name() + " send " + spawned + (spawned == 1 ? " soldier" : " soldiers")
                + " for wave " + (war.wave + 1) + ".";
    }

    /** Mercenaries of a random faction for the rest of the siege. */
    private static int spawnSellswords(ServerLevel level, War war, ServerPlayer buyer) {
        // The pool holds factions with spawn weight that are not the attackers, are hostile to the
        // attackers (when these are known), and, in settlement sieges, are not hostile to the
        // defenders' faction.
        Faction attackers = FactionRegistry.get(war.side(1).faction);
        Faction own = war.settlement != 0 ? FactionRegistry.get(war.side(0).faction) : null;
        List<Faction> pool = new ArrayList<>();
        for (Faction faction : FactionRegistry.all()) {
            if (faction != attackers && faction.totalSpawnWeight() > 0
                    && (attackers == null || faction.isHostileTo(attackers))
                    && (own == null || !faction.isHostileTo(own))) { // not hostile to the defenders
                pool.add(faction);
            }
        }
        if (pool.isEmpty()) {
            return 0;
        }
        Faction faction = pool.get(level.getRandom().nextInt(pool.size()));
        Vec3 anchor = musterPoint(level, war);
        Vec3 center = Vec3.atCenterOf(war.center);
        // The sellswords face the war center, unless they spawn within 2 blocks of it (distance² <
        // 4). Then they face 8 blocks east.
        Vec3 lookAt = anchor.distanceToSqr(center) < 4.0 ? anchor.add(8, 0, 0) : center;
        Set<UUID> before = new HashSet<>(war.side(0).members);
        int spawned = WarManager.spawnGroup(level, war, 0, faction, anchor, lookAt,
                Config.FW_WAR_CHEST_SELLSWORDS.get(), "Sellsword", Config.FW_WAR_GUN_CHANCE.get(), null);
        if (spawned > 0) {
            war.side(0).initial += spawned;
        }
        // In settlement sieges, each new sellsword's stored war membership names the defending
        // faction with the "Sellsword" label, instead of the faction it was drawn from.
        if (own != null) {
            for (UUID uuid : war.side(0).members) {
                if (!before.contains(uuid) && level.getEntity(uuid) instanceof Mob mob) {
                    MobData.set(mob, MobData.WAR_MEMBER,
                            new WarMember(war.id, 0, own.id(), "Sellsword"));
                }
            }
        }
        return spawned;
    }

    /** Armed villagers (guards in simple kit) for the rest of the siege. */
    private static int spawnMilitia(ServerLevel level, War war) {
        // Only settlements with a known faction can raise militia. A failed position or a failed
        // creation skips that villager without retrying, so fewer than the configured number may
        // come. The count includes only guards accepted by addHelper.
        Settlement settlement = SettlementSieges.settlement(level, war);
        Faction faction = settlement == null ? null : FactionRegistry.get(settlement.faction);
        if (faction == null) {
            return 0;
        }
        Vec3 anchor = musterPoint(level, war);
        List<BlockPos> taken = new ArrayList<>();
        int spawned = 0;
        for (int i = 0; i < Config.FW_WAR_CHEST_MILITIA.get(); i++) {
            BlockPos pos = WarManager.findSpawnPos(level, ModEntities.GUARD.get(), anchor, level.getRandom(), taken);
            if (pos == null) {
                continue;
            }
            ArmedGuard guard = ArmedGuard.create(level, pos, MobSpawnType.EVENT);
            if (guard == null) {
                continue;
            }
            taken.add(pos);
            equipMilitia(guard);
            // Weapons are overridden only 10 % of the time, so most militia keep the plain kit
            // from equipMilitia. The faction's armor is then applied.
            FactionWeapons.enforceAt(guard, faction, 0.1, guard.getRandom()); // 10%: mostly plain kit
            FactionArmor.apply(guard, faction, false, guard.getRandom());
            if (WarManager.addHelper(level, war, guard, faction, "Militia") != null) {
                spawned++;
            }
        }
        return spawned;
    }

    /**
     * Gives each villager leather helmet and chest armor and one of four crude weapons at random.
     * Every slot gets a drop chance of 0, so militia drop none of their gear.
     */
    private static void equipMilitia(Mob mob) {
        RandomSource random = mob.getRandom();
        mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
        mob.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.LEATHER_CHESTPLATE));
        ItemStack[] weapons = {new ItemStack(Items.STONE_SWORD), new ItemStack(Items.STONE_AXE),
                new ItemStack(Items.IRON_SHOVEL), new ItemStack(Items.WOODEN_SWORD)};
        mob.setItemSlot(EquipmentSlot.MAINHAND, weapons[random.nextInt(weapons.length)]);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            mob.setDropChance(slot, 0.0f);
        }
    }

    /** A battle mage beside the commander until the siege ends. */
    private static boolean spawnCourtMage(ServerLevel level, War war) {
        // Checks the offsets around the commander, or around the war center without one, in a
        // fixed order and takes the first valid stand spot. The random spawn search is the
        // fallback. A mage whose equipping fails is discarded. A successful mage gets a total max
        // health of 60 and is fully healed.
        if (!IronSpells.active()) {
            return false;
        }
        var faction = FactionRegistry.get(war.side(0).faction);
        LivingEntity commander = SiegeManager.commanderEntity(level, war);
        BlockPos near = commander != null ? commander.blockPosition() : war.center;
        BlockPos pos = null;
        search:
        for (int dx : new int[]{2, -2, 0, 3, -3}) { // shoulder to shoulder with the lord
            for (int dz : new int[]{0, 2, -2, 3, -3}) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                pos = HeavyKnights.standSpot(level, near.offset(dx, 0, dz));
                if (pos != null) {
                    break search;
                }
            }
        }
        if (pos == null) {
            pos = WarManager.findSpawnPos(level, ModEntities.GUARD.get(),
                    Vec3.atBottomCenterOf(near), level.getRandom());
        }
        if (pos == null) {
            return false;
        }
        ArmedGuard mage = ArmedGuard.create(level, pos, MobSpawnType.EVENT);
        if (mage == null) {
            return false;
        }
        if (!IronSpells.equipCourtMage(mage)) {
            mage.discard();
            return false;
        }
        WarManager.setTotal(mage, Attributes.MAX_HEALTH, MAGE_HEALTH_ID, MAGE_HEALTH);
        mage.setHealth(mage.getMaxHealth());
        if (WarManager.addHelper(level, war, mage, faction, "Court Mage") == null) {
            return false;
        }
        level.sendParticles(ParticleTypes.ENCHANT, mage.getX(), mage.getY() + 1.0, mage.getZ(),
                40, 0.5, 1.0, 0.5, 0.5);
        level.playSound(null, pos, SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.NEUTRAL, 1.0f, 1.0f);
        return true;
    }
}
