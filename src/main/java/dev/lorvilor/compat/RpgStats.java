/*
 * Reads attributes of optional RPG mods through Compat and turns them into numbers: the best spell
 * power, a ranged damage value and expected damage multipliers from crit chance and crit damage.
 * Each reader first checks that the attributes are registered and otherwise returns a neutral
 * result, 0 for power and damage and 1 for crit factors. The critFactor overloads chain: entity
 * and ids resolve the attribute values, then the two-number form does the arithmetic.
 */
package dev.lorvilor.compat;

import dev.lorvilor.platform.Compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Reads RPG mod attributes (spell_power:{school}, ranged_weapon:damage, critical_strike:chance/damage,
 * spell_power:critical_chance/damage). Every value is read defensively: if an attribute does not
 * exist, the result is neutral (0 or factor 1).
 */
public final class RpgStats {
    public static final String SPELL_POWER_ID = "spell_power";

    private RpgStats() {
    }

    /**
     * True only when ModList is available and reports the spell_power mod as loaded; it is
     * computed once, when the class loads.
     */
    public static final boolean SPELL_POWER = ModList.get() != null
            && ModList.get().isLoaded(SPELL_POWER_ID);

    static final String[] SCHOOLS = {"arcane", "fire", "frost", "healing", "holy",
            "lightning", "soul", "air", "blood", "earth", "nature", "shadow", "unholy", "water", "generic"};

    static final ResourceLocation RANGED_DAMAGE = id("ranged_weapon", "damage");
    static final ResourceLocation CRIT_CHANCE = id("critical_strike", "chance");
    static final ResourceLocation CRIT_DAMAGE = id("critical_strike", "damage");
    static final ResourceLocation SPELL_CRIT_CHANCE = id("spell_power", "critical_chance");
    static final ResourceLocation SPELL_CRIT_DAMAGE = id("spell_power", "critical_damage");

    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.tryParse(namespace + ":" + path);
    }

    /**
     * Hoechster Spell-Power-Wert ueber alle vorhandenen Schulen, auch mit jedem Inventar-Item
     * in der Haupthand. 0 = keine Spell-Power-Attribute.
     */
    public static double spellPower(ServerPlayer player) {
        // Keeps only the registered school attributes, so the inventory scan below tests just
        // those.
        List<ResourceLocation> attributes = new ArrayList<>();
        double base = 0;
        for (String s : SCHOOLS) {
            ResourceLocation attribute = id(SPELL_POWER_ID, s);
            if (Compat.attributeExists(attribute)) {
                attributes.add(attribute);
                base = Math.max(base, Compat.attributeValue(player, attribute, 0));
            }
        }
        // If no school attribute exists, the result is 0 and the inventory scan is skipped.
        if (attributes.isEmpty()) {
            return 0;
        }
        // Each non-empty slot is evaluated as if it were held in the main hand, and the maximum
        // wins, so the result is the best power reachable by switching items rather than the
        // current power.
        int size = player.getInventory().getContainerSize();
        for (int i = 0; i < size; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            Set<ResourceLocation> boosts = Compat.mainHandAttributes(stack);
            for (ResourceLocation attribute : attributes) {
                if (boosts.contains(attribute)) {
                    base = Math.max(base, Compat.attributeWithMainHand(player, attribute, stack, 0));
                }
            }
        }
        return base;
    }

    /** Ranged-Damage-Wert mit stack in der Haupthand. 0 = Item hat keinen solchen Modifier. */
    public static double rangedDamage(ServerPlayer player, ItemStack stack) {
        // An empty stack or an item without a ranged damage main-hand modifier gives 0, not the
        // player's own attribute value.
        return stack.isEmpty() || !Compat.hasMainHandModifier(stack, RANGED_DAMAGE)
                ? 0 : Compat.attributeWithMainHand(player, RANGED_DAMAGE, stack, 0);
    }

    /** Erwartungsfaktor durch Crit (Mittel ueber Treffer). Fehlen die Attribute: 1. */
    public static double critFactor(LivingEntity entity) {
        return critFactor(entity, CRIT_CHANCE, CRIT_DAMAGE);
    }

    /** Wie critFactor, aber fuer den Spell-Crit (spell_power:critical_chance/damage). */
    public static double spellCritFactor(LivingEntity entity) {
        return critFactor(entity, SPELL_CRIT_CHANCE, SPELL_CRIT_DAMAGE);
    }

    static double critFactor(LivingEntity entity, ResourceLocation chanceId, ResourceLocation damageId) {
        // Both attributes must exist; if either is missing, the factor is 1.
        if (!Compat.attributeExists(chanceId) || !Compat.attributeExists(damageId)) {
            return 1;
        }
        // The fallback of 100 is the neutral base, which yields a factor of 1.
        return critFactor(Compat.attributeValue(entity, chanceId, 100), Compat.attributeValue(entity, damageId, 100));
    }

    /** Attributwerte in Prozent mit Basis 100: chance 200 = sicherer Crit, damage 150 = Crit macht 150%. */
    public static double critFactor(double chance, double damage) {
        // Example: chance 130 and damage 150 give c = 0.3 and d = 1.5, so the factor is 1 + 0.3 ×
        // 0.5 = 1.15. Chance is clamped to the range 100 to 200, and damage below 100 counts as
        // 100, so the factor never drops below 1.
        double c = Mth.clamp(chance / 100.0 - 1.0, 0, 1);
        double d = Math.max(1.0, damage / 100.0);
        return 1.0 + c * (d - 1.0);
    }
}
