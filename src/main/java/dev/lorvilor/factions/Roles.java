/*
 * Turns a mob into a role word such as "Archer" and builds the role nameplate from it. roleOf
 * checks sources in a fixed order: a non-empty role on the war member, then the faction's role for
 * the entity type, then the held gun's combat profile. After that come caster checks, bow types,
 * heavy mob classes and an empty hand, with "Fighter" as the fallback. nameplate colours that word
 * and joins it to the faction name.
 */
package dev.lorvilor.factions;

import dev.lorvilor.ai.CombatProfile;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.weapons.Guns;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.SpellcasterIllager;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

/**
 * Battlefield roles - how a mob describes itself in a name. Stored roles (on the war member,
 * or per entity type in the faction) win; otherwise the role is read from the mob and its
 * loadout.
 */
public final class Roles {
    private Roles() {}

    /** {@code mob}'s role: the stored one, else one derived from its class and loadout. */
    public static String roleOf(Mob mob, Faction faction) {
        WarMember member = Factions.member(mob);
        // An empty stored role counts as unset and falls through to the faction and loadout.
        if (member != null && !member.role().isEmpty()) return member.role();
        if (faction != null) {
            String typeRole = faction.roles().get(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()));
            if (typeRole != null) return typeRole;
        }

        ItemStack weapon = mob.getMainHandItem();
        // Guns are checked first, so a mage holding a gun is named by the gun's profile.
        if (Guns.isGun(weapon)) {
            String profile = CombatProfile.forGun(weapon).name();
            return switch (profile) {
                case "sniper" -> "Sniper";
                case "rifle" -> "Rifleman";
                case "pistol" -> "Gunslinger";
                case "heavy" -> "Heavy Gunner";
                case "melee" -> "Fighter";
                // Unknown profile names are shown capitalized, e.g. "shotgun" becomes "Shotgun".
                default -> capitalize(profile);
            };
        }
        if (IronSpells.isNativeCaster(mob) || IronSpells.isMage(mob)) return "Mage";
        if (mob instanceof SpellcasterIllager) return "Caster";
        if (weapon.getItem() instanceof CrossbowItem) return "Crossbowman";
        if (weapon.getItem() instanceof BowItem) return "Archer";
        // Weapon checks come first, so an iron golem holding a bow is an "Archer". An empty-handed
        // one is a "Brute" because this line runs before the empty-hand test.
        if (mob instanceof IronGolem || mob instanceof Ravager || mob instanceof PiglinBrute) return "Brute";
        if (weapon.isEmpty()) return "Brawler";
        return "Fighter";
    }

    /** The nameplate line: role, a divider, the faction name. */
    public static Component nameplate(Mob mob, Faction faction, MutableComponent factionName) {
        String role = roleOf(mob, faction);
        // Bandit red wins over the gold used for leader-like roles.
        ChatFormatting color = CaravanManager.isBandit(mob)
            ? ChatFormatting.RED
            : "Leader".equals(role) || "Commander".equals(role) || "Trader".equals(role)
                ? ChatFormatting.GOLD
                : ChatFormatting.WHITE;
        return Component.literal(role).withStyle(color)
            .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
            .append(factionName);
    }

    private static String capitalize(String s) {
        // A null or empty profile name falls back to "Fighter".
        if (s == null || s.isEmpty()) return "Fighter";
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }
}
