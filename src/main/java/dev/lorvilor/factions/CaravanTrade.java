/*
 * Sells caravan goods to players during a war, using a JSON price file in the config folder that
 * is written from built-in defaults when missing and reparsed only when its modification time
 * changes. setup rolls the war's pistol, magazine, extra index and contract type once. open then
 * checks refusals and distance, builds a Session whose offers are discounted by reputation and
 * pre-used from the player's stored purchase counters, and registers it in a static map keyed by
 * player UUID. Each completed trade writes back into the war's counters and adds reputation;
 * restock clears the ammo and extra counters. tick, closeAll, reset and setTradingPlayer(null)
 * remove sessions from the map, and fineFor serves fixer fines from the same price data.
 */
package dev.lorvilor.factions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.mercenary.MercContract;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.weapons.Guns;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * What the caravan trader sells, per faction, from one shared JSON price list
 * ({@link #FILE_NAME}): the pistol, its extended magazine, one stack of its
 * ammo, one random extra drawn per caravan and, at Friendly reputation or
 * better, a mercenary contract. Each price has at most two item costs, as in
 * vanilla trading.
 *
 * <p>Prices and per-player limits live in the config; the rolls and the
 * purchase counters are kept on the war. Ammo and extras
 * {@link #restock restock} after every survived raid wave.
 */
public final class CaravanTrade {
    /**
     * Indices into each player's purchase counter array in war.trades and the values kept in
     * Session.kinds; every index must stay below KINDS.
     */
    static final int PISTOL = 0;
    static final int MAGAZINE = 1;
    static final int AMMO = 2;
    static final int EXTRA = 3;
    static final int CONTRACT = 4;
    /** Purchase counts are saved in a fixed-size array with one slot per kind. */
    static final int KINDS = 5;

    /** Furthest distance at which the trade can be opened. */
    private static final double MAX_DISTANCE = 8.0;

    /**
     * Resolved inside the mod's config folder and also named in the warning for unknown items.
     */
    public static final String FILE_NAME = "caravan_trades.json";
    /**
     * Used only to write the defaults file; HTML escaping is off so characters such as the
     * apostrophes in _readme are written as they are, not as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * One item of a price; costs() never creates one with a count below 1.
     */
    record Cost(ResourceLocation item, int count) {
    }

    /**
     * count is the stack size sold (capped at the item's max stack in build) and stock is how many
     * times each player may buy it before restock.
     */
    record Extra(ResourceLocation item, int count, List<Cost> price, int stock) {
    }

    /**
     * Parsed prices for one faction key; any key absent from the file becomes an empty list, which
     * add() treats as not for sale.
     */
    record Prices(List<Cost> pistol, List<Cost> magazine, List<Cost> ammo, List<Extra> extras,
            List<Cost> fine, List<Cost> contract) {
    }

    /**
     * Replaced as a whole by parse; it is read only after ensureLoaded has run.
     */
    private static Map<String, Prices> prices = Map.of();
    private static int pistolLimit = 1;
    private static int magazineLimit = 1;
    private static int ammoLimit = 1;
    /**
     * Starts at Long.MIN_VALUE so the first ensureLoaded call always parses the file.
     */
    private static long loadedStamp = Long.MIN_VALUE;

    private static Path file() {
        return LorviLor.configFolder().resolve(FILE_NAME);
    }

    private CaravanTrade() {
    }

    /**
     * Runs before every price lookup; synchronized because it rewrites the shared static price and
     * limit fields.
     */
    private static synchronized void ensureLoaded() {
        Path path = file();
        try {
            // A missing file is created with the defaults, so the same file is then read back and
            // parsed like a user's file.
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.writeString(path, GSON.toJson(defaults()), StandardCharsets.UTF_8);
            }
            // Hot reload: the file is only reparsed once its timestamp changes.
            long stamp = Files.getLastModifiedTime(path).toMillis();
            if (stamp == loadedStamp) {
                return;
            }
            // The stamp is stored before reading, so a broken file falls back to defaults once and
            // is not reread until it changes again.
            loadedStamp = stamp;
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                parse(JsonParser.parseReader(reader).getAsJsonObject());
            }
        } catch (IOException | RuntimeException e) {
            LorviLor.LOGGER.warn("Could not read {}, using the built-in caravan prices", path, e);
            parse(defaults());
        }
    }

    /**
     * Limits default to 1 each; non-object faction entries are skipped, and extras whose item id
     * cannot be parsed are dropped while count and stock are clamped to at least 1.
     */
    private static void parse(JsonObject root) {
        JsonObject limits = root.has("limits") ? root.getAsJsonObject("limits") : new JsonObject();
        pistolLimit = intOr(limits, "pistol_per_player", 1);
        magazineLimit = intOr(limits, "magazine_per_player", 1);
        ammoLimit = intOr(limits, "ammo_per_player", 1);
        Map<String, Prices> result = new HashMap<>();
        JsonObject factions = root.has("factions") ? root.getAsJsonObject("factions") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : factions.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject faction = entry.getValue().getAsJsonObject();
            List<Extra> extras = new ArrayList<>();
            if (faction.has("extras")) {
                for (JsonElement element : faction.getAsJsonArray("extras")) {
                    JsonObject extra = element.getAsJsonObject();
                    ResourceLocation item = ResourceLocation
                            .tryParse(extra.has("item") ? extra.get("item").getAsString() : "");
                    if (item != null) {
                        extras.add(new Extra(item, Math.max(1, intOr(extra, "count", 1)), costs(extra, "price"),
                                Math.max(1, intOr(extra, "stock", 1))));
                    }
                }
            }
            result.put(entry.getKey(),
                    new Prices(costs(faction, "pistol"), costs(faction, "magazine"), costs(faction, "ammo"), extras,
                            costs(faction, "fine"), costs(faction, "contract")));
        }
        // Assigned in one step after the whole map is built, so lookups see either the old or the
        // new price set.
        prices = result;
    }

    /** A price with the vanilla trading cap of two items. */
    private static List<Cost> costs(JsonObject object, String key) {
        List<Cost> result = new ArrayList<>();
        if (object.has(key) && object.get(key).isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                JsonObject cost = element.getAsJsonObject();
                ResourceLocation item = ResourceLocation
                        .tryParse(cost.has("item") ? cost.get("item").getAsString() : "");
                if (item != null && result.size() < 2) {
                    result.add(new Cost(item, Math.max(1, intOr(cost, "count", 1))));
                }
            }
        }
        return result;
    }

    /**
     * Any type mismatch, such as "count": "many" throwing NumberFormatException, returns the
     * fallback instead of failing the whole parse.
     */
    private static int intOr(JsonObject object, String key, int fallback) {
        try {
            return object.has(key) ? object.get(key).getAsInt() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Looks up the exact faction id, then its family, then the "default" key, and finally returns
     * an all-empty Prices, so callers never receive null.
     */
    private static Prices pricesFor(String faction) {
        ensureLoaded();
        Prices result = prices.get(faction);
        if (result == null) {
            result = prices.get(familyOf(faction));
        }
        if (result == null) {
            result = prices.get("default");
        }
        return result != null ? result : new Prices(List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
    }

    /**
     * Built-in content, serialized to the file on first use and parsed directly whenever the file
     * cannot be read.
     */
    private static JsonObject defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_readme",
                "Prices of caravan traders per faction (faction id from factions.json, 'default' for all others). "
                        + "Each price has at most 2 items (vanilla trading). ammo = one stack (up to 64) of the pistol's "
                        + "ammo. One extra per caravan is picked at random; stock = how many each player can buy. "
                        + "Ammo and extras restock after every raid wave the caravan survives. "
                        + "fine = base price at the fixer (wanted poster) to buy back reputation, x every started 100 "
                        + "below the limit. "
                        + "contract = mercenary contract for one fixed soldier type, only offered at Friendly or better (1 per player).");
        JsonObject limits = new JsonObject();
        limits.addProperty("pistol_per_player", 1);
        limits.addProperty("magazine_per_player", 1);
        limits.addProperty("ammo_per_player", 1);
        root.add("limits", limits);
        JsonObject factions = new JsonObject();
        factions.add("villagers", faction(price("minecraft:emerald", 24), price("minecraft:emerald", 16),
                price("minecraft:emerald", 8),
                extra("minecraft:golden_apple", 1, 2, price("minecraft:emerald", 10)),
                extra("minecraft:cooked_beef", 16, 2, price("minecraft:emerald", 4)),
                extra("minecraft:iron_ingot", 8, 2, price("minecraft:emerald", 6))));
        factions.add("illagers", faction(price("minecraft:emerald", 16, "minecraft:amethyst_shard", 8),
                price("minecraft:emerald", 10, "minecraft:amethyst_shard", 6),
                price("minecraft:emerald", 6, "minecraft:amethyst_shard", 2),
                extra("minecraft:totem_of_undying", 1, 1, price("minecraft:emerald", 32, "minecraft:amethyst_shard", 12)),
                extra("minecraft:firework_rocket", 16, 2,
                        price("minecraft:emerald", 6, "minecraft:amethyst_shard", 2)),
                extra("minecraft:arrow", 32, 2, price("minecraft:emerald", 4))));
        factions.add("piglins", faction(price("minecraft:gold_ingot", 24), price("minecraft:gold_ingot", 16),
                price("minecraft:gold_ingot", 8),
                extra("minecraft:crying_obsidian", 8, 2, price("minecraft:gold_ingot", 6)),
                extra("minecraft:blaze_rod", 4, 2, price("minecraft:gold_ingot", 10)),
                extra("minecraft:netherite_scrap", 1, 1, price("minecraft:gold_ingot", 48))));
        factions.add("undead", faction(price("minecraft:beef", 24, "minecraft:egg", 12),
                price("minecraft:beef", 16, "minecraft:egg", 8), price("minecraft:beef", 12, "minecraft:egg", 6),
                extra("minecraft:ender_pearl", 4, 2, price("minecraft:beef", 16, "minecraft:egg", 8)),
                extra("minecraft:experience_bottle", 8, 2, price("minecraft:beef", 12, "minecraft:egg", 6))));
        factions.add("wither", faction(price("minecraft:bone", 24, "minecraft:coal", 16),
                price("minecraft:beef", 16, "minecraft:egg", 8), price("minecraft:coal", 16, "minecraft:bone", 4),
                extra("minecraft:wither_skeleton_skull", 1, 1, price("minecraft:bone", 32, "minecraft:coal", 32)),
                extra("minecraft:blaze_powder", 8, 2, price("minecraft:beef", 12, "minecraft:egg", 8))));
        factions.add("default", faction(price("minecraft:emerald", 24), price("minecraft:emerald", 16),
                price("minecraft:emerald", 8),
                extra("minecraft:golden_apple", 1, 2, price("minecraft:emerald", 10))));
        // All trade factions get the fixed fine/contract defaults.
        for (Map.Entry<String, JsonElement> entry : factions.entrySet()) {
            // The key goes through familyOf inside these helpers, so a key that is a registered
            // faction id gets its family's fine and contract.
            entry.getValue().getAsJsonObject().add("fine", defaultFine(entry.getKey()));
            entry.getValue().getAsJsonObject().add("contract", defaultContract(entry.getKey()));
        }
        root.add("factions", factions);
        return root;
    }

    /** Built-in base fine per faction family. */
    private static JsonArray defaultFine(String faction) {
        return switch (familyOf(faction)) {
            case "illagers" -> price("minecraft:emerald", 12, "minecraft:amethyst_shard", 4);
            case "piglins" -> price("minecraft:gold_ingot", 16);
            case "undead" -> price("minecraft:beef", 16, "minecraft:egg", 8);
            case "wither" -> price("minecraft:coal", 16, "minecraft:bone", 8);
            default -> price("minecraft:emerald", 16);
        };
    }

    /** Built-in mercenary contract price per faction family. */
    private static JsonArray defaultContract(String faction) {
        return switch (familyOf(faction)) {
            case "villagers" -> price("minecraft:emerald", 48, "minecraft:iron_ingot", 16);
            case "illagers" -> price("minecraft:emerald", 40, "minecraft:amethyst_shard", 16);
            case "piglins" -> price("minecraft:gold_ingot", 48, "minecraft:crying_obsidian", 8);
            case "undead" -> price("minecraft:beef", 48, "minecraft:egg", 16);
            case "wither" -> price("minecraft:bone", 48, "minecraft:coal", 32);
            default -> price("minecraft:emerald", 48);
        };
    }

    /** The mercenary hire price, falling back to the family default. */
    private static List<Cost> contractPrice(Prices prices, String fallbackFaction) {
        if (!prices.contract().isEmpty()) {
            return prices.contract();
        }
        JsonObject holder = new JsonObject();
        holder.add("contract", defaultContract(fallbackFaction));
        return costs(holder, "contract");
    }

    /**
     * Ids not in the registry are returned unchanged, so a family name passed directly still
     * matches the family cases.
     */
    private static String familyOf(String faction) {
        Faction known = FactionRegistry.get(faction);
        return known != null ? known.family() : faction;
    }

    /** One item cost of a fixer fine, already multiplied. */
    public record Fine(Item item, int count) {
    }

    /**
     * Uses the configured fine, or the family default when that list is empty, multiplies each
     * count by max(1, multiplier) and drops items unknown to the registry, so the result can be
     * empty. Example: illager base 12 emeralds + 4 amethyst with multiplier 3 gives 36 emeralds
     * and 12 amethyst; multiplier 0 counts as 1.
     */
    public static List<Fine> fineFor(String faction, int multiplier) {
        Prices prices = pricesFor(faction);
        List<Cost> base = prices.fine();
        if (base.isEmpty()) {
            JsonObject holder = new JsonObject();
            holder.add("fine", defaultFine(faction));
            base = costs(holder, "fine");
        }
        List<Fine> result = new ArrayList<>();
        for (Cost cost : base) {
            Item item = BuiltInRegistries.ITEM.get(cost.item());
            if (item != Items.AIR) {
                result.add(new Fine(item, cost.count() * Math.max(1, multiplier)));
            }
        }
        return result;
    }

    /**
     * Leaves out fine and contract, which defaults() adds to every faction afterwards.
     */
    private static JsonObject faction(JsonArray pistol, JsonArray magazine, JsonArray ammo, JsonObject... extras) {
        JsonObject faction = new JsonObject();
        faction.add("pistol", pistol);
        faction.add("magazine", magazine);
        faction.add("ammo", ammo);
        JsonArray list = new JsonArray();
        for (JsonObject extra : extras) {
            list.add(extra);
        }
        faction.add("extras", list);
        return faction;
    }

    /**
     * Takes alternating String ids and Integer counts; a trailing unpaired element is ignored, so
     * price("a", 1, "b") yields one entry.
     */
    private static JsonArray price(Object... itemsAndCounts) {
        JsonArray array = new JsonArray();
        for (int i = 0; i + 1 < itemsAndCounts.length; i += 2) {
            JsonObject cost = new JsonObject();
            cost.addProperty("item", (String) itemsAndCounts[i]);
            cost.addProperty("count", (Integer) itemsAndCounts[i + 1]);
            array.add(cost);
        }
        return array;
    }

    private static JsonObject extra(String item, int count, int stock, JsonArray price) {
        JsonObject extra = new JsonObject();
        extra.addProperty("item", item);
        extra.addProperty("count", count);
        extra.addProperty("stock", stock);
        extra.add("price", price);
        return extra;
    }

    // --- per war ---

    /** Rolls the pistol, its extended magazine, the extra and the contract type for the caravan. */
    static void setup(ServerLevel level, War war) {
        war.tradeSetup = true;
        RandomSource random = level.getRandom();
        ResourceLocation gunId = Guns.randomPistol(random);
        if (gunId != null) {
            war.tradeGun = gunId.toString();
            ResourceLocation mag = Guns.randomExtendedMag(level.registryAccess(), gunId, random);
            if (mag != null) {
                war.tradeMag = mag.toString();
            }
        }
        Prices prices = pricesFor(war.side(0).faction);
        // -1 means no extra; with three extras nextInt(3) picks 0, 1 or 2, and build later checks
        // the index against the current list in case the file changed.
        war.tradeExtra = prices.extras().isEmpty() ? -1 : random.nextInt(prices.extras().size());
        // Only factions that take part in mercenary work offer a contract.
        Faction faction = FactionRegistry.get(war.side(0).faction);
        EntityType<?> contractType = faction != null && faction.takesPart("mercenary")
                ? Mercenaries.pickType(level, faction, random)
                : null;
        // Stored as a registry id string, with "" meaning no contract; build parses it back.
        war.tradeContract = contractType == null ? "" : BuiltInRegistries.ENTITY_TYPE.getKey(contractType).toString();
        WarManager.setDirty();
    }

    /** Resets every player's ammo and extra purchase counts. */
    static void restock(War war) {
        for (int[] bought : war.trades.values()) {
            bought[AMMO] = 0;
            bought[EXTRA] = 0;
        }
        WarManager.setDirty();
    }

    /**
     * Returns null when trading is allowed; checks run in a fixed order and the first match
     * decides the message. Raid phase 1 and phases 2 and 3 refuse, while any other phase allows
     * trading.
     */
    private static Component refusal(War war, ServerPlayer player) {
        UUID uuid = player.getUUID();
        if (!war.isRunning()) {
            return Component.literal("The caravan is packing up.");
        }
        if (war.raiders.contains(uuid) || war.side(0).hostilePlayers.contains(uuid)) {
            return Component.literal("I don't trade with raiders!");
        }
        if (war.failedEscorts.contains(uuid)) {
            return Component.literal("You left us behind. No deals.");
        }
        if (Reputation.isHostile(player, FactionRegistry.get(war.side(0).faction))) {
            return Component.literal("We don't deal with the likes of you.");
        }
        return switch (war.raidPhase) {
            case 1 -> Component.literal("Raiders! Pick a side first.");
            case 2, 3 -> Component.literal("Not now, we're under attack!");
            default -> null;
        };
    }

    /** Opens the trade screen for a player, or tells them why there is no deal. */
    static void open(ServerPlayer player, Mob trader, War war) {
        Component refusal = refusal(war, player);
        if (refusal != null) {
            player.displayClientMessage(refusal.copy().withStyle(ChatFormatting.RED), true);
            return;
        }
        if (player.distanceTo(trader) > MAX_DISTANCE) {
            return;
        }
        // Rolls lazily on the first open if setup has not run yet for this war.
        if (!war.tradeSetup && player.level() instanceof ServerLevel level) {
            setup(level, war);
        }
        // A fresh session is built on every open, so prices, discount and counters reflect the
        // current file, reputation and purchases.
        Session session = new Session(war.id, player);
        session.build(player.level().registryAccess(), war);
        if (session.offers.isEmpty()) {
            // Nothing there at all, e.g. no compatible pistol.
            player.displayClientMessage(Component.literal("Nothing for sale right now.").withStyle(ChatFormatting.GRAY),
                    true);
            return;
        }
        // Replaces any earlier session of the same player; setTradingPlayer then marks it open
        // before the screen is sent.
        SESSIONS.put(player.getUUID(), session);
        session.setTradingPlayer(player);
        Component title = Component.literal("Caravan trader - ").append(WarManager.factionName(war, 0));
        // Merchant level 0; with showProgressBar false no level bar is shown.
        session.openTradingScreen(player, title, 0);
    }

    /**
     * At most one session per player UUID; entries leave through tick, closeAll, reset or
     * setTradingPlayer(null).
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /** Whether any player has this war's trade screen open. */
    static boolean isTrading(War war) {
        for (Session session : SESSIONS.values()) {
            if (session.warId == war.id && session.isOpen()) {
                return true;
            }
        }
        return false;
    }

    /** Closes trade screens of players who may no longer trade or have moved away from the trader. */
    static void tick(War war, Mob trader) {
        for (Session session : new ArrayList<>(SESSIONS.values())) {
            if (session.warId != war.id) {
                continue;
            }
            if (!session.isOpen()) {
                SESSIONS.remove(session.player.getUUID());
                continue;
            }
            Component refusal = refusal(war, session.player);
            if (refusal != null || trader == null || session.player.level() != trader.level()
                    || session.player.distanceTo(trader) > MAX_DISTANCE + 2) {
                // The entry itself is not removed here; it goes on a later tick once isOpen is
                // false, or through setTradingPlayer(null).
                session.player.closeContainer();
                if (refusal != null) {
                    session.player.displayClientMessage(refusal.copy().withStyle(ChatFormatting.RED), true);
                }
            }
        }
    }

    /**
     * Removes every session of the war, open or not, closing the screens that are still showing.
     */
    static void closeAll(int warId) {
        for (Session session : new ArrayList<>(SESSIONS.values())) {
            if (session.warId == warId) {
                if (session.isOpen()) {
                    session.player.closeContainer();
                }
                SESSIONS.remove(session.player.getUUID());
            }
        }
    }

    /**
     * Only forgets sessions; screens that are still open are not closed.
     */
    static void reset() {
        SESSIONS.clear();
    }

    /**
     * A Merchant backed by an offer list fixed at build time; only the server side of the trade
     * uses it.
     */
    private static final class Session implements Merchant {
        final int warId;
        final ServerPlayer player;
        final MerchantOffers offers = new MerchantOffers();
        /** Parallel to the offers: the purchase counter slot (0..KINDS-1) each offer advances. */
        final List<Integer> kinds = new ArrayList<>();
        private Player tradingPlayer;
        /**
         * Fraction taken off every cost count in cost().
         */
        private double discount;

        Session(int warId, ServerPlayer player) {
            this.warId = warId;
            this.player = player;
        }

        /**
         * Needs a trading player, a merchant menu as the player's current container, and a
         * connected player.
         */
        boolean isOpen() {
            return tradingPlayer != null && player.containerMenu instanceof MerchantMenu && !player.hasDisconnected();
        }

        /**
         * Adds offers in the order pistol, magazine, ammo, extra, contract. Magazine and ammo are
         * only offered alongside an existing pistol, and add() skips any entry without a price or
         * result.
         */
        void build(HolderLookup.Provider registries, War war) {
            Prices prices = pricesFor(war.side(0).faction);
            this.discount = Reputation.discount(player, FactionRegistry.get(war.side(0).faction));
            // Copied and padded to KINDS so the war's array is not changed here and short or
            // missing arrays read as zero: stored [1,0,2] becomes [1,0,2,0,0].
            int[] bought = Arrays.copyOf(war.trades.getOrDefault(player.getUUID(), new int[KINDS]), KINDS);
            ResourceLocation gunId = ResourceLocation.tryParse(war.tradeGun);
            if (gunId != null && Guns.gunExists(gunId)) {
                add(PISTOL, prices.pistol(), Guns.buildGun(registries, gunId), bought[PISTOL], pistolLimit);
                ResourceLocation magId = ResourceLocation.tryParse(war.tradeMag);
                if (magId != null && !war.tradeMag.isEmpty()) {
                    add(MAGAZINE, prices.magazine(), Guns.buildAttachment(magId), bought[MAGAZINE], magazineLimit);
                }
                add(AMMO, prices.ammo(), Guns.fullAmmoStack(gunId), bought[AMMO], ammoLimit);
            }
            if (war.tradeExtra >= 0 && war.tradeExtra < prices.extras().size()) {
                Extra extra = prices.extras().get(war.tradeExtra);
                Item item = BuiltInRegistries.ITEM.get(extra.item());
                ItemStack stack = item == Items.AIR ? ItemStack.EMPTY
                        : new ItemStack(item, Math.min(extra.count(), Compat.itemMaxStack(item)));
                add(EXTRA, extra.price(), stack, bought[EXTRA], extra.stock());
            }
            // Mercenary contract: one per player, only at Friendly or better when reputation is enabled.
            Faction faction = FactionRegistry.get(war.side(0).faction);
            ResourceLocation contractId = ResourceLocation.tryParse(war.tradeContract);
            // The contract needs a known faction, a stored type, mercenaries enabled and, when
            // reputation is on, a tier at or above FRIENDLY by enum order.
            if (faction != null && contractId != null && !war.tradeContract.isEmpty()
                    && Mercenaries.enabled()
                    && (!Reputation.enabled()
                            || Reputation.tier(player, faction).ordinal() >= Reputation.Tier.FRIENDLY.ordinal())) {
                // An id no longer in the entity registry silently skips the contract.
                BuiltInRegistries.ENTITY_TYPE.getOptional(contractId).ifPresent(type -> add(CONTRACT,
                        contractPrice(prices, faction.id()),
                        MercContract.create(faction, type), bought[CONTRACT], 1));
            }
        }

        /**
         * Skips the offer if the result is empty, the price is empty, the limit is not positive or
         * the first cost item is unknown; an unknown second cost is dropped and the offer keeps
         * only the first.
         */
        private void add(int kind, List<Cost> price, ItemStack result, int used, int limit) {
            if (result.isEmpty() || price.isEmpty() || limit <= 0) {
                return;
            }
            ItemCost first = cost(price.get(0), discount);
            if (first == null) {
                return;
            }
            Optional<ItemCost> second = price.size() > 1 ? Optional.ofNullable(cost(price.get(1), discount))
                    : Optional.empty();
            // Uses start at min(used, limit), so with pistolLimit 1 and one pistol bought the
            // offer shows as sold out. The trailing zeros give no xp, no price multiplier and no
            // demand, so vanilla price changes leave the counts as built.
            offers.add(new MerchantOffer(first, second, result, Math.min(used, limit), limit, 0, 0.0f, 0));
            kinds.add(kind);
        }

        /**
         * Applies the discount and rounds up, at least 1 and at most the item's default stack
         * size. Example: 24 emeralds at 0.1 discount costs ceil(21.6) = 22; 1 item at 0.5 still
         * costs 1.
         */
        private static ItemCost cost(Cost cost, double discount) {
            Item item = BuiltInRegistries.ITEM.get(cost.item());
            if (item == Items.AIR) {
                LorviLor.LOGGER.warn("Unknown item {} in {}", cost.item(), FILE_NAME);
                return null;
            }
            int count = Math.max(1, (int) Math.ceil(cost.count() * (1 - discount)));
            return new ItemCost(item, Math.min(count, item.getDefaultMaxStackSize()));
        }

        // --- Merchant interface: the offers above are used as they are ---

        @Override
        public void setTradingPlayer(Player player) {
            // Removes the map entry only if this session is still the registered one, so closing
            // an older screen does not drop a newer session of the same player.
            this.tradingPlayer = player;
            if (player == null && SESSIONS.get(this.player.getUUID()) == this) {
                SESSIONS.remove(this.player.getUUID());
            }
        }

        @Override
        public Player getTradingPlayer() {
            return tradingPlayer;
        }

        @Override
        public MerchantOffers getOffers() {
            return offers;
        }

        /**
         * Ignored so the offers stay exactly as built.
         */
        @Override
        public void overrideOffers(MerchantOffers offers) {
        }

        /**
         * Uses are raised on the offer before any checks, so the screen counts the trade even when
         * the war is gone and nothing is recorded.
         */
        @Override
        public void notifyTrade(MerchantOffer offer) {
            offer.increaseUses();
            int index = offers.indexOf(offer);
            War war = WarManager.get(warId);
            if (war == null || index < 0 || index >= kinds.size()) {
                return;
            }
            // Missing or shorter counter arrays are widened to KINDS slots, new ones at zero.
            int[] bought = war.trades.get(player.getUUID());
            // Missing or shorter counter arrays are copied to KINDS slots and put back into
            // war.trades before the increment.
            if (bought == null || bought.length < KINDS) {
                bought = Arrays.copyOf(bought == null ? new int[KINDS] : bought, KINDS);
                war.trades.put(player.getUUID(), bought);
            }
            // Example: with kinds [0, 2, 3], a trade on offer index 1 increments bought[AMMO].
            bought[kinds.get(index)]++;
            // Every completed trade adds the configured caravan-trade reputation to the war's
            // first side faction.
            Reputation.add(player, FactionRegistry.get(war.side(0).faction), Config.REP_CARAVAN_TRADE.get());
            WarManager.setDirty();
        }

        /**
         * Intentionally empty: nothing is shown or changed while the player fills the payment
         * slots.
         */
        @Override
        public void notifyTradeUpdated(ItemStack stack) {
        }

        /**
         * No trader xp is tracked, matching the zero xp given to every offer.
         */
        @Override
        public int getVillagerXp() {
            return 0;
        }

        @Override
        public void overrideXp(int xp) {
        }

        /**
         * Hides the level bar, since these offers carry no xp.
         */
        @Override
        public boolean showProgressBar() {
            return false;
        }

        @Override
        public SoundEvent getNotifyTradeSound() {
            return SoundEvents.VILLAGER_YES;
        }

        /**
         * Sessions exist only on the server.
         */
        @Override
        public boolean isClientSide() {
            return false;
        }
    }
}
