// Stand-in for Minecraft's ArmorMaterials (not the real class): only the members the mod calls.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.Holder;

public class ArmorMaterials {
    public static final Holder<ArmorMaterial> LEATHER = register("leather", 1, 2, 3, 1, 15, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> CHAIN = register("chainmail", 1, 4, 5, 2, 12, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> IRON = register("iron", 2, 5, 6, 2, 9, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> GOLD = register("gold", 1, 3, 5, 2, 25, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> DIAMOND = register("diamond", 3, 6, 8, 3, 10, 2.0F, 0.0F);
    public static final Holder<ArmorMaterial> NETHERITE = register("netherite", 3, 6, 8, 3, 15, 3.0F, 0.1F);

    private static Holder<ArmorMaterial> register(String name, int boots, int leggings, int chestplate, int helmet,
            int enchantmentValue, float toughness, float knockbackResistance) {
        // BODY copies the chestplate defense, while in the game body armor has its own value
        // (iron: 5, chestplate 6).
        ArmorMaterial material = new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, boots, ArmorItem.Type.LEGGINGS, leggings,
                ArmorItem.Type.CHESTPLATE, chestplate, ArmorItem.Type.HELMET, helmet, ArmorItem.Type.BODY, chestplate),
                enchantmentValue, toughness, knockbackResistance);
        return Holder.direct(material);
    }
}
