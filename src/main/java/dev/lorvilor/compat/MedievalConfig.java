/*
 * Declares the medieval gear settings on a ModConfigSpec.Builder in four top-level sections:
 * detection, gear_tiers, armed_guard and extra_mobs. Each push is closed by a pop before the next
 * section opens. Every string list goes through the list helper with its own validator. isModId
 * checks the excluded mods, isPattern checks the item filters, isModIdOrId checks entity ids, and
 * MedievalGear supplies both the default tiers and their validator. The public final fields hold
 * the value handles the builder returns.
 */
package dev.lorvilor.compat;

import dev.lorvilor.weapons.MedievalGear;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Medieval config: which items count as medieval weapons and armor (automatic
 *  detection + filter) and how they are handed out. */
public final class MedievalConfig {
    /**
     * detection.exclude_mods takes bare mod ids validated by isModId, so an entry with a colon is
     * rejected.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> excludeMods;
    /**
     * whitelist and blacklist entries must match isPattern. Both default to empty lists.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> whitelist;
    public final ModConfigSpec.ConfigValue<List<? extends String>> blacklist;
    /**
     * min_weapon_damage runs from 0.0 to 100.0, default 4.0.
     */
    public final ModConfigSpec.DoubleValue minWeaponDamage;
    public final ModConfigSpec.BooleanValue includeLances;

    /* Style "medieval" in Faction Wars. */
    public final ModConfigSpec.ConfigValue<List<? extends String>> tiers;
    /**
     * gear_tiers.armor_chance shares its key name with armed_guard.armor_chance and
     * extra_mobs.armor_chance, and only the section path separates them.
     */
    public final ModConfigSpec.DoubleValue warArmorChance;
    public final ModConfigSpec.DoubleValue lowerTierChance;
    public final ModConfigSpec.DoubleValue shareWithStandard;

    /* Armed Guards without a gun. */
    public final ModConfigSpec.DoubleValue guardWeaponChance;
    public final ModConfigSpec.DoubleValue guardArmorChance;
    /**
     * armed_guard.max_percent is an int from 1 to 100, default 60.
     */
    public final ModConfigSpec.IntValue guardMaxPercent;

    /* Extra mobs that spawn with medieval gear. */
    public final ModConfigSpec.ConfigValue<List<? extends String>> extraEntities;
    public final ModConfigSpec.DoubleValue extraWeaponChance;
    public final ModConfigSpec.DoubleValue extraArmorChance;
    /**
     * extra_mobs.max_percent is an int from 1 to 100, default 50.
     */
    public final ModConfigSpec.IntValue extraMaxPercent;
    public final ModConfigSpec.DoubleValue extraDropChance;

    /**
     * Every b.comment applies to the next push or define, so comment, push, define and pop must
     * stay in this order for the comments to sit above the right tables.
     */
    public MedievalConfig(ModConfigSpec.Builder b) {
        b.comment("Which items count as medieval weapons and armor. Detected automatically: swords, axes and other melee",
                "weapons (also from #minecraft:swords and #minecraft:axes) and every wearable armor piece with armor points.",
                "Ranking by attack damage (weapons) and armor + toughness (armor). Result: config/lorvilor/medieval.txt",
                "(written on server start and after /reload).")
                .push("detection");
        // The list arguments are: label, optional second comment line, defaults, the element shown
        // for new entries, and the validator.
        this.excludeMods = list(b, "exclude_mods", "Mod IDs whose items never count. Vanilla items are style \"standard\", Iron's Spells items style \"magic\",",
                "guns style \"guns\".", List.of("minecraft", "irons_spellbooks", "tacz", "scguns", "cgm"),
                "minecraft", MedievalConfig::isModId);
        // A null second argument gives a one-line comment, and the empty default list leaves every
        // detected item in.
        this.whitelist = list(b, "whitelist", "Only these items count (item IDs, \"modid:*\" or \"modid:prefix*\"). Empty = all detected items.",
                null, List.of(), "magistuarmory:*", MedievalConfig::isPattern);
        this.blacklist = list(b, "blacklist", "These items never count (item IDs, \"modid:*\" or \"modid:prefix*\").",
                null, List.of(), "magistuarmory:rusted_*", MedievalConfig::isPattern);
        this.minWeaponDamage = b.comment("Minimum attack damage of a weapon (iron sword = 6). Filters out tools and toys.")
                .defineInRange("min_weapon_damage", 4.0, 0.0, 100.0);
        this.includeLances = b.comment("Lances only do their damage on horseback. false = mobs never get one.")
                .define("include_lances", false);
        b.pop();

        b.comment("Style \"medieval\" in Faction Wars ([faction_wars.rules.adaptive] styles in common.toml): enemies get",
                "better medieval weapons and armor the higher the gear score of the event.")
                .push("gear_tiers");
        // Both the default list and the entry check come from MedievalGear. "100;25;55;1" is only
        // the default for newly added elements.
        this.tiers = list(b, "tiers",
                "\"from_score;from_percent;to_percent;enchant\". Percent = position in the ranking of all detected items",
                "(0 = weakest, 100 = strongest), separately for weapons and for each armor slot. The highest reached tier counts.",
                MedievalGear.DEFAULT_TIERS,
                "100;25;55;1", MedievalGear::isValidTier);
        this.warArmorChance = b.comment("Chance per armor piece. Only mobs whose model shows armor (zombies, skeletons, piglins, Armed Guards, guards).")
                .defineInRange("armor_chance", 0.75, 0.0, 1.0);
        this.lowerTierChance = b.comment("Chance that a mob gets one tier lower (variety).")
                .defineInRange("lower_tier_chance", 0.3, 0.0, 1.0);
        this.shareWithStandard = b.comment("If the styles \"standard\" and \"medieval\" are both active: share of event mobs with medieval gear,",
                "the rest gets vanilla gear tiers (common.toml [faction_wars.rules.adaptive.gear_tiers]).")
                .defineInRange("share_with_standard", 0.75, 0.0, 1.0);
        b.pop();

        b.comment("Armed Guards (this mod's own guard) without a gun.").push("armed_guard");
        this.guardWeaponChance = b.comment("Chance to get a medieval weapon instead of a weapon from [armed_guard.combat] fallback_weapons.")
                .defineInRange("weapon_chance", 0.5, 0.0, 1.0);
        this.guardArmorChance = b.comment("Chance per armor piece (covers the skin).")
                .defineInRange("armor_chance", 0.25, 0.0, 1.0);
        this.guardMaxPercent = b.comment("Strongest items they can get, as position in the ranking (60 = no top 40%).")
                .defineInRange("max_percent", 60, 1, 100);
        b.pop();

        b.comment("Mobs that spawn with medieval weapons and armor. A mob can also be in [extra_mobs] of common.toml,",
                "guns.toml or magic.toml: then it is rolled ONCE and gets at most one of them.")
                .push("extra_mobs");
        // Entries need an explicit namespace because isModIdOrId requires a colon.
        this.extraEntities = list(b, "entities",
                "Entity IDs. Works for mobs that fight in melee (zombies, skeletons, piglins, vindicators ...). Pillagers get",
                "a melee AI. All mobs: config/lorvilor/entities.txt.",
                List.of(), "minecraft:zombie", MedievalConfig::isModIdOrId);
        this.extraWeaponChance = b.comment("Chance that such a mob spawns with a medieval weapon (and armor, see armor_chance).")
                .defineInRange("weapon_chance", 0.15, 0.0, 1.0);
        this.extraArmorChance = b.comment("Chance per armor piece for those mobs (only mobs whose model shows armor).")
                .defineInRange("armor_chance", 0.3, 0.0, 1.0);
        this.extraMaxPercent = b.comment("Strongest items they can get, as position in the ranking.")
                .defineInRange("max_percent", 50, 1, 100);
        this.extraDropChance = b.comment("Chance that such a mob drops its weapon and armor.")
                .defineInRange("drop_chance", 0.085, 0.0, 1.0);
        b.pop();
    }

    private static boolean isModId(Object o) {
        // Accepts one non-empty run of lowercase letters, digits, '_', '.' or '-'. For example,
        // "tacz" passes and "Minecraft" or "minecraft:stone" fail.
        return o instanceof String s && s.matches("[a-z0-9_.-]+");
    }

    private static boolean isModIdOrId(Object o) {
        // tryParse would accept "zombie" as minecraft:zombie, but the contains(":") test rejects
        // it, so only "minecraft:zombie" passes.
        return o instanceof String s && ResourceLocation.tryParse(s) != null && s.contains(":");
    }

    /** A filter entry: an item id, "modid:prefix*", or a pure mod filter "modid:*". */
    public static boolean isPattern(Object o) {
        // The pattern is a namespace, a colon, an optional path, and at most one trailing star.
        // "magistuarmory:*" and "magistuarmory:rusted_*" match, while "magistuarmory" and
        // "magistuarmory:*_sword" do not.
        return o instanceof String s && s.matches("[a-z0-9_.-]+:[a-z0-9_./-]*\\*?");
    }

    /** A string list with a one- or two-line comment, an example entry for new elements and a validator. */
    private static ModConfigSpec.ConfigValue<List<? extends String>> list(ModConfigSpec.Builder b,
            String name, String label, String content, List<String> defaults,
            String example, Predicate<Object> valid) {
        // With content null, only the label is written, giving a one-line comment.
        if (content == null) b.comment(label);
        else b.comment(label, content);
        // The supplier gives the element used when a new entry is added to the list.
        return b.defineListAllowEmpty(name, defaults, () -> example, valid);
    }
}
