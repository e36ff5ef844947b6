// Stand-in for Minecraft's Items (not the real class): the vanilla items the mod names, registered into BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/**
 * Builds the vanilla items at class load, each through register, which records a block item in
 * Item.BY_BLOCK before adding it to BuiltInRegistries.ITEM; the static block then gives each
 * remaining minecraft block that has no item a plain block or banner item and binds the sword and
 * axe item tags. In the game, each item and block item is declared one by one and item tags are
 * filled from data packs when they load; here, block items come from a scan of the block registry
 * and the two tags come from the item classes.
 */
public class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));

    // materials and goods
    public static final Item STICK = item("stick");
    public static final Item ARROW = item("arrow");
    public static final Item BONE = item("bone");
    public static final Item BOOK = item("book");
    public static final Item PAPER = item("paper");
    public static final Item BRICK = item("brick");
    public static final Item NETHER_BRICK = item("nether_brick");
    public static final Item COAL = item("coal");
    public static final Item CHARCOAL = item("charcoal");
    public static final Item DIAMOND = item("diamond");
    public static final Item EMERALD = item("emerald");
    public static final Item COPPER_INGOT = item("copper_ingot");
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item IRON_NUGGET = item("iron_nugget");
    public static final Item GOLD_INGOT = item("gold_ingot");
    public static final Item GOLD_NUGGET = item("gold_nugget");
    /**
     * Netherite scrap and ingot are not fire resistant here, unlike the game, where they survive
     * fire and lava when dropped.
     */
    public static final Item NETHERITE_SCRAP = item("netherite_scrap");
    public static final Item NETHERITE_INGOT = item("netherite_ingot");
    public static final Item QUARTZ = item("quartz");
    public static final Item AMETHYST_SHARD = item("amethyst_shard");
    public static final Item FLINT = item("flint");
    public static final Item GUNPOWDER = item("gunpowder");
    public static final Item STRING = item("string");
    public static final Item FEATHER = item("feather");
    public static final Item LEATHER = item("leather");
    public static final Item WHEAT = item("wheat");
    public static final Item SUGAR = item("sugar");
    public static final Item BLAZE_ROD = item("blaze_rod");
    public static final Item BLAZE_POWDER = item("blaze_powder");
    public static final Item GLASS_BOTTLE = item("glass_bottle");
    public static final Item LEAD = item("lead");
    public static final Item NAME_TAG = item("name_tag");
    public static final Item FIREWORK_ROCKET = item("firework_rocket");
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    // food
    public static final Item BREAD = food("bread", 5, 0.6F);
    public static final Item APPLE = food("apple", 4, 0.3F);
    public static final Item BEEF = food("beef", 3, 0.3F);
    public static final Item COOKED_BEEF = food("cooked_beef", 8, 0.8F);
    public static final Item PORKCHOP = food("porkchop", 3, 0.3F);
    public static final Item COOKED_PORKCHOP = food("cooked_porkchop", 8, 0.8F);
    /**
     * Raw chicken is plain food here; in the game it also has a chance to give the hunger effect.
     */
    public static final Item CHICKEN = food("chicken", 2, 0.3F);
    public static final Item COOKED_CHICKEN = food("cooked_chicken", 6, 0.6F);
    public static final Item MUTTON = food("mutton", 2, 0.3F);
    public static final Item COOKED_MUTTON = food("cooked_mutton", 6, 0.8F);
    public static final Item BAKED_POTATO = food("baked_potato", 5, 0.6F);
    public static final Item BEETROOT = food("beetroot", 1, 0.6F);
    public static final Item MELON_SLICE = food("melon_slice", 2, 0.3F);
    /**
     * Rotten flesh gives no chance of hunger here, unlike the game.
     */
    public static final Item ROTTEN_FLESH = food("rotten_flesh", 4, 0.1F);
    /**
     * Eating this golden apple grants no regeneration or absorption, unlike the game.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().rarity(Rarity.RARE)
            .food(new FoodProperties.Builder().nutrition(4).saturationModifier(1.2F).alwaysEdible().build())));

    // seeds and crops: block items of the crop blocks
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new BlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", new BlockItem(Blocks.BEETROOTS, new Item.Properties()));
    public static final Item PUMPKIN_SEEDS = register("pumpkin_seeds", new BlockItem(Blocks.PUMPKIN_STEM, new Item.Properties()));
    public static final Item MELON_SEEDS = register("melon_seeds", new BlockItem(Blocks.MELON_STEM, new Item.Properties()));
    public static final Item CARROT = register("carrot", new BlockItem(Blocks.CARROTS,
            new Item.Properties().food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.6F).build())));
    public static final Item POTATO = register("potato", new BlockItem(Blocks.POTATOES,
            new Item.Properties().food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.3F).build())));
    public static final Item NETHER_WART = register("nether_wart", new BlockItem(Blocks.NETHER_WART, new Item.Properties()));

    // blocks the mod names
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item DARK_OAK_LOG = block(Blocks.DARK_OAK_LOG);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item WHITE_WOOL = block(Blocks.WHITE_WOOL);
    public static final Item BLACKSTONE = block(Blocks.BLACKSTONE);
    public static final Item SOUL_SAND = block(Blocks.SOUL_SAND);
    public static final Item EMERALD_BLOCK = block(Blocks.EMERALD_BLOCK);
    public static final Item WHITE_BANNER = register("white_banner",
            new BannerItem(Blocks.WHITE_BANNER, Blocks.WHITE_WALL_BANNER, new Item.Properties().stacksTo(16)));
    public static final Item ZOMBIE_HEAD = register("zombie_head", new StandingAndWallBlockItem(Blocks.ZOMBIE_HEAD,
            Blocks.ZOMBIE_WALL_HEAD, new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item PIGLIN_HEAD = register("piglin_head", new StandingAndWallBlockItem(Blocks.PIGLIN_HEAD,
            Blocks.PIGLIN_WALL_HEAD, new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new StandingAndWallBlockItem(
            Blocks.WITHER_SKELETON_SKULL, Blocks.WITHER_SKELETON_WALL_SKULL, new Item.Properties().rarity(Rarity.RARE)));

    // tools and weapons
    public static final Item WOODEN_SWORD = sword("wooden_sword", Tiers.WOOD);
    public static final Item STONE_SWORD = sword("stone_sword", Tiers.STONE);
    public static final Item IRON_SWORD = sword("iron_sword", Tiers.IRON);
    public static final Item GOLDEN_SWORD = sword("golden_sword", Tiers.GOLD);
    public static final Item DIAMOND_SWORD = sword("diamond_sword", Tiers.DIAMOND);
    /**
     * Netherite tools and weapons here lack the fire resistance they have in the game.
     */
    public static final Item NETHERITE_SWORD = sword("netherite_sword", Tiers.NETHERITE);
    public static final Item WOODEN_AXE = axe("wooden_axe", Tiers.WOOD, 6.0F, -3.2F);
    public static final Item STONE_AXE = axe("stone_axe", Tiers.STONE, 7.0F, -3.2F);
    public static final Item IRON_AXE = axe("iron_axe", Tiers.IRON, 6.0F, -3.1F);
    public static final Item GOLDEN_AXE = axe("golden_axe", Tiers.GOLD, 6.0F, -3.0F);
    public static final Item DIAMOND_AXE = axe("diamond_axe", Tiers.DIAMOND, 5.0F, -3.0F);
    public static final Item NETHERITE_AXE = axe("netherite_axe", Tiers.NETHERITE, 5.0F, -3.0F);
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new PickaxeItem(Tiers.WOOD, tool(Tiers.WOOD, 1.0F, -2.8F)));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new PickaxeItem(Tiers.STONE, tool(Tiers.STONE, 1.0F, -2.8F)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, tool(Tiers.IRON, 1.0F, -2.8F)));
    public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", new PickaxeItem(Tiers.GOLD, tool(Tiers.GOLD, 1.0F, -2.8F)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new PickaxeItem(Tiers.DIAMOND, tool(Tiers.DIAMOND, 1.0F, -2.8F)));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new PickaxeItem(Tiers.NETHERITE, tool(Tiers.NETHERITE, 1.0F, -2.8F)));
    public static final Item WOODEN_SHOVEL = register("wooden_shovel", new ShovelItem(Tiers.WOOD, tool(Tiers.WOOD, 1.5F, -3.0F)));
    public static final Item STONE_SHOVEL = register("stone_shovel", new ShovelItem(Tiers.STONE, tool(Tiers.STONE, 1.5F, -3.0F)));
    public static final Item IRON_SHOVEL = register("iron_shovel", new ShovelItem(Tiers.IRON, tool(Tiers.IRON, 1.5F, -3.0F)));
    public static final Item GOLDEN_SHOVEL = register("golden_shovel", new ShovelItem(Tiers.GOLD, tool(Tiers.GOLD, 1.5F, -3.0F)));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new ShovelItem(Tiers.DIAMOND, tool(Tiers.DIAMOND, 1.5F, -3.0F)));
    public static final Item NETHERITE_SHOVEL = register("netherite_shovel", new ShovelItem(Tiers.NETHERITE, tool(Tiers.NETHERITE, 1.5F, -3.0F)));
    public static final Item WOODEN_HOE = register("wooden_hoe", new HoeItem(Tiers.WOOD, tool(Tiers.WOOD, 0.0F, -3.0F)));
    public static final Item STONE_HOE = register("stone_hoe", new HoeItem(Tiers.STONE, tool(Tiers.STONE, -1.0F, -2.0F)));
    public static final Item IRON_HOE = register("iron_hoe", new HoeItem(Tiers.IRON, tool(Tiers.IRON, -2.0F, -1.0F)));
    public static final Item GOLDEN_HOE = register("golden_hoe", new HoeItem(Tiers.GOLD, tool(Tiers.GOLD, 0.0F, -3.0F)));
    public static final Item DIAMOND_HOE = register("diamond_hoe", new HoeItem(Tiers.DIAMOND, tool(Tiers.DIAMOND, -3.0F, 0.0F)));
    public static final Item NETHERITE_HOE = register("netherite_hoe", new HoeItem(Tiers.NETHERITE, tool(Tiers.NETHERITE, -4.0F, 0.0F)));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item TRIDENT = register("trident", new TridentItem(new Item.Properties().rarity(Rarity.EPIC).durability(250)
            .attributes(SwordItem.createAttributes(Tiers.WOOD, 8.0F, -2.9F))));
    public static final Item MACE = register("mace", new MaceItem(new Item.Properties().rarity(Rarity.EPIC).durability(500)
            .attributes(SwordItem.createAttributes(Tiers.WOOD, 5.0F, -3.4F))));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336)));
    public static final Item SHEARS = register("shears", new ShearsItem(new Item.Properties().durability(238)));
    public static final Item FISHING_ROD = register("fishing_rod", new FishingRodItem(new Item.Properties().durability(64)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem(new Item.Properties().durability(64)));
    public static final Item FIRE_CHARGE = register("fire_charge", new FireChargeItem(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket",
            new BucketItem(Fluids.WATER, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket",
            new BucketItem(Fluids.LAVA, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item VILLAGER_SPAWN_EGG = register("villager_spawn_egg",
            new SpawnEggItem(EntityType.VILLAGER, 0x563C33, 0xBD8B72, new Item.Properties()));

    // armor
    public static final Item LEATHER_HELMET = armor("leather_helmet", ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, 5);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE, 5);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS, 5);
    public static final Item LEATHER_BOOTS = armor("leather_boots", ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, 5);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", ArmorMaterials.CHAIN, ArmorItem.Type.HELMET, 15);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", ArmorMaterials.CHAIN, ArmorItem.Type.CHESTPLATE, 15);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", ArmorMaterials.CHAIN, ArmorItem.Type.LEGGINGS, 15);
    public static final Item CHAINMAIL_BOOTS = armor("chainmail_boots", ArmorMaterials.CHAIN, ArmorItem.Type.BOOTS, 15);
    public static final Item IRON_HELMET = armor("iron_helmet", ArmorMaterials.IRON, ArmorItem.Type.HELMET, 15);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, 15);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, 15);
    public static final Item IRON_BOOTS = armor("iron_boots", ArmorMaterials.IRON, ArmorItem.Type.BOOTS, 15);
    public static final Item GOLDEN_HELMET = armor("golden_helmet", ArmorMaterials.GOLD, ArmorItem.Type.HELMET, 7);
    public static final Item GOLDEN_CHESTPLATE = armor("golden_chestplate", ArmorMaterials.GOLD, ArmorItem.Type.CHESTPLATE, 7);
    public static final Item GOLDEN_LEGGINGS = armor("golden_leggings", ArmorMaterials.GOLD, ArmorItem.Type.LEGGINGS, 7);
    public static final Item GOLDEN_BOOTS = armor("golden_boots", ArmorMaterials.GOLD, ArmorItem.Type.BOOTS, 7);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, 33);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, 33);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS, 33);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS, 33);
    /**
     * Netherite armor here lacks the fire resistance the game gives it.
     */
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, 37);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite_chestplate", ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, 37);
    public static final Item NETHERITE_LEGGINGS = armor("netherite_leggings", ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS, 37);
    public static final Item NETHERITE_BOOTS = armor("netherite_boots", ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS, 37);

    /** Blocks with no item of their own in the game (fluids, crops, wall variants). */
    private static final Set<String> NO_ITEM = Set.of("air", "water", "lava", "fire", "soul_fire", "wheat", "carrots",
            "potatoes", "beetroots", "pumpkin_stem", "melon_stem", "attached_pumpkin_stem", "attached_melon_stem",
            "wall_torch", "water_cauldron", "cocoa", "bubble_column", "moving_piston", "piston_head");

    static {
        blockItemsForTheRest();
        // The game binds item tags when data packs load; this stub binds SWORDS and AXES here to
        // the SwordItem and AxeItem instances registered by the time this runs.
        BuiltInRegistries.ITEM.bindTags(Map.of(ItemTags.SWORDS, holdersOf(SwordItem.class), ItemTags.AXES, holdersOf(AxeItem.class)));
    }

    private static List<Holder<Item>> holdersOf(Class<? extends Item> kind) {
        List<Holder<Item>> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (kind.isInstance(item)) {
                out.add(BuiltInRegistries.ITEM.wrapAsHolder(item));
            }
        }
        return out;
    }

    /** Every other registered block gets a plain block item (a banner item for banners) under its own id. */
    private static void blockItemsForTheRest() {
        List<Block> blocks = new ArrayList<>();
        BuiltInRegistries.BLOCK.forEach(blocks::add);
        for (Block block : blocks) {
            String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
            if (Item.BY_BLOCK.containsKey(block) || NO_ITEM.contains(path) || path.contains("wall_")
                    || !"minecraft".equals(BuiltInRegistries.BLOCK.getKey(block).getNamespace())) {
                continue;
            }
            if (path.endsWith("_banner")) {
                Block wall = BuiltInRegistries.BLOCK.get(net.minecraft.resources.ResourceLocation.withDefaultNamespace(
                        path.replace("_banner", "_wall_banner")));
                register(path, new BannerItem(block, wall, new Item.Properties().stacksTo(16)));
            } else {
                register(path, new BlockItem(block, new Item.Properties()));
            }
        }
    }

    private static Item item(String name) {
        return register(name, new Item(new Item.Properties()));
    }

    private static Item food(String name, int nutrition, float saturation) {
        return register(name, new Item(new Item.Properties()
                .food(new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturation).build())));
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static Item sword(String name, Tier tier) {
        return register(name, new SwordItem(tier, new Item.Properties().attributes(SwordItem.createAttributes(tier, 3, -2.4F))));
    }

    private static Item axe(String name, Tier tier, float damage, float speed) {
        return register(name, new AxeItem(tier, tool(tier, damage, speed)));
    }

    private static Item.Properties tool(Tier tier, float damage, float speed) {
        return new Item.Properties().attributes(DiggerItem.createAttributes(tier, damage, speed));
    }

    private static Item armor(String name, net.minecraft.core.Holder<ArmorMaterial> material, ArmorItem.Type type, int durability) {
        return register(name, new ArmorItem(material, type, new Item.Properties().durability(type.getDurability(durability))));
    }

    private static Item register(String name, Item item) {
        if (item instanceof BlockItem blockItem) {
            blockItem.registerBlocks(Item.BY_BLOCK, item);
        }
        return Registry.register(BuiltInRegistries.ITEM, "minecraft:" + name, item);
    }
}
