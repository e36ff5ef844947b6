// Stand-in for Minecraft's Biomes (not the real class): vanilla biome keys, registered with their values into the data-driven BIOME registry.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;

public abstract class Biomes {
    @SuppressWarnings("unchecked")
    private static final Registry<Biome> REGISTRY = (Registry<Biome>) BuiltInRegistries.REGISTRY.get(Registries.BIOME.location());
    public static final ResourceKey<Biome> PLAINS = register("plains");
    public static final ResourceKey<Biome> FOREST = register("forest");
    public static final ResourceKey<Biome> TAIGA = register("taiga");
    public static final ResourceKey<Biome> DESERT = register("desert");
    public static final ResourceKey<Biome> SAVANNA = register("savanna");
    public static final ResourceKey<Biome> SWAMP = register("swamp");
    public static final ResourceKey<Biome> MANGROVE_SWAMP = register("mangrove_swamp");
    public static final ResourceKey<Biome> DARK_FOREST = register("dark_forest");
    public static final ResourceKey<Biome> BIRCH_FOREST = register("birch_forest");
    public static final ResourceKey<Biome> JUNGLE = register("jungle");
    public static final ResourceKey<Biome> MEADOW = register("meadow");
    public static final ResourceKey<Biome> CHERRY_GROVE = register("cherry_grove");
    public static final ResourceKey<Biome> SNOWY_PLAINS = register("snowy_plains");
    public static final ResourceKey<Biome> BADLANDS = register("badlands");
    public static final ResourceKey<Biome> BEACH = register("beach");
    public static final ResourceKey<Biome> RIVER = register("river");
    public static final ResourceKey<Biome> OCEAN = register("ocean");
    public static final ResourceKey<Biome> DEEP_OCEAN = register("deep_ocean");
    public static final ResourceKey<Biome> MUSHROOM_FIELDS = register("mushroom_fields");
    public static final ResourceKey<Biome> NETHER_WASTES = register("nether_wastes");
    public static final ResourceKey<Biome> THE_END = register("the_end");

    static {
        // In Minecraft, biome tags come from data packs and hold many more biomes. This stub binds
        // only these four tags, each to the fixed keys given.
        REGISTRY.bindTags(Map.of(
                BiomeTags.IS_OCEAN, holders(OCEAN, DEEP_OCEAN), BiomeTags.IS_DEEP_OCEAN, holders(DEEP_OCEAN),
                BiomeTags.IS_RIVER, holders(RIVER), BiomeTags.IS_BEACH, holders(BEACH)));
    }

    @SafeVarargs
    private static List<Holder<Biome>> holders(ResourceKey<Biome>... keys) {
        return java.util.Arrays.stream(keys).<Holder<Biome>>map(REGISTRY::getHolderOrThrow).toList();
    }
    /**
     * Minecraft's register only makes the key. This stub also registers an empty Biome under it.
     */
    private static ResourceKey<Biome> register(String id) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(id));
        Registry.register(REGISTRY, key, new Biome());
        return key;
    }
}
