package dev.lorvilor.compat.tacz;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IAmmoBox;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.ExplosionData;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import dev.lorvilor.AmmoUtil;
import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.ai.CombatProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Static firepower rating for TACZ guns, plus the player's live ammo state for counting
 * ranged strength.
 *
 * <p>Each <b>gun type</b> (pistol, sniper, rocket, ...) has a base rating from the
 * {@code type_ratings} config ({@code type:base:spread}). A gun's rating is that base, shifted
 * by up to {@code spread} in either direction depending on how strong the gun is compared to
 * the other guns of its type.
 *
 * <p>An explosive-round gun never rates below the configured explosive minimum.
 *
 * <p>Per-gun overrides come from the {@code gun_ratings} config: {@code namespace:gun:65}
 * pins the value, {@code namespace:gun:+25}/{@code :-25} nudges it.
 *
 * <p>Ratings are cached and recomputed when the config or the set of loaded guns changes.
 */
public final class GunRatings {

    /** A gun's rating, a human-readable explanation of it, and its melee state and damage. */
    public record Rating(double value, String reason, boolean melee, double meleeDamage) {
    }

    /** A gun type's base rating and the maximum offset applied by strength ranking. */
    private record TypeRule(double base, double spread) {
    }

    /** Used when neither the gun's type nor {@code other} has a {@code type_ratings} entry, and for unknown guns. */
    private static final TypeRule FALLBACK = new TypeRule(40.0, 10.0);

    /** Sorted gun strengths per gun type, for percentiles. */
    private static Map<String, double[]> typeStrengths = Map.of();
    /**
     * Number of loaded guns when the type strengths were last built; -1 never equals a real count,
     * so the next refresh() always rebuilds them.
     */
    private static int indexedGuns = -1;

    /**
     * Holds ratings for unknown guns as well; cleared whenever the config lists or the loaded gun
     * count change.
     */
    private static final Map<ResourceLocation, Rating> CACHE = new HashMap<>();

    /**
     * Compared by reference in refresh(): a new list object triggers a re-parse even if its
     * content is the same.
     */
    private static List<? extends String> cachedTypeConfig;
    private static List<? extends String> cachedOverrideConfig;
    private static List<? extends String> cachedNoAmmoConfig;
    private static Map<String, TypeRule> typeRules = Map.of();
    private static Map<ResourceLocation, String> overrides = Map.of();
    private static Set<ResourceLocation> noAmmoNeeded = Set.of();

    /** Per-gun timestamps of the last loaded mag, the ammo-memory bookkeeping. */
    private static final Map<UUID, Map<ResourceLocation, Long>> LAST_LOADED = new HashMap<>();

    private GunRatings() {
    }

    /** Static rating for a gun id; never null, falls back to the generic gun score for unknown guns. */
    public static Rating rating(ResourceLocation gunId) {
        // Must run before the cache lookup, since it is what clears stale entries after a config
        // or gun-set change.
        refresh();
        Rating cached = CACHE.get(gunId);
        if (cached != null) {
            return cached;
        }
        Optional<CommonGunIndex> index = TimelessAPI.getCommonGunIndex(gunId);
        // Unknown guns get the fallback base with no spread, and that result is cached like any
        // other.
        Rating computed = index.map(i -> compute(gunId, i))
            .orElse(new Rating(FALLBACK.base(), "unknown gun", false, 0.0));
        CACHE.put(gunId, computed);
        return computed;
    }

    private static Rating compute(ResourceLocation id, CommonGunIndex index) {
        GunData data = index.getGunData();
        BulletData bullet = data == null ? null : data.getBulletData();

        CombatProfile profile = TaczGuns.profile(id, index);
        // Melee guns rate 0 and carry their swing damage instead, so callers can tell them apart
        // from a weak gun.
        if ("melee".equals(profile.name())) {
            double swing = bullet == null ? 0.0 : bullet.getDamageAmount();
            return new Rating(0.0, "melee weapon (" + format(swing) + " damage)", true, swing);
        }

        String type = typeOf(index);
        TypeRule rule = typeRules.get(type);
        String typeName = type;
        // The rule falls back to "other", but the percentile below still ranks against the gun's
        // real type.
        if (rule == null) {
            rule = typeRules.getOrDefault("other", FALLBACK);
            typeName = "other";
        }
        double value = rule.base();
        StringBuilder reason = new StringBuilder(typeName).append(" ").append(format(rule.base()));

        if (rule.spread() > 0.0) {
            // Offset the base by where the gun's strength ranks among its own type: from
            // -spread for the weakest gun to +spread for the strongest.
            double percentile = percentile(type, strength(index));
            // Example with spread 10: percentile 0 gives -10, 0.5 gives 0, 0.75 gives +5, and 1
            // gives +10.
            double bonus = (percentile * 2.0 - 1.0) * rule.spread();
            value += bonus;

            // A negative bonus formats with its own minus sign, so only a non-negative one needs
            // the explicit "+".
            reason.append(bonus >= 0 ? " +" : " ").append(format(bonus));
        }

        // Explosive rounds never rate below the configured explosive minimum
        ExplosionData explosion = bullet == null ? null : bullet.getExplosionData();
        // The minimum is applied before overrides, so a pinned or negative gun_ratings value can
        // still end below it.
        if (explosion != null && explosion.isExplode() && value < Config.FW_ADAPTIVE_EXPLOSIVE_MIN.get()) {
            value = Config.FW_ADAPTIVE_EXPLOSIVE_MIN.get();
            reason.append(", explosive -> ").append(format(value));
        }

        String override = overrides.get(id);
        if (override != null) {
            try {
                // A leading sign means a relative nudge; anything else pins the value and replaces
                // the whole explanation.
                if (override.startsWith("+") || override.startsWith("-")) {
                    double delta = Double.parseDouble(override);
                    value += delta;
                    reason.append(", gun_ratings ").append(override);
                } else {
                    value = Double.parseDouble(override);
                    reason = new StringBuilder("gun_ratings");
                }
            } catch (NumberFormatException ignored) {
                // a malformed override is rejected when parsing; keep the computed rating
            }
        }

        // Clamped last, so a large negative nudge or pin never yields a negative rating.
        value = Math.max(0.0, value);
        return new Rating(value, reason.append(" = ").append(format(value)).toString(), false, 0.0);
    }

    /**
     * Strength used to rank a gun among its type: damage per second at the gun's fire rate,
     * but at least 1.5 times the damage of a single shot.
     */
    private static double strength(CommonGunIndex index) {
        GunData data = index.getGunData();
        BulletData bullet = data == null ? null : data.getBulletData();
        if (bullet == null) {
            return 0;
        }
        double damage = bullet.getDamageAmount();
        // Fire rate is floored at 1 rpm. Example: 10 damage at 600 rpm gives 100; 40 damage at 30
        // rpm gives 20 dps, lifted to the 60 floor.
        double dps = damage * Math.max(1, data.getRoundsPerMinute()) / 60.0;
        return Math.max(dps, damage * 1.5);
    }

    /** Where a gun's strength lands among its peers — averaged across ties — as a fraction in 0..1. */
    private static double percentile(String type, double strength) {
        double[] sorted = typeStrengths.get(type);
        // A type with no indexed guns or only one gun sits at 0.5, which gives a bonus of 0.
        if (sorted == null || sorted.length <= 1) {
            return 0.5;
        }
        int below = 0;
        int equal = 0;
        for (double s : sorted) {
            if (s < strength) {
                below++;
            } else if (s == strength) {
                equal++;
            }
        }
        // The gun's own strength is in the sorted list. Example: [5, 10, 10, 20] and strength 10
        // give below 1, equal 2, mid-rank 1.5, so 1.5 / 3 = 0.5.
        double midRank = below + Math.max(0, equal - 1) * 0.5;   // exclude the gun itself from its ties
        return midRank / (sorted.length - 1);
    }

    private static String typeOf(CommonGunIndex index) {
        // Lowercased to match the type_ratings keys, which parseTypes also lowercases.
        return index.getType() == null ? "other" : index.getType().toLowerCase(Locale.ROOT);
    }

    /**
     * Points a gun adds toward its holder's ranged strength: the gun's rating plus the
     * extended-mag bonus, scaled down by the no-ammo factor when the gun has had no ammo
     * within the ammo-memory window; 0 for melee weapons and non-guns.
     */
    public static double rangedPoints(Player player, ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) {
            return 0.0;
        }
        ResourceLocation id = gun.getGunId(stack);
        Rating rating = rating(id);
        if (rating.melee()) {
            return 0.0;
        }
        double points = rating.value();
        // The bonus is added before the no-ammo factor, so the factor scales it too.
        if (hasExtendedMag(gun, stack)) {
            points += Config.FW_ADAPTIVE_EXTENDED_MAG_BONUS.get();
        }
        // Besides answering, this records the current game time for the gun whenever ammo is
        // found.
        if (!rememberedAmmo(player, gun, stack, id)) {
            points *= Config.FW_ADAPTIVE_NO_AMMO_FACTOR.get();
        }
        return points;
    }

    /** True while the gun shouldn't be treated as empty: ammo is on hand now, or ran out recently enough. */
    public static boolean countsLoaded(Player player, ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        // Anything that is not a gun counts as loaded.
        return gun == null || rememberedAmmo(player, gun, stack, gun.getGunId(stack));
    }

    public static double meleeDamage(ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) {
            return 0.0;
        }
        Rating rating = rating(gun.getGunId(stack));
        return rating.melee() ? rating.meleeDamage() : 0.0;
    }

    public static boolean isMelee(ResourceLocation gunId) {
        // A null id is not melee, and no lookup or cache entry is made for it.
        return gunId != null && rating(gunId).melee();
    }

    private static boolean hasExtendedMag(IGun gun, ItemStack stack) {
        ResourceLocation installed = gun.getAttachmentId(stack, AttachmentType.EXTENDED_MAG);
        ResourceLocation builtIn = gun.getBuiltInAttachmentId(stack, AttachmentType.EXTENDED_MAG);
        // Either an installed or a built-in extended mag counts. The empty attachment id counts as
        // no attachment.
        return (installed != null && !DefaultAssets.isEmptyAttachmentId(installed))
            || (builtIn != null && !DefaultAssets.isEmptyAttachmentId(builtIn));
    }

    private static boolean rememberedAmmo(Player player, IGun gun, ItemStack stack, ResourceLocation id) {
        long now = player.level().getGameTime();
        // One map per player. Entries are removed only by forget().
        Map<ResourceLocation, Long> guns = LAST_LOADED.computeIfAbsent(player.getUUID(), uuid -> new HashMap<>());
        if (hasAmmo(player, gun, stack, id)) {
            guns.put(id, now);
            return true;
        }
        Long last = guns.get(id);
        // Memory is configured in seconds; for example, 30 allows 600 ticks since ammo was last
        // seen. A gun never seen with ammo never counts.
        return last != null && now - last <= Config.FW_ADAPTIVE_AMMO_MEMORY.get() * 20L;
    }

    /** Drops a player's remembered per-gun load times. */
    public static void forget(UUID player) {
        LAST_LOADED.remove(player);
    }

    /**
     * Cheap on-hand ammo probe: configured no-ammo guns and fuel-fed guns always count as loaded;
     * otherwise mag, barrel bullet, dummy ammo, the gun's own inventory-ammo check, then a scan of
     * the inventory and offhand for matching ammo or non-empty ammo boxes.
     */
    private static boolean hasAmmo(Player player, IGun gun, ItemStack gunStack, ResourceLocation id) {
        // Checks run cheapest first. The inventory scan comes last.
        if (noAmmoNeeded.contains(id) || AmmoUtil.isFuelFed(gunStack)) {
            return true;
        }
        if (gun.getCurrentAmmoCount(gunStack) > 0 || gun.hasBulletInBarrel(gunStack)) {
            return true;
        }
        if (gun.useDummyAmmo(gunStack) && gun.getDummyAmmoAmount(gunStack) > 0) {
            return true;
        }
        // When the gun draws ammo from the inventory, its own check decides and the manual scan
        // below is skipped.
        if (gun.useInventoryAmmo(gunStack)) {
            return gun.hasInventoryAmmo(player, gunStack, true);
        }
        // Only the main inventory and the offhand are scanned. Armor slots are not.
        for (ItemStack stack : player.getInventory().items) {
            if (isAmmoFor(gunStack, stack)) {
                return true;
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (isAmmoFor(gunStack, stack)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAmmoFor(ItemStack gunStack, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        IAmmo ammo = IAmmo.getIAmmoOrNull(stack);
        if (ammo != null && ammo.isAmmoOfGun(gunStack, stack)) {
            return true;
        }
        // A creative box counts whatever its ammo count is.
        return stack.getItem() instanceof IAmmoBox box
            && box.isAmmoBoxOfGun(gunStack, stack)
            && (box.isCreative(stack) || box.getAmmoCount(stack) > 0);
    }

    /** Forces the gun index to be re-scanned and all ratings recomputed on the next lookup. */
    public static void invalidate() {
        indexedGuns = -1;
        CACHE.clear();
    }

    private static void refresh() {
        List<? extends String> types = Config.FW_ADAPTIVE_TYPE_RATINGS.get();
        List<? extends String> gunOverrides = Config.FW_ADAPTIVE_GUN_RATINGS.get();
        List<? extends String> noAmmoConfig = Config.FW_ADAPTIVE_NO_AMMO_NEEDED.get();
        // Reference comparison: it is cheap per lookup and catches a replaced list object.
        if (types != cachedTypeConfig || gunOverrides != cachedOverrideConfig
            || noAmmoConfig != cachedNoAmmoConfig) {
            cachedTypeConfig = types;
            cachedOverrideConfig = gunOverrides;
            cachedNoAmmoConfig = noAmmoConfig;
            typeRules = parseTypes(types);
            overrides = parseGuns(gunOverrides);
            noAmmoNeeded = parseIds(noAmmoConfig);
            CACHE.clear();
        }
        int count = 0;
        // The gun count is the only change signal. Swapping guns while keeping the same count goes
        // unnoticed until invalidate().
        for (var ignored : TimelessAPI.getAllCommonGunIndex()) {
            count++;
        }
        if (count == indexedGuns) {
            return;
        }
        indexedGuns = count;

        // a gun is ranked only against the non-melee guns of its own type
        Map<String, List<Double>> byType = new HashMap<>();
        for (var entry : TimelessAPI.getAllCommonGunIndex()) {
            // Null entries and melee guns are left out, so melee guns never shift the percentiles
            // of ranged guns.
            if (entry.getValue() == null
                || "melee".equals(TaczGuns.profile(entry.getKey(), entry.getValue()).name())) {
                continue;
            }
            byType.computeIfAbsent(typeOf(entry.getValue()), t -> new ArrayList<>())
                .add(strength(entry.getValue()));
        }
        Map<String, double[]> result = new HashMap<>();
        for (var entry : byType.entrySet()) {
            double[] values = entry.getValue().stream().mapToDouble(Double::doubleValue).toArray();
            Arrays.sort(values);
            result.put(entry.getKey(), values);
        }
        // Swapped in only once every type is fully built.
        typeStrengths = result;
        CACHE.clear();
    }

    private static Map<String, TypeRule> parseTypes(List<? extends String> entries) {
        Map<String, TypeRule> result = new HashMap<>();
        for (String raw : entries) {
            // Format is type:base[:spread]. A missing spread means 0, which turns ranking off.
            // Parts beyond the third are ignored.
            String[] parts = raw.trim().split(":");
            try {
                if (parts.length >= 2) {
                    double base = Double.parseDouble(parts[1].trim());
                    double spread = parts.length >= 3 ? Double.parseDouble(parts[2].trim()) : 0.0;
                    // The spread is stored as an absolute value, so a negative spread acts like a
                    // positive one. A later duplicate type replaces an earlier one.
                    result.put(parts[0].trim().toLowerCase(Locale.ROOT), new TypeRule(base, Math.abs(spread)));
                    continue;
                }
            } catch (NumberFormatException ignored) {
            }
            LorviLor.LOGGER.warn("Ignoring invalid type_ratings entry '{}' (expected type:base:spread)", raw);
        }
        return result;
    }

    private static Map<ResourceLocation, String> parseGuns(List<? extends String> entries) {
        Map<ResourceLocation, String> result = new HashMap<>();
        for (String raw : entries) {
            String trimmed = raw.trim();
            // The last colon separates the value, so the gun id keeps its own namespace colon. A
            // result of 0 or below means no usable id part.
            int idsEnd = trimmed.lastIndexOf(':');
            ResourceLocation id = idsEnd <= 0 ? null : ResourceLocation.tryParse(trimmed.substring(0, idsEnd));
            String value = idsEnd <= 0 ? "" : trimmed.substring(idsEnd + 1).trim();
            boolean ok = id != null && !value.isEmpty();
            if (ok) {
                try {
                    // Parsed only to validate. The raw string is kept so compute() can still see a
                    // leading sign.
                    Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    ok = false;
                }
            }
            if (ok) {
                // A later entry for the same gun replaces an earlier one.
                result.put(id, value);
            } else {
                LorviLor.LOGGER.warn("Ignoring invalid gun_ratings entry '{}' (expected namespace:gun:value)", raw);
            }
        }
        return result;
    }

    private static Set<ResourceLocation> parseIds(List<? extends String> entries) {
        Set<ResourceLocation> result = new HashSet<>();
        for (String raw : entries) {
            // Unparseable ids are dropped without a warning.
            ResourceLocation id = ResourceLocation.tryParse(raw.trim());
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    /** Whole numbers without a decimal tail, others to one place. */
    static String format(double value) {
        // Examples: 45.0 becomes "45", 12.34 becomes "12.3", and -2.5 becomes "-2.5".
        return value == Math.rint(value)
            ? String.valueOf((long) value)
            : String.format(Locale.ROOT, "%.1f", value);
    }
}
