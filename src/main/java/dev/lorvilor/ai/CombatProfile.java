package dev.lorvilor.ai;

import dev.lorvilor.Config;
import dev.lorvilor.weapons.Guns;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Distances a gun-using mob should respect: its maximum engagement range, the
 * preferred firing distance and the distance at which it retreats. Resolved by
 * {@link #of} from config profiles and the gun's bullet range.
 */
public record CombatProfile(String name, double maxRange, double preferredDistance,
                            double retreatDistance, double moveSpeed,
                            /** 0 = not explosive; >0 = blast radius used to compute the danger zone. */
                            double explosionRadius,
                            /** True when a configured per-gun profile override was used. */
                            boolean overridden,
                            /** Inaccuracy in degrees. */
                            double spreadDegrees) {

    /**
     * Default values: max range 32, preferred distance 20, retreat distance 8, speed 0.8, not
     * explosive, 2° spread.
     */
    private static final CombatProfile DEFAULT = new CombatProfile(
            "rifle", 32.0, 20.0, 8.0, 0.8, 0.0, false, 2.0);

    public boolean isExplosive() {
        return explosionRadius > 0.0;
    }

    /**
     * Minimum distance the mob should keep from its target, derived from the
     * blast radius plus a safety margin. Returns 0 when the weapon is not
     * explosive.
     */
    public double minSafeShootingDistance() {
        // For example, a blast radius of 3 gives a minimum distance of 5.
        return isExplosive() ? explosionRadius + 2.0 : 0.0;
    }

    /** Profile for a gun stack. */
    public static CombatProfile forGun(ItemStack gunStack) {
        return Guns.profile(gunStack);
    }

    /** Fallback profile for a generic ranged weapon with no more specific data. */
    public static CombatProfile defaultProfile() {
        return DEFAULT;
    }

    /**
     * Resolves a profile from a gun's type and bullet range. Types without a
     * matching profile fall back to the configured default so a new gun still
     * behaves sanely.
     */
    public static CombatProfile of(ResourceLocation gunId, String type, double bulletRange,
                                   double explosionRadius) {
        type = type == null ? "" : type.toLowerCase(Locale.ROOT);
        // A per-gun override takes precedence over the type lookup.
        Config.ProfileConfig base = profileOverride(gunId);
        boolean overridden = base != null;
        if (base == null) {
            base = profileForType(type);
        }
        double maxRange = base.maxRange.get();
        double preferred = base.preferredDistance.get();
        double retreat = base.retreatDistance.get();
        double speed = base.moveSpeed.get();
        double spread = base.spreadDegrees.get();
        String name = base.name;

        // Very short-range guns close to point blank like melee instead of
        // holding rifle stand-off.
        if (bulletRange > 0 && bulletRange < Config.MELEE_BULLET_RANGE.get()) {
            name = "melee";
            maxRange = Math.max(2.0, bulletRange);
            preferred = Math.max(1.0, bulletRange * 0.6);
            retreat = 0.0;
        } else if (bulletRange > 0) {
            // A projectile can only hit near its range limit, so even if the
            // profile's cap is higher, never stage farther than that.
            maxRange = Math.min(maxRange, bulletRange * 0.9);
        }

        // Explosive weapons need a clear blast zone: inflate both retreat and
        // preferred distances.
        if (explosionRadius > 0.0) {
            // For example, a blast radius of 3 raises retreat to at least 8 and preferred to at
            // least 10.
            retreat = Math.max(retreat, explosionRadius * 2.0 + 2.0);
            preferred = Math.max(preferred, retreat + 2.0);
        }

        // Never position past the engagement envelope.
        preferred = Math.min(preferred, maxRange);
        retreat = Math.min(retreat, preferred);
        return new CombatProfile(name, maxRange, preferred, retreat, speed,
                Math.max(0.0, explosionRadius), overridden, spread);
    }

    /** A per-gun-registry profile override ({@code gun-pattern=profile-name}), else {@code null}. */
    private static Config.ProfileConfig profileOverride(ResourceLocation gunId) {
        for (String entry : Config.PROFILE_GUN_OVERRIDES.get()) {
            // Entries with no "=" or an empty pattern are skipped. An unknown profile name moves
            // on to the next entry.
            int split = entry.lastIndexOf('=');
            if (split <= 0) continue;
            String pattern = entry.substring(0, split).trim();
            String profileName = entry.substring(split + 1).trim();
            if (!Config.matchesAny(gunId, List.of(pattern))) continue;
            for (Config.ProfileConfig profile : Config.PROFILES) {
                if (profile.name.equals(profileName)) return profile;
            }
        }
        return null;
    }

    /**
     * Type names match case-insensitively. If nothing matches, the configured fallback name is
     * used, then the rifle profile.
     */
    private static Config.ProfileConfig profileForType(String type) {
        for (Config.ProfileConfig profile : Config.PROFILES) {
            for (String t : profile.types.get()) {
                if (t.toLowerCase(Locale.ROOT).equals(type)) return profile;
            }
        }
        String fallback = Config.PROFILE_FALLBACK.get();
        for (Config.ProfileConfig profile : Config.PROFILES) {
            if (profile.name.equals(fallback)) return profile;
        }
        return Config.PROFILE_RIFLE;
    }
}
