package dev.lorvilor.settlement;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.coins.CoinOffer;
import dev.lorvilor.coins.Trading;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.platform.Modifiers;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.MedievalGear;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Settlement merchants — where they stand, which occupation they run, and their stock.
 * <ul>
 *   <li><b>Faction-themed occupations.</b> Each faction family staffs its shops with its own list of
 *   jobs and titles (illager axesmiths and hexers, undead bonesmiths and plague doctors, piglin
 *   goldsmiths, wither smiths); castles also get a gunsmith selling guns and ammo when guns are
 *   available.</li>
 *   <li><b>Timed rotation.</b> Every {@link Config#TRADE_ROTATION_DAYS} days a merchant keeps its stall
 *   but <i>swaps to another occupation</i>, picked deterministically from {@code (settlement seed,
 *   week)}, with a new name, new stock and a new work order. Everything is persisted on the entity.</li>
 * </ul>
 * <p>Gated by {@link Config#TRADE_MERCHANTS} ({@link #enabled()}).
 */
public final class Merchants {

    /** Persistent-data key under which a merchant keeps its occupation, stall, week and stock. */
    private static final String KEY = "lorvilor:merchant";
    /** Speed-zero modifier that freezes a merchant into its stall. */
    private static final ResourceLocation FROZEN_ID = Ids.of("lorvilor", "settlement_merchant_frozen");

    /** Pseudo-profession for guns-and-ammo dealers (castles). */
    public static final String GUNSMITH = "gunsmith";

    /** Jobs a faction can staff its shops with. */
    private static final Map<String, List<String>> JOBS = Map.of(
            "villagers", List.of("armorer", "weaponsmith", "toolsmith", "butcher", "farmer",
                    "librarian", "cleric", "fletcher", "leatherworker", "mason", "shepherd", "fisherman"),
            "illagers", List.of("weaponsmith", "fletcher", "cleric", "librarian",
                    "leatherworker", "butcher", "armorer", "farmer"),
            // undead don't fish or shepherd
            "undead", List.of("armorer", "weaponsmith", "cleric", "librarian", "butcher", "farmer",
                    "leatherworker", "toolsmith"),
            "piglins", List.of("weaponsmith", "armorer", "butcher", "leatherworker", "mason", "cleric"),
            "wither", List.of("armorer", "weaponsmith", "mason", "cleric", "librarian", "toolsmith"));

    private static final List<String> DEFAULT_JOBS = List.of(
            "armorer", "weaponsmith", "cleric", "librarian", "butcher", "farmer", "fletcher", "toolsmith");

    /** Faction-flavoured job titles; jobs without one are just capitalized. */
    private static final Map<String, Map<String, String>> TITLES = Map.of(
            "illagers", Map.of("weaponsmith", "Axesmith", "fletcher", "Crossbow Maker",
                    "cleric", "Hexer", "librarian", "Grimoire Keeper",
                    "leatherworker", "Tanner", "farmer", "Forager"),
            "undead", Map.of("armorer", "Bone Armorer", "weaponsmith", "Bonesmith", "cleric", "Plague Doctor",
                    "librarian", "Crypt Scribe", "butcher", "Flesh Monger", "farmer", "Gravedigger",
                    "leatherworker", "Hide Tanner", "toolsmith", "Gravesmith"),
            "piglins", Map.of("weaponsmith", "Goldsmith", "armorer", "Gold Armorer", "butcher", "Hog Butcher",
                    "leatherworker", "Hide Trader", "mason", "Bastion Mason", "cleric", "Shaman"),
            "wither", Map.of("armorer", "Ash Armorer", "weaponsmith", "Blacksmith", "mason", "Blackstone Mason",
                    "cleric", "Soul Priest", "librarian", "Ash Scribe", "toolsmith", "Cinder Smith"));

    private static final Map<String, List<String>> NAMES = Map.of(
            "villagers", List.of("Hilde", "Bertram", "Agnes", "Konrad", "Greta", "Ulrich", "Marta", "Ottokar",
                    "Ilse", "Gerold", "Wilma", "Bernhard", "Frieda", "Anselm", "Gisela", "Theobald",
                    "Rudolf", "Adelheid", "Lothar", "Mechthild", "Egon", "Walburga"),
            "illagers", List.of("Vexmar", "Grisk", "Malvok", "Sorrin", "Draven", "Kael", "Morva", "Thessa",
                    "Brugo", "Velka", "Ostrik", "Zarek", "Hesk", "Ilvra", "Dorn"),
            "undead", List.of("Morgrin", "Rotbeard", "Mortis", "Grimwald", "Hollow Ned", "Bonecrack", "Ashlyn",
                    "Vesper", "Graves", "Old Mag", "Silas the Pale", "Mildew", "Cobweb Jack", "Widow Ash"),
            "piglins", List.of("Grunthor", "Snoutbert", "Golda", "Brakka", "Porkus", "Tusk", "Gilda",
                    "Hogrim", "Bristle", "Oinkhart"),
            "wither", List.of("Cinder", "Ashka", "Soot", "Varn", "Kharos", "Embra", "Skorn", "Pyrrh", "Charn"));
    private static final List<String> DEFAULT_NAMES = List.of(
            "Arlen", "Mira", "Tobin", "Selene", "Corvin", "Ysolde", "Bram", "Liora", "Fenwick", "Odette");

    private Merchants() {}

    /** Is merchant staffing enabled? Guarded by loaded config. */
    public static boolean enabled() {
        // The loaded check comes first, so TRADE_MERCHANTS is read only from loaded config.
        return Config.SPEC.isLoaded() && Config.TRADE_MERCHANTS.get();
    }

    /** Is {@code entity} one of the settlement merchants? */
    public static boolean isMerchant(Entity entity) {
        return Residents.isResident(entity) && Residents.role(entity) == Residents.Role.MERCHANT;
    }

    /** Days per rotation week, or 0 while rotation is disabled. */
    public static int rotationDays() {
        // Reads as 0 (disabled) until the config is loaded.
        return Config.SPEC.isLoaded() ? Config.TRADE_ROTATION_DAYS.get() : 0;
    }

    /** Which week of the rotation {@code level} is in (0 for the first week, and while disabled). */
    public static long week(ServerLevel level) {
        int days = rotationDays();
        // With 7-day weeks, day 20 is week 2.
        return days <= 0 ? 0L : Calendar.day(level) / days;
    }

    /**
     * Days until the merchants next swap jobs — rotation is calendar-aligned, so this is the same for
     * every settlement.
     *
     * @return days left in the current week ({@code 1..days}, so {@code 1} means "tomorrow"), or
     *         {@code -1} while rotation is disabled
     */
    public static int daysUntilRotation(ServerLevel level) {
        int days = rotationDays();
        // Range is 1..days, never 0. With 7-day weeks, day 15 gives 7 - 1 = 6 days left, and day
        // 14, the first day of a week, gives a full 7.
        return days <= 0 ? -1 : (int) (days - Calendar.day(level) % days);
    }

    /**
     * Re-rolls a merchant into this week's occupation and stock when it has not happened yet
     * (no-op while the week is unchanged). Idempotent, so repeated calls are free.
     *
     * @return {@code true} if the merchant was rotated
     */
    public static boolean rotateIfDue(ServerLevel level, Mob merchant, Settlement settlement) {
        if (settlement == null || !isMerchant(merchant)) {
            return false;
        }
        // A merchant without stored data reads as an empty tag, so the Week check below also
        // covers it.
        CompoundTag home = merchant.getPersistentData().getCompound(KEY);
        long week = week(level);
        if (!home.contains("Week")) {
            // Week is claimed without generating stock; stock() fills an empty offer list on first
            // access.
            home.putLong("Week", week); // first sighting — claim the week, nothing to rotate
            merchant.getPersistentData().put(KEY, home);
            return false;
        }
        // The rotation check runs only after the entity already holds a week. When rotation is
        // disabled this is always false, even if the stored week is stale.
        return rotationDays() > 0 && home.getLong("Week") != week && rotate(level, merchant, settlement, week);
    }

    /** Switches {@code merchant} into the settlement's occupation for {@code week} — new looks,
     *  new trades, fresh order. */
    private static boolean rotate(ServerLevel level, Mob merchant, Settlement settlement, long week) {
        CompoundTag home = merchant.getPersistentData().getCompound(KEY);
        Faction faction = FactionRegistry.get(settlement.faction);
        if (faction == null) {
            home.putLong("Week", week); // the faction's gone — claim the week, skip this rotation
            merchant.getPersistentData().put(KEY, home);
            return false;
        }
        // A stored Slot wins. Otherwise it is derived from the home position, so rotation keeps
        // the stall it was first placed at.
        int index = home.contains("Slot") ? home.getInt("Slot") : slotOf(merchant, settlement);
        String job = jobFor(settlement, faction, index, week);
        // Captured before look() renames the merchant, so the new name can avoid the old base
        // name.
        String name = merchant.getCustomName() == null ? "" : merchant.getCustomName().getString();
        look(merchant, faction, job, name); // re-dress for the new job
        Stock stock = new Stock(job);
        stock.slot = index;
        stock.week = week;
        generate(level, merchant, settlement, stock);
        // The order must come after generate(), because it mirrors the buy offers of the fresh
        // stock.
        newOrder(merchant.getRandom(), stock);
        // Stamping today keeps the next stock() call from treating the day as stale and replacing
        // the order just drawn.
        stock.day = level.getDayTime() / 24000L;
        save(level, merchant, stock);
        // Runs only once the new stock is stored on the entity.
        Trading.refresh(merchant);
        return true;
    }

    /** The merchant's stall index — its home's place in the settlement's spots, else derived from its UUID. */
    private static int slotOf(Mob merchant, Settlement settlement) {
        BlockPos home = Residents.home(merchant);
        List<BlockPos> spots = spots(settlement, Settlements.plan(settlement));
        int found = home == null ? -1 : spots.indexOf(home);
        // The UUID fallback gives a stable 0..7 for merchants whose home is not one of the spots.
        // floorMod keeps negative hashes non-negative.
        return found >= 0 ? found : Math.floorMod(merchant.getUUID().hashCode(), 8);
    }

    /**
     * Where a settlement's merchants stand: the plan's stalls if there are any, otherwise up to two
     * doors spread across the plan's doors. Capped by {@link Config#TRADE_MERCHANTS_CASTLE}/{@code
     * TRADE_MERCHANTS_VILLAGE}; empty (no merchants at all) while {@link #enabled()} is off.
     */
    static List<BlockPos> spots(Settlement settlement, SettlementPlan plan) {
        List<BlockPos> spots = new ArrayList<>();
        if (!enabled()) {
            return spots;
        }
        int cap = settlement.type == SettlementType.CASTLE
                ? Config.TRADE_MERCHANTS_CASTLE.get()
                : Config.TRADE_MERCHANTS_VILLAGE.get();
        for (int i = 0; i < plan.stalls.size() && spots.size() < cap; i++) {
            spots.add(Residents.at(plan.stalls.get(i)));
        }
        // Doors are used only when the plan has no stalls at all; a plan with stalls never mixes
        // in doors.
        if (plan.stalls.isEmpty() && !plan.doors.isEmpty()) {
            // Takes at most two doors, and none when the cap is 0, in which case the loop never
            // divides by zero.
            int spread = Math.min(Math.min(2, cap), plan.doors.size());
            for (int i = 0; i < spread; i++) {
                // Spreads the picks evenly over the doors. With 5 doors and spread 2 the indices
                // are 0 and 1*5/2 = 2.
                spots.add(Residents.at(plan.doors.get(i * plan.doors.size() / spread)));
            }
        }
        return spots;
    }

    /**
     * The occupation the merchant at stall {@code index} runs in {@code week}: the faction's jobs,
     * shuffled deterministically per settlement and week ({@code 0} keeps the unrotated shuffle); a
     * castle with guns available adds a gunsmith among the first stalls.
     */
    static String jobFor(Settlement settlement, Faction faction, int index, long week) {
        List<String> jobs = new ArrayList<>(JOBS.getOrDefault(faction.family(), DEFAULT_JOBS));
        long seed = settlement.seed ^ 0x6D65726368L; // "merch"
        // Week 0 is left unmixed, so the first week and a disabled rotation (where week() is
        // always 0) produce the same shuffle.
        if (week > 0) {
            seed ^= week * -7046029254386353131L; // golden-ratio mix, so consecutive weeks decorrelate
        }
        // The seed depends only on the settlement and the week, so every merchant of the
        // settlement gets the same permutation. Each picks by its stall index, so stalls hold
        // distinct jobs until the index wraps.
        Random rng = new Random(seed);
        Collections.shuffle(jobs, rng);
        if (Guns.available() && settlement.type == SettlementType.CASTLE) {
            // Drawn after the shuffle from the same seeded Random, so the gunsmith's position is
            // also fixed per settlement and week. In week 0 it always takes stall 0.
            jobs.add(week > 0 ? rng.nextInt(2) : 0, GUNSMITH); // first or second stall
        }
        // floorMod wraps stall indices beyond the list, repeating jobs, and keeps a negative index
        // in range.
        return jobs.get(Math.floorMod(index, jobs.size()));
    }

    /** The job's display title, e.g. "Armorer" in "Hilde the Armorer". */
    private static String title(String family, String job) {
        if (GUNSMITH.equals(job)) {
            return "Gunsmith";
        }
        String special = TITLES.getOrDefault(family, Map.of()).get(job);
        return special != null ? special : job.isEmpty() ? "Merchant" : Character.toUpperCase(job.charAt(0)) + job.substring(1);
    }

    /** The held item that signals the occupation to the player. */
    private static Item icon(String job) {
        return switch (job) {
            case "armorer" -> Items.IRON_CHESTPLATE;
            case "weaponsmith" -> Items.IRON_SWORD;
            case "toolsmith" -> Items.IRON_PICKAXE;
            case "butcher" -> Items.PORKCHOP;
            case "farmer" -> Items.WHEAT;
            case "librarian" -> Items.BOOK;
            case "cleric" -> Items.GLASS_BOTTLE;
            case "fletcher" -> Items.BOW;
            case "leatherworker" -> Items.LEATHER;
            case "mason" -> Items.BRICK;
            case "shepherd" -> Items.SHEARS;
            case "fisherman" -> Items.FISHING_ROD;
            case GUNSMITH -> Items.GUNPOWDER;
            default -> Items.EMERALD;
        };
    }

    /** The vanilla career profession backing {@code job} (gunsmiths trade as weaponsmiths). */
    private static VillagerProfession profession(String job) {
        String id = GUNSMITH.equals(job) ? "weaponsmith" : job;
        // Yields null for an id with no registered profession. look() then skips the villager
        // data, and vanillaOffers() lists nothing.
        return BuiltInRegistries.VILLAGER_PROFESSION.getOptional(Ids.vanilla(id)).orElse(null);
    }

    /** Dresses a freshly spawned merchant. */
    static void setup(Mob merchant, Faction faction, String job, int slot) {
        // Freeze it into its stall, then give it a face and a reason to stand there.
        AttributeInstance speed = merchant.getAttribute(Attributes.MOVEMENT_SPEED);
        // Checked first so repeated setup neither stacks the modifier nor re-adds the same id.
        // Multiplying total speed by -1.0 brings it to 0.
        if (speed != null && !Modifiers.has(speed, FROZEN_ID)) {
            Modifiers.addPermanent(speed, FROZEN_ID, -1.0, Modifiers.Op.MULTIPLY_TOTAL);
        }
        look(merchant, faction, job, "");
        // Identity for the rotation: which stall this is, and which week its looks/stock belong to.
        CompoundTag home = new CompoundTag();
        home.putString("Job", job);
        home.putInt("Slot", slot);
        if (merchant.level() instanceof ServerLevel level) {
            // Week is written only on a server level. Otherwise rotateIfDue claims it on first
            // sighting.
            home.putLong("Week", week(level));
        }
        merchant.getPersistentData().put(KEY, home);
    }

    /**
     * Dresses the live merchant for its occupation — name and title, and either the villager
     * profession or, for other mobs, the held signal item, a leather helmet if bare-headed, and no
     * equipment drops. Shared by first spawn and weekly rotation.
     *
     * @param oldName the merchant's name before re-dressing — a re-rolled name tries not to start with
     *                the same base name; "" on first spawn
     */
    private static void look(Mob merchant, Faction faction, String job, String oldName) {
        String family = faction.family();
        List<String> pool = NAMES.getOrDefault(family, DEFAULT_NAMES);
        String name = pool.get(merchant.getRandom().nextInt(pool.size())); // drawn per merchant
        // Names are stored as "Base the Title", so matching the prefix plus a space compares base
        // names only. After 8 tries the last draw is kept, even if it repeats; a one-name pool
        // always repeats.
        for (int attempt = 0; attempt < 8 && !oldName.isEmpty() && oldName.startsWith(name + " "); attempt++) {
            name = pool.get(merchant.getRandom().nextInt(pool.size()));
        }
        merchant.setCustomName(Component.literal(name + " the " + title(family, job)));
        merchant.setCustomNameVisible(true);
        if (merchant instanceof Villager villager) {
            // Level 5 = Master.
            VillagerProfession profession = profession(job);
            if (profession != null) {
                villager.setVillagerData(villager.getVillagerData().setProfession(profession).setLevel(5));
                villager.setVillagerXp(1);
            }
        } else {
            // A monster standing in for the trade: its held item signals the occupation from afar.
            merchant.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(icon(job)));
            merchant.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            if (merchant.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
                merchant.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET)); // undead must not burn in their shop
            }
            // Nothing the merchant wears is ever dropped.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                merchant.setDropChance(slot, 0.0f);
            }
        }
    }

    // ---- Stock: the listed offers, daily-renewed uses, and a work order ----

    /**
     * A merchant's currently listed stock and its work order. Offer uses reset each day. The
     * <em>work order</em> asks for a quantity of one item in exchange for emeralds.
     */
    public static final class Stock {
        public final String job;
        public final List<CoinOffer> offers = new ArrayList<>();
        public long day = -1L;
        /** Stall index within the settlement (for rotation); -1 when unknown. */
        public int slot = -1;
        /** Rotation week the stock was generated in; -1 when unknown. */
        public long week = -1L;
        /** Armour/weapon offers already added to this stock's list. */
        public boolean modGear;
        public ResourceLocation orderItem;
        public int orderCount;
        public int orderEmeralds;
        public long orderDoneDay = -1L;

        Stock(String job) {
            this.job = job;
        }

        public boolean hasOrder() {
            // A set orderDoneDay (≥ 0) marks the order as fulfilled, which no longer counts as
            // open.
            return orderItem != null && orderCount > 0 && orderDoneDay < 0L;
        }
    }

    /**
     * Loads the merchant's stock, rotating it first when due, generating it when empty, and renewing
     * the daily offer uses (and, if none is open, the work order) once the stored day is stale.
     */
    public static Stock stock(ServerLevel level, Mob merchant, Settlement settlement) {
        rotateIfDue(level, merchant, settlement); // never serve stock from a week that is over
        CompoundTag home = merchant.getPersistentData().getCompound(KEY);
        Stock stock = new Stock(home.getString("Job"));
        // 10 is the NBT compound tag type, so entries of any other type are not returned.
        ListTag list = home.getList("Offers", 10);
        for (int i = 0; i < list.size(); i++) {
            CoinOffer offer = CoinOffer.load(list.getCompound(i), level.registryAccess());
            // Offers that fail validity are dropped silently. If none survive, the list is empty
            // and gets regenerated below.
            if (offer.valid()) {
                stock.offers.add(offer);
            }
        }
        stock.day = home.contains("Day") ? home.getLong("Day") : -1L;
        stock.slot = home.contains("Slot") ? home.getInt("Slot") : -1;
        stock.week = home.contains("Week") ? home.getLong("Week") : week(level);
        stock.modGear = home.getBoolean("ModGear");
        if (home.contains("OrderItem")) {
            stock.orderItem = ResourceLocation.tryParse(home.getString("OrderItem"));
            stock.orderCount = home.getInt("OrderCount");
            stock.orderEmeralds = home.getInt("OrderEmeralds");
            stock.orderDoneDay = home.getLong("OrderDone");
        }
        long today = level.getDayTime() / 24000L;
        boolean dirty = false;
        // generate() also sets modGear. The else branch back-fills gear only for stock saved
        // before the flag existed.
        if (stock.offers.isEmpty()) {
            generate(level, merchant, settlement, stock);
            dirty = true;
        } else if (!stock.modGear) {
            // Stock saved without the gear offers: add them now.
            addModGear(stock, settlement, merchant.getRandom());
            dirty = true;
        }
        if (stock.day != today) {
            for (CoinOffer offer : stock.offers) {
                offer.uses = 0;
            }
            // A new order is drawn only when none is open. That means either no order exists, or
            // the last one was completed on an earlier day.
            if (!stock.hasOrder() && (stock.orderDoneDay < 0L || stock.orderDoneDay < today)) {
                newOrder(merchant.getRandom(), stock);
            }
            stock.day = today;
            dirty = true;
        }
        if (dirty) {
            save(level, merchant, stock);
        }
        return stock;
    }

    /** Writes the stock back onto the merchant entity. */
    public static void save(ServerLevel level, Mob merchant, Stock stock) {
        // A fresh tag replaces the old one, so anything not written here is gone. Slot is omitted
        // at -1, and all Order keys are omitted while orderItem is null.
        CompoundTag home = new CompoundTag();
        home.putString("Job", stock.job);
        ListTag list = new ListTag();
        for (CoinOffer offer : stock.offers) {
            list.add(offer.save(level.registryAccess()));
        }
        home.put("Offers", list);
        home.putLong("Day", stock.day);
        if (stock.slot >= 0) {
            home.putInt("Slot", stock.slot);
        }
        // Week is always written, falling back to the current week when unknown.
        home.putLong("Week", stock.week >= 0 ? stock.week : week(level));
        home.putBoolean("ModGear", stock.modGear);
        if (stock.orderItem != null) {
            home.putString("OrderItem", stock.orderItem.toString());
            home.putInt("OrderCount", stock.orderCount);
            home.putInt("OrderEmeralds", stock.orderEmeralds);
            home.putLong("OrderDone", stock.orderDoneDay);
        }
        merchant.getPersistentData().put(KEY, home);
    }

    /** One week's full stock: the occupation's vanilla trades plus mod gear. */
    private static void generate(ServerLevel level, Mob merchant, Settlement settlement, Stock stock) {
        vanillaOffers(level, merchant, settlement, stock);
        addModGear(stock, settlement, merchant.getRandom());
    }

    /**
     * Add-on gear sales ({@link MedievalGear}) for weaponsmiths (weapons) and armorers (armour of a
     * random slot): castles sell 2–4 pieces from the 15–80% band of each list, other settlements
     * 1–3 pieces from the 0–50% band; no item twice, no epic items.
     */
    private static void addModGear(Stock stock, Settlement settlement, RandomSource rng) {
        // Set before the early return, so jobs without gear and disabled config don't retry on
        // every load.
        stock.modGear = true; // gates re-filling on later refreshes (no-op when the mod is absent)
        boolean weapons = "weaponsmith".equals(stock.job);
        boolean armorer = "armorer".equals(stock.job);
        if (!(weapons || armorer) || !Config.TRADE_MERCHANT_MOD_GEAR.get() || !MedievalGear.available()) {
            return;
        }
        // A null settlement is priced and sized as a castle.
        boolean castle = settlement == null || settlement.type == SettlementType.CASTLE;
        int minPct = castle ? 15 : 0;
        int maxPct = castle ? 80 : 50;
        // Castles list 2–4 pieces, other settlements 1–3. Failed draws simply leave fewer.
        int count = castle ? 2 + rng.nextInt(3) : 1 + rng.nextInt(3);
        Set<Item> used = new HashSet<>();
        // Seeded with items already listed, so back-filling never duplicates an existing sale.
        for (CoinOffer existing : stock.offers) {
            used.add(existing.result.getItem());
        }
        for (int i = 0; i < count; i++) {
            List<MedievalGear.Entry> pool = weapons
                    ? MedievalGear.weapons()
                    : MedievalGear.armor(MedievalGear.ARMOR_SLOTS[rng.nextInt(MedievalGear.ARMOR_SLOTS.length)]);
            CoinOffer offer = modOffer(pool, minPct, maxPct, rng, used, weapons ? 1.0 : 0.8);
            if (offer != null) {
                stock.offers.add(offer);
            }
        }
    }

    /** One priced sale from the {@code minPct..maxPct} band of {@code pool}, or {@code null} after
     *  12 failed draws. Items further down the list cost more; a random 80–120% swing and
     *  {@code priceFactor} scale the price. */
    private static CoinOffer modOffer(List<MedievalGear.Entry> pool, int minPct, int maxPct,
                                      RandomSource rng, Set<Item> used, double priceFactor) {
        if (pool.isEmpty()) {
            return null;
        }
        int last = pool.size() - 1;
        // The band is taken over the list positions. With 21 entries (last = 20), castles draw
        // indices 3..16 and villages 0..10. A single-entry pool gives 0..0.
        int low = minPct * last / 100;
        int high = Math.max(low, maxPct * last / 100);
        for (int attempt = 0; attempt < 12; attempt++) {
            int index = low + rng.nextInt(high - low + 1);
            MedievalGear.Entry entry = pool.get(index);
            ItemStack preview = new ItemStack(entry.item());
            if (used.contains(entry.item()) || preview.getRarity() == Rarity.EPIC) {
                continue; // skip items already sold here and epic items
            }
            used.add(entry.item());
            // Example: index 10 of last 20 gives pct 50. At factor 1.0 with no swing that is 3 +
            // 12.5 = 15.5, which rounds to 16 emeralds. The result is never below 2.
            int pct = last <= 0 ? 50 : index * 100 / last; // position within the pool: 0..100
            int emeralds = Math.max(2, (int) Math.round((3 + pct * 0.25) * priceFactor * (0.8 + rng.nextDouble() * 0.4)));
            return CoinOffer.sell(preview, emeralds, 2);
        }
        return null;
    }

    private static void vanillaOffers(ServerLevel level, Mob merchant, Settlement settlement, Stock stock) {
        RandomSource rng = merchant.getRandom();
        // Villages draw trades from career levels 1–3. Castles, and calls with no settlement, draw
        // from levels 1–5.
        int levels = settlement != null && settlement.type != SettlementType.CASTLE ? 3 : 5;

        // Gunsmiths sell guns and loaded ammo instead of a villager career.
        if (GUNSMITH.equals(stock.job)) {
            int pistols = 1 + rng.nextInt(3);
            for (int i = 0; i < pistols; i++) {
                ResourceLocation gun = Guns.randomPistol(rng);
                // A null or unregistered gun adds nothing, so a gunsmith may end up selling only
                // the gunpowder and iron below.
                if (gun != null && Guns.gunExists(gun)) {
                    ItemStack piece = Guns.buildGun(level.registryAccess(), gun);
                    if (!piece.isEmpty()) {
                        stock.offers.add(CoinOffer.sell(piece, 10 + rng.nextInt(6), 2));
                    }
                    ItemStack magazine = Guns.fullAmmoStack(gun);
                    if (!magazine.isEmpty()) {
                        stock.offers.add(CoinOffer.sell(magazine, 2, 8));
                    }
                }
            }
            // These two sales are always listed for a gunsmith, whether or not any gun was added.
            stock.offers.add(CoinOffer.sell(new ItemStack(Items.GUNPOWDER, 8), 1, 12));
            stock.offers.add(CoinOffer.sell(new ItemStack(Items.IRON_INGOT, 4), 1, 12));
            return;
        }

        VillagerProfession profession = profession(stock.job);
        Int2ObjectMap<VillagerTrades.ItemListing[]> byLevel = profession == null ? null : VillagerTrades.TRADES.get(profession);
        if (byLevel == null) {
            return;
        }
        for (int trader = 1; trader <= levels; trader++) {
            VillagerTrades.ItemListing[] listings = byLevel.get(trader);
            if (listings == null || listings.length == 0) {
                continue;
            }
            List<VillagerTrades.ItemListing> shuffled = new ArrayList<>(List.of(listings));
            // The shuffle is seeded from the merchant's random source, so it is not reproducible
            // per settlement the way the job is.
            Collections.shuffle(shuffled, new Random(rng.nextLong()));
            // Takes 1–3 offers per level, fewer when the listings run out.
            int picks = 1 + rng.nextInt(3);
            int chosen = 0;
            for (VillagerTrades.ItemListing listing : shuffled) {
                if (chosen >= picks) {
                    break;
                }
                // Skip treasure map listings.
                if (listing.getClass().getName().contains("TreasureMap")) {
                    continue;
                }
                try {
                    MerchantOffer vanilla = listing.getOffer(merchant, rng);
                    if (vanilla == null) {
                        continue;
                    }
                    CoinOffer offer = CoinOffer.of(vanilla);
                    if (offer.valid()) {
                        vary(offer, rng);
                        stock.offers.add(offer);
                        chosen++;
                    }
                } catch (RuntimeException e) {
                    LorviLor.LOGGER.debug("Merchant offer of {} failed: {}", stock.job, e.toString());
                }
            }
        }
    }

    /**
     * Varies a vanilla offer's emerald price and emerald payout by ±20% (amounts of 1 stay), so each
     * week's stock differs from the fixed vanilla tables.
     */
    private static void vary(CoinOffer offer, RandomSource rng) {
        // A ±20% swing of 10 gives 8..12. An amount of 2 always stays 2, since 1.6..2.4 rounds to
        // 2. An amount of 3 gives 2..4.
        if (offer.emeralds > 1) {
            offer.emeralds = Math.max(1, (int) Math.round(offer.emeralds * (0.8 + rng.nextDouble() * 0.4)));
        }
        if (offer.emeraldsGain > 1) {
            offer.emeraldsGain = Math.max(1, (int) Math.round(offer.emeraldsGain * (0.8 + rng.nextDouble() * 0.4)));
        }
    }

    /**
     * A fresh work order. If the shop has pure buy offers, the order mirrors one of them: 3–5 times
     * its amount (at most four stacks) for twice the emeralds those trades would pay. Otherwise it
     * asks for a fixed amount of a common raw good.
     */
    private static void newOrder(RandomSource rng, Stock stock) {
        // Cleared first, so with orders disabled the stock ends up without an order.
        stock.orderItem = null;
        stock.orderDoneDay = -1L;
        if (!Config.TRADE_ORDERS.get()) {
            return;
        }
        List<CoinOffer> source = new ArrayList<>();
        for (CoinOffer offer : stock.offers) {
            // pure buy offers: one item in, emeralds out, no emerald cost
            if (offer.emeraldsGain > 0 && !offer.costA.isEmpty() && offer.costB.isEmpty() && offer.emeralds == 0) {
                source.add(offer);
            }
        }
        ItemStack item;
        int count;
        int emeralds;
        if (!source.isEmpty()) {
            CoinOffer base = source.get(rng.nextInt(source.size()));
            int multiplier = 3 + rng.nextInt(3);
            item = base.costA;
            // Example: a buy of 24 items paying 2 emeralds, with multiplier 5, asks for 120 items
            // (cap 4 × 64 = 256) and pays 2 × 5 × 2 = 20 emeralds.
            count = Math.min(item.getMaxStackSize() * 4, item.getCount() * multiplier);
            emeralds = Math.max(1, base.emeraldsGain * multiplier * 2); // double pay
        } else {
            // Nothing to mirror: ask for a common raw good.
            Item[] staples = {Items.IRON_INGOT, Items.LEATHER, Items.BONE, Items.STRING, Items.COAL, Items.WHEAT};
            Item staple = staples[rng.nextInt(staples.length)];
            item = new ItemStack(staple);
            count = staple == Items.IRON_INGOT ? 16 : 32;
            emeralds = staple == Items.IRON_INGOT ? 6 : 3;
        }
        // Only the item id is kept. Components of the mirrored cost stack are not part of the
        // order.
        stock.orderItem = BuiltInRegistries.ITEM.getKey(item.getItem());
        // Never below 1, so hasOrder() doesn't read a zero-count order as none.
        stock.orderCount = Math.max(1, count);
        stock.orderEmeralds = emeralds;
    }
}
