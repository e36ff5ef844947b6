package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.settlement.Settlement;
import dev.lorvilor.settlement.SettlementType;
import dev.lorvilor.settlement.SettlementUpgrades;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.MedievalGear;
import dev.lorvilor.weapons.VanillaWeapons;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;

/**
 * Gear and stat scaling for siege besiegers. In the melee profile, attackers copy the defenders'
 * armor and weapon tiers.
 */
public final class SiegeBalance {
    /** Highest tier on the ladder: netherite. */
    public static final int MAX_TIER = 6;

    private SiegeBalance() {}

    // The player ladder mirrored onto siege mobs: full armor set total and sword damage per tier.
    private static final double[] ARMOR_SET = {0, 7, 11, 12, 15, 28, 32};
    /**
     * Tiers 1 and 2 share 4 damage, so ladder() maps a 4-damage weapon to tier 2, never tier 1.
     */
    private static final double[] SWORD = {0, 4, 4, 5, 6, 7, 8};
    // Per-piece rating per tier (armor + toughness of one helmet, chestplate, leggings, boots).
    private static final double[][] PIECE = {
        {0, 0, 0, 0},
        {1, 3, 2, 1},
        {2, 5, 3, 1},
        {2, 5, 4, 1},
        {2, 6, 5, 2},
        {5, 10, 8, 5},
        {6, 11, 9, 6}
    };
    private static final String[] ARMOR_MATERIAL =
            {"", "leather", "golden", "chainmail", "iron", "diamond", "netherite"};
    private static final String[] WEAPON_MATERIAL =
            {"", "wooden", "golden", "stone", "iron", "diamond", "netherite"};
    private static final EquipmentSlot[] ARMOR_SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
    private static final String[] SUFFIX = {"helmet", "chestplate", "leggings", "boots"};
    private static final String[] TIER_NAMES =
            {"none", "leather", "golden", "chainmail", "iron", "diamond", "netherite"};

    /** The melee siege profile: enabled in the config and guns not among the adaptive styles. */
    public static boolean meleeProfile() {
        return Config.SPEC.isLoaded() && Config.FW_SIEGE_MELEE.get() && !AdaptiveStyles.guns();
    }

    /** The melee profile applies to THIS war. */
    public static boolean melee(War war) {
        return war != null && war.isSiege() && meleeProfile();
    }

    /** Settlement strength score. In the melee profile, upgrades are weighted by the config factor. */
    public static int settlementScore(Settlement s) {
        if (!meleeProfile()) return SettlementUpgrades.score(s);
        return SettlementUpgrades.sizeScore(s)
                + (int) Math.round(SettlementUpgrades.upgradeScore(s) * Config.FW_SIEGE_MELEE_UPGRADE_WEIGHT.get());
    }

    /** Extra max health per besieger: a flat config value when melee, Adaptive's power-scaled value otherwise. */
    public static double bonusHealth(War war, Mob mob) {
        return melee(war) ? Config.FW_SIEGE_MELEE_BONUS_HEALTH.get() : Adaptive.bonusHealth(war.power, Adaptive.isLarge(mob));
    }

    /** Flat armor points per besieger. */
    public static double bonusArmor(War war) {
        return melee(war) ? Config.FW_SIEGE_MELEE_BONUS_ARMOR.get() : Adaptive.bonusArmor(war.power);
    }

    /** Toughness per besieger. Melee skips it. */
    public static double bonusToughness(War war) {
        return melee(war) ? 0 : Adaptive.bonusToughness(war.power);
    }

    /** Leader max health: the melee config value when melee, the siege one otherwise. */
    public static int leaderHealth(War war) {
        return melee(war) ? Config.FW_SIEGE_MELEE_LEADER_HEALTH.get() : Config.FW_SIEGE_LEADER_HEALTH.get();
    }

    /** Leader bonus armor: the melee config value when melee, the siege one otherwise. */
    public static int leaderArmor(War war) {
        return melee(war) ? Config.FW_SIEGE_MELEE_LEADER_ARMOR.get() : Config.FW_SIEGE_LEADER_ARMOR.get();
    }

    // ===== inspection: the wall reads your weapons and your armor =====

    static int armorTier(ServerPlayer player) {
        // Toughness is added so the total matches the ARMOR_SET scale.
        double ap = player.getArmorValue() + player.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        return ladder(ARMOR_SET, ap);
    }

    /** Best melee damage in the inventory, on the sword ladder. -1 when nothing deals damage. */
    static int weaponTier(ServerPlayer player) {
        double best = 0;
        // The whole inventory is scanned, not just the hand, so a stored weapon raises the tier.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) continue;
            best = Math.max(best, Math.max(Adaptive.meleeDamage(player, stack), Guns.meleeDamage(stack)));
        }
        return best <= 0 ? -1 : ladder(SWORD, best);
    }

    /**
     * Returns the highest tier whose score is at most value + 0.01. Armor 13 gives tier 3 (12 ≤ 13
     * < 15); anything below tier 1 gives 0.
     */
    private static int ladder(double[] scores, double value) {
        int tier = 0;
        for (int i = 1; i < scores.length; i++) {
            if (scores[i] <= value + 0.01) tier = i;
        }
        return tier;
    }

    /** Re-inspect the defenders at wave start: the wall mirrors their best armor and best weapon
     * tier. Without defenders, the settlement's guard level sets the tier (4 without a settlement). */
    static void prepareWave(ServerLevel server, War war) {
        if (!melee(war)) {
            // -1 marks the war as uninspected, which makes describe() and applyMirror() do
            // nothing.
            war.mirrorArmor = -1;
            war.mirrorWeapon = -1;
            return;
        }
        int armor = -1;
        int weapon = -1;
        for (ServerPlayer player : SiegeManager.defenders(server, war)) {
            if (player.isCreative()) continue; // creative players don't count
            int a = armorTier(player);
            int w = weaponTier(player);
            armor = Math.max(armor, a);
            weapon = Math.max(weapon, w < 0 ? a : w); // no weapon: mirror the armor tier
        }
        if (armor < 0) {
            Settlement settlement = SettlementSieges.settlement(server, war);
            // With no countable defenders, the tier is guard level + 3 capped at 6; guard level 2
            // gives tier 5.
            int post = settlement != null ? Math.min(MAX_TIER, 3 + settlement.guardLevel) : 4;
            armor = post;
            weapon = post;
        }
        war.mirrorArmor = armor;
        war.mirrorWeapon = weapon;
        // The mirrored tiers are stored on the war, so it is marked for saving.
        WarManager.setDirty();
    }

    /** Tier offset by settlement type, plus the elite bonus on wave 4. */
    static int offset(ServerLevel server, War war) {
        int offset;
        if (war.settlement == 0) {
            offset = Config.FW_SIEGE_MELEE_BASE_TIER.get(); // no settlement
        } else {
            Settlement settlement = SettlementSieges.settlement(server, war);
            // A settlement id whose settlement can't be found falls back to the village offset.
            offset = settlement != null && settlement.type == SettlementType.CASTLE
                    ? Config.FW_SIEGE_MELEE_CASTLE_TIER.get()
                    : Config.FW_SIEGE_MELEE_VILLAGE_TIER.get();
        }
        if (war.wave == 4) offset += Config.FW_SIEGE_MELEE_ELITE_TIER.get();
        return offset;
    }

    /** The wall as it stands, as a summary line; null when the melee profile isn't in effect. */
    public static String describe(ServerLevel server, War war) {
        if (server == null || !melee(war) || war.mirrorArmor < 0) return null;
        int offset = offset(server, war);
        int armor = Mth.clamp(war.mirrorArmor + offset, 0, MAX_TIER);
        int weapon = Mth.clamp(war.mirrorWeapon + offset, 0, MAX_TIER);
        return TIER_NAMES[armor] + " armor, " + (weapon == 0 ? "no" : WEAPON_MATERIAL[weapon]) + " weapons";
    }

    /** Apply the wall's gear to one spawning besieger. Returns true when applied. */
    static boolean applyMirror(ServerLevel server, Mob mob, War war, int sideIndex, RandomSource random) {
        // Only side 1 is dressed.
        if (!melee(war) || sideIndex != 1) return false;
        if (war.mirrorArmor < 0) return false; // not inspected yet — stock gear this spawn
        int offset = offset(server, war);
        int aTier = Mth.clamp(war.mirrorArmor + offset, 0, MAX_TIER);
        int wTier = Mth.clamp(war.mirrorWeapon + offset, 0, MAX_TIER);
        double lower = Config.FW_SIEGE_MELEE_LOWER_CHANCE.get();
        // One roll lowers both axes together.
        if (random.nextDouble() < lower) {
            aTier = Math.max(0, aTier - 1);
            wTier = Math.max(0, wTier - 1);
        }
        // Rolled once per mob, so the weapon and armor both come from the same source.
        boolean medievalOk = AdaptiveStyles.medieval() && MedievalGear.available()
                && (!AdaptiveStyles.standard() || random.nextDouble() < Config.MEDIEVAL.shareWithStandard.get());
        mirrorWeapon(mob, wTier, medievalOk, random);
        mirrorArmor(mob, aTier, medievalOk, random);
        return true;
    }

    /** Mirror the weapon axis onto blade fighters; gun, ranged and mage mobs keep their weapon. */
    private static void mirrorWeapon(Mob mob, int wTier, boolean medievalOk, RandomSource random) {
        ItemStack hand = mob.getMainHandItem();
        if (Guns.isGun(hand) || IronSpells.isMage(mob) || VanillaWeapons.isRanged(hand)) return;
        boolean melee = hand.isEmpty()
                ? GearTiers.fightsWithBlade(mob) || mob instanceof ArmedGuard
                : hand.getItem() instanceof SwordItem || hand.getItem() instanceof AxeItem
                        || MedievalGear.isMedievalWeapon(hand);
        if (!melee) return;
        if (wTier <= 0) {
            // Tier 0 disarms the mob.
            mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            return;
        }
        // Medieval weapons must rate above the previous tier's damage and up to this tier's. Tier
        // 2 gives the empty range (4, 4], so it always falls back to a golden sword.
        ItemStack weapon = medievalOk ? pick(MedievalGear.weapons(), SWORD[wTier - 1], SWORD[wTier], random) : ItemStack.EMPTY;
        if (weapon.isEmpty()) weapon = vanilla(WEAPON_MATERIAL[wTier] + "_sword");
        // If the vanilla lookup also fails, the current weapon is kept.
        if (!weapon.isEmpty()) {
            mob.setItemSlot(EquipmentSlot.MAINHAND, weapon);
            // Mirrored gear never drops.
            mob.setDropChance(EquipmentSlot.MAINHAND, 0f);
        }
    }

    /** Mirror the armor axis, slot by slot: heavier pieces are replaced, lighter or missing ones
     * are upgraded by chance. */
    private static void mirrorArmor(Mob mob, int tier, boolean medievalOk, RandomSource random) {
        if (!GearTiers.wearsArmor(mob)) return;
        double armorChance = Config.FW_SIEGE_MELEE_ARMOR_CHANCE.get();
        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            EquipmentSlot slot = ARMOR_SLOTS[i];
            ItemStack current = mob.getItemBySlot(slot);
            // Items in armor slots that aren't equipable are left alone.
            if (!current.isEmpty() && !(current.getItem() instanceof Equipable)) continue;
            double rank = current.isEmpty() ? 0 : Compat.armorPoints(current, slot) + Compat.armorToughness(current, slot);
            double eq = PIECE[tier][i];
            if (rank > eq + 0.01) {
                // Heavier than the wall allows: swap down. Equal rank leaves the piece.
                mob.setItemSlot(slot, tier <= 0 ? ItemStack.EMPTY : piece(tier, i, medievalOk, random));
                mob.setDropChance(slot, 0f);
            } else if (tier > 0 && rank < eq - 0.01 && random.nextDouble() < armorChance) {
                // Lighter than the wall: dress up by chance.
                ItemStack piece = piece(tier, i, medievalOk, random);
                if (!piece.isEmpty()) {
                    mob.setItemSlot(slot, piece);
                    mob.setDropChance(slot, 0f);
                }
            }
        }
    }

    /**
     * Requires tier ≥ 1 because of the PIECE[tier - 1] lookup; both callers guard this.
     */
    private static ItemStack piece(int tier, int slot, boolean medievalOk, RandomSource random) {
        ItemStack stack = medievalOk
                ? pick(MedievalGear.armor(ARMOR_SLOTS[slot]), PIECE[tier - 1][slot], PIECE[tier][slot], random)
                : ItemStack.EMPTY;
        if (stack.isEmpty()) stack = vanilla(ARMOR_MATERIAL[tier] + "_" + SUFFIX[slot]);
        return stack;
    }

    private static ItemStack pick(List<MedievalGear.Entry> entries, double lower, double upper, RandomSource random) {
        List<MedievalGear.Entry> eligible = new ArrayList<>();
        for (MedievalGear.Entry entry : entries) {
            if (entry.rating() > lower + 0.01 && entry.rating() <= upper + 0.01) eligible.add(entry);
        }
        // Picks uniformly among the eligible entries; returns empty when none fits.
        return eligible.isEmpty() ? ItemStack.EMPTY : new ItemStack(eligible.get(random.nextInt(eligible.size())).item());
    }

    /**
     * Builds a vanilla id such as "minecraft:iron_boots". Returns empty for unknown ids or air.
     */
    private static ItemStack vanilla(String path) {
        ResourceLocation id = ResourceLocation.tryParse("minecraft:" + path);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(id);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }
}
