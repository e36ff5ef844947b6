package dev.lorvilor.weapons;

import dev.lorvilor.Config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Armed guards' vanilla weapon loadout — a weighted pick among the configured
 * {@code fallbackWeapons} entries, by default sword, bow and crossbow. Each spawn draws
 * independently. Guns are never counted as bows or crossbows.
 */
public final class VanillaWeapons {

    private VanillaWeapons() {}

    /** {@code "namespace:item;weight"} entry format. */
    private static final java.util.regex.Pattern ENTRY =
            java.util.regex.Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+;\\d{1,4}");
    public static final List<String> DEFAULT_LOADOUT =
            List.of("minecraft:iron_sword;45", "minecraft:bow;35", "minecraft:crossbow;20");

    /** Checks the entry format; invalid entries are skipped by the loadout. */
    public static boolean isValidEntry(Object entry) {
        return entry instanceof String s && ENTRY.matcher(s.trim()).matches();
    }

    /** Bows that are not guns. */
    public static boolean isBow(ItemStack stack) {
        return stack != null && stack.getItem() instanceof BowItem && !Guns.isGun(stack);
    }

    public static boolean isCrossbow(ItemStack stack) {
        return stack != null && stack.getItem() instanceof CrossbowItem && !Guns.isGun(stack);
    }

    public static boolean isRanged(ItemStack stack) {
        return isBow(stack) || isCrossbow(stack);
    }

    private record Choice(Item item, int weight) {}

    private static List<Choice> loadout(List<? extends String> entries) {
        List<Choice> choices = new ArrayList<>();
        for (String entry : entries) {
            if (!isValidEntry(entry)) continue;
            String[] p = entry.trim().split(";");
            ResourceLocation id = ResourceLocation.tryParse(p[0]);
            int weight = Integer.parseInt(p[1]);
            // Weight 0, unparsable ids and ids unknown to the registry are skipped.
            if (id == null || weight <= 0 || !BuiltInRegistries.ITEM.containsKey(id)) continue;
            Item item = BuiltInRegistries.ITEM.get(id);
            if (item != Items.AIR) choices.add(new Choice(item, weight));
        }
        return choices;
    }

    /** Draws one loadout piece — the config entry, else the vanilla default mix. */
    public static ItemStack pick(RandomSource random) {
        // Before the config is loaded, the built-in default mix is used.
        return pick(random, Config.SPEC.isLoaded()
                ? Config.ARMED_GUARD.fallbackWeapons.get() : DEFAULT_LOADOUT);
    }

    public static ItemStack pick(RandomSource random, List<? extends String> entries) {
        // Entries are parsed again on every draw, so config edits apply to the next spawn.
        List<Choice> choices = loadout(entries);
        int total = 0;
        for (Choice choice : choices) total += choice.weight();
        // Returns null when no entry is valid or all weights are zero.
        if (total <= 0) return null;
        // With the default weights 45/35/20, a roll of 0–44 gives the sword, 45–79 the bow and
        // 80–99 the crossbow.
        int roll = random.nextInt(total);
        for (Choice choice : choices) {
            roll -= choice.weight();
            if (roll < 0) return new ItemStack(choice.item());
        }
        // Reached only if the weights stop adding up to total. With a positive total, the loop
        // always returns.
        return null;
    }

    /** Equips the loadout into an armed guard's empty main hand; never replaces anything. */
    public static boolean equip(Mob mob, RandomSource random) {
        if (!mob.getMainHandItem().isEmpty()) return false;
        ItemStack weapon = pick(random);
        if (weapon == null) return false;
        mob.setItemSlot(EquipmentSlot.MAINHAND, weapon);
        // Guard loadout weapons never drop.
        mob.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        return true;
    }
}
