package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.weapons.Guns;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * The difficulty core of faction wars. Each ServerPlayer gets a score from how
 * they are armored and armed, and the faction war numbers scale from it.
 *
 * Each player is scored alone. Players standing within the group radius pool their
 * scores, so a squad spawns stronger mobs than a solo player.
 *
 * Weapons are read from the player's best melee and best ranged weapon, not a summed-up loadout.
 *
 * The score drives:
 *   - how many mobs spawn and how sturdy they are (see scaleSize, bonusHealth, bonusArmor, bonusToughness);
 *   - the chance of firearms and gear tiers (see gunChance, factions/GearTiers);
 *   - the damage multiplier on mob damage to players, capped at 1 (see playerDamage).
 *
 * At the normal score the flat config values apply; below it values run towards
 * the "_at_zero" values, above it towards the "_at_max"/full values as the score
 * approaches max-score.
 */
public final class Adaptive {

    private Adaptive() {}

    /**
     * Itemised player score. total is the number that drives difficulty; the
     * parts are exposed for anyone who wants to read a single category.
     */
    public record Score(double armor, double melee, double ranged, double magic, double total,
                        String bestWeapon, boolean bestLoaded) {}

    /** Whether faction difficulty is score-driven. When false every gate falls back to its flat config bonus. */
    public static boolean enabled() {
        return Config.FW_ADAPTIVE_ENABLED.get();
    }

    /**
     * The score faction difficulty is based on for a player: their own score,
     * plus the scores of other eligible players standing within group-radius blocks of them,
     * capped at max-score. -1 when adaptive difficulty is off.
     */
    public static float powerFor(ServerPlayer target) {
        if (!enabled()) return -1f;
        // Squared so it compares directly with distanceToSqr without taking a square root.
        double radiusSq = Config.FW_ADAPTIVE_GROUP_RADIUS.get();
        radiusSq = radiusSq * radiusSq;
        double total = score(target).total();
        for (ServerPlayer other : target.serverLevel().players()) {
            // The target's own score is already in total, so it is skipped here. counts() filters
            // only the other players, never the target.
            if (other == target || !counts(other)) continue;
            if (other.distanceToSqr(target) <= radiusSq) total += score(other).total();
        }
        // The pooled total can pass max-score, so it is capped. Two players scoring 60 each with a
        // max-score of 100 give 100.
        return (float) Math.min(total, Config.FW_ADAPTIVE_MAX_SCORE.get());
    }

    /** Whether a nearby player's score is pooled in (alive, not in creative, not spectating). */
    private static boolean counts(ServerPlayer p) {
        if (p.isSpectator() || p.isCreative() || !p.isAlive()) return false;
        return true;
    }

    /**
     * Full score for a player: armor, toughness, protection levels and extra health,
     * plus the best melee and best ranged weapon in the inventory, plus magic.
     */
    public static Score score(ServerPlayer player) {
        // Armor: armor value plus toughness, protection enchantments and hearts above the default 10.
        double armor = (player.getArmorValue() + player.getAttributeValue(Attributes.ARMOR_TOUGHNESS))
                * Config.FW_ADAPTIVE_ARMOR_PER_POINT.get();
        int protLevels = 0;
        for (ItemStack piece : player.getInventory().armor) {
            protLevels += Compat.enchantLevel(player.level().registryAccess(), Enchantments.PROTECTION, piece);
            protLevels += Compat.enchantLevel(player.level().registryAccess(), Enchantments.BLAST_PROTECTION, piece);
        }
        armor += protLevels * Config.FW_ADAPTIVE_PROTECTION_PER_LEVEL.get();
        // Only max health above the default 20 counts, converted to hearts. A max health of 30
        // adds 5 hearts' worth.
        armor += Math.max(0.0, (player.getMaxHealth() - 20.0) / 2.0) * Config.FW_ADAPTIVE_HEALTH_PER_HEART.get();

        // Weapons: no summing, only the best ranged and the best melee weapon count.
        double bestMelee = 0;
        double bestRanged = 0;
        String bestWeapon = "none";
        // Stays true when no stack scores any ranged points, and bestWeapon then stays "none".
        boolean bestLoaded = true;
        int size = player.getInventory().getContainerSize();
        for (int i = 0; i < size; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            double ranged = rangedPoints(player, stack);
            // A strict comparison keeps the first such stack in slot order on a tie. bestWeapon
            // names the best ranged weapon only.
            if (ranged > bestRanged) {
                bestRanged = ranged;
                bestWeapon = stack.getHoverName().getString();
                bestLoaded = Guns.countsLoaded(player, stack);
            }
            // A stack is rated by whichever is higher, its vanilla attack or Guns' melee rating.
            double melee = Math.max(meleeDamage(player, stack), Guns.meleeDamage(stack));
            if (melee > bestMelee) bestMelee = melee;
        }
        // Only melee is scaled here; ranged points from rangedPoints are already score units.
        double melee = bestMelee * Config.FW_ADAPTIVE_MELEE_PER_DAMAGE.get();

        double magic = magicPoints(player);
        return new Score(armor, melee, bestRanged, magic,
                armor + melee + bestRanged + magic, bestWeapon, bestLoaded);
    }

    /** Iron's Spells schools; only the strongest one counts. */
    private static final String[] SCHOOLS = { "fire", "ice", "lightning", "holy", "ender", "blood", "evocation", "nature", "eldritch" };

    /**
     * Magic points from Iron's Spells attributes: how far spell power is
     * boosted over baseline (the best single school only) plus how far max
     * mana is over the 100 default. Returns 0 when Iron's Spells is not installed.
     * Attributes are read off the player by id string, so there is no
     * compile-time dependency on Iron's Spells.
     */
    private static double magicPoints(ServerPlayer player) {
        if (!IronSpells.INSTALLED) return 0;
        String ns = "irons_spellbooks";
        double global = Compat.attributeValue(player, ResourceLocation.tryParse(ns + ":spell_power"), 1.0);
        // Starting at the 1.0 baseline keeps a school below baseline from lowering the result.
        double best = 1.0;
        for (String school : SCHOOLS) {
            best = Math.max(best, Compat.attributeValue(player,
                    ResourceLocation.tryParse(ns + ":" + school + "_spell_power"), 1.0));
        }
        double mana = Compat.attributeValue(player, ResourceLocation.tryParse(ns + ":max_mana"), 100.0);
        // global and school power multiply, so a pure school spec and a pure
        // global spec read the same score
        double power = Math.max(0.0, global * best - 1.0) * 100.0;
        return power * Config.FW_ADAPTIVE_MAGIC_PER_POWER.get()
                + Math.max(0.0, mana - 100.0) / 100.0 * Config.FW_ADAPTIVE_MAGIC_PER_MANA.get();
    }

    /** Point value of a ranged weapon. Bows and crossbows use configured ratings;
     *  anything else is rated by Guns. */
    private static double rangedPoints(ServerPlayer player, ItemStack stack) {
        if (stack.getItem() instanceof CrossbowItem) return Config.FW_ADAPTIVE_CROSSBOW_RATING.get();
        if (stack.getItem() instanceof BowItem) return Config.FW_ADAPTIVE_BOW_RATING.get();
        return Guns.rangedPoints(player, stack);
    }

    /**
     * Effective melee damage of a stack: base attack damage plus flat Sharpness
     * (0.5*level + 0.5). Smite/Bane/Impaling and other situational bonuses
     * are left out. Returns 0 for anything without a main-hand attack bonus.
     */
    static double meleeDamage(ServerPlayer player, ItemStack stack) {
        double attack = Compat.mainHandAttackBonus(stack);
        if (attack <= 0) return 0;
        // The 1.0 is the base hand damage. An attack bonus of 5 with Sharpness 3 gives 1 + 5 + 2.0
        // = 8.
        double damage = 1.0 + attack;
        int sharpness = Compat.enchantLevel(player.level().registryAccess(), Enchantments.SHARPNESS, stack);
        if (sharpness > 0) damage += 0.5 * sharpness + 0.5;
        return damage;
    }

    /**
     * The curve the difficulty numbers run on. A score runs
     * 0..max-score: at or below the normal score the result is interpolated between
     * atZero and atNormal, above it between atNormal and atMax.
     * Max-score is raised to at least the normal score + 1 so the upper interval is never
     * degenerate, and the score is clamped into range.
     */
    static double curve(float power, double atZero, double atNormal, double atMax) {
        double normal = Config.FW_ADAPTIVE_NORMAL_SCORE.get();
        // With normal 50 and a configured max of 40, max becomes 51, so the upper division below
        // never hits zero width.
        double max = Math.max(normal + 1.0, Config.FW_ADAPTIVE_MAX_SCORE.get());
        double p = Mth.clamp(power, 0f, (float) max);
        if (p <= normal) return Mth.lerp(p / normal, atZero, atNormal);
        // With normal 50, max 150 and power 100, this is halfway between atNormal and atMax.
        return Mth.lerp((p - normal) / (max - normal), atNormal, atMax);
    }

    /** Multiplier on spawn size for a score: size-at-zero at 0, 1 at the normal score, size-at-max at max score. 1 when adaptive is off. */
    public static double sizeFactor(float power) {
        // A negative power is the "adaptive off" value that powerFor returns.
        if (power < 0f) return 1.0;
        return curve(power, Config.FW_ADAPTIVE_SIZE_AT_ZERO.get(), 1.0, Config.FW_ADAPTIVE_SIZE_AT_MAX.get());
    }

    /** Bonus max health for a score; large mobs get their own maximum. Falls back to the flat config bonus when adaptive is off. */
    public static double bonusHealth(float power, boolean large) {
        // At the normal score the bonus is `war.bonus-health`.
        double normal = Config.FW_WAR_BONUS_HEALTH.get();
        if (power < 0f) return normal;
        double max = large
                ? Config.FW_ADAPTIVE_HEALTH_AT_MAX_LARGE.get()
                : Config.FW_ADAPTIVE_HEALTH_AT_MAX.get();
        return curve(power, Config.FW_ADAPTIVE_HEALTH_AT_ZERO.get(), normal, max);
    }

    /** Bonus armor points for a score: armor-at-zero at 0, `war.bonus-armor` at the normal score, armor-at-max at max score. */
    public static double bonusArmor(float power) {
        // At normal score armor is `war.bonus-armor`.
        if (power < 0f) return Config.FW_WAR_BONUS_ARMOR.get();
        return curve(power, Config.FW_ADAPTIVE_ARMOR_AT_ZERO.get(),
                Config.FW_WAR_BONUS_ARMOR.get(), Config.FW_ADAPTIVE_ARMOR_AT_MAX.get());
    }

    /** Bonus armor toughness for a score: the flat bonus, plus one step from the start score on and another per step score, at most 20. */
    public static double bonusToughness(float power) {
        double value = Config.FW_WAR_BONUS_TOUGHNESS.get();
        int start = Config.FW_ADAPTIVE_TOUGHNESS_START.get();
        if (power >= start) {
            // The first step applies at start itself. With start 50, step 25 and power 100: 1 +
            // (int)(50 / 25) = 3 steps.
            int steps = 1 + (int) ((power - start) / Config.FW_ADAPTIVE_TOUGHNESS_STEP_SCORE.get());
            value += steps * Config.FW_ADAPTIVE_TOUGHNESS_PER_STEP.get();
        }
        // The result is capped at 20 whatever the flat bonus and steps add up to.
        return Math.min(20.0, value);
    }

    /** Chance (0..1) of a firearm: gun-at-zero at score 0, war.gun-chance at the normal score, reaching 1 at the full score. */
    public static double gunChance(float power) {
        if (power < 0f) return Config.FW_WAR_GUN_CHANCE.get();
        double normal = Config.FW_ADAPTIVE_NORMAL_SCORE.get();
        double full = Math.max(normal + 1.0, Config.FW_ADAPTIVE_GUN_FULL_SCORE.get()); // kept above the normal score so the upper interval is never zero wide
        double atNormal = Config.FW_WAR_GUN_CHANCE.get();
        // Unlike curve, power is not clamped here. Negative power has already returned above, and
        // the min below caps the upper side.
        if (power <= normal) return Mth.lerp(power / normal, Config.FW_ADAPTIVE_GUN_AT_ZERO.get(), atNormal);
        return Math.min(1.0, Mth.lerp((power - normal) / (full - normal), atNormal, 1.0));
    }

    /** Multiplier on mob damage to a player, the configured multiplier at the normal score, never above 1. */
    public static double playerDamage(float power) {
        double legacy = Config.FW_PLAYER_DAMAGE_MULTIPLIER.get();
        if (power < 0f) return legacy;
        // normal score lands on the configured damage-multiplier
        return Math.min(1.0, curve(power, Config.FW_ADAPTIVE_DAMAGE_AT_ZERO.get(),
                legacy, Config.FW_ADAPTIVE_DAMAGE_AT_MAX.get()));
    }

    /** Scales a spawn size by the score factor, never below 1 so a war always sends someone. Equals size when adaptive is off. */
    public static int scaleSize(int size, float power) {
        // A non-positive size is passed through unchanged rather than raised to 1.
        if (power < 0f || size <= 0) return size;
        // Size 3 with factor 0.1 gives 0.3, which rounds to 0 and is raised to 1.
        return Math.max(1, (int) Math.round(size * sizeFactor(power)));
    }

    /** A mob counts as large when its id is on `large-mobs` or its base max health is at/above the large-mob-health threshold. */
    public static boolean isLarge(Mob mob) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        // Entries are matched against the full "namespace:path" form of the id.
        if (Config.FW_ADAPTIVE_LARGE_MOBS.get().contains(id.toString())) return true;
        AttributeInstance maxHealth = mob.getAttribute(Attributes.MAX_HEALTH);
        // A mob without a max health attribute is large only if it is listed.
        return maxHealth != null
                && maxHealth.getBaseValue() >= Config.FW_ADAPTIVE_LARGE_MOB_HEALTH.get();
    }

    /** Human-readable summary of a score's effect on faction difficulty. */
    public static String describe(float power) {
        // The guns part is shown only while the guns style is active.
        String guns = AdaptiveStyles.guns()
                ? String.format(Locale.ROOT, " guns %.0f%%,", gunChance(power) * 100.0) : "";
        String gear = GearTiers.describeAll(power);
        // A null from GearTiers leaves the gear part out.
        guns += gear == null ? "" : " gear: " + gear + ",";
        return String.format(Locale.ROOT,
                "score %.0f -> mobs x%.2f, bonus HP +%.0f (large +%.0f), armor +%.1f, toughness +%.1f,%s damage to players x%.2f",
                power, sizeFactor(power), bonusHealth(power, false), bonusHealth(power, true),
                bonusArmor(power), bonusToughness(power), guns, playerDamage(power));
    }
}
