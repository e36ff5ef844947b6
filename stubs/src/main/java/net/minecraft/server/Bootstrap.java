// Stand-in for Minecraft's Bootstrap (not the real class): loads the vanilla constants classes, which fill the registries.
package net.minecraft.server;

public final class Bootstrap {
    /** Constants classes in load order. */
    private static final String[] CONSTANTS = {
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.world.level.material.Fluids",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.level.block.entity.BlockEntityType",
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.item.crafting.RecipeType",
            "net.minecraft.world.item.crafting.RecipeSerializer",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.entity.ai.village.poi.PoiTypes",
            "net.minecraft.world.entity.npc.VillagerProfession",
            "net.minecraft.world.inventory.MenuType",
            "net.minecraft.world.level.levelgen.structure.StructureType",
            "net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType",
            // data-driven registries
            "net.minecraft.world.damagesource.DamageTypes",
            "net.minecraft.world.item.enchantment.Enchantments",
            "net.minecraft.world.level.block.entity.BannerPatterns",
            "net.minecraft.world.level.biome.Biomes",
            "net.minecraft.world.level.levelgen.structure.BuiltinStructures",
    };
    private static volatile boolean isBootstrapped;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (isBootstrapped) return;
        isBootstrapped = true;
        ClassLoader loader = Bootstrap.class.getClassLoader();
        // This stub only forces these classes to initialize; the game's bootStrap also does
        // further setup, such as fire and composter values, dispenser behaviors and redirecting
        // standard output, none of which runs here.
        for (String name : CONSTANTS) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Missing constants class " + name, e);
            }
        }
    }
}
