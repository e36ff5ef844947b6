package dev.lorvilor.settlement;

import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.compat.Medieval;
import dev.lorvilor.factions.GearTiers;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.MedievalGear;
import dev.lorvilor.weapons.MedievalGear.Entry;
import dev.lorvilor.weapons.VanillaWeapons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Equipment for settlement guards and knights.
 *
 * When Medieval Gear is active, armour is drawn from complete sets of the mods
 * in {@link #SET_MODS}: one mod, one material, all four pieces. The sets are
 * sorted by total rating and a guard tier picks from a band of that order.
 * Without any usable set, vanilla armour is used per tier.
 */
public final class GuardGear {

    public static final int MAX_TIER = 3;

    /** Only armour from these mods counts as a set. */
    private static final List<String> SET_MODS = List.of("magistuarmory", "fantasy_armor");

    /** For guard tiers 0..3: the percentage band of the sorted sets to pick from. */
    private static final int[][] TIER_PERCENT = { {0, 40}, {25, 65}, {50, 85}, {75, 100} };
    /** Minimum total rating for a group to count as a set. */
    private static final double CHAIN_RATING = 12.0D;

    private static final ResourceLocation LONGSWORD =
        ResourceLocation.tryParse("epicfight:netherite_longsword");

    private static List<ArmorSet> sets;
    private static int builtFrom = -1;

    private GuardGear() {}

    /** One complete set with the summed best rating per slot. */
    private record ArmorSet(Map<EquipmentSlot, List<Item>> pieces, double rating) {}

    private static synchronized List<ArmorSet> sets() {
        // Without Medieval Gear the list is empty and equipArmor uses vanilla armour.
        if (!Medieval.active()) return List.of();
        // Rebuilt whenever the number of known armour entries changes.
        int size = 0;
        for (EquipmentSlot slot : MedievalGear.ARMOR_SLOTS) size += MedievalGear.armor(slot).size();
        if (sets != null && builtFrom == size) return sets;

        Map<List<Object>, Map<EquipmentSlot, List<Entry>>> groups = new LinkedHashMap<>();
        for (EquipmentSlot slot : MedievalGear.ARMOR_SLOTS) {
            for (Entry entry : MedievalGear.armor(slot)) {
                String mod = entry.id().getNamespace();
                if (!SET_MODS.contains(mod)) continue;
                // Sets group by mod and material. ArmorItems use their material, other items use
                // the base name of their path. The List.of key compares by its elements.
                Object material = entry.item() instanceof ArmorItem armor
                    ? armor.getMaterial()
                    : baseName(entry.id().getPath());
                groups.computeIfAbsent(List.of(mod, material), key -> new EnumMap<>(EquipmentSlot.class))
                    .computeIfAbsent(slot, key -> new ArrayList<>()).add(entry);
            }
        }

        List<ArmorSet> found = new ArrayList<>();
        for (Map<EquipmentSlot, List<Entry>> group : groups.values()) {
            // The group's size is the number of slots it has entries for, so a group missing any
            // slot is skipped.
            if (group.size() < MedievalGear.ARMOR_SLOTS.length) continue;
            Map<EquipmentSlot, List<Item>> pieces = new EnumMap<>(EquipmentSlot.class);
            double rating = 0.0D;
            for (EquipmentSlot slot : MedievalGear.ARMOR_SLOTS) {
                List<Entry> entries = group.get(slot);
                double best = 0.0D;
                List<Item> items = new ArrayList<>();
                for (Entry entry : entries) {
                    items.add(entry.item());
                    best = Math.max(best, entry.rating());
                }
                pieces.put(slot, items);
                // The set rating is the sum of the best rating per slot. For example, 3 + 8 + 6 +
                // 3 = 20 passes the minimum of 12.
                rating += best;
            }
            if (rating >= CHAIN_RATING) found.add(new ArmorSet(pieces, rating));
        }
        // The sort is ascending, so low percentages select the weakest sets.
        found.sort(Comparator.comparingDouble(ArmorSet::rating));
        sets = List.copyOf(found);
        builtFrom = size;
        return sets;
    }

    /** "silver_helm" → "silver" — the path without its last underscore part. */
    private static String baseName(String path) {
        // cut > 0 keeps paths without an underscore, or with only a leading one, whole. For
        // example, "helm" stays "helm".
        int cut = path.lastIndexOf('_');
        return cut > 0 ? path.substring(0, cut) : path;
    }

    /** Armour by tier if the mob wears armour and is no mage, then makes sure it has a weapon. */
    public static void equipGuard(Mob mob, int tier, RandomSource random) {
        if (GearTiers.wearsArmor(mob) && !IronSpells.isMage(mob)) {
            equipArmor(mob, tier, random);
        }
        ensureWeapon(mob, random);
    }

    /** Top-tier armour and a long sword, or a netherite sword if the long sword is missing. */
    public static void equipKnight(Mob mob, RandomSource random) {
        equipArmor(mob, MAX_TIER, random);
        // LONGSWORD is null if the id fails to parse, and it may not be registered. Both cases
        // fall back to the netherite sword.
        Item sword = LONGSWORD != null && BuiltInRegistries.ITEM.containsKey(LONGSWORD)
            ? BuiltInRegistries.ITEM.get(LONGSWORD) : Items.NETHERITE_SWORD;
        mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(sword));
        // The off hand is cleared so the knight holds only the sword. A zero drop chance keeps
        // this gear from dropping on death.
        mob.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        mob.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        mob.setDropChance(EquipmentSlot.OFFHAND, 0.0F);
    }

    private static void equipArmor(Mob mob, int tier, RandomSource random) {
        // The tier is clamped to 0..MAX_TIER because it indexes both TIER_PERCENT and the vanilla
        // table.
        int level = Math.max(0, Math.min(MAX_TIER, tier));
        List<ArmorSet> available = sets();

        if (!available.isEmpty()) {
            ArmorSet set = pick(available, TIER_PERCENT[level][0], TIER_PERCENT[level][1], random);
            // Match the other pieces to the chest piece's base name where possible.
            List<Item> chests = set.pieces().get(EquipmentSlot.CHEST);
            // Not empty, because every slot kept in a set had at least one entry.
            Item chest = chests.get(random.nextInt(chests.size()));
            String base = baseName(BuiltInRegistries.ITEM.getKey(chest).getPath());
            for (EquipmentSlot slot : MedievalGear.ARMOR_SLOTS) {
                List<Item> options = set.pieces().get(slot);
                Item pick = slot == EquipmentSlot.CHEST ? chest : null;
                if (pick == null) {
                    // Fall back to any piece of the set if none shares the base name.
                    List<Item> same = new ArrayList<>();
                    for (Item item : options) {
                        if (baseName(BuiltInRegistries.ITEM.getKey(item).getPath()).equals(base)) same.add(item);
                    }
                    List<Item> from = same.isEmpty() ? options : same;
                    pick = from.get(random.nextInt(from.size()));
                }
                put(mob, slot, new ItemStack(pick));
            }
            return;
        }

        // No usable set: vanilla armour by tier.
        Item[][] plain = {
            { Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS },
            { Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS },
            { Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS },
            { Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS }
        };
        for (int i = 0; i < MedievalGear.ARMOR_SLOTS.length; i++) {
            put(mob, MedievalGear.ARMOR_SLOTS[i], new ItemStack(plain[level][i]));
        }
    }

    private static void put(Mob mob, EquipmentSlot slot, ItemStack stack) {
        mob.setItemSlot(slot, stack);
        mob.setDropChance(slot, 0.0F);
    }

    /** A random set from the given percentage band of the sorted list; the band
     *  always holds at least one set. */
    private static ArmorSet pick(List<ArmorSet> sorted, int fromPercent, int toPercent, RandomSource random) {
        int size = sorted.size();
        // Example: 10 sets, tier 1 (25..65): from = floor(2.5) = 2 and to = ceil(6.5) = 7, so
        // indices 2..6. With one set, from = 0 and to = 1. The list must not be empty.
        int from = Math.min(size - 1, (int) Math.floor(fromPercent / 100.0D * size));
        // Forcing to ≥ from + 1 keeps the band at least one set wide even when the percentages
        // round together.
        int to = Math.max(from + 1, Math.min(size, (int) Math.ceil(toPercent / 100.0D * size)));
        return sorted.get(from + random.nextInt(to - from));
    }

    // ---- weapon -------------------------------------------------------------

    /** Gives armed guards and blade fighters a melee weapon at least as strong as
     *  an iron sword, unless they use guns, ranged weapons or spells. */
    private static void ensureWeapon(Mob mob, RandomSource random) {
        ItemStack held = mob.getMainHandItem();
        if (Guns.isGun(held) || VanillaWeapons.isRanged(held) || IronSpells.isMage(mob)) return;
        if (!(mob instanceof ArmedGuard) && !GearTiers.fightsWithBlade(mob)) return;

        // The floor is the iron sword's damage: 1 plus its main-hand attack bonus.
        double floor = damage(new ItemStack(Items.IRON_SWORD));
        // An empty main hand always gets a weapon.
        if (!held.isEmpty() && damage(held) >= floor) return;

        List<Entry> strong = new ArrayList<>();
        for (Entry entry : MedievalGear.weapons()) {
            if (entry.rating() >= floor) strong.add(entry);
        }
        Item chosen = strong.isEmpty()
            ? Items.IRON_SWORD
            : strong.get(random.nextInt(Math.max(1, (strong.size() + 1) / 2))).item();
        mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(chosen));
        mob.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    private static double damage(ItemStack stack) {
        return 1.0D + Compat.mainHandAttackBonus(stack);
    }
}
