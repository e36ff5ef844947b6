// Stand-in for Minecraft's VillagerTrades (not the real class): only the members the mod calls.
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/** A small trade table per profession and level: "b" buys items for an emerald, "s" sells items for emeralds. */
public class VillagerTrades {
    public static final Map<VillagerProfession, Int2ObjectMap<ItemListing[]>> TRADES = new HashMap<>();
    public static final Int2ObjectMap<ItemListing[]> WANDERING_TRADER_TRADES = table(
            "1 s:sea_pickle:2:1 s:slime_ball:4:1 s:glowstone:2:1 s:cactus:3:1 s:sugar_cane:1:1 s:pumpkin:1:1",
            "2 s:tropical_fish_bucket:5:1 s:pufferfish_bucket:5:1 s:packed_ice:3:1 s:blue_ice:6:1");

    static {
        // Fixed tables far shorter than Minecraft's: each listing is a plain buy or sell of one
        // item, with none of the randomly drawn enchanted, dyed, map or potion trades.
        put(VillagerProfession.FARMER, "1 b:wheat:20 b:potato:26 b:carrot:22 s:bread:1:6", "2 b:pumpkin:6 s:pumpkin_pie:1:4 s:apple:1:4",
                "3 s:cookie:3:18 b:melon:4", "4 s:cake:1:1", "5 s:golden_carrot:3:3 s:glistering_melon_slice:4:3");
        put(VillagerProfession.FISHERMAN, "1 b:string:20 b:coal:10 s:cooked_cod:1:6", "2 b:cod:15 s:cooked_salmon:1:6",
                "3 b:salmon:13", "4 b:tropical_fish:6", "5 b:pufferfish:4");
        put(VillagerProfession.SHEPHERD, "1 b:white_wool:18 b:brown_wool:18 s:shears:2:1", "2 b:white_dye:12 s:white_wool:1:1",
                "3 s:white_carpet:1:4", "4 s:white_bed:3:1", "5 s:painting:2:3");
        put(VillagerProfession.FLETCHER, "1 b:stick:32 s:arrow:1:16", "2 b:flint:26 s:bow:2:1", "3 b:string:14 s:crossbow:3:1",
                "4 b:feather:24", "5 b:tripwire_hook:8");
        put(VillagerProfession.LIBRARIAN, "1 b:paper:24 s:bookshelf:9:1", "2 b:book:4 s:lantern:1:1", "3 b:ink_sac:5 s:glass:1:4",
                "4 b:writable_book:2 s:clock:5:1 s:compass:4:1", "5 s:name_tag:20:1");
        put(VillagerProfession.CARTOGRAPHER, "1 b:paper:24 s:map:7:1", "2 b:glass_pane:11", "3 b:compass:1",
                "4 s:item_frame:7:1", "5 s:globe_banner_pattern:8:1");
        put(VillagerProfession.CLERIC, "1 b:rotten_flesh:32 s:redstone:1:2", "2 b:gold_ingot:3 s:lapis_lazuli:1:1",
                "3 b:rabbit_foot:2 s:glowstone:4:1", "4 b:scute:4 b:glass_bottle:9 s:ender_pearl:5:1", "5 b:nether_wart:22 s:experience_bottle:3:1");
        put(VillagerProfession.ARMORER, "1 b:coal:15 s:iron_leggings:7:1 s:iron_boots:4:1 s:iron_helmet:5:1 s:iron_chestplate:9:1",
                "2 b:iron_ingot:4 s:bell:36:1 s:chainmail_boots:1:1", "3 b:lava_bucket:1 b:diamond:1 s:chainmail_helmet:1:1 s:shield:5:1",
                "4 s:diamond_leggings:14:1 s:diamond_boots:8:1", "5 s:diamond_helmet:8:1 s:diamond_chestplate:16:1");
        put(VillagerProfession.WEAPONSMITH, "1 b:coal:15 s:iron_axe:3:1 s:iron_sword:2:1", "2 b:iron_ingot:4 s:bell:36:1",
                "3 b:flint:24", "4 b:diamond:1 s:diamond_axe:12:1", "5 s:diamond_sword:8:1");
        put(VillagerProfession.TOOLSMITH, "1 b:coal:15 s:stone_axe:1:1 s:stone_shovel:1:1 s:stone_pickaxe:1:1 s:stone_hoe:1:1",
                "2 b:iron_ingot:4 s:bell:36:1", "3 b:flint:30 s:iron_axe:1:1 s:iron_shovel:2:1 s:iron_pickaxe:3:1",
                "4 b:diamond:1 s:diamond_hoe:4:1", "5 s:diamond_axe:12:1 s:diamond_shovel:5:1 s:diamond_pickaxe:13:1");
        put(VillagerProfession.BUTCHER, "1 b:chicken:14 b:porkchop:7 b:rabbit:4 s:rabbit_stew:1:1", "2 b:coal:15 s:cooked_porkchop:1:5 s:cooked_chicken:1:8",
                "3 b:mutton:7 b:beef:10", "4 b:dried_kelp_block:10", "5 b:sweet_berries:10");
        put(VillagerProfession.LEATHERWORKER, "1 b:leather:6 s:leather_leggings:3:1 s:leather_chestplate:7:1", "2 b:flint:26 s:leather_helmet:5:1 s:leather_boots:4:1",
                "3 b:rabbit_hide:9 s:leather_chestplate:7:1", "4 b:scute:4 s:leather_horse_armor:6:1", "5 s:saddle:6:1 s:leather_helmet:5:1");
        put(VillagerProfession.MASON, "1 b:clay_ball:10 s:brick:1:10", "2 b:stone:20 s:chiseled_stone_bricks:1:4",
                "3 b:granite:16 b:andesite:16 b:diorite:16 s:polished_andesite:1:4", "4 b:quartz:12 s:terracotta:1:1", "5 s:quartz_pillar:1:1 s:quartz_block:1:1");
    }

    private static void put(VillagerProfession profession, String... levels) { TRADES.put(profession, table(levels)); }

    /** Each row: the level, then listings "b:item:count" (items for one emerald) or "s:item:emeralds:count". */
    private static Int2ObjectMap<ItemListing[]> table(String... rows) {
        Int2ObjectMap<ItemListing[]> map = new Int2ObjectOpenHashMap<>();
        for (String row : rows) {
            String[] parts = row.split(" ");
            List<ItemListing> listings = new ArrayList<>();
            for (int i = 1; i < parts.length; i++) {
                String[] p = parts[i].split(":");
                // Every buy gets 16 uses and 2 xp and every sell 12 uses and 1 xp, whereas
                // Minecraft sets these per trade.
                if (p[0].equals("b")) listings.add(new EmeraldForItems(p[1], Integer.parseInt(p[2]), 16, 2));
                else listings.add(new ItemsForEmeralds(p[1], Integer.parseInt(p[2]), Integer.parseInt(p[3]), 12, 1));
            }
            map.put(Integer.parseInt(parts[0]), listings.toArray(ItemListing[]::new));
        }
        return map;
    }

    private static Item item(String id) { return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id)); }

    public interface ItemListing {
        MerchantOffer getOffer(Entity trader, RandomSource random);
    }

    /** The trader buys count items for one emerald; null when the item is not known here. */
    public static class EmeraldForItems implements ItemListing {
        private final String item;
        private final int count, maxUses, xp;

        public EmeraldForItems(String item, int count, int maxUses, int xp) {
            this.item = item;
            this.count = count;
            this.maxUses = maxUses;
            this.xp = xp;
        }

        @Override
        public MerchantOffer getOffer(Entity trader, RandomSource random) {
            Item wanted = item(item);
            // Returning null for an unknown item differs from Minecraft's listing, which holds the
            // item itself and always builds an offer.
            if (wanted == Items.AIR) return null;
            return new MerchantOffer(new ItemCost(wanted, count), new ItemStack(Items.EMERALD), maxUses, xp, 0.05f);
        }
    }

    /** The trader sells count items for the given emeralds; null when the item is not known here. */
    public static class ItemsForEmeralds implements ItemListing {
        private final String item;
        private final int emeralds, count, maxUses, xp;

        public ItemsForEmeralds(String item, int emeralds, int count, int maxUses, int xp) {
            this.item = item;
            this.emeralds = emeralds;
            this.count = count;
            this.maxUses = maxUses;
            this.xp = xp;
        }

        @Override
        public MerchantOffer getOffer(Entity trader, RandomSource random) {
            Item sold = item(item);
            if (sold == Items.AIR) return null;
            return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds), new ItemStack(sold, count), maxUses, xp, 0.05f);
        }
    }
}
