/*
 * Declares the magic.toml settings for spell-casting mobs on the ModConfigSpec.Builder passed to
 * the constructor, and keeps the value handle for each key in a public final field. The
 * constructor works as a sequence of builder calls. It opens the "iron_spells" section, fills
 * seven subsections (factions, spawn, ai, mana, spells, summons, visuals), closes it, and then
 * opens a sibling "extra_mobs" section. All spell-list entries go through stringList. That helper
 * picks isValidRange for the key "spell_ranges" and isValidPattern for every other key, so each
 * list entry is checked against one of these two forms.
 */
package dev.lorvilor.compat;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/** The "iron_spells" section of magic.toml (battle mages, mage factions, spell AI, mana,
 *  allowed spells, summons and visuals) and the "extra_mobs" section for extra battle mages. */
public final class IronSpellsConfig {
    /** Master switch. */
    public final ModConfigSpec.BooleanValue enabled;

    /**
     * Bound to iron_spells.factions.enabled. The key name "enabled" also exists directly in
     * iron_spells and in iron_spells.ai, and only the section path pushed around each define keeps
     * the three apart.
     */
    public final ModConfigSpec.BooleanValue factionsEnabled;
    /**
     * Bound to iron_spells.factions.mage_chance, a probability from 0.0 to 1 with default 0.75.
     * The same key name is reused in extra_mobs for extraMageChance.
     */
    public final ModConfigSpec.DoubleValue factionMageChance;

    /**
     * iron_spells.spawn.armed_guard_mage_chance, from 0.0 to 1, default 0.1.
     */
    public final ModConfigSpec.DoubleValue armedGuardMageChance;
    /**
     * Entries are checked by isValidPattern, so a namespace wildcard such as "irons_spellbooks:*"
     * passes as well as a single school id.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> armedGuardSchools;

    /**
     * extra_mobs.entities lies outside iron_spells because it is defined after that section is
     * popped. Its entries pass a ResourceLocation check, not the spell-pattern check.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> extraEntities;
    public final ModConfigSpec.DoubleValue extraMageChance;
    /**
     * extra_mobs.schools is a separate value from iron_spells.spells.schools, even though both use
     * the key name "schools".
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> extraSchools;

    /**
     * min_spells and max_spells are each an int from 1 to 10, with defaults 2 and 4.
     */
    public final ModConfigSpec.IntValue minSpells;
    public final ModConfigSpec.IntValue maxSpells;
    /**
     * iron_spells.spawn.max_spell_level runs from 1 to 10. It is separate from spells.max_level,
     * whose range goes up to 100.
     */
    public final ModConfigSpec.IntValue maxSpawnLevel;
    public final ModConfigSpec.DoubleValue dropChance;

    /**
     * iron_spells.ai.enabled is defined without a comment of its own and defaults to true.
     */
    public final ModConfigSpec.BooleanValue aiEnabled;
    /**
     * The three distances are in blocks. max_range is 4 to 64 (default 24), preferred_distance is
     * 2 to 64 (default 12), and retreat_distance is 0 to 64 (default 5).
     */
    public final ModConfigSpec.DoubleValue maxRange;
    public final ModConfigSpec.DoubleValue preferredDistance;
    public final ModConfigSpec.DoubleValue retreatDistance;
    public final ModConfigSpec.DoubleValue moveSpeed;
    /**
     * seconds_between_casts runs from 0.0 to 30, default 1.5.
     */
    public final ModConfigSpec.DoubleValue castPause;
    public final ModConfigSpec.DoubleValue cooldownMultiplier;
    /**
     * Both heal thresholds are shares of health from 0.0 to 1. For example, 0.6 means below 60
     * percent.
     */
    public final ModConfigSpec.DoubleValue healAllyBelow;
    public final ModConfigSpec.DoubleValue healSelfBelow;
    public final ModConfigSpec.DoubleValue supportRadius;
    public final ModConfigSpec.DoubleValue friendlyRadius;
    /**
     * spell_ranges is the only list whose entries must carry "=blocks". stringList chooses that
     * validator by this key name.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> spellRanges;
    /**
     * self_area_spells uses the plain pattern check, so its entries are bare ids with no "=blocks"
     * suffix.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> selfAreaSpells;

    public final ModConfigSpec.BooleanValue useMana;
    public final ModConfigSpec.DoubleValue manaRegen;
    /**
     * resume_percent is an IntValue from 0 to 100, so it takes whole percents only, while
     * regen_percent_per_second is a DoubleValue.
     */
    public final ModConfigSpec.IntValue resumePercent;

    /**
     * whitelist and schools default to empty lists. defineListAllowEmpty accepts an empty list as
     * a valid stored value.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> whitelist;
    public final ModConfigSpec.ConfigValue<List<? extends String>> blacklist;
    public final ModConfigSpec.ConfigValue<List<? extends String>> schools;
    public final ModConfigSpec.IntValue maxLevel;
    public final ModConfigSpec.ConfigValue<List<? extends String>> supportSpells;
    public final ModConfigSpec.ConfigValue<List<? extends String>> defenseSpells;

    public final ModConfigSpec.BooleanValue summonsAsOwner;
    public final ModConfigSpec.BooleanValue summonKillsCount;

    public final ModConfigSpec.BooleanValue castPose;
    public final ModConfigSpec.BooleanValue particles;

    /**
     * Builder calls are order-dependent. Each b.comment attaches to the next define or push, and
     * every push must be matched by a pop. Otherwise the following keys, and any definitions made
     * on the builder after this constructor, land in the wrong section.
     */
    public IronSpellsConfig(ModConfigSpec.Builder b) {
        // String varargs become separate comment lines above the "iron_spells" table.
        b.comment("Iron's Spells 'n Spellbooks (optional). Everything that has to do with spells "
                        + "is in this section.",
                "This file (magic.toml) only exists while Iron's Spells is installed.")
                .push("iron_spells");
        this.enabled = b.comment("Master switch. false = guards, mercenaries and factions ignore Iron's Spells completely.")
                .define("enabled", true);

        // This section is pushed while "iron_spells" is still open, so its path is
        // iron_spells.factions.
        b.comment("The three mage factions Solaryn (light), Nytheris (shadow) and Drakaryn (elements).",
                "Who belongs to them and their relations are in config/lorvilor/factions.json (like all factions),",
                "marked with \"requires\": \"irons_spellbooks\". Their spell schools are the \"schools\" entry there.",
                "Magehunter Vindicators fight for the Illagers and are arch enemies of all three.")
                .push("factions");
        this.factionsEnabled = b.comment("false = the mage factions are not loaded (factions.json stays untouched).")
                .define("enabled", true);
        this.factionMageChance = b.comment("Chance that an event mob of a faction with \"schools\" gets a staff and a spellbook instead of a gun.",
                        "Iron's own casters (Pyromancer, Necromancer ...) always keep their own magic.")
                .defineInRange("mage_chance", 0.75, 0.0, 1);
        // Closes only "factions" and returns to iron_spells for the next subsection.
        b.pop();

        b.comment("Battle mages: mobs that spawn with a staff and a spellbook instead of a gun.").push("spawn");
        this.armedGuardMageChance = b.comment("Chance that a newly spawned Armed Guard (this mod's own guard) becomes a battle mage instead of getting a gun.")
                .defineInRange("armed_guard_mage_chance", 0.1, 0.0, 1);
        // Through stringList this list gets the pattern validator, and "irons_spellbooks:fireball"
        // is the default for newly added elements.
        this.armedGuardSchools = stringList(b, "armed_guard_schools", "Spell schools of Armed Guard battle mages.",
                List.of("irons_spellbooks:holy", "irons_spellbooks:lightning", "irons_spellbooks:ice"));
        this.minSpells = b.comment("Spells in the spellbook of a spawned mage: at least ...")
                .defineInRange("min_spells", 2, 1, 10);
        this.maxSpells = b.comment("... and at most.")
                .defineInRange("max_spells", 4, 1, 10);
        this.maxSpawnLevel = b.comment("Highest spell level of a spawned mage (also capped by the spell's own maximum).")
                .defineInRange("max_spell_level", 3, 1, 10);
        this.dropChance = b.comment("Chance that a spawned mage drops its staff and spellbook.")
                .defineInRange("drop_chance", 0.05, 0.0, 1);
        b.pop();

        b.comment("Spell AI: the \"spell\" combat profile. Used by every mob with a spellbook, scroll or",
                "spell weapon in its hand and no TaCZ gun in the main hand (guards, mercenaries, event mobs).",
                "Give a mercenary your own spellbook and it casts its spells.").push("ai");
        this.aiEnabled = b.define("enabled", true);
        // The int bounds 4 and 64 are widened to double because the default 24.0 is a double,
        // which selects the DoubleValue overload.
        this.maxRange = b.comment("Maximum casting distance in blocks.")
                .defineInRange("max_range", 24.0, 4, 64);
        this.preferredDistance = b.comment("Distance the caster tries to keep to its target.")
                .defineInRange("preferred_distance", 12.0, 2, 64);
        this.retreatDistance = b.comment("If the target comes closer than this, the caster backs off. 0 = never.")
                .defineInRange("retreat_distance", 5.0, 0, 64);
        this.moveSpeed = b.comment("Movement speed multiplier while approaching or backing off.")
                .defineInRange("move_speed", 0.85, 0.1, 2);
        this.castPause = b.comment("Short pause between two spells in seconds. Each spell also has its own cooldown from Iron's config.")
                .defineInRange("seconds_between_casts", 1.5, 0.0, 30);
        this.cooldownMultiplier = b.comment("Multiplier for Iron's spell cooldowns when mobs cast (1.0 = same as for players).")
                .defineInRange("cooldown_multiplier", 1.0, 0.0, 10);
        this.healAllyBelow = b.comment("Support: allies nearby below this share of their health get healed or buffed.")
                .defineInRange("heal_allies_below", 0.6, 0.0, 1);
        this.healSelfBelow = b.comment("Support and defense: the caster heals or protects itself below this share of its health.")
                .defineInRange("heal_self_below", 0.5, 0.0, 1);
        this.supportRadius = b.comment("Support: how far (blocks) the caster looks for hurt allies.")
                .defineInRange("support_radius", 10.0, 1.0, 32);
        this.friendlyRadius = b.comment("Friendly fire: no attack spell if an ally stands this close to the target (area damage).")
                .defineInRange("friendly_area_radius", 3.0, 0.0, 16);
        // Each entry is "pattern=blocks" with blocks greater than 0. For example,
        // "irons_spellbooks:shadow_slash=6" splits at its last '=' into the id and 6.0.
        this.spellRanges = stringList(b, "spell_ranges", "Spells that only reach a short distance, as \"spell=blocks\". Others use max_range.",
                List.of("irons_spellbooks:flaming_strike=4", "irons_spellbooks:divine_smite=4",
                        "irons_spellbooks:devour=4", "irons_spellbooks:shadow_slash=6",
                        "irons_spellbooks:fire_breath=8", "irons_spellbooks:poison_breath=8",
                        "irons_spellbooks:dragon_breath=8", "irons_spellbooks:cone_of_cold=8",
                        "irons_spellbooks:electrocute=8", "irons_spellbooks:stomp=4",
                        "irons_spellbooks:shockwave=5", "irons_spellbooks:heat_surge=5",
                        "irons_spellbooks:frostwave=5", "irons_spellbooks:fang_swirl=4",
                        "irons_spellbooks:blood_slash=10", "irons_spellbooks:ray_of_frost=16",
                        "irons_spellbooks:sonic_boom=16"));
        this.selfAreaSpells = stringList(b, "self_area_spells", "Spells that hit everything around the caster: only cast if no ally is within their reach of the caster.",
                List.of("irons_spellbooks:stomp", "irons_spellbooks:shockwave",
                        "irons_spellbooks:heat_surge", "irons_spellbooks:frostwave",
                        "irons_spellbooks:fang_swirl"));
        // Closes "ai". The mana section that follows is again a direct child of iron_spells.
        b.pop();

        b.comment("Mana: casters pay Iron's mana cost for every spell. Max mana and regeneration come from Iron's",
                "attributes, so mage armor and robes on a mercenary give it more mana.").push("mana");
        this.useMana = b.comment("false = mobs cast without mana (only cooldowns and the pause apply).")
                .define("use_mana", true);
        this.manaRegen = b.comment("Mana regeneration in percent of max mana per second (times Iron's mana regen attribute).")
                .defineInRange("regen_percent_per_second", 2.0, 0.0, 100);
        this.resumePercent = b.comment("Out of mana, the caster backs off and regenerates until it has this much mana again (percent).")
                .defineInRange("resume_percent", 30, 0, 100);
        b.pop();

        b.comment("Which spells mobs may cast. Applies to spawned mages and to spellbooks you give them.",
                "Spell ids as in Iron's (e.g. \"irons_spellbooks:fireball\"), \"irons_spellbooks:*\" or a whole addon \"namespace:*\".")
                .push("spells");
        this.whitelist = stringList(b, "whitelist", "Empty = all spells allowed. Otherwise only matching spells.",
                List.of());
        // A fifth string after the default list selects the five-argument stringList, which makes
        // it the second comment line. The blacklist comment therefore reads across both strings.
        this.blacklist = stringList(b, "blacklist", "Never cast, even if whitelisted. Default: utility spells, spells that need a player (teleports, dashes),",
                List.of("irons_spellbooks:recall", "irons_spellbooks:portal",
                        "irons_spellbooks:pocket_dimension", "irons_spellbooks:summon_ender_chest",
                        "irons_spellbooks:telekinesis", "irons_spellbooks:planar_sight",
                        "irons_spellbooks:touch_dig", "irons_spellbooks:gluttony",
                        "irons_spellbooks:angel_wing", "irons_spellbooks:ascension",
                        "irons_spellbooks:wololo", "irons_spellbooks:summon_horse",
                        "irons_spellbooks:scapegoat", "irons_spellbooks:sacrifice",
                        "irons_spellbooks:black_hole", "irons_spellbooks:earthquake",
                        "irons_spellbooks:thunderstorm", "irons_spellbooks:blizzard",
                        "irons_spellbooks:chain_creeper", "irons_spellbooks:lob_creeper",
                        "irons_spellbooks:creeper_revenge", "irons_spellbooks:starfall",
                        "irons_spellbooks:raise_hell", "irons_spellbooks:teleport",
                        "irons_spellbooks:frost_step", "irons_spellbooks:blood_step",
                        "irons_spellbooks:thunder_step", "irons_spellbooks:burning_dash",
                        "irons_spellbooks:charge", "irons_spellbooks:spider_aspect",
                        "irons_spellbooks:ray_of_siphoning", "irons_spellbooks:throw",
                        "irons_spellbooks:counterspell", "irons_spellbooks:echoing_strikes",
                        "irons_spellbooks:invisibility", "irons_spellbooks:gravity_fissure",
                        "irons_spellbooks:heartstop"),
                "large area spells and spells that change the world (earthquake, black hole, storms).");
        this.schools = stringList(b, "schools", "Allowed spell schools. Empty = all.",
                List.of());
        // max_level runs from 1 to 100, default 10.
        this.maxLevel = b.comment("Highest spell level mobs cast. Higher levels in a spellbook are cast at this level.")
                .defineInRange("max_level", 10, 1, 100);
        this.supportSpells = stringList(b, "support_spells", "Healing and buffs: cast on hurt allies or on the caster itself, never at enemies.",
                List.of("irons_spellbooks:heal", "irons_spellbooks:greater_heal",
                        "irons_spellbooks:blessing_of_life", "irons_spellbooks:healing_circle",
                        "irons_spellbooks:cloud_of_regeneration", "irons_spellbooks:fortify",
                        "irons_spellbooks:haste", "irons_spellbooks:cleanse"));
        this.defenseSpells = stringList(b, "defense_spells", "Protection: cast when the caster is hurt or the enemy comes close.",
                List.of("irons_spellbooks:evasion", "irons_spellbooks:oakskin",
                        "irons_spellbooks:fang_ward", "irons_spellbooks:abyssal_shroud",
                        "irons_spellbooks:shield"));
        b.pop();

        b.comment("Summons of Iron's spells (skeletons, zombies, vexes, polar bear ...).").push("summons");
        this.summonsAsOwner = b.comment("Summons count as their summoner: guards, mercenaries and allies leave your summons alone",
                        "(unless they are hostile to you), and a Necromancer's summons fight for its faction.")
                .define("treat_as_summoner", true);
        this.summonKillsCount = b.comment("Kills by your summons count for your reputation, like your own kills.")
                .define("kills_count", true);
        b.pop();

        b.comment("Looks. Needs this mod on the client too.").push("visuals");
        this.castPose = b.comment("Casting mobs raise their arms like an Evoker.")
                .define("cast_pose", true);
        this.particles = b.comment("Particles in the color of the spell school while casting.")
                .define("particles", true);
        b.pop();

        // Closes "iron_spells" itself, so "extra_mobs" below is pushed at the root of magic.toml.
        b.pop();

        b.comment("Extra mobs that may spawn as battle mages (staff and spellbook).",
                "A mob can also be in [extra_mobs] of common.toml (vanilla weapons) and guns.toml (guns): then it is rolled ONCE",
                "and gets at most one of them, e.g. mage_chance 0.05 + gun_chance 0.05 = 5% mage, 5% gun, 90% normal.")
                .push("extra_mobs");
        // Uses defineListAllowEmpty directly instead of stringList. Any string
        // ResourceLocation.tryParse accepts is valid, including bare "zombie", which tryParse
        // reads with the default minecraft namespace.
        this.extraEntities = b.comment("Entity IDs. Only mobs that can hold a staff (zombies, skeletons, illagers, piglins ...) become mages.")
                .defineListAllowEmpty("entities", List.of("minecraft:zombie", "minecraft:pillager"),
                        () -> "minecraft:zombie", o -> o instanceof String s && ResourceLocation.tryParse(s) != null);
        this.extraMageChance = b.comment("Chance that such a mob spawns as a mage.")
                .defineInRange("mage_chance", 0.05, 0.0, 1);
        this.extraSchools = stringList(b, "schools", "Spell schools of these mages.",
                List.of("irons_spellbooks:fire", "irons_spellbooks:ice",
                        "irons_spellbooks:lightning", "irons_spellbooks:blood"));
        // Closes "extra_mobs" and leaves the builder at the root where the constructor started.
        b.pop();
    }

    /** A valid spell pattern: a spell id "ns:id" or a wildcard with a namespace such as "ns:*". */
    public static boolean isValidPattern(Object o) {
        // Rejects non-strings and the empty string before any parsing.
        if (!(o instanceof String s) || s.isEmpty()) return false;
        // For wildcards, only the colon position is checked. "irons_spellbooks:*" has ':' at index
        // 16 and passes, ":*" has it at 0 and "*" has none, so both fail. The characters before
        // the star are not validated.
        if (s.endsWith("*")) return s.indexOf(':') > 0;
        // Without a star, the whole entry must be a valid ResourceLocation. tryParse returns null
        // instead of throwing, so an entry like "Fireball" with an uppercase letter simply yields
        // false.
        return ResourceLocation.tryParse(s) != null;
    }

    /**
     * Accepts "pattern=blocks" entries for spell_ranges, where blocks parses as a positive number
     * and pattern passes isValidPattern.
     */
    private static boolean isValidRange(Object o) {
        if (!(o instanceof String s)) return false;
        // The last '=' separates the number, so the pattern part can contain anything up to it.
        int eq = s.lastIndexOf('=');
        // -1 means no '=', and 0 means an empty pattern. Both are rejected.
        if (eq <= 0) return false;
        try {
            // Surrounding spaces are trimmed, so "ns:id = 4" passes. "=0" and negative values fail
            // the > 0 test, and "ns:id=abc" throws and ends up false. The number is parsed before
            // the pattern is checked.
            return Double.parseDouble(s.substring(eq + 1).trim()) > 0
                    && isValidPattern(s.substring(0, eq).trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A list of spell ids or patterns; "spell_ranges" entries are checked as "pattern=blocks". */
    private static ModConfigSpec.ConfigValue<List<? extends String>> stringList(
            ModConfigSpec.Builder b, String name, String comment, List<String> defaults) {
        // Delegates with a null second line, which yields a one-line comment.
        return stringList(b, name, comment, defaults, null);
    }

    private static ModConfigSpec.ConfigValue<List<? extends String>> stringList(
            ModConfigSpec.Builder b, String name, String comment, List<String> defaults, String second) {
        if (second == null) b.comment(comment);
        else b.comment(comment, second);
        // The validator and the new-element default depend on the exact key name. Renaming
        // "spell_ranges" would switch that list to the plain pattern check.
        boolean ranges = name.equals("spell_ranges");
        // The new-element default matches the chosen validator's form,
        // "irons_spellbooks:fireball=10" for ranges and a bare id otherwise.
        return b.defineListAllowEmpty(name, defaults,
                () -> ranges ? "irons_spellbooks:fireball=10" : "irons_spellbooks:fireball",
                ranges ? IronSpellsConfig::isValidRange : IronSpellsConfig::isValidPattern);
    }
}
