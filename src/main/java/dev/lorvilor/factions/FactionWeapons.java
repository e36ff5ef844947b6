package dev.lorvilor.factions;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.ExtraMobs;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.MedievalGear;
import dev.lorvilor.weapons.VanillaWeapons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.SpellcasterIllager;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/**
 * Enforcement of a faction's {@link Faction.Gear#weaponWhitelist()}
 * / {@link Faction.Gear#weaponBlacklist()} on the weapons its mobs carry.
 * <p>
 * A mob holding a weapon the rules forbid gets an allowed one instead, or a
 * gun when the rules allow guns, or is disarmed when nothing allowed fits.
 */
public final class FactionWeapons {
    /**
     * Entry grammar: an exact item id, a {@code "#"}-prefixed tag, or an id prefix ending in "*". Malformed entries
     * are rejected up front by {@link #isValidEntry}.
     */
    private static final Pattern ENTRY = Pattern.compile("#[a-z0-9_.-]+:[a-z0-9_./-]+|[a-z0-9_.-]+:[a-z0-9_./-]+|[a-z0-9_.-]+:[a-z0-9_./-]*\\*");

    /** Fixed score of a bow. */
    private static final double BOW_SCORE = 6;

    /** Fixed score of a crossbow, just above a bow. */
    private static final double CROSSBOW_SCORE = 7;

    /**
     * How far beyond the closest match to the previous weapon's score a
     * candidate may score and still be picked.
     */
    private static final double SPREAD = 1.5;

    /**
     * Minimum score for an item without a weapon class or tag to count as a
     * weapon.
     */
    private static final double MIN_WEAPON_DAMAGE = 4;

    /**
     * Materials joined to "sword" and "axe" to build the default pool when a faction has only a
     * blacklist, e.g. "iron" gives minecraft:iron_sword and minecraft:iron_axe.
     */
    private static final List<String> VANILLA_MATERIALS = List.of(
            "wooden", "stone", "golden", "iron", "diamond", "netherite"
    );

    /** A weapon the faction may hand out, with its score and whether it is ranged. */
    private record Candidate(Item item, double score, boolean ranged) {
    }

    /**
     * The key names the cache entries: the faction id, plus "#leader" only when leader gear sets
     * its own weapon rules, so other leaders share the faction's entries.
     */
    private record Rules(Faction faction, String key, List<String> whitelist, List<String> blacklist) {
        boolean restricted() {
            return !whitelist.isEmpty() || !blacklist.isEmpty();
        }
    }

    /**
     * Caches keyed by Rules.key; entries persist until clearCache, so a changed list or registry
     * needs a clear to take effect.
     */
    private static final Map<String, List<Candidate>> CANDIDATES = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> GUNS = new ConcurrentHashMap<>();
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private FactionWeapons() {
    }

    /**
     * Null is rejected, and so is an id without a namespace or with uppercase letters;
     * "minecraft:*" and "#minecraft:swords" are accepted.
     */
    public static boolean isValidEntry(String entry) {
        return entry != null && ENTRY.matcher(entry).matches();
    }

    public static void clearCache() {
        CANDIDATES.clear();
        GUNS.clear();
        WARNED.clear();
    }

    private static Rules rules(Faction faction, boolean leader) {
        Faction.Gear gear = faction.gearFor(leader);
        boolean own = leader && faction.leaderGear().restrictsWeapons();
        return new Rules(faction, faction.id() + (own ? "#leader" : ""),
                gear.weaponWhitelist(), gear.weaponBlacklist());
    }

    public static boolean restricted(Faction faction) {
        return restricted(faction, false);
    }

    public static boolean restricted(Faction faction, boolean leader) {
        return faction != null && rules(faction, leader).restricted();
    }

    /**
     * Whether {@code faction} is allowed to carry {@code stack}; a null
     * faction allows anything.
     */
    public static boolean allows(Faction faction, ItemStack stack) {
        return allows(faction, false, stack);
    }

    public static boolean allows(Faction faction, boolean leader, ItemStack stack) {
        return faction == null || allows(rules(faction, leader), stack);
    }

    private static boolean allows(Rules rules, ItemStack stack) {
        // The blacklist wins over the whitelist, and an empty hand never breaks the rules.
        if (!rules.restricted() || stack.isEmpty()) return true;
        if (matches(stack, rules.blacklist())) return false;
        return rules.whitelist().isEmpty() || matches(stack, rules.whitelist());
    }

    public static Predicate<ItemStack> itemFilter(Faction faction) {
        return itemFilter(faction, false);
    }

    public static Predicate<ItemStack> itemFilter(Faction faction, boolean leader) {
        if (faction == null) return null;
        Rules rules = rules(faction, leader);
        // Null means no filtering, both for a null faction and for one without rules.
        return rules.restricted() ? stack -> allows(rules, stack) : null;
    }

    public static Predicate<ResourceLocation> gunFilter(Faction faction) {
        return gunFilter(faction, false);
    }

    public static Predicate<ResourceLocation> gunFilter(Faction faction, boolean leader) {
        if (faction == null) return null;
        Rules rules = rules(faction, leader);
        return rules.restricted() ? gunId -> allowsGun(rules, gunId) : null;
    }

    /**
     * Tag entries are ignored here, since a gun id has no item to test against a tag.
     */
    private static boolean allowsGun(Rules rules, ResourceLocation gunId) {
        if (matchesId(gunId, rules.blacklist())) return false;
        return rules.whitelist().isEmpty() || matchesId(gunId, rules.whitelist());
    }

    /**
     * An exact id or glob may match the item id or, for a gun stack, its gun id; a tag that fails
     * to parse is skipped.
     */
    static boolean matches(ItemStack stack, List<String> entries) {
        if (entries.isEmpty()) return false;
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        ResourceLocation gunId = Guns.gunId(stack);
        for (String entry : entries) {
            if (entry.startsWith("#")) {
                ResourceLocation tag = ResourceLocation.tryParse(entry.substring(1));
                if (tag != null && stack.is(TagKey.create(Registries.ITEM, tag))) return true;
            } else if (matches(entry, itemId) || (gunId != null && matches(entry, gunId))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesId(ResourceLocation id, List<String> entries) {
        for (String entry : entries) {
            if (!entry.startsWith("#") && matches(entry, id)) return true;
        }
        return false;
    }

    private static boolean matches(String entry, ResourceLocation id) {
        String text = id.toString();
        // A glob is a plain prefix of "namespace:path", so "minecraft:iron_*" matches
        // minecraft:iron_sword and minecraft:iron_axe.
        return entry.endsWith("*") ? text.startsWith(entry.substring(0, entry.length() - 1)) : entry.equals(text);
    }

    public static void enforce(Mob mob, Faction faction, float power, RandomSource random) {
        enforce(mob, faction, false, power, random);
    }

    public static void enforce(Mob mob, Faction faction, boolean leader, float power, RandomSource random) {
        // A negative power means mid strength and no enchanting.
        double strength = power < 0 ? 0.5 : Adaptive.curve(power, 0, 0.5, 1.0);
        if (enforceAt(mob, faction, leader, strength, random) && power >= 0) GearTiers.enchantWeapon(mob, power);
    }

    /**
     * Returns whether a new non-gun weapon was handed out, so the caller can
     * follow up with {@link GearTiers#enchantWeapon} on the actual item.
     */
    public static boolean enforceAt(Mob mob, Faction faction, double strength, RandomSource random) {
        return enforceAt(mob, faction, false, strength, random);
    }

    public static boolean enforceAt(Mob mob, Faction faction, boolean leader, double strength, RandomSource random) {
        if (faction == null) return false;
        Rules rules = rules(faction, leader);
        if (!rules.restricted() || !armed(mob, faction)) return false;
        ItemStack main = mob.getMainHandItem();
        boolean whitelist = !rules.whitelist().isEmpty();
        // An allowed weapon is kept. An empty hand is filled only under a whitelist, so a faction
        // with only a blacklist leaves unarmed mobs unarmed.
        if (main.isEmpty() ? !whitelist : allows(rules, main)) return false;

        List<Candidate> usable = new ArrayList<>();
        for (Candidate candidate : candidates(rules)) if (canUse(mob, candidate)) usable.add(candidate);
        boolean guns = hasGuns(rules) && WarManager.canCarryGun(mob, faction);
        // Guns replace a held gun, or stand in when a whitelist leaves no usable weapon. This
        // returns false because a gun is not enchanted; if equipping fails, the usual path
        // continues.
        if (guns && (Guns.isGun(main) || whitelist && usable.isEmpty()) && giveGun(mob, rules, random)) return false;
        if (usable.isEmpty()) {
            // Nothing allowed fits: disarm rather than keep a forbidden weapon.
            if (!main.isEmpty()) {
                mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                clearGunOffhand(mob);
            }
            // Only a whitelist can leave a mob with nothing to use, so only then is it logged.
            if (whitelist) warnOnce(rules, mob);
            return false;
        }

        give(mob, pick(usable, main, strength, random));
        return true;
    }

    /**
     * Whether the mob fights with a weapon at all. Casters never do; mobs
     * outside the known armed kinds only when the faction lets their type
     * carry guns.
     */
    private static boolean armed(Mob mob, Faction faction) {
        if (IronSpells.isMage(mob) || IronSpells.isNativeCaster(mob) || mob instanceof SpellcasterIllager) return false;
        if (GearTiers.fightsWithBlade(mob) || mob instanceof AbstractSkeleton || mob instanceof AbstractIllager
                || mob instanceof CrossbowAttackMob || mob instanceof ArmedGuard || Config.isExtraEntity(mob.getType())) return true;
        // A type missing from the map counts as not armed.
        return Boolean.TRUE.equals(faction.guns().get(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType())));
    }

    /**
     * Melee requires the attack damage attribute to exist. A ranged weapon
     * fits a skeleton with a bow, a crossbow mob with a crossbow, or any
     * goal-driven pathfinder mob.
     */
    private static boolean canUse(Mob mob, Candidate candidate) {
        if (!candidate.ranged()) return mob.getAttribute(Attributes.ATTACK_DAMAGE) != null;
        ItemStack stack = new ItemStack(candidate.item());
        if (mob instanceof AbstractSkeleton && VanillaWeapons.isBow(stack)) return true;
        if (mob instanceof CrossbowAttackMob && VanillaWeapons.isCrossbow(stack)) return true;
        // Besides bow on skeleton and crossbow on crossbow mob, ranged weapons go only to
        // pathfinder mobs not driven by a brain.
        return mob instanceof PathfinderMob && !FactionTargetGoal.usesBrain(mob);
    }

    private static Candidate pick(List<Candidate> usable, ItemStack previous, double strength,
                                  RandomSource random) {
        // With no previous weapon to match, strength picks along the score-sorted list with a
        // jitter of -1..+1. With 5 candidates and strength 0.5: round(0.5 * 4) = 2, so index 1, 2
        // or 3.
        if (previous.isEmpty() || Guns.isGun(previous)) {
            int last = usable.size() - 1;
            int index = (int) Math.round(Mth.clamp(strength, 0.0, 1.0) * last) + random.nextInt(3) - 1;
            return usable.get(Mth.clamp(index, 0, last));
        }

        boolean ranged = VanillaWeapons.isRanged(previous);
        List<Candidate> same = new ArrayList<>();
        for (Candidate candidate : usable) if (candidate.ranged() == ranged) same.add(candidate);
        // Prefers candidates of the same kind, ranged or melee, and falls back to all usable ones
        // when none match.
        List<Candidate> from = same.isEmpty() ? usable : same;

        double target = score(previous);
        double best = Double.MAX_VALUE;
        for (Candidate candidate : from) best = Math.min(best, Math.abs(candidate.score() - target));
        List<Candidate> near = new ArrayList<>();
        // The closest candidate always passes, so near is never empty. With target 7 and scores 4,
        // 6.5, 8, 10: best is 0.5, the limit is 2.0, and only 6.5 and 8 qualify.
        for (Candidate candidate : from) if (Math.abs(candidate.score() - target) <= best + SPREAD) near.add(candidate);
        return near.get(random.nextInt(near.size()));
    }

    private static void give(Mob mob, Candidate candidate) {
        mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(candidate.item()));
        // A replacement weapon never drops.
        mob.setDropChance(EquipmentSlot.MAINHAND, 0f);
        clearGunOffhand(mob);
        // Ranged replacements are marked as vanilla loadouts and melee ones as medieval.
        mark(mob, candidate.ranged() ? ExtraMobs.Loadout.VANILLA : ExtraMobs.Loadout.MEDIEVAL);
    }

    private static boolean giveGun(Mob mob, Rules rules, RandomSource random) {
        if (!Guns.equip(mob, mob.level().registryAccess(), random, gunId -> allowsGun(rules, gunId))) return false;
        // A gun follows the configured drop chance in both hands, since gun gear may sit in the
        // offhand.
        float dropChance = Config.FW_DROP_CHANCE.get().floatValue();
        mob.setDropChance(EquipmentSlot.MAINHAND, dropChance);
        mob.setDropChance(EquipmentSlot.OFFHAND, dropChance);
        mark(mob, ExtraMobs.Loadout.GUN);
        return true;
    }

    /** Removes gun gear from the offhand so it does not outlive the main-hand weapon. */
    private static void clearGunOffhand(Mob mob) {
        if (Guns.isGunGear(mob.getOffhandItem())) mob.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    private static void mark(Mob mob, ExtraMobs.Loadout loadout) {
        ExtraMobs.markLoadout(mob, loadout);
        if (mob instanceof PathfinderMob pathfinder) ExtraMobs.addGoals(pathfinder);
    }

    private static void warnOnce(Rules rules, Mob mob) {
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        // Warns once per rules key and entity type until clearCache.
        if (WARNED.add(rules.key() + "|" + type)) {
            boolean leader = rules.key().endsWith("#leader");
            LorviLor.LOGGER.warn("[Factions] Faction '{}': nothing in {}weapon_whitelist fits {} (unknown items, guns without a gun mod, or only bows for a mob that can't shoot). It fights unarmed.",
                    rules.faction().id(), leader ? "leader." : "", type);
        }
    }

    /** Cached, ordered by score so {@link #pick} can choose by strength or by similarity. */
    private static List<Candidate> candidates(Rules rules) {
        // Resolved once per key; the list is immutable and sorted by ascending score.
        return CANDIDATES.computeIfAbsent(rules.key(), key -> resolve(rules));
    }

    private static boolean hasGuns(Rules rules) {
        // Checked before the cache, so nothing is cached while no gun source is available.
        if (!Guns.available()) return false;
        return GUNS.computeIfAbsent(rules.key(), key -> {
            for (ResourceLocation gun : Guns.gunIds()) if (allowsGun(rules, gun)) return true;
            return false;
        });
    }

    private static List<Candidate> resolve(Rules rules) {
        Set<Item> pool = new LinkedHashSet<>();
        if (!rules.whitelist().isEmpty()) {
            // Gun items are handed out through the gun path, not as candidates.
            for (Item item : BuiltInRegistries.ITEM) {
                if (item == Items.AIR) continue;
                ItemStack stack = new ItemStack(item);
                if (Guns.isGunGear(stack)) continue;
                // An exact id is taken as listed; tags and globs must also
                // look like a weapon.
                boolean named = rules.whitelist().contains(BuiltInRegistries.ITEM.getKey(item).toString());
                if (named || (matches(stack, rules.whitelist()) && weaponLike(stack))) pool.add(item);
            }
        } else {
            for (String material : VANILLA_MATERIALS) {
                for (String kind : List.of("sword", "axe")) {
                    ResourceLocation id = ResourceLocation.tryParse("minecraft:" + material + "_" + kind);
                    // Only ids present in the registry join the pool.
                    if (id != null && BuiltInRegistries.ITEM.containsKey(id)) pool.add(BuiltInRegistries.ITEM.get(id));
                }
            }
            pool.add(Items.BOW);
            pool.add(Items.CROSSBOW);
            // Known medieval weapons join the default pool.
            for (MedievalGear.Entry entry : MedievalGear.weapons()) pool.add(entry.item());
        }

        List<Candidate> result = new ArrayList<>();
        for (Item item : pool) {
            ItemStack stack = new ItemStack(item);
            // The blacklist still applies to the default pool and to whitelisted items.
            if (allows(rules, stack)) result.add(new Candidate(item, score(stack), VanillaWeapons.isRanged(stack)));
        }
        // Ascending order is what the strength index in pick relies on.
        result.sort(Comparator.comparingDouble(Candidate::score));
        return List.copyOf(result);
    }

    /**
     * Something a mob could fight with: a weapon by class or tag, a ranged
     * weapon, a medieval weapon, or a non-tool item that scores at least
     * {@link #MIN_WEAPON_DAMAGE}.
     */
    private static boolean weaponLike(ItemStack stack) {
        return looksLikeWeapon(stack) || MedievalGear.isMedievalWeapon(stack);
    }

    public static boolean looksLikeWeapon(ItemStack stack) {
        if (stack.isEmpty() || Guns.isGunGear(stack)) return false;
        Item item = stack.getItem();
        if (item instanceof SwordItem || item instanceof AxeItem
                || item instanceof TridentItem
                || VanillaWeapons.isRanged(stack)) return true;
        if (stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES)) return true;
        // Tools are not weapons, however much damage they deal.
        if (item instanceof DiggerItem) return false;
        // A score of at least 4 means a main-hand attack bonus of at least 3.
        return score(stack) >= MIN_WEAPON_DAMAGE;
    }

    private static double score(ItemStack stack) {
        if (VanillaWeapons.isCrossbow(stack)) return CROSSBOW_SCORE;
        if (VanillaWeapons.isBow(stack)) return BOW_SCORE;
        // A bonus of 5 gives a score of 6, the same as a bow.
        return 1 + Compat.mainHandAttackBonus(stack);
    }
}
