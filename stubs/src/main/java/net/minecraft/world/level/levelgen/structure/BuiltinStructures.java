// Stand-in for Minecraft's BuiltinStructures (not the real class): keys of vanilla structures, registered with their values and tags (none generate in the flat world; /place structure places one).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

public interface BuiltinStructures {
    ResourceKey<Structure> PILLAGER_OUTPOST = create("pillager_outpost", 16, 24, false);
    ResourceKey<Structure> VILLAGE_PLAINS = create("village_plains", 64, 24, true);
    ResourceKey<Structure> VILLAGE_DESERT = create("village_desert", 64, 24, true);
    ResourceKey<Structure> VILLAGE_SAVANNA = create("village_savanna", 64, 24, true);
    ResourceKey<Structure> VILLAGE_SNOWY = create("village_snowy", 64, 24, true);
    ResourceKey<Structure> VILLAGE_TAIGA = create("village_taiga", 64, 24, true);
    ResourceKey<Structure> WOODLAND_MANSION = create("mansion", 64, 32, false);

    /** Registers the structure (one box-sized piece, see JigsawStructure); villages join #minecraft:village. */
    @SuppressWarnings("unchecked")
    private static ResourceKey<Structure> create(String id, int width, int height, boolean village) {
        ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(id));
        Registry<Structure> registry = (Registry<Structure>) BuiltInRegistries.REGISTRY.get(Registries.STRUCTURE.location());
        Holder<Structure> holder = Registry.registerForHolder(registry, key, new JigsawStructure(new Structure.StructureSettings(HolderSet.direct()), width, height));
        if (village) registry.bindTags(Map.of(StructureTags.VILLAGE, List.of(holder)));
        return key;
    }
}
