package dev.lorvilor;

import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.compat.IronSpellsConfig;
import dev.lorvilor.compat.Medieval;
import dev.lorvilor.compat.MedievalConfig;
import dev.lorvilor.weapons.Guns;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {

    // -------- Extra entities --------

    public static final ExtraValue<List<? extends String>> EXTRA_ENTITIES;

    /// If false, extra AI is never added.
    public static final ExtraValue<Boolean> EXTRA_AI_ENABLED;

    /// Mobs in the extra entity list that should keep their original behaviour and not get the extra AI.
    public static final ExtraValue<List<? extends String>> EXTRA_AI_EXCLUDED;

    // -------- Integrations --------

    public static final ModConfigSpec.ConfigValue<List<? extends String>> VANILLA_EXTRA_ENTITIES;

    public static final IronSpellsConfig IRON;

    public static final MedievalConfig MEDIEVAL;

    // -------- Enums --------

    public enum CoinDeath {
        KEEP,
        PARTIAL
    }

    public enum VillagerTrading {
        VANILLA,
        COINS,
        BOTH
    }

    /// Checks if an entity type is configured as an extra entity.
    public static boolean isExtraEntity(EntityType<?> type) {
        // Any single list is enough, and only the vanilla list counts without an integration or
        // guns.
        return isVanillaExtraEntity(type) || isGunExtraEntity(type) || isMagicExtraEntity(type) || isMedievalExtraEntity(type);
    }

    /// Checks if an entity type is listed as an extra entity for the medieval integration.
    public static boolean isMedievalExtraEntity(EntityType<?> type) {
        // These lists use exact id matches, not patterns, and are ignored while the integration is
        // inactive.
        return Medieval.active() &&
                MEDIEVAL.extraEntities.get().contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
    }

    /// Checks if an entity type is listed in the vanilla extra entity list.
    public static boolean isVanillaExtraEntity(EntityType<?> type) {
        return VANILLA_EXTRA_ENTITIES.get().contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
    }

    /// Checks if an entity type is in the gun-specific extra entity list.
    public static boolean isGunExtraEntity(EntityType<?> type) {
        // The gun list counts only while guns are available, even if it still holds entries.
        return Guns.available() && EXTRA_ENTITIES.get().contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
    }

    /// Checks if an entity type is listed as a magic-using mob for Iron's Spells.
    public static boolean isMagicExtraEntity(EntityType<?> type) {
        return IronSpells.active() &&
                IRON.extraEntities.get().contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
    }

    /// True if this entity type should get the extra AI: it must be a gun extra entity, EXTRA_AI_ENABLED must be set and it must not be excluded.
    public static boolean shouldGetExtraAi(EntityType<?> type) {
        // The exclusion list is only read for gun extra entities while the flag is on, so
        // excluding a mob from any other list has no effect.
        if (!EXTRA_AI_ENABLED.get() || !isGunExtraEntity(type)) return false;
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return !EXTRA_AI_EXCLUDED.get().contains(key.toString());
    }

    // -------- Pattern matching --------

    /**
     * Returns true if {@code id} matches any of the {@code patterns}.
     * Patterns without {@code *} are exact matches; patterns ending with {@code *} match any id starting with the preceding prefix.
     */
    public static boolean matchesAny(ResourceLocation id, List<? extends String> patterns) {
        String full = id.toString();
        for (String p : patterns) {
            if (p.endsWith("*")) {
                // A bare `*` leaves an empty prefix and matches every id, and `minecraft:*`
                // matches every vanilla id. Both forms compare case-sensitively.
                String prefix = p.substring(0, p.length() - 1);
                if (full.startsWith(prefix)) return true;
            } else if (full.equals(p)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isValidId(Object o) {
        return o instanceof String s && ResourceLocation.tryParse(s) != null;
    }

    /// Validates a pattern entry: either a full resource id or `prefix*` (the prefix, before `*`, must contain a non-empty `namespace:`).
    private static boolean isValidPattern(Object o) {
        if (!(o instanceof String s) || s.isEmpty()) return false;
        if (s.endsWith("*")) {
            String prefix = s.substring(0, s.length() - 1);
            // Only the part before `*` is checked, and it needs a colon after at least one
            // character, so `minecraft:zom*` passes while `:zom*` and `zom*` fail.
            return prefix.contains(":") && prefix.indexOf(':') > 0;
        }
        return ResourceLocation.tryParse(s) != null;
    }

    /// Validates a profile override entry: `<pattern>=<profile>` where profile is one of sniper, rifle, pistol, heavy.
    private static boolean isValidOverride(Object o) {
        if (!(o instanceof String s)) return false;
        // Split at the last `=`. Index 0 means an empty pattern and the last index means an empty
        // profile, so both are rejected.
        int eq = s.lastIndexOf('=');
        if (eq <= 0 || eq == s.length() - 1) return false;
        String pattern = s.substring(0, eq).trim();
        // Trimming lets `minecraft:zombie = rifle` pass, but the profile name stays
        // case-sensitive.
        String kind = s.substring(eq + 1).trim();
        return isValidPattern(pattern) && Set.of("sniper", "rifle", "pistol", "heavy").contains(kind);
    }

    /// Validates a structure entry: a resource id, optionally prefixed with `#` for a tag.
    public static boolean isValidStructureEntry(Object o) {
        if (!(o instanceof String s) || s.isEmpty()) return false;
        // Only one leading `#` is removed, so `#minecraft:village` is checked as
        // `minecraft:village`.
        String s2 = s.startsWith("#") ? s.substring(1) : s;
        return ResourceLocation.tryParse(s2) != null;
    }
}
