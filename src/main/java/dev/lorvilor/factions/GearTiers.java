package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.MedievalGear;
import dev.lorvilor.weapons.VanillaWeapons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Vanilla (non-gun) equipment by threat score.
 *
 * <p>Each tier is one config line — {@code score;weapon;armor;enchant}:
 * {@code 25;stone;leather;0} reads "from threat 25, stone swords and leather armor
 * with no enchants". Weapon materials are
 * {@code none, wooden, stone, iron, golden, diamond, netherite}; armor materials are
 * {@code none, leather, chainmail, iron, golden, diamond, netherite}. {@code enchant}
 * is the level for Sharpness, Power or Quick Charge (capped at 3).
 *
 * <p>A mob gets the strongest tier its score reaches, stepped down by one with a
 * configurable chance.
 */
public final class GearTiers {

    private GearTiers() {}

    public record Tier(int minScore, String weapon, String armor, int enchant) {}

    /** Weapon materials (swords and axes share this list). */
    public static final Set<String> WEAPON_MATERIALS = Set.of(
        "none", "wooden", "stone", "iron", "golden", "diamond", "netherite");
    /** Armor materials, including leather and chainmail. */
    public static final Set<String> ARMOR_MATERIALS = Set.of(
        "none", "leather", "chainmail", "iron", "golden", "diamond", "netherite");

    /**
     * Scores are limited to six digits, so parseInt cannot overflow. Enchant levels are limited to
     * two digits. Materials must be lowercase letters only. Entries are trimmed before matching,
     * so " 25;stone;leather;0 " passes.
     */
    private static final Pattern ENTRY = Pattern.compile("\\d{1,6};[a-z]+;[a-z]+;\\d{1,2}");

    public static final List<String> DEFAULT_TIERS = List.of(
        "25;stone;leather;0",
        "60;iron;chainmail;0",
        "100;iron;iron;1",
        "160;diamond;iron;2",
        "250;diamond;diamond;3",
        "400;netherite;diamond;4",
        "600;netherite;netherite;5");

    /** Validates one config-list entry. */
    public static boolean isValidEntry(Object value) {
        if (!(value instanceof String s) || !ENTRY.matcher(s.trim()).matches()) return false;
        // The regex already guaranteed exactly four fields, so parts[1] and parts[2] exist.
        String[] parts = s.trim().split(";");
        return WEAPON_MATERIALS.contains(parts[1]) && ARMOR_MATERIALS.contains(parts[2]);
    }

    private static List<Tier> tiers() {
        List<Tier> out = new ArrayList<>();
        // Tiers are reread on every call, so config edits apply at the next call. Before the
        // config loads, the defaults are used.
        List<? extends String> list = Config.SPEC.isLoaded() ? Config.FW_ADAPTIVE_GEAR_TIERS.get() : DEFAULT_TIERS;
        for (String entry : list) {
            // Invalid lines are skipped silently. If every line is invalid, the list is empty,
            // forScore returns null and apply does nothing.
            if (!isValidEntry(entry)) continue;
            String[] p = entry.trim().split(";");
            out.add(new Tier(Integer.parseInt(p[0]), p[1], p[2], Integer.parseInt(p[3])));
        }
        // The scans in forScore and apply keep the last tier reached, which needs ascending
        // minScore whatever order the config lists them in. For equal minScores the sort is
        // stable, so the later config line wins.
        out.sort(Comparator.comparingInt(Tier::minScore));
        return out;
    }

    /** The strongest tier a mob with this much threat deserves (null = below the first). */
    public static Tier forScore(float score) {
        if (score < 0 || !AdaptiveStyles.standard()) return null;
        Tier best = null;
        for (Tier tier : tiers()) {
            // Example with the defaults: score 170 ends on 160;diamond;iron;2.
            if (score >= tier.minScore()) best = tier;
        }
        return best;
    }

    /** Vanilla tier description plus the medieval gear description, joined with {@code |}. */
    public static String describeAll(float score) {
        String vanilla = describe(score);
        String medieval = MedievalGear.describe(score);
        if (vanilla == null) return medieval;
        return medieval == null ? vanilla : vanilla + " | " + medieval;
    }

    /** One-liner for command feedback, e.g. {@code diamond weapons, iron armor, enchant 2}. */
    public static String describe(float score) {
        Tier tier = forScore(score);
        if (tier == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("none".equals(tier.weapon()) ? "normal weapons" : tier.weapon() + " weapons");
        sb.append(", ").append("none".equals(tier.armor()) ? "no extra armor" : tier.armor() + " armor");
        if (tier.enchant() > 0) sb.append(", enchant ").append(tier.enchant());
        return sb.toString();
    }

    public static void apply(Mob mob, float score, RandomSource random) {
        apply(mob, score, random, 0);
    }

    /** Gears up a mob; {@code bonus} raises the chosen tier by that many steps. */
    public static void apply(Mob mob, float score, RandomSource random, int bonus) {
        apply(mob, score, random, bonus, null);
    }

    /**
     * {@code allowed} (may be null) filters which vanilla weapons may be handed out;
     * a refused material falls back to the strongest allowed lower one.
     */
    public static void apply(Mob mob, float score, RandomSource random, int bonus,
                             Predicate<ItemStack> allowed) {
        List<Tier> tiers = tiers();
        if (score < 0 || !AdaptiveStyles.standard() || tiers.isEmpty()) return;

        int tierIndex = -1;
        for (int i = 0; i < tiers.size(); i++) {
            if (score >= tiers.get(i).minScore()) tierIndex = i;
        }
        // Below the first tier the index is -1, so only a positive bonus gives gear: -1 plus bonus
        // 1 is tier 0.
        if (tierIndex < 0 && bonus <= 0) return;
        // Example with the default tiers: score 170 reaches index 3 (160;diamond;iron;2), and
        // bonus 5 gives 8, clamped to index 6, the strongest tier.
        tierIndex = Math.min(tiers.size() - 1, tierIndex + bonus);
        // Some mobs trail one tier behind.
        if (tierIndex > 0 && random.nextDouble() < Config.FW_ADAPTIVE_GEAR_LOWER_CHANCE.get()) tierIndex--;
        Tier tier = tiers.get(tierIndex);
        var access = mob.level().registryAccess();
        upgradeWeapon(mob, tier, access, allowed);
        if (wearsArmor(mob)) upgradeArmor(mob, tier, random, access);
    }

    /** Weapon materials from strongest to weakest, used for fallbacks. */
    private static final List<String> MATERIALS_DOWN = List.of("netherite", "diamond", "iron", "golden", "stone", "wooden");

    private static void upgradeWeapon(Mob mob, Tier tier, RegistryAccess access,
                                      Predicate<ItemStack> gate) {
        ItemStack hand = mob.getMainHandItem();
        // Gun holders and mages keep their hand untouched.
        if (Guns.isGun(hand) || IronSpells.isMage(mob)) return;
        if (VanillaWeapons.isBow(hand)) {
            Compat.enchant(access, Enchantments.POWER, hand, tier.enchant());
            // A drop chance of 0 stops the enchanted gear from dropping as loot.
            mob.setDropChance(EquipmentSlot.MAINHAND, 0f);
            return;
        }
        if (VanillaWeapons.isCrossbow(hand)) {
            // Quick Charge is capped at 3, while the default tiers reach enchant 5.
            Compat.enchant(access, Enchantments.QUICK_CHARGE, hand, Math.min(tier.enchant(), 3));
            mob.setDropChance(EquipmentSlot.MAINHAND, 0f);
            return;
        }
        // Only vanilla swords and axes are replaced; empty hands get a sword for blade fighters.
        String kind = null;
        if (hand.isEmpty()) {
            if (fightsWithBlade(mob)) kind = "sword";
        } else if (isVanilla(hand.getItem())) {
            if (hand.getItem() instanceof SwordItem) kind = "sword";
            else if (hand.getItem() instanceof AxeItem) kind = "axe";
        }
        if (kind == null) return;
        // Weapon material "none" keeps the current weapon.
        if (!"none".equals(tier.weapon())) {
            // Builds ids such as "iron_sword" or "golden_axe". An unknown id yields an empty
            // stack.
            ItemStack weapon = vanillaItem(tier.weapon() + "_" + kind);
            if (gate != null && !weapon.isEmpty() && !gate.test(weapon)) {
                // The tier's material is not allowed: take the strongest allowed one from there down.
                weapon = ItemStack.EMPTY;
                // Start is -1 for a material missing from MATERIALS_DOWN, which skips the loop and
                // leaves the hand as it is. Otherwise the scan starts at the tier's own material
                // and goes weaker. If nothing passes the gate, weapon stays empty.
                int start = MATERIALS_DOWN.indexOf(tier.weapon());
                for (int i = Math.max(0, start); i < MATERIALS_DOWN.size() && start >= 0; i++) {
                    ItemStack candidate = vanillaItem(MATERIALS_DOWN.get(i) + "_" + kind);
                    if (!candidate.isEmpty() && gate.test(candidate)) { weapon = candidate; break; }
                }
            }
            // Only replace when the new weapon hits harder.
            if (!weapon.isEmpty() && (hand.isEmpty()
                    || Compat.mainHandAttackBonus(weapon) > Compat.mainHandAttackBonus(hand))) {
                mob.setItemSlot(EquipmentSlot.MAINHAND, weapon);
                hand = weapon;
            }
        }
        if (hand.isEmpty()) return;
        // This also runs when the weapon was kept, so a mob's own vanilla blade still gets the
        // tier's Sharpness.
        Compat.enchant(access, Enchantments.SHARPNESS, hand, tier.enchant());
        mob.setDropChance(EquipmentSlot.MAINHAND, 0f);
    }

    /** Enchants the mob's current weapon for its score without swapping it. */
    public static void enchantWeapon(Mob mob, float score) {
        Tier tier = forScore(score);
        ItemStack hand = mob.getMainHandItem();
        if (tier == null || tier.enchant() <= 0 || hand.isEmpty() || Guns.isGun(hand)) return;
        var access = mob.level().registryAccess();
        if (VanillaWeapons.isBow(hand)) Compat.enchant(access, Enchantments.POWER, hand, tier.enchant());
        else if (VanillaWeapons.isCrossbow(hand)) Compat.enchant(access, Enchantments.QUICK_CHARGE, hand, Math.min(tier.enchant(), 3));
        else Compat.enchant(access, Enchantments.SHARPNESS, hand, tier.enchant());
    }

    public static boolean fightsWithBlade(Mob mob) {
        return mob instanceof Zombie || mob instanceof AbstractPiglin || mob instanceof Vindicator
            || mob instanceof WitherSkeleton;
    }

    private static final EquipmentSlot[] ARMOR_SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Mobs that wear vanilla armor sets: zombies, skeletons, piglins and guards. */
    public static boolean wearsArmor(Mob mob) {
        return mob instanceof Zombie || mob instanceof AbstractSkeleton || mob instanceof AbstractPiglin
            || mob instanceof ArmedGuard
            || GuardVillagers.isGuard(mob);
    }

    private static void upgradeArmor(Mob mob, Tier tier, RandomSource random,
                                     RegistryAccess access) {
        if ("none".equals(tier.armor())) return;
        double chance = Config.FW_ADAPTIVE_GEAR_ARMOR_CHANCE.get();
        // Protection is one level below the weapon enchant.
        int protection = Math.max(0, tier.enchant() - 1);
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            // Each of the four slots rolls on its own. A chance of 0.5 gives two pieces on
            // average.
            if (random.nextDouble() >= chance) continue; // per-slot chance
            ItemStack current = mob.getItemBySlot(slot);
            // Only fill empty slots or upgrade existing armor items.
            if (!current.isEmpty() && !(current.getItem() instanceof ArmorItem)) continue;
            ItemStack piece = vanillaItem(tier.armor() + "_" + suffix(slot));
            if (piece.isEmpty()) continue; // no such vanilla piece
            if (current.isEmpty()
                || defense(current) < defense(piece)) {
                mob.setItemSlot(slot, piece);
                current = piece;
            }
            if (protection > 0) Compat.enchant(access, Enchantments.PROTECTION, current, protection);
            mob.setDropChance(slot, 0f);
        }
    }

    private static String suffix(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> "helmet";
            case CHEST -> "chestplate";
            case LEGS -> "leggings";
            // Only the four ARMOR_SLOTS reach here, so the default case means FEET.
            default -> "boots";
        };
    }

    private static int defense(ItemStack stack) {
        return stack.getItem() instanceof ArmorItem armor ? armor.getDefense() : 0;
    }

    private static boolean isVanilla(Item item) {
        return "minecraft".equals(BuiltInRegistries.ITEM.getKey(item).getNamespace());
    }

    private static ItemStack vanillaItem(String path) {
        var id = ResourceLocation.tryParse("minecraft:" + path);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(id);
        // An unregistered id falls back to air, so both checks map a missing item to EMPTY.
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }
}
