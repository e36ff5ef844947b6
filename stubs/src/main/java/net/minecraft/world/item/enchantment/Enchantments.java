// Stand-in for Minecraft's Enchantments (not the real class): only the members the mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> BLAST_PROTECTION = key("blast_protection");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> POWER = key("power");
    public static final ResourceKey<Enchantment> QUICK_CHARGE = key("quick_charge");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }

    /** Fills the data-driven enchantment registry (found in BuiltInRegistries.REGISTRY) with the entries above. */
    static {
        // Registers these six entries when the class loads; in the game enchantments come from
        // data packs, and Enchantments holds only the keys.
        @SuppressWarnings("unchecked")
        Registry<Enchantment> registry = (Registry<Enchantment>) BuiltInRegistries.REGISTRY.get(Registries.ENCHANTMENT.location());
        register(registry, PROTECTION, 4);
        register(registry, BLAST_PROTECTION, 4);
        register(registry, SHARPNESS, 5);
        register(registry, POWER, 5);
        register(registry, QUICK_CHARGE, 3);
        register(registry, UNBREAKING, 3);
    }

    private static void register(Registry<Enchantment> registry, ResourceKey<Enchantment> key, int maxLevel) {
        String name = key.location().getPath();
        Registry.register(registry, key, new Enchantment(
                Component.translatableWithFallback("enchantment.minecraft." + name, name), maxLevel));
    }
}
