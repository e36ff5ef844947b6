/*
 * Builds and runs lord quests for each player. Offers are not stored: each time they are needed,
 * they are rebuilt from a seed made of the player's UUID, the settlement id and the current
 * rotation period, so the menu, and any later accept, always see the same three quests. rows()
 * lists a player's active quests for one settlement and then the untaken offers. accept() rebuilds
 * the offers, finds the one with the requested key and stores it in QuestData. Kill events and a
 * one-second server tick advance progress, and turnIn() checks the quest's condition, takes items
 * or the proof poster, then pays coins and reputation.
 */
package dev.lorvilor.quest;

import dev.lorvilor.Config;
import dev.lorvilor.coins.Coins;
import dev.lorvilor.diplomacy.Reputation;
import dev.lorvilor.factions.Faction;
import dev.lorvilor.factions.FactionEvents;
import dev.lorvilor.factions.FactionRegistry;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.item.ModItems;
import dev.lorvilor.network.LordPayload;
import dev.lorvilor.network.QuestsPayload;
import dev.lorvilor.platform.ItemData;
import dev.lorvilor.settlement.Calendar;
import dev.lorvilor.settlement.Residents;
import dev.lorvilor.settlement.Settlement;
import dev.lorvilor.settlement.SettlementType;
import dev.lorvilor.settlement.Settlements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Lord Quests core: deterministic weekly offers, acceptance, turn-in and proof items. */
public final class LordQuests {
    /**
     * Key of the mod tag that holds a proof poster's compound. findPoster and onEntityJoin
     * recognise quest proof posters only through this tag.
     */
    public static final String PROOF = "lorvilor:quest_proof";

    /**
     * State codes sent to the client in rows and journal entries. VOID takes priority over READY
     * in state().
     */
    public static final int OFFER = 0, ACTIVE = 1, READY = 2, VOID = 3;
    /**
     * Action codes; they are numbered separately from the state codes above.
     */
    public static final int ACCEPT = 0, TURN_IN = 1, ABANDON = 2;

    private LordQuests() {}

    public static boolean enabled() {
        // Checks that the config spec is loaded before any QUEST value is read, and relies on &&
        // short-circuiting for that order.
        return Config.SPEC.isLoaded() && Config.QUEST_ENABLED.get() && Settlements.enabled();
    }

    public static int maxActive() {
        return Config.QUEST_MAX_ACTIVE.get();
    }

    private static int rotationDays() {
        // Clamped to at least 1, so a config value of zero or below can't cause a division or
        // modulo by zero in week() and daysUntilNew().
        return Math.max(1, Config.QUEST_ROTATION_DAYS.get());
    }

    /** The current offer rotation period. */
    public static long week(ServerLevel level) {
        // Integer division of the calendar day, e.g. day 20 with a 7-day rotation is period 2, and
        // it stays 2 through day 20.
        return Calendar.day(level) / rotationDays();
    }

    /** Days until the next rotation. */
    public static int daysUntilNew(ServerLevel level) {
        // The result lies in 1..rotationDays, e.g. day 20 with a 7-day rotation gives 7 - 6 = 1,
        // while day 21 gives 7 - 0 = 7.
        return (int) (rotationDays() - Calendar.day(level) % rotationDays());
    }

    /** Lords give no work to HATED players; everyone is welcome with reputation off. */
    public static boolean welcome(ServerPlayer player, Faction faction) {
        // A null faction also counts as welcome, so settlements without a registered faction never
        // refuse work here.
        return !Reputation.enabled() || faction == null || Reputation.tier(player, faction) != Reputation.Tier.HATED;
    }

    private static long seed(UUID player, int settlement, long week) {
        // Mixes both UUID halves, the settlement id and the period into one long, with overflow
        // wrapping as Java defines it. Equal inputs always give an equal seed, and that is what
        // lets accept() rebuild exactly the offer the menu showed.
        long seed = player.getMostSignificantBits() * 0x9E3779B97F4A7C15L ^ player.getLeastSignificantBits();
        seed ^= settlement * 0xC2B2AE3D27D4EB4FL + week * 0x165667B19E3779F9L;
        return seed;
    }

    // === Offers ===

    // Commodity ware pool, prices in milli-emeralds.
    private record Ware(Item item, int min, int max, int milli) {}

    /**
     * Available to every giver. min and max are an inclusive stack-count range, and milli is the
     * value of one item in thousandths of an emerald.
     */
    private static final List<Ware> COMMON = List.of(
            new Ware(Items.IRON_INGOT, 16, 32, 250),
            new Ware(Items.COAL, 32, 64, 67),
            new Ware(Items.BREAD, 16, 32, 100),
            new Ware(Items.ARROW, 32, 64, 60),
            new Ware(Items.LEATHER, 12, 24, 170),
            new Ware(Items.STRING, 16, 32, 50),
            new Ware(Items.GOLD_INGOT, 8, 16, 330),
            new Ware(Items.GUNPOWDER, 8, 16, 100),
            new Ware(Items.FLINT, 16, 32, 40));

    /**
     * Keyed by faction family and added on top of COMMON. A giver from a family not listed here
     * draws only from COMMON.
     */
    private static final Map<String, List<Ware>> FAMILY_WARES = Map.of(
            "villagers", List.of(new Ware(Items.WHEAT, 32, 64, 50),
                    new Ware(Items.COBBLESTONE, 64, 128, 30),
                    new Ware(Items.POTATO, 32, 64, 45),
                    new Ware(Items.CARROT, 32, 64, 45),
                    new Ware(Items.WHITE_WOOL, 16, 32, 55),
                    new Ware(Items.OAK_LOG, 32, 64, 60)),
            "illagers", List.of(new Ware(Items.DARK_OAK_LOG, 32, 64, 60),
                    new Ware(Items.WHITE_WOOL, 16, 32, 55),
                    new Ware(Items.COOKED_BEEF, 16, 32, 150),
                    new Ware(Items.IRON_NUGGET, 32, 64, 30)),
            "undead", List.of(new Ware(Items.BONE, 24, 48, 50),
                    new Ware(Items.ROTTEN_FLESH, 32, 64, 30),
                    new Ware(Items.GLASS_BOTTLE, 16, 32, 60),
                    new Ware(Items.COBBLESTONE, 64, 128, 30)),
            "piglins", List.of(new Ware(Items.GOLD_NUGGET, 32, 64, 40),
                    new Ware(Items.BLACKSTONE, 64, 128, 30),
                    new Ware(Items.PORKCHOP, 16, 32, 140)),
            "wither", List.of(new Ware(Items.NETHER_BRICK, 32, 64, 50),
                    new Ware(Items.BONE, 24, 48, 50),
                    new Ware(Items.QUARTZ, 16, 32, 80),
                    new Ware(Items.SOUL_SAND, 32, 64, 50)));

    /** The weekly offers of one lord: a fixed seed-shuffle of the rotating slots, or the delivery fallback. */
    static List<Quest> offers(ServerPlayer player, Settlement settlement, Faction giver, long week) {
        // Every later draw, including the shuffle, the type-specific rolls in make() and any
        // fallback, comes from this single stream. Adding, removing or reordering random calls
        // therefore changes every offer after that point.
        Random random = new Random(seed(player.getUUID(), settlement.id, week));
        // Three slots, one per quest type, in a shuffled order.
        List<Quest.Type> pool = new ArrayList<>(List.of(Quest.Type.BOUNTY, Quest.Type.DELIVERY, Quest.Type.WANTED));
        Collections.shuffle(pool, random);

        // Peaceful servers want peaceful people: no warfare quests, only deliveries (with faction-aware wares).
        boolean peaceful = player.server.getWorldData().getDifficulty() == Difficulty.PEACEFUL;

        List<Quest> offers = new ArrayList<>();
        for (int slot = 0; slot < pool.size(); slot++) {
            // On Peaceful every slot becomes a delivery, but the shuffle above still consumes
            // randomness, so the draws stay aligned with the seed.
            Quest.Type type = peaceful ? Quest.Type.DELIVERY : pool.get(slot);
            Quest quest = make(type, random, giver);
            // make() returns null only for BOUNTY or WANTED when pickEnemy finds no enemy. The
            // DELIVERY fallback cannot return null, and it draws further numbers from the same
            // stream.
            if (quest == null)
                quest = make(Quest.Type.DELIVERY, random, giver); // never leave a slot empty
            // A key such as "12:3:0" for settlement 12, period 3, slot 0. It changes with each
            // period, and accept(), isTaken and the proof poster all match quests by it.
            quest.key = settlement.id + ":" + week + ":" + slot;
            quest.settlement = settlement.id;
            quest.giver = giver.id();
            offers.add(quest);
        }
        return offers;
    }

    /**
     * Fills in the fields needed by the given type and returns null when no enemy faction can be
     * chosen.
     */
    private static Quest make(Quest.Type type, Random random, Faction giver) {
        Quest quest = new Quest();
        quest.type = type;
        switch (type) {
            case BOUNTY -> {
                Faction enemy = pickEnemy(giver, random, false);
                if (enemy == null)
                    return null;
                quest.target = enemy.id();
                // nextInt(7) gives 0..6, so undead targets need 10..16 kills and other targets
                // need 6..10.
                quest.needed = "undead".equals(enemy.family()) ? 10 + random.nextInt(7) : 6 + random.nextInt(5);
                // The long cast keeps the product of kills and coins per kill from overflowing int
                // before it is rounded to sovereigns.
                quest.coins = sovereigns((long) quest.needed * Config.QUEST_BOUNTY_COINS.get());
                quest.reputation = Config.QUEST_BOUNTY_REP.get();
            }
            case DELIVERY -> {
                // The pick is uniform over the combined list, so a family with many wares makes
                // its own items more likely than the common ones.
                List<Ware> pool = new ArrayList<>(COMMON);
                pool.addAll(FAMILY_WARES.getOrDefault(giver.family(), List.of()));
                Ware ware = pool.get(random.nextInt(pool.size()));
                // An inclusive range, e.g. IRON_INGOT gives 16 + nextInt(17), which is 16..32.
                int count = ware.min() + random.nextInt(ware.max() - ware.min() + 1);
                // Example: 45 becomes 40 (a multiple of 8), 13 becomes 12 (a multiple of 4), and a
                // count below 8 stays as it is.
                count = count >= 32 ? count / 8 * 8 : count >= 8 ? count / 4 * 4 : count; // round to multiples of 8 or 4
                quest.item = BuiltInRegistries.ITEM.getKey(ware.item());
                quest.count = Math.max(1, count);
                // The count is multiplied by milli and divided by 1000 to give emeralds, then
                // scaled by both config factors. For example, 24 iron ingots at 250 are worth 6
                // emeralds, which with a multiplier of 1.5 and 100 marks per emerald gives 900
                // marks.
                double marks = (quest.count * ware.milli() / 1000.0) * Config.QUEST_DELIVERY_MULTIPLIER.get()
                        * Config.TRADE_MARKS_PER_EMERALD.get();
                quest.coins = sovereigns(Math.round(marks));
                quest.reputation = Config.QUEST_DELIVERY_REP.get();
            }
            case WANTED -> {
                Faction enemy = pickEnemy(giver, random, true);
                if (enemy == null)
                    return null;
                quest.target = enemy.id();
                // WANTED targets already passed the fitting check in pickEnemy, but pick() may
                // still yield null, and the type is then stored as null.
                EntityType<?> leader = WantedCamp.pick(WantedCamp.fitting(enemy, true), random);
                quest.leaderType = leader == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(leader);
                quest.leader = WantedCamp.leaderName(enemy, random);
                quest.coins = sovereigns(Config.QUEST_WANTED_COINS.get());
                quest.reputation = Config.QUEST_WANTED_REP.get();
            }
        }
        return quest;
    }

    /**
     * Rounds a mark amount to the nearest whole number of sovereigns, with at least one sovereign
     * for any positive amount; zero or less gives no coins. With a sovereign of 100 marks, 30
     * becomes 100, 149 becomes 100 and 150 becomes 200.
     */
    private static long sovereigns(long marks) {
        if (marks <= 0)
            return 0;
        return Math.max(Coins.SOVEREIGN, Math.round(marks / (double) Coins.SOVEREIGN) * Coins.SOVEREIGN);
    }

    /** A hostile main faction of another family, weighted by its family; null if there is none. */
    private static Faction pickEnemy(Faction giver, Random random, boolean wanted) {
        // Parallel lists: weights.get(i) belongs to pool.get(i), and total is their sum.
        List<Faction> pool = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        int total = 0;
        for (Faction faction : FactionRegistry.all()) {
            // Main factions only: a sub-faction's family names another registered faction.
            boolean mainFaction = faction.family().equals(faction.id()) || FactionRegistry.get(faction.family()) == null;
            // Sub-factions, the giver's own family and factions the giver is not hostile to are
            // never chosen.
            if (!mainFaction || faction.family().equals(giver.family()) || !giver.isHostileTo(faction))
                continue;
            // Weights differ between bounties and wanted quests, and a weight of 0 removes that
            // family completely.
            int weight = switch (faction.family()) {
                case "illagers" -> wanted ? 8 : 3;
                case "undead" -> wanted ? 4 : 6;
                case "villagers" -> wanted ? 0 : 1; // villager bounties stay rare
                default -> 2;
            };
            if (weight <= 0)
                continue;
            // A wanted target must also have the "wanted" event available and at least one leader
            // type that fits a camp; otherwise make() could not build a leader.
            if (wanted && (!FactionEvents.available(faction, "wanted") || WantedCamp.fitting(faction, true).isEmpty()))
                continue;
            pool.add(faction);
            weights.add(weight);
            total += weight;
        }
        if (total <= 0)
            return null;
        // Weighted pick, e.g. illagers 3 and undead 6 give a total of 9, so rolls 0..2 pick
        // illagers and rolls 3..8 pick undead.
        int roll = random.nextInt(total);
        for (int i = 0; i < pool.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0)
                return pool.get(i);
        }
        // Not reached, because roll is below the sum of all weights and therefore becomes negative
        // by the last entry at the latest.
        return pool.get(0);
    }

    // === Menu rows ===

    public static List<LordPayload.Quest> rows(ServerPlayer player, Settlement settlement) {
        // When the feature is off, the menu gets an empty list and no quest rows.
        List<LordPayload.Quest> rows = new ArrayList<>();
        if (!enabled())
            return rows;
        Faction giver = FactionRegistry.get(settlement.faction);
        QuestData data = QuestData.get(player.server);

        // All active quests count toward the limit, but only those from this settlement are shown
        // here.
        List<Quest> active = data.list(player.getUUID());
        for (Quest quest : active)
            if (quest.settlement == settlement.id)
                rows.add(row(player, quest, state(player, quest)));

        ServerLevel level = player.server.getLevel(settlement.dimension);
        // When there is no work to offer, the active quests are still returned.
        if (giver == null || level == null || active.size() >= maxActive() || !welcome(player, giver))
            return rows;
        // Offers whose key the data reports as taken are left out, so an accepted offer does not
        // show up again next to its active copy.
        for (Quest offer : offers(player, settlement, giver, week(level)))
            if (!data.isTaken(player.getUUID(), offer.key))
                rows.add(row(player, offer, OFFER));
        return rows;
    }

    /** One line under the quest board: when new work comes (or why there is none). */
    public static String hint(ServerPlayer player, Settlement settlement) {
        if (!enabled())
            return "";
        ServerLevel level = player.server.getLevel(settlement.dimension);
        // An unloaded level gives 0 days, which shows as "tomorrow".
        int days = level == null ? 0 : daysUntilNew(level);
        // Order of precedence: a full quest log, then hatred, then the rotation countdown.
        String next = days <= 1 ? "New work tomorrow." : "New work in " + days + " days.";

        int active = QuestData.get(player.server).list(player.getUUID()).size();
        if (active >= maxActive())
            return "Your quest log is full (" + active + "/" + maxActive() + ").";
        Faction giver = FactionRegistry.get(settlement.faction);
        if (giver != null && !welcome(player, giver))
            return "The " + giver.name() + " hate you too much to give you work.";
        return next;
    }

    /**
     * Void is checked first, so a quest whose condition is met at a fallen settlement still shows
     * as void.
     */
    private static int state(ServerPlayer player, Quest quest) {
        if (isVoid(player.server, quest))
            return VOID;
        return ready(player, quest) ? READY : ACTIVE;
    }

    /** A quest whose settlement is gone or has changed hands can never be turned in. */
    static boolean isVoid(MinecraftServer server, Quest quest) {
        Settlement site = Settlements.data(server).get(quest.settlement);
        // Comparing the stored giver id with the settlement's current faction makes a conquered
        // settlement void the quest as well.
        return site == null || !quest.giver.equals(site.faction);
    }

    private static boolean ready(ServerPlayer player, Quest quest) {
        return switch (quest.type) {
            case BOUNTY -> quest.progress >= quest.needed;
            // Counts only the main inventory and the offhand, the same slots that take() removes
            // from.
            case DELIVERY -> quest.item != null
                    && count(player.getInventory(), item(quest)) >= quest.count;
            // Ready only while a poster tagged for this quest and this player is anywhere in the
            // inventory.
            case WANTED -> findPoster(player, quest) >= 0;
        };
    }

    private static Item item(Quest quest) {
        // A missing item id becomes AIR, and count() returns 0 for AIR, so such a delivery never
        // becomes ready.
        return quest.item == null ? Items.AIR : BuiltInRegistries.ITEM.get(quest.item);
    }

    private static LordPayload.Quest row(ServerPlayer player, Quest quest, int state) {
        // Rewards are sent as 0 when coins or reputation are turned off, so the client shows only
        // the rewards that will actually be paid.
        return new LordPayload.Quest(quest.key, quest.type.ordinal(), state, title(quest),
                text(player, quest, state), detail(player.server, quest, state),
                Coins.enabled() ? quest.coins : 0,
                Reputation.enabled() ? quest.reputation : 0, iconId(quest));
    }

    // === Texts ===

    private static String factionName(String id) {
        Faction faction = FactionRegistry.get(id);
        // Falls back to the raw id when the faction is not registered.
        return faction == null ? id : faction.name();
    }

    private static String itemName(Quest quest) {
        Item item = item(quest);
        // When the item resolves to AIR, the stored id text is shown instead of an empty name.
        return item == Items.AIR ? String.valueOf(quest.item) : new ItemStack(item).getHoverName().getString();
    }

    static String title(Quest quest) {
        return switch (quest.type) {
            case BOUNTY -> "Bounty: " + factionName(quest.target);
            case DELIVERY -> "Delivery: " + quest.count + " " + itemName(quest);
            case WANTED -> "Wanted: " + quest.leader;
        };
    }

    /** The journal line. */
    static String text(ServerPlayer player, Quest quest, int state) {
        // Only the journal line changes for a void quest; the title stays as it was.
        if (state == VOID)
            return "The settlement has fallen. This quest is void.";
        String name = factionName(quest.target);
        return switch (quest.type) {
            // The offer text shows the goal, and active text shows progress or "Done" once the
            // kill count is reached.
            case BOUNTY -> state == OFFER
                    ? "Slay " + quest.needed + " " + name + " (any of their warriors)"
                    : quest.progress >= quest.needed
                            ? "Done: " + quest.needed + "/" + quest.needed + " " + name + " slain"
                            : quest.progress + "/" + quest.needed + " " + name + " slain";
            case DELIVERY -> "Bring " + quest.count + "x " + itemName(quest) + " (you have "
                    + count(player.getInventory(), item(quest)) + ")";
            // Wanted text moves through three stages: camp coordinates before the kill, then
            // either hand over the poster or go fetch it from the camp.
            case WANTED -> state == OFFER
                    ? "Leader of a " + name + " gang, at an outpost "
                            + Config.QUEST_WANTED_MIN.get() + "-" + Config.QUEST_WANTED_MAX.get()
                            + " blocks away"
                    : quest.slain
                            ? findPoster(player, quest) >= 0
                                    ? "Slain! Hand over his Wanted Poster."
                                    : "Slain. His Wanted Poster lies at his camp (X " + quest.x + ", Z " + quest.z + ")."
                            : "Camp at X " + quest.x + ", Z " + quest.z + " (" + name + ")";
        };
    }

    /** The detail box. */
    static String detail(MinecraftServer server, Quest quest, int state) {
        return switch (quest.type) {
            case BOUNTY -> "Every kill of the " + factionName(quest.target)
                    + " counts, anywhere (also their sub-factions,\nnot their civilians). Then come back to this lord.";
            // turnIn() removes exactly this count, even when the player holds more.
            case DELIVERY -> "Exactly " + quest.count + " are taken when you hand them over.";
            case WANTED -> state == OFFER
                    ? "His gang camps at a pillager outpost. The camp only appears\nwhen you get close, so you can take your time. Kill him and\nbring the Wanted Poster he drops as proof."
                    : "The camp appears when you get within "
                            + (int) WantedCamp.spawnRange()
                            + " blocks.\nKill him and bring the Wanted Poster he drops as proof.";
        };
    }

    static String iconId(Quest quest) {
        // The registry id of the icon item as text, for the client payloads.
        return BuiltInRegistries.ITEM.getKey(icon(quest).getItem()).toString();
    }

    static ItemStack icon(Quest quest) {
        return switch (quest.type) {
            case BOUNTY -> {
                Faction enemy = FactionRegistry.get(quest.target);
                String family = enemy == null ? "" : enemy.family();
                // The target's family picks the head, and an unknown or missing target falls back
                // to an iron sword.
                Item head = switch (family) {
                    case "undead" -> Items.ZOMBIE_HEAD;
                    case "wither" -> Items.WITHER_SKELETON_SKULL;
                    case "piglins" -> Items.PIGLIN_HEAD;
                    default -> Items.IRON_SWORD;
                };
                yield new ItemStack(head);
            }
            case DELIVERY -> {
                Item item = item(quest);
                yield item == Items.AIR ? new ItemStack(Items.CHEST) : new ItemStack(item);
            }
            case WANTED -> new ItemStack(ModItems.WANTED_POSTER.get());
        };
    }

    /** "Village #12" / "Castle town #15": the proof poster's way back to the reward giver. */
    static String placeName(Settlement settlement) {
        return (settlement.type == SettlementType.CASTLE ? "Castle town" : "Village") + " #" + settlement.id;
    }

    private static void say(ServerPlayer player, Entity lord, String text) {
        // Shows the lord's name in gold angle brackets, followed by the spoken line in white, like
        // a chat message.
        player.sendSystemMessage(Component.literal("<" + lord.getName().getString() + "> ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(text).withStyle(ChatFormatting.WHITE)));
    }

    // === Actions ===

    public static void accept(ServerPlayer player, Entity lord, Settlement settlement, String key) {
        // Checks run in this order and each one returns early: feature, giver and level, welcome,
        // quest log space, then whether the offer exists.
        if (!enabled())
            return;
        Faction giver = FactionRegistry.get(settlement.faction);
        ServerLevel level = player.server.getLevel(settlement.dimension);
        QuestData data = QuestData.get(player.server);
        if (giver == null || level == null)
            return;
        if (!welcome(player, giver)) {
            player.displayClientMessage(
                    Component.literal("The " + giver.name() + " won't give you work.").withStyle(ChatFormatting.RED), true);
            return;
        }
        // The limit counts quests from every settlement, not only this one.
        if (data.list(player.getUUID()).size() >= maxActive()) {
            player.displayClientMessage(Component.literal("Your quest log is full (" + maxActive() + " quests).")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        Quest offered = null;
        // Offers are rebuilt from the seed and matched by key. Because the key contains the
        // period, a menu left open across a rotation gets "That offer is gone."
        for (Quest candidate : offers(player, settlement, giver, week(level)))
            if (candidate.key.equals(key))
                offered = candidate;
        if (offered == null || data.isTaken(player.getUUID(), key)) {
            player.displayClientMessage(Component.literal("That offer is gone.").withStyle(ChatFormatting.RED), true);
            return;
        }

        Quest quest = offered.copy();
        // Stores the game time of acceptance with the quest.
        quest.accepted = level.getGameTime();
        if (quest.type == Quest.Type.WANTED) {
            // The camp site uses the player's own random source, not the offer seed. If no site is
            // found, the quest is not stored and the offer stays available.
            if (!WantedCamp.chooseSite(level, settlement, quest, player.getRandom())) {
                player.displayClientMessage(Component.literal("Nobody knows where the gang is hiding. Try again later.")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
        }
        // The quest is stored only after every check has passed, so a refused accept leaves the
        // data unchanged.
        data.add(player.getUUID(), quest);

        String name = factionName(quest.target);
        switch (quest.type) {
            case BOUNTY -> say(player, lord, "The " + name + " grow bolder every day. Slay " + quest.needed
                    + " of them and come back to me.");
            case DELIVERY -> say(player, lord,
                    "We are short of supplies. Bring me " + quest.count + " " + itemName(quest) + ".");
            case WANTED -> say(player, lord, quest.leader + " leads a " + name + " gang from an outpost near X "
                    + quest.x + ", Z " + quest.z + ". Bring me his poster as proof.");
        }
        // Passing a null player plays the sound for everyone nearby, the accepting player
        // included.
        player.level().playSound(null, lord.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.NEUTRAL, 1, 1);
    }

    public static void turnIn(ServerPlayer player, Entity lord, Settlement settlement, String key) {
        if (!enabled())
            return;
        QuestData data = QuestData.get(player.server);
        Quest quest = data.find(player.getUUID(), key);
        // Unknown keys, and quests that belong to another settlement, are ignored without a
        // message.
        if (quest == null || quest.settlement != settlement.id)
            return;
        // Checked before anything is taken, so a void quest never consumes items or posters.
        if (isVoid(player.server, quest)) {
            player.displayClientMessage(Component.literal("This quest is void.").withStyle(ChatFormatting.RED), true);
            return;
        }

        Inventory inventory = player.getInventory();
        switch (quest.type) {
            case BOUNTY -> {
                if (quest.progress < quest.needed) {
                    player.displayClientMessage(Component.literal(
                            "Not done yet: " + quest.progress + "/" + quest.needed + ".")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }
            }
            case DELIVERY -> {
                Item item = item(quest);
                int held = count(inventory, item);
                // The AIR check makes unknown item ids fail here instead of being counted or
                // taken.
                if (item == Items.AIR || held < quest.count) {
                    player.displayClientMessage(Component.literal("You need " + quest.count + " " + itemName(quest)
                            + ", you have " + held + ".").withStyle(ChatFormatting.RED), true);
                    return;
                }
                // Runs only after the count check, so take() always finds the full amount.
                take(inventory, item, quest.count);
            }
            case WANTED -> {
                int slot = findPoster(player, quest);
                if (slot < 0) {
                    player.displayClientMessage(Component.literal(
                            "Bring the Wanted Poster of " + quest.leader + " as proof.")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }
                // Removes one poster from the exact slot that findPoster matched by key and owner.
                inventory.getItem(slot).shrink(1);
                // A finished wanted quest also releases its camp.
                WantedCamp.dismiss(player.server, quest, player.getUUID());
            }
        }

        player.containerMenu.broadcastChanges(); // sync the changed inventory to the client
        // The quest leaves the log before any reward is paid.
        data.remove(player.getUUID(), key);
        data.complete(player.getUUID());

        Faction giver = FactionRegistry.get(quest.giver);
        StringBuilder rewards = new StringBuilder();
        // The reward text is built alongside the payouts, so it lists only what was actually
        // given.
        if (Coins.enabled() && quest.coins > 0) {
            Coins.add(player, quest.coins);
            rewards.append(Coins.format(quest.coins));
        }
        if (giver != null && Reputation.enabled() && quest.reputation > 0) {
            Reputation.add(player, giver, quest.reputation);
            // A comma is added only when a coin part comes before the reputation part.
            rewards.append(rewards.isEmpty() ? "" : ", ").append("+").append(quest.reputation).append(" reputation");
        }

        String thanks = switch (quest.type) {
            case BOUNTY -> "Fine work. The roads are safer now.";
            case DELIVERY -> "Just what we needed.";
            case WANTED -> "So " + quest.leader + " is dead. You have my gratitude.";
        };
        // The reward sentence is left out when nothing was paid.
        say(player, lord, thanks + (rewards.isEmpty() ? "" : " Your reward: " + rewards + "."));
        player.level().playSound(null, lord.blockPosition(), SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 1, 1);
        player.level().playSound(null, player.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.8F, 1.6F);
    }

    /**
     * Has no enabled() check, so quests can still be dropped while the feature is off.
     */
    public static void abandon(ServerPlayer player, String key) {
        QuestData data = QuestData.get(player.server);
        Quest quest = data.find(player.getUUID(), key);
        if (quest == null)
            return;
        data.remove(player.getUUID(), key);
        // Abandoning a wanted quest releases its camp, just as completing one does.
        if (quest.type == Quest.Type.WANTED)
            WantedCamp.dismiss(player.server, quest, player.getUUID());
        player.displayClientMessage(Component.literal("Quest abandoned: " + title(quest)).withStyle(ChatFormatting.GRAY), true);
    }

    // === Inventory ===

    private static int count(Inventory inventory, Item item) {
        // Returning 0 for AIR also keeps empty slots, which hold air, from being counted.
        if (item == Items.AIR)
            return 0;
        int total = 0;
        // Main inventory first, then the offhand; armor slots are never counted.
        for (ItemStack stack : inventory.items)
            if (stack.is(item))
                total += stack.getCount();
        for (ItemStack stack : inventory.offhand)
            if (stack.is(item))
                total += stack.getCount();
        return total;
    }

    private static void take(Inventory inventory, Item item, int amount) {
        int left = amount;
        // Takes from the main inventory first, then the offhand, and stops as soon as the amount
        // is reached. With too few items it would remove only what is there, so callers check
        // count() first.
        for (ItemStack stack : inventory.items) {
            if (left <= 0)
                return;
            if (stack.is(item)) {
                int removed = Math.min(left, stack.getCount());
                stack.shrink(removed);
                left -= removed;
            }
        }
        for (ItemStack stack : inventory.offhand) {
            if (left <= 0)
                return;
            if (stack.is(item)) {
                int removed = Math.min(left, stack.getCount());
                stack.shrink(removed);
                left -= removed;
            }
        }
    }

    /** The inventory slot of the poster for this quest (verified by quest key and owner), or -1. */
    private static int findPoster(ServerPlayer player, Quest quest) {
        Inventory inventory = player.getInventory();
        // Scans every container slot, which is wider than the main inventory and offhand that
        // count() uses.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(ModItems.WANTED_POSTER.get())) {
                CompoundTag proof = ItemData.getModTag(stack, PROOF);
                // Both the quest key and the owner UUID must match, so posters from other players
                // or other quests are not accepted.
                if (proof != null && quest.key.equals(proof.getString("Quest"))
                        && player.getUUID().toString().equals(proof.getString("Owner")))
                    return slot;
            }
        }
        return -1;
    }

    /** The kill-created poster: proof of the quest plus a flavor row. */
    static ItemStack proofPoster(MinecraftServer server, Quest quest, UUID owner, String killer) {
        // The tag stores the quest key and owner that findPoster checks, plus display fields.
        // Place and coordinates are added only while the settlement still exists.
        ItemStack poster = new ItemStack(ModItems.WANTED_POSTER.get());
        CompoundTag proof = new CompoundTag();
        proof.putString("Quest", quest.key);
        proof.putString("Owner", owner.toString());
        proof.putString("Leader", quest.leader);
        proof.putString("Faction", factionName(quest.target));
        proof.putString("Killer", killer);
        Settlement site = Settlements.data(server).get(quest.settlement);
        if (site != null) {
            proof.putString("Place", placeName(site));
            proof.putInt("X", site.centerX);
            proof.putInt("Z", site.centerZ);
        }
        ServerPlayer owning = server.getPlayerList().getPlayer(owner);
        // The owner name is left empty when the owner is not online at the time of the kill.
        proof.putString("OwnerName", owning != null ? owning.getGameProfile().getName() : "");
        ItemData.setModTag(poster, PROOF, proof);
        ItemData.setItemName(poster, Component.literal("Wanted Poster: " + quest.leader));
        return poster;
    }

    // === Map data ===

    /** The player's active quests for the client's journal and map. */
    public static QuestsPayload payload(ServerPlayer player) {
        // Sends the shared DISABLED payload when the feature is off.
        if (!enabled())
            return QuestsPayload.DISABLED;
        List<QuestsPayload.Entry> entries = new ArrayList<>();
        for (Quest quest : QuestData.get(player.server).list(player.getUUID())) {
            int state = state(player, quest);
            Settlement site = Settlements.data(player.server).get(quest.settlement);
            // The camp position stays visible until the quest is slain and the poster is in hand,
            // because after the kill the poster still has to be fetched from the camp.
            boolean gangVisible = quest.type == Quest.Type.WANTED && (!quest.slain || findPoster(player, quest) < 0);
            // Integer.MIN_VALUE marks a position that is unknown or hidden, and an empty string
            // marks a missing dimension.
            entries.add(new QuestsPayload.Entry(quest.key, quest.type.ordinal(), state,
                    title(quest), text(player, quest, state),
                    site == null ? "a lost settlement" : placeName(site),
                    site == null ? Integer.MIN_VALUE : site.centerX, site == null ? Integer.MIN_VALUE : site.centerZ,
                    site == null ? "" : site.dimension.location().toString(),
                    gangVisible ? quest.x : Integer.MIN_VALUE, gangVisible ? quest.z : Integer.MIN_VALUE,
                    quest.dimension == null ? "" : quest.dimension,
                    Coins.enabled() ? quest.coins : 0, Reputation.enabled() ? quest.reputation : 0, iconId(quest)));
        }
        // The entry list is copied into an unmodifiable list before it is sent.
        return new QuestsPayload(true, maxActive(), List.copyOf(entries));
    }

    // === Wiring ===

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only mob deaths on the server side are handled.
        if (!enabled() || !(event.getEntity() instanceof Mob victim)
                || victim.level().isClientSide() || victim.getServer() == null) {
            return;
        }
        // WantedCamp sees every mob death, whoever caused it, before bounty kills are counted.
        WantedCamp.onDeath(victim, event.getSource(), victim.getServer());
        // Credit goes to the player who is the damage source's causing entity, so a player's arrow
        // kills count too.
        if (event.getSource().getEntity() instanceof ServerPlayer player)
            countKill(player, victim);
    }

    /**
     * Kills count for the first unfinished bounty whose target is the victim's faction or
     * its family (sub-factions), as long as the lord is hostile to it. Civilians and
     * merchants are excluded.
     */
    private static void countKill(ServerPlayer player, Mob victim) {
        Faction killed = Factions.factionOf(victim);
        // Villagers never count, even when they belong to a faction.
        if (killed == null || victim instanceof AbstractVillager)
            return;
        // Resident civilians and merchants are excluded, while other residents such as guards
        // still count.
        if (Residents.isResident(victim)) {
            Residents.Role role = Residents.role(victim);
            if (role == Residents.Role.CIVILIAN || role == Residents.Role.MERCHANT)
                return;
        }
        QuestData data = QuestData.get(player.server);
        for (Quest quest : data.list(player.getUUID())) {
            if (quest.type != Quest.Type.BOUNTY || quest.progress >= quest.needed)
                continue;
            Faction target = FactionRegistry.get(quest.target);
            Faction giver = FactionRegistry.get(quest.giver);
            // A kill matches the target itself or any faction whose family is the target's id.
            if (target == null || (killed != target && !killed.family().equals(target.id())))
                continue;
            // When the giver is no longer registered, the hostility check is skipped and the kill
            // still counts.
            if (giver != null && !giver.isHostileTo(killed))
                continue;
            // The progress change is stored by marking the data dirty.
            quest.progress++;
            data.setDirty();
            if (quest.progress >= quest.needed) {
                // Tell the player where to go: the lord may be far away.
                Settlement giverSite = Settlements.data(player.server).get(quest.settlement);
                String lordWhere = giverSite == null ? "the lord"
                        : "the lord of " + placeName(giverSite) + " (X " + giverSite.centerX + ", Z "
                                + giverSite.centerZ + ")";
                player.sendSystemMessage(Component.literal("[Bounty] ").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal("Done! " + quest.needed + " " + target.name()
                                + " slain. Return to " + lordWhere + ".").withStyle(ChatFormatting.GREEN)));
            } else {
                player.displayClientMessage(Component.literal("Bounty: " + quest.progress + "/"
                        + quest.needed + " " + target.name()).withStyle(ChatFormatting.GOLD), true);
            }
            // One kill advances only the first matching bounty, so two open bounties on the same
            // faction never share a kill.
            return;
        }
    }

    /** Dropped quest proof posters never despawn and can't be destroyed. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Runs only on the server.
        if (event.getLevel().isClientSide() || event.getEntity().getServer() == null)
            return;
        if (event.getEntity() instanceof ItemEntity item) {
            ItemStack stack = item.getItem();
            // Only posters that carry the proof tag are protected; plain Wanted Posters despawn
            // and can be destroyed as usual.
            if (stack.is(ModItems.WANTED_POSTER.get()) && ItemData.getModTag(stack, PROOF) != null) {
                item.setUnlimitedLifetime();
                item.setInvulnerable(true);
            }
            // Item entities stop here, so the leader check below applies only to other entities.
            return;
        }
        // The gang leader: a stale camp's copy is refused, a current one is handed to its camp.
        if (event.getEntity() instanceof Mob mob && mob.getPersistentData().contains("lorvilor:wanted")) {
            // The "lorvilor:wanted" persistent-data tag marks a gang leader. Cancelling the join
            // keeps a stale leader from entering the world when its chunk loads.
            if (WantedCamp.stale(mob, mob.getServer()))
                event.setCanceled(true);
            else
                WantedCamp.onJoin(mob, mob.getServer());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Runs once the server has stopped and resets WantedCamp.
        WantedCamp.reset();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once every 20 ticks, at offset 7.
        if (server.getTickCount() % 20 != 7 || !enabled())
            return;

        QuestData data = QuestData.get(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Spectators are skipped, so their wanted quests are not ticked.
            if (player.isSpectator())
                continue;
            // Iterates a snapshot, so changes to the stored list during WantedCamp.tick do not
            // disturb the loop.
            for (Quest quest : List.copyOf(data.list(player.getUUID())))
                if (quest.type == Quest.Type.WANTED && WantedCamp.tick(player, quest))
                    data.setDirty();
        }
        // 6000 is a multiple of 20, so this prune falls on one of the offset-7 passes above. It
        // passes the previous period, measured by the overworld calendar, to data.prune.
        if (server.getTickCount() % 6000 == 7)
            data.prune(week(server.overworld()) - 1);
    }
}
