package dev.lorvilor.factions;

import dev.lorvilor.LorviLor;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.weapons.MedievalGear;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Dresses faction members in the armor their faction lists.
 *
 * <p>Pieces are grouped into sets by item-id namespace plus armor material
 * (or, for non-armor items, the item name without its last part). A suit
 * follows the set of a randomly chosen chest piece where possible.</p>
 */
public final class FactionArmor {

    /**
     * material holds the set key, a list of namespace plus material or base name, so sets compare
     * by value.
     */
    private record Piece(Item item, EquipmentSlot slot, Object material) {}

    /** Resolved pieces per faction (and leader) key, cached. */
    private static final Map<String, List<Piece>> PIECES = new ConcurrentHashMap<>();
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private FactionArmor() {}

    /** Forget the resolved pieces and warnings. */
    public static void clearCache() {
        PIECES.clear();
        WARNED.clear();
    }

    /** Whether the faction's gear names armor for this member. */
    public static boolean fixed(Faction faction, boolean leader) {
        return faction != null && !faction.gearFor(leader).armor().isEmpty();
    }

    /**
     * Dresses the mob in the faction's listed armor. {@code false} when the
     * faction has no armor kit to apply to this mob.
     */
    public static boolean apply(Mob mob, Faction faction, boolean leader, RandomSource random) {
        if (faction == null) return false;
        List<String> lists = faction.gearFor(leader).armor();
        if (lists.isEmpty() || !GearTiers.wearsArmor(mob) || IronSpells.isMage(mob)) return false;
        // Leaders get their own cache entry only when leader armor is listed. Otherwise their list
        // equals the plain one and shares its entry.
        String key = faction.id() + (leader && !faction.leaderGear().armor().isEmpty() ? "#leader" : "");
        // Resolved once per key by scanning the whole item registry, and kept until clearCache.
        List<Piece> mail = PIECES.computeIfAbsent(key,
                k -> resolve(lists));
        if (mail.isEmpty()) {
            // The warning is logged once per key, not on every spawn.
            if (WARNED.add(key)) {
                LorviLor.LOGGER.warn(
                        "[Factions] Faction '{}': nothing in {}armor is an armor piece here (unknown items or mod not installed). Its mobs get armor by gear score.",
                        faction.id(), key.endsWith("#leader") ? "leader." : "");
            }
            return false;
        }
        List<Piece> chest = new ArrayList<>();
        for (Piece piece : mail) if (piece.slot() == EquipmentSlot.CHEST) chest.add(piece);
        // With no chest piece listed, the set is taken from any listed piece.
        Piece body = chest.isEmpty() ? mail.get(random.nextInt(mail.size()))
                : chest.get(random.nextInt(chest.size()));
        for (EquipmentSlot slot : MedievalGear.ARMOR_SLOTS) {
            // A slot holding a non-armor item is left untouched.
            if (!replaceable(mob.getItemBySlot(slot), slot)) continue;
            List<Piece> candidates = new ArrayList<>();
            List<Piece> cohesive = new ArrayList<>();
            for (Piece piece : mail) {
                if (piece.slot() != slot) continue;
                candidates.add(piece);
                if (piece.material().equals(body.material())) cohesive.add(piece);
            }
            if (candidates.isEmpty()) {
                // No listed piece for this slot: clear it so no other armor remains.
                mob.setItemSlot(slot, ItemStack.EMPTY);
                continue;
            }
            // Prefer pieces from the same set as the chosen body piece; otherwise
            // any piece for the slot will do.
            List<Piece> pick = cohesive.isEmpty() ? candidates : cohesive;
            mob.setItemSlot(slot, new ItemStack(pick.get(random.nextInt(pick.size())).item()));
            // Faction armor never drops on death.
            mob.setDropChance(slot, 0f);
        }
        return true;
    }

    private static boolean replaceable(ItemStack stack, EquipmentSlot slot) {
        return stack.isEmpty() || stack.getItem() instanceof ArmorItem
                || Compat.armorPoints(stack, slot) > 0;
    }

    /** Armor-slotted items named in the list, or matching it and giving armor points. */
    private static List<Piece> resolve(List<String> lists) {
        List<Piece> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || !(item instanceof Equipable equipable)) continue;
            EquipmentSlot slot = equipable.getEquipmentSlot();
            if (!isArmorSlot(slot)) continue;
            ItemStack stack = new ItemStack(item);
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            // An exact id string such as minecraft:iron_helmet counts even without armor points.
            boolean named = lists.contains(id.toString());
            // An item named by id always counts; otherwise it must match the list
            // and give armor points.
            if (!named && !(FactionWeapons.matches(stack, lists)
                    && Compat.armorPoints(stack, slot) > 0)) continue;
            // Set key: namespace plus armor material, or the base item name for
            // non-armor items.
            Object cls = item instanceof ArmorItem armor ? (Object) armor.getMaterial() : baseName(id.getPath());
            out.add(new Piece(item, slot, List.of(id.getNamespace(), cls)));
        }
        // The list is immutable because one instance is shared through the cache by every caller.
        return List.copyOf(out);
    }

    private static boolean isArmorSlot(EquipmentSlot slot) {
        for (EquipmentSlot s : MedievalGear.ARMOR_SLOTS) if (s == slot) return true;
        return false;
    }

    /** Drop the last underscore-separated part: {@code iron_helmet} → {@code iron}. */
    private static String baseName(String path) {
        int cut = path.lastIndexOf('_');
        // Only an underscore after the first character splits the name. For example, chainmail
        // stays chainmail.
        return cut > 0 ? path.substring(0, cut) : path;
    }
}
